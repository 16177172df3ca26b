/*
 * Supplies list rows for running processes, each with an icon, title, resident memory in megabytes
 * and a check box. Checking a box adds the DetailProcess to the shared MainActivity.checkBoxLists
 * and unchecking removes it. Because DetailProcess compares by package name, that list matches
 * rows by package.
 */
package com.telvevo.taskmanager.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TaskListAdapter {

	/**
	 * 进程列表Adapter，勾选的进程放入MainActivity.checkBoxLists
	 */
	public static class ProcessListAdapter extends BaseAdapter {

		private Context ctx;
		private LayoutInflater mInflater;
		private ArrayList<DetailProcess> dplist;
		private PackageManager pm;

		public ProcessListAdapter(Context ctx, ArrayList<DetailProcess> list) {
			this.ctx = ctx;
			this.mInflater = LayoutInflater.from(ctx);
			this.dplist = list;
			this.pm = ctx.getPackageManager();
		}

		public int getCount() {
			return dplist.size();
		}

		public Object getItem(int position) {
			return dplist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_main_list_item, null);
			}
			final DetailProcess dp = dplist.get(position);
			((ImageView) convertView.findViewById(R.id.list_icon)).setImageDrawable(dp
					.getAppinfo().loadIcon(pm));
			((TextView) convertView.findViewById(R.id.list_name)).setText(dp.getTitle());
			// Memory is kept in kB, so integer division by 1024 gives whole megabytes: 52000 kB
			// shows as 50M.
			String size = dp.getPsrow() == null ? ctx.getString(R.string.memory_unknown)
					: dp.getPsrow().mem / 1024 + "M";
			((TextView) convertView.findViewById(R.id.list_size)).setText(ctx
					.getString(R.string.main_item_ram) + size);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.list_check);
			// The listener is cleared before setChecked because a recycled view still carries the
			// previous row's listener, which would otherwise add or remove that other process.
			check.setOnCheckedChangeListener(null);
			check.setChecked(MainActivity.checkBoxLists.contains(dp));
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked) {
						MainActivity.checkBoxLists.add(dp);
					} else {
						MainActivity.checkBoxLists.remove(dp);
					}
				}
			});
			return convertView;
		}
	}
}
