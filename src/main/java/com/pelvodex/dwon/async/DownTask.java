/*
 * Downloads the file described by a DownBean and checks it. The work runs on the AsyncTask
 * background thread, streams the bytes on a separate WorkThread, and verifies the result against
 * an MD5 fetched from a server or, when there is none, by parsing the file as an APK.
 * doInBackground calls exeDown, which opens the connection and hands off to exeWorkThread; that
 * method polls the worker every 500 ms, publishes progress and retries on failure. The outcome is
 * an integer down state on the bean, which onPostExecute maps to callbacks: 1 is success, 2, 3 and
 * 5 are errors that also open the link in a browser, and 4 is a cancel. Events go to an optional
 * caller callback and, when the dialog is enabled, to a built-in callback that drives a progress
 * dialog and notifications. downBean, reloadTimes and the MD5 map are shared by the task thread,
 * the worker and the MD5 fetch thread.
 */
package com.pelvodex.dwon.async;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelvodex.dwon.bean.DownBean;
import com.pelvodex.dwon.util.DialogFactory;
import com.pelvodex.dwon.util.HTTPTools;
import com.pelvodex.dwon.util.MD5Util;
import com.pelvodex.dwon.util.MMYLog;
import com.pelvodex.dwon.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 便于操作和管理下载进度，完成好多下载功能
 * 1,已经提供默认的进度对话框
 * 2，已经处理好文件重复下载的基本机制
 * 3，提供通知栏下载进度的显示
 * 4，提供已经下载完成文件的安装功能
 * 5,集成了服务器md5校验
 */

public class DownTask extends AsyncTask<DownBean, DownBean, DownBean> {

    /**
     * Optional caller callback; every use is null-checked, so leaving it unset only silences the
     * caller-side events.
     */
    private DownTaskCallBack callBack = null;
    // 是否开启默认的下载进度
    private boolean isShowProgressDialog = false;
    // 下载进度后台运行
    private boolean isSendNotifiaction = false;
    /**
     * Workers keyed by bean id so cancelled() can find and flag the running worker; entries are
     * only ever added here.
     */
    private Map<String /* download_id */, WorkThread> map_thread = new HashMap<String, WorkThread>();
    /**
     * Filled by the background MD5 fetch thread and read once the download finishes; a missing or
     * null entry sends verification down the APK-parse path instead.
     */
    private Map<String /* download_id */, String /* server_md5 */> map_md5 = new HashMap<String, String>();
    private HTTPTools httpTools = null;
    private DecimalFormat myformat = new DecimalFormat("#####0.00");
    /**
     * One fixed id is used for the progress notification, the finish notification and the cancel,
     * so each notify replaces the previous one.
     */
    private int notifi_id = 20120906;
    /**
     * Maximum attempt count shared by exeDown's loop and the retries in exeWorkThread, both
     * counted in reloadTimes; setting reloadTimes to reload stops any further retry.
     */
    private int reload = 3;
    private int reloadTimes = 0;
    // 上下文
    private Context context = null;
    private DownBean downBean = null;
    /**
     * Bound to the main looper so that runnables posted from the background thread, such as dialog
     * creation, run on the UI thread.
     */
    private MyHandler handler = null;
    private boolean isTaskRunning = false;
    // 下载完成是否自动安装
    private boolean isAoutInstall = false;
    // 通知的图标
    private int notifi_icon = 0;
    // 属性为处理进度对话框
    private AlertDialog dialog = null;
    private ProgressBar progressBar = null;
    private TextView title = null;
    private TextView progress = null;
    private TextView total_size = null;
    private TextView down_size = null;


    /**
     * notifi_icon becomes the icon of the finish notification; the handler is built from the
     * context's main looper, so the task can be created on any thread.
     */
    public DownTask(Context context, int notifi_icon) {
        this.context = context;
        this.notifi_icon = notifi_icon;
        handler = new MyHandler(context.getMainLooper());
        // 网络处理类
        httpTools = HTTPTools.getInsten();
    }

