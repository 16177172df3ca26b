/*
 * Takes a snapshot of processes at construction by reading the status file of every numeric /proc
 * entry, keeping the pid, name and resident memory in a map keyed by pid. Entries whose file
 * cannot be read, or that have no VmRSS line, as kernel threads do, are left out.
 */
package com.telvevo.taskmanager.activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 进程快照：与ps一样从/proc读取每个进程的pid、常驻内存(kB)和名字
 */
public class ProcessInfo {

	private Map<Integer, PsRow> rows = new HashMap<Integer, PsRow>();

	public ProcessInfo() {
		File[] dirs = new File("/proc").listFiles();
		if (dirs == null)
			return;
		for (File dir : dirs) {
			// Only all-digit names are process directories; entries such as self or meminfo are
			// skipped.
			if (!dir.getName().matches("\\d+"))
				continue;
			PsRow row = readRow(Integer.parseInt(dir.getName()), new File(dir, "status"));
			if (row != null)
				rows.put(row.pid, row);
		}
	}

	/**
	 * 按pid查找，没有这个进程或读不到内存时返回null
	 */
	public PsRow getPsRow(int pid) {
		return rows.get(pid);
	}

	private static PsRow readRow(int pid, File status) {
		String name = null;
		String rss = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(status));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Name:"))
					name = line.substring(5).trim();
				else if (line.startsWith("VmRSS:"))
					rss = line.substring(6).trim().split("\\s+")[0];
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		if (rss == null)
			return null;
		PsRow row = new PsRow();
		row.pid = pid;
		row.mem = Integer.parseInt(rss);
		row.name = name;
		return row;
	}

	public static class PsRow {
		public int pid;
		/** 常驻内存，单位kB */
		public int mem;
		public String name;
	}
}