    /**
     * Only used to post runnables; handleMessage adds no behaviour of its own.
     */
    private final class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }

    }

    @Override
    protected DownBean doInBackground(DownBean... params) {
        try {
            isTaskRunning = true;
            // Only the first bean is used; it is stored in a field so that cancelled() and the
            // dialog buttons can reach it.
            downBean = params[0];
            if (isShowProgressDialog) {
                // The dialog has to be built on the main thread, so creation and the start
                // callbacks are posted there; onDownStart is only delivered when the default
                // dialog is enabled.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        createDefaultProgressDialog();
                        if (callBack != null)
                            callBack.onDownStart(downBean);
                        if (isShowProgressDialog)
                            default_call_back.onDownStart(downBean);
                    }
                });

            }
            // exeDown returns normally even after every retry fails, leaving state 5 on the bean
            // for onPostExecute to report.
            exeDown(params[0]);

        } catch (Throwable e) {
            // Reached only by a throwable that escapes exeDown; the link is opened in a browser
            // just once, through the default branch when the dialog is on and through the caller
            // branch otherwise.
            downBean.setDownState(5);
            if (callBack != null) {
                if (!isShowProgressDialog)
                    browserOpen(params[0]);
                callBack.onDownException(params[0], e);
            }
            if (isShowProgressDialog) {
                browserOpen(params[0]);
                default_call_back.onDownException(params[0], e);
            }
        }
        return params[0];
    }

    /**
     * Runs on the main thread for each publishProgress call made by exeWorkThread's polling loop.
     */
    @Override
    protected void onProgressUpdate(DownBean... values) {
        if (callBack != null)
            callBack.onDownProgressUpdate(values[0]);
        if (isShowProgressDialog)
            default_call_back.onDownProgressUpdate(values[0]);
        super.onProgressUpdate(values);
    }

    /**
     * 根据下载状态触发对应的回调
     */

    @Override
    protected void onPostExecute(DownBean result) {
        // The default handler runs first so that the dialog is dismissed before the caller is
        // told; a state outside 1 to 5 reaches no callback but still clears isTaskRunning.
        if (isShowProgressDialog) {
            switch (result.getDownState()) {
                case 1:
                    default_call_back.onDownPostExecute(result);
                    break;
                case 2:
                    browserOpen(result);
                    default_call_back.onDownException(result, new Exception("下载过程中有错误，具体自己看，其他的打印 "));
                    break;
                case 3:
                    browserOpen(result);
                    default_call_back.onDownException(result, new Exception("请求下载地址的后缀名，与预期的不相同 "));
                    break;
                case 4:
                    default_call_back.onDownCancle(result);
                    break;
                case 5:
                    browserOpen(result);
                    default_call_back.onDownException(result, new Exception("请求连接发生错误，具体自己看，其他的打印 "));
                    break;
            }

        }

        // browserOpen is skipped here when the default branch above has already opened the link,
        // so the browser is launched at most once per result.
        if (callBack != null) {
            switch (result.getDownState()) {
                case 1:
                    callBack.onDownPostExecute(result);
                    break;
                case 2:
                    if (!isShowProgressDialog)
                        browserOpen(result);
                    callBack.onDownException(result, new Exception("下载过程中有错误，具体自己看，其他的打印 "));
                    break;
                case 3:
                    if (!isShowProgressDialog)
                        browserOpen(result);
                    callBack.onDownException(result, new Exception("请求下载地址的后缀名，与预期的不相同 "));
                    break;
                case 4:
                    callBack.onDownCancle(result);
                    break;
                case 5:
                    if (!isShowProgressDialog)
                        browserOpen(result);
                    callBack.onDownException(result, new Exception("请求连接发生错误，具体自己看，其他的打印 "));
                    break;
            }

        }
        // Cleared only after every callback has run, so isTaskRunning() stays true throughout the
        // result handling.
        isTaskRunning = false;
        super.onPostExecute(result);
    }

    /**
     * 获取下载的回调函数
     *
     * @return 回调函数
     */

    public DownTaskCallBack getCallBack() {
        return callBack;
    }

    /**
     * 设置下载的回调函数
     *
     * @param callBack
     */

    public void setCallBack(DownTaskCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * 下载任务是否运行
     *
     * @return true 或者 false
     */

    public boolean isTaskRunning() {
        return isTaskRunning;
    }

    public void setTaskRunning(boolean isTaskRunning) {
        this.isTaskRunning = isTaskRunning;
    }

    /**
     * 下载完成是否自动安装
     *
     * @return true 或者 false
     */

    public boolean isAoutInstall() {
        return isAoutInstall;
    }

    public void setAoutInstall(boolean isAoutInstall) {
        this.isAoutInstall = isAoutInstall;
    }

    /**
     * 加载是否显示默认下载的对话框，显示用户下载的进度
     */
    public void showDefaultProgressDialog(boolean b) {
        this.isShowProgressDialog = b;
    }

    // 创建默认的进度条
    private void createDefaultProgressDialog() {
        // 创建对话框内容
        View view = LayoutInflater.from(context).inflate(XMLUtil.GetXML(context, "layout", "mc_down_progress_dialog"), null);
        // The dialog is only built here; default onDownStart shows it, and onDownPostExecute,
        // onDownException and onBrowserOpen dismiss it.
        dialog = DialogFactory.createAlertDialog(context);
        dialog.setTitle("下载插件");
        dialog.setView(view);
        // 获取对话框中的控件
        progressBar = (ProgressBar) view.findViewById(getIDXML("progress_bar"));
        title = (TextView) view.findViewById(getIDXML("title"));
        progress = (TextView) view.findViewById(getIDXML("progress"));
        total_size = (TextView) view.findViewById(getIDXML("size"));
        down_size = (TextView) view.findViewById(getIDXML("down_size"));
        // Only flags the worker; the state becomes 4 once the worker notices the flag between
        // reads.
        dialog.setButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled();
            }
        });
        // From now on each progress update also refreshes the notification; like other AlertDialog
        // buttons, clicking it closes the dialog.
        dialog.setButton2("后台运行", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isSendNotifiaction = true;
                updateNotifiaction(downBean);
            }
        });

    }

    private int getLayoutXML(String layout_name) {
        return XMLUtil.GetXML(context, "layout", layout_name);
    }

    private int getIDXML(String id_name) {
        return XMLUtil.GetXML(context, "id", id_name);
    }

    /**
     * Rebuilt in full on every call and posted under notifi_id; the ongoing flag keeps it from
     * being swiped away while the download runs.
     */
    private void updateNotifiaction(DownBean downBean) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nf = new Notification(android.R.drawable.stat_sys_download, "插件正在下载", System.currentTimeMillis());
        nf.flags = Notification.FLAG_ONGOING_EVENT;
        nf.contentView = new RemoteViews(context.getPackageName(), getLayoutXML("download_notification"));
        nf.contentView.setProgressBar(getIDXML("nf_progressbar"), (int) downBean.getSize(), (int) downBean.getProgress(), false);
        nf.contentView.setImageViewResource(getIDXML("nf_icon"), android.R.drawable.stat_sys_download);
        Intent icon_intent = new Intent();
        nf.contentIntent = PendingIntent.getActivity(context, 0, icon_intent, 0);

        // The size-zero branch avoids a division by zero; otherwise, for example, progress 512 of
        // size 2048 gives 512 / 2048 * 100 = "25.00%".
        String size = "0.0%";
        if (downBean.getSize() == 0)
            size = "0.0%";
        else
            size = myformat.format((float) downBean.getProgress() / (float) downBean.getSize() * 100f) + "%";
        nf.contentView.setTextViewText(getIDXML("nf_progress"), size);
        nf.contentView.setTextViewText(getIDXML("nf_title"), "下载" + downBean.getTitle() + "中...");
        nf.contentView.setTextViewText(getIDXML("nf_down_size"), "已下载" + round(downBean.getProgress()));
        nm.notify(notifi_id, nf);
    }

    /**
     * 安装已经下载好的APK 文件，注意更新UI
     *
     * @param activity 触发事件的上下文
     * @param path     本地文件下载 存放路径
     */

    public static void installAPKFile(Context activity, String path) {

        try {

            Intent intent = new Intent();

            // NEW_TASK lets this start from a non-Activity context; any failure, such as no
            // handler for the APK type, is swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction(Intent.ACTION_VIEW);

            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");

            activity.startActivity(intent);

        } catch (Exception e) {

        }

    }

    /**
     * Tapping this notification opens the system package installer on the saved file, and
     * AUTO_CANCEL removes it after the tap; it replaces the progress notification because it uses
     * the same id.
     */
    private void sendDownFinishNotifiaction(DownBean downBean) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification nf = new Notification(notifi_icon, downBean.getTitle(), System.currentTimeMillis());
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        Uri apkuri = Uri.fromFile(new File(getFilePath(downBean)));

        Intent intent = new Intent(Intent.ACTION_VIEW, apkuri);
        intent.setData(apkuri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        nf.setLatestEventInfo(context, downBean.getTitle(), "下载完成,点击安装。", contentIntent);
        nm.notify(notifi_id, nf);
    }

    private void cancleNotifiaction() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifi_id);
    }

    /**
     * Formats a byte count: 1536 bytes becomes 1.5 KB, printed "1.5K", while 3145728 bytes becomes
     * 3072 KB, which is over 1024, and prints as "3.00M"; exactly 1024 KB stays "1024.0K", and
     * zero or negative input returns "".
     */
    public static String round(double f) {
        String return_value = "";
        if (f > 0) {
            DecimalFormat df = new DecimalFormat("#.0");
            f = f / 1024;
            if (f > 1024) {
                df = new DecimalFormat("#.00");
                return_value = df.format(new BigDecimal(f / 1024)) + "M";
            } else {
                return_value = df.format(new BigDecimal(f)) + "K";
            }
        }
        return return_value;
    }


    // 文件的完整保存路径
    private String getFilePath(DownBean downBean) {
        // Plain concatenation, so savePath must end with a separator to match the File(dir, name)
        // path that exeDown writes.
        return downBean.getSavePath() + getFileName(downBean);
    }

    // 文件名，包含文件的后缀名
    private String getFileName(DownBean downBean) {
        // For example, title "game" and postfix "apk" give "game.apk"; the postfix is also the
        // suffix that WorkThread requires in the final URL.
        return downBean.getTitle() + "." + downBean.getPostfix();
    }

    private void browserOpen(DownBean downBean) {
        // The second attempt repeats the VIEW intent in constructor form; if it also fails, the
        // first exception is logged.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(downBean.getLink());
            intent.setData(content_url);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Uri uri = Uri.parse(downBean.getLink());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(i);
            } catch (Exception e1) {
                L(e);
            }
        }

        // Listeners learn of the browser hand-off; the default one dismisses the dialog, and the
        // progress notification is cleared when the dialog is enabled.
        if (isShowProgressDialog)
            default_call_back.onBrowserOpen(downBean);
        if (callBack != null)
            callBack.onBrowserOpen(downBean);
        if (isShowProgressDialog) {
            cancleNotifiaction();
        }
    }

    private void exeDown(DownBean downBean) throws Throwable {
        String link = downBean.getLink();
        String savePath = downBean.getSavePath();
        // 本地链接的文件夹
        File file_path = new File(savePath);
        // The result of mkdirs is ignored; if the folder cannot be made, createNewFile below
        // throws and the attempt counts as a failure.
        file_path.mkdirs();
        // Reset for each task run, because both the loop here and exeWorkThread's retries share
        // this counter.
        reloadTimes = 0;
        while (reloadTimes < reload) {
            try {

                // 获得网络链接
                HttpURLConnection conn = HTTPTools.getNetWorkConnect(link);
                // Both 200 and 206 are accepted; any other code marks state 5 and throws into the
                // catch below, which uses up one attempt.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    conn.disconnect();
                    downBean.setDownState(5);
                    throw new Exception("网络返回状态码为：" + conn.getResponseCode() + ", 网络返回状态错误，返回的状态应该为：" + HttpURLConnection.HTTP_OK + " 或者 " + HttpURLConnection.HTTP_PARTIAL);
                }
                // 返回地址重定向后的地址
                String full_link = conn.getURL().toString();
                File file = new File(file_path, getFileName(downBean));
                L("文件的保存路径: " + file.getAbsolutePath());
                // 如果文件没法创建，系统抛异常
                file.createNewFile();
                downBean.setFull_link(full_link);
                // getContentLength is -1 when the server sends no length, which can never equal a
                // file length, so the download always runs then.
                downBean.setSize(conn.getContentLength());
                L("文件的总大小：" + file.length() + "   服务器数据大小 :" + downBean.getSize());
                // 判断文件是否下载完成
                if (file.length() == downBean.getSize() && file.length() != 0) {
                    downBean.setDownState(1);
                    downBean.setProgress(downBean.getSize());
                    return;
                }
                // The return follows the worker path whatever its outcome, since exeWorkThread
                // retries by itself; an exception from it falls into the catch and uses one more
                // loop attempt unless reloadTimes was already pushed to reload.
                exeWorkThread(downBean, conn, file);
                return;
            } catch (MalformedURLException e2) {

                downBean.setDownState(5);
                L(e2);
            } catch (Throwable e) {

                downBean.setDownState(5);
                L(e);
            }
            reloadTimes++;
        }
    }

    private void exeWorkThread(DownBean downBean, HttpURLConnection conn, File file) throws Exception {
        // The MD5 is fetched on its own thread in parallel; if no value has arrived when the
        // download ends, the APK-parse check is used instead.
        getServerMD5(downBean, conn.getURL().toString());
        // 等待 500 毫秒后开始下载
        Thread.sleep(500);
        WorkThread work = new WorkThread(downBean, conn, file);
        work.start();
        // Registered under the bean id so that the dialog's cancel button can flag this worker.
        map_thread.put(downBean.getId(), work);
        long oldProgress = 0;
        while (work.isFinish != true) {
            if (work.isCancle == true)
                break;
            // On a worker error (2) or suffix mismatch (3), the old worker is flagged and the
            // download restarts on a fresh connection to the same final URL; with reload 3, a
            // first failure raises reloadTimes from 0 to 1 and retries.
            if (work.downState == 2 || work.downState == 3) {
                work.isCancle = true;
                if (reloadTimes < reload) {
                    reloadTimes++;
                    // 重试用新的连接，结果以重试为准
                    exeWorkThread(downBean, HTTPTools.getNetWorkConnect(conn.getURL().toString()), file);
                    // The recursive call has already set the bean's state, so this level must not
                    // overwrite it.
                    return;
                }
                // Retries are used up; the 2 or 3 left in work.downState is copied to the bean at
                // the end.
                break;
            }
            // Progress is published only when it has grown, so the UI gets at most one update per
            // 500 ms poll.
            long nowProgress = downBean.getProgress();
            if (nowProgress > oldProgress) {
                oldProgress = nowProgress;
                publishProgress(downBean);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                L(e);
            }
        }
        // 当下载完成后，进行跟服务器md5对比，验证文件是否正确
        if (work.downState == 1) {

            String server_md5 = map_md5.get(downBean.getId());
            String filePath = getFilePath(downBean);
            // 没有服务器md5时，检查文件能否解析为apk
            if (server_md5 == null || server_md5.length() <= 0) {
                PackageManager pm = context.getPackageManager();
                L("filePath" + filePath);
                // getPackageArchiveInfo returns null when the file cannot be parsed as a package,
                // which is the only validation available without a server MD5.
                PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (info == null) {
                    work.downState = 2;
                    file.delete();
                    Thread.sleep(500);
                    // Exhausting the counter before throwing stops exeDown's catch from retrying a
                    // file that was just deleted.
                    reloadTimes = reload;
                    throw new Exception("获取不到服务md5值得验证→  下载文件无法解析成为一个apk");
                }
                work.downState = 1;
            } else {
                // 当下载完成后，进行跟服务器md5对比，验证文件是否正确
                String local_md5 = MD5Util.getFileMD5(filePath);
                L("server_md5 = " + server_md5 + "    local_md5 = " + local_md5);
                // Compared case-insensitively; a null local hash, for example when the file cannot
                // be read, counts as a mismatch.
                if (local_md5 == null || !server_md5.toLowerCase().equals(local_md5.toLowerCase())) {
                    work.downState = 2;
                    file.delete();
                    Thread.sleep(500);
                    reloadTimes = reload;
                    throw new Exception("本地额MD5，与服务器的不匹配，server_md5 = " + server_md5 + "    local_md5 = " + local_md5);
                }
                work.downState = 1;
            }
        }
        // Copies the worker's final state (1, 2, 3, 4 or a still-zero value after a cancel) for
        // onPostExecute to dispatch.
        downBean.setDownState(work.downState);
    }

    public void cancelled() {
        // Looks up the worker by the current bean's id; if no worker is registered yet, nothing
        // happens.
        WorkThread workThread = map_thread.get(downBean.getId());
        if (workThread != null)
            workThread.isCancle = true;
    }

    public static interface DownTaskCallBack {
        /**
         * 下载数据开始,主线程
         */
        public void onDownStart(DownBean downBean);

        /**
         * 下载过程，主线程
         */
        public void onDownProgressUpdate(DownBean downBean);

        /**
         * 下载结束,主线程
         */
        public void onDownPostExecute(DownBean downBean);

        /**
         * 下载出现异常
         */
        public void onDownException(DownBean downBean, Throwable e);

        /**
         * 下载被取消
         */
        public void onDownCancle(DownBean downBean);

        /**
         * 浏览器打开
         */
        public void onBrowserOpen(DownBean downBean);

    }

    /**
     * Streams one connection into one file; state fields are volatile because the polling thread
     * in exeWorkThread reads and writes them.
     */
    private final class WorkThread extends Thread {
        // 循环读取文件的缓冲区 16 K
        private static final int BUFFER_SIZE = 16 * 1024;
        // 当前的下载位置
        private long curPosition;
        // 下载状态
        private volatile int downState = 0;
        private volatile boolean isFinish = false;
        private volatile boolean isCancle = false;
        private File file = null;
        private HttpURLConnection conn = null;
        private DownBean downBean;

        public WorkThread(DownBean downBean, HttpURLConnection conn,
                          File file) {
            super();
            this.downBean = downBean;
            this.conn = conn;
            this.file = file;
        }

        public void run() {
            L("线程开始下载");
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            // 创建缓冲区
            byte[] buf = new byte[BUFFER_SIZE];
            try {

                String suffixes[] = new String[1];
                suffixes[0] = downBean.getPostfix();
                // 这一步是过滤开通会导致不能安装的文件，即以htm, html的后缀，但不可靠
                if (!downUrlFilter(conn.getURL().toString(), suffixes)) {
                    L("后缀不匹配 " + conn.getURL().toString());
                    downState = 3;
                    // The message "3" lets the catch below tell this case apart and return without
                    // firing the error callbacks.
                    throw new Exception(3 + "");
                }

                InputStream is = conn.getInputStream();
                if (is == null) {
                    throw new Exception("得不到网络数据流");
                }
                // 重设当前位置.
                curPosition = 0;
                bis = new BufferedInputStream(is, BUFFER_SIZE);
                // The file is opened without append, so every attempt rewrites it from byte zero
                // and the progress restarts at 0.
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                isFinish = false;
                while (true) {
                    // 如果下载被取消了，则停止读取
                    if (isCancle) {
                        break;
                    }
                    // 读取的字节数
                    int len = bis.read(buf, 0, BUFFER_SIZE);
                    // 如果到达了数据的末尾，则结束读取
                    if (len == -1) {
                        break;
                    }
                    bos.write(buf, 0, len);
                    curPosition = curPosition + len;
                    // 更新下载进度
                    downBean.setProgress(curPosition);
                }
                // On cancel, isFinish stays false; the polling loop exits through its isCancle
                // check rather than the finish flag.
                if (isCancle) {
                    downState = 4;
                } else {
                    downState = 1;
                    isFinish = true;
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                if (String.valueOf(3).equals(errorMessage)) {
                    downState = 3;
                    L("catch 异常类型：" + downState);
                    return;
                }
                downState = 2;
                L(e);
                // These error callbacks run on this worker thread, not on the main thread.
                if (callBack != null)
                    callBack.onDownException(downBean, e);
                if (isShowProgressDialog)
                    default_call_back.onDownException(downBean, e);
            } finally {
                // The streams may still be null if the failure came before they were opened; each
                // close error is swallowed so that disconnect always runs.
                try {
                    bos.flush();
                    fos.close();
                    bos.close();
                } catch (Exception e) {

                }
                try {
                    bis.close();
                } catch (Exception e) {

                }
                conn.disconnect();
            }
        }
    }

    /**
     * @param url            地址
     * @param downFileSuffix 允许的后缀名
     * @return 地址的后缀名匹配时返回 true，否则 false
     */

    public static boolean downUrlFilter(String url, String[] downFileSuffix) {
        boolean result = false;
        // 取出文件的后缀名即可过滤
        String type = url.substring(url.lastIndexOf(".") + 1, url.length()).toLowerCase();
        for (int i = 0; i < downFileSuffix.length; i++) {
            if (type.equals(downFileSuffix[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void getServerMD5(DownBean downBean, String downUrl) {
        String md5 = map_md5.get(downBean.getId());
        // A cached non-empty MD5 is reused across retries of the same id; otherwise a fresh thread
        // fetches it.
        if (md5 != null && !md5.equals("")) {
            L("md5 已经有了,别在找小明了");
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getMd5(downBean, downUrl);
                }
            };
            new Thread(runnable).start();
        }
    }

    // 与服务器进行通信，拿取md5的值
    private void getMd5(DownBean downBean, String url) {
        // Tries up to 5 times, but stops after the first response that parses; a status other than
        // 1 stores null, so the APK check is used.
        int i = 0;
        while (i < 5) {
            try {
                String[] key = new String[]{"id", "url"};
                String[] value = new String[]{downBean.getId(), url};
                // Posts the bean id and the final download URL; the reply must be JSON holding a
                // status and, on success, data.md5.
                String resutl = httpTools.sendPostRegData(context, "http://md5.downloads.example/md5.php", key, value);
                JSONObject json = new JSONObject(resutl);
                int status = json.getInt("status");
                String md5 = null;
                if (status == 1) {
                    md5 = json.getJSONObject("data").getString("md5");
                    map_md5.put(downBean.getId(), md5);
                } else {
                    map_md5.put(downBean.getId(), null);
                }
                L("取得到服务器的md5: " + md5);
                break;
            } catch (Exception e) {
                L(e);
            }
            i++;
        }
    }

    private DownTaskCallBack default_call_back = new DownTaskCallBack() {

        @Override
        public void onDownStart(DownBean downBean) {
            // Shown at most once; the title and a 0.0% label are set when it first appears.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                title.setText(downBean.getTitle() + "下载中...");
                progress.setText("0.0%");
            }
            L("下载开始");
        }

        @Override
        public void onDownProgressUpdate(DownBean downBean) {
            float Progress = downBean.getProgress();
            float size = downBean.getSize();
            // Skips the UI update when progress exceeds the size, which includes an unknown size
            // of -1; for example, 1024 of 4096 shows "25.00%".
            if (size >= Progress) {
                // 更新UI
                progressBar.setMax((int) size);
                progressBar.setProgress((int) Progress);
                total_size.setText("总大小：" + round(size));
                down_size.setText("已下载：" + round(Progress));
                progress.setText(myformat.format(Progress / size * 100f) + "%");
                if (isSendNotifiaction)
                    updateNotifiaction(downBean);
            }
            L("====" + (Progress / size * 100f) + "%");
        }

        @Override
        public void onDownPostExecute(DownBean downBean) {
            L("下载完成");
            progressBar.setMax((int) downBean.getSize());
            progressBar.setProgress((int) downBean.getProgress());
            float Progress = downBean.getProgress();
            float size = downBean.getSize();
            progress.setText(myformat.format(Progress / size * 100f) + "%");
            // The finish notification and auto-install only happen when the progress exactly
            // matches the size; once the installer is launched, that notification is cleared
            // again.
            if (size == Progress) {
                sendDownFinishNotifiaction(downBean);
                if (isAoutInstall) {
                    installAPKFile(context, getFilePath(downBean));
                    cancleNotifiaction();
                }
            }
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        public void onDownException(DownBean downBean, Throwable e) {
            L("下载异常");
            L(e);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        public void onDownCancle(DownBean downBean) {
            L("下载被取消了");
        }

        @Override
        public void onBrowserOpen(DownBean downBean) {
            // Only dismisses the dialog; the notification is handled by browserOpen itself.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                return;
            }

        }

    };

    /**
     * Info logs are tagged with this class's name string.
     */
    private void L(String message) {
        MMYLog.i(this.getClass().toString(), message);
    }

    /**
     * Throwables go to the error log under the same tag.
     */
    private void L(Throwable e) {
        MMYLog.e(this.getClass().toString(), e);
    }
}
