/*
 * Downloads an apk from the url in its start intent and reports progress, success or failure in
 * one notification with id 0, each update replacing the last. onHandleIntent prepares the target
 * file and the notification, then runs updateRunnable synchronously. The runnable calls
 * downloadUpdateFile, checks the file with matchesInstalledSignature and sends one result message
 * to updateHandler. The handler then shows either an install notification or a failure
 * notification. The isRunning field links these steps: intents handled while it is true are
 * skipped, and the handler or onDestroy clears it.
 */
package com.landatro.mobilemrb.common.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Description:app更新的后台服务
 */
public class UpdateVersionService extends IntentService {
    private static final int DOWNLOAD_COMPLETE = 0;//下载完成
    private static final int DOWNLOAD_FAIL = 1;//下载失败
    RemoteViews contentView;
    private Context context;
    private int titleId = 0;
    private File updateDir = null;//下载的文件夹
    private File updateFile = null;//下载的apk
    private NotificationManager updateNotificationManager = null;//通知消息管理
    private Notification updateNotification = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    /**
     * This holds the percentage last shown in the notification, always a multiple of 10, and it is
     * reset for each download.
     */
    int downloadCount = 0; //已通知的下载百分比
    /**
     * When positive, this is sent as the start of an HTTP Range request.
     */
    int currentSize = 0;
    /**
     * This counts the bytes written during the current download; onHandleIntent resets it, and
     * downloadUpdateFile returns it.
     */
    long totalSize = 0;
    /**
     * This holds the Content-Length of the response, or -1 when the server does not send one.
     */
    int updateTotalSize = 0; //文件总大小

    private String downUrl = "";
    private boolean isRunning = false;

    public UpdateVersionService() {
        super("updateVersionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one handled while a download is still marked running, is ignored.
        if (intent != null && !isRunning) {
            context = this;
            // The id must name a valid string resource, because it becomes the apk file name; the
            // default of 0 would make getString throw.
            titleId = intent.getIntExtra("titleId", 0);//获取apk名称的id
            downUrl = intent.getStringExtra("url");
            totalSize = 0;
            downloadCount = 0;

            // Only an empty string stops the download here; a null url passes this check and fails
            // later inside the download.
            if (!"".equals(downUrl)) {
                //获取存储卡的状态
                String storageState = Environment.getExternalStorageState();
                //判断SD卡是否挂载
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    //下载目录
                    updateDir = new File(AppConfig.getDownApkPath());
                    //下载的apk名称
                    updateFile = new File(updateDir.getPath(), getResources().getString(titleId) + ".apk");
                }

                //创建通知
                updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // This intent is kept in a field because the handler later passes it to
                // stopService to stop this service.
                updateIntent = new Intent(this, UpdateVersionService.class);
                updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
                updateNotification = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("移睿云病历")
                        .setContentText("正在下载")
                        .setContentIntent(updatePendingIntent)
                        .getNotification();

                // Notification id 0 is shared by every notification this service posts, so each
                // new one replaces the previous.
                updateNotificationManager.notify(0, updateNotification);
                isRunning = true;
                // The download runs on the service worker thread, so the service stays alive
                // until it ends; its result comes back through updateHandler.
                new updateRunnable().run();//下载线程
            }
        }
    }

    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {

        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (currentSize > 0) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
            }
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // This call opens the connection. An unknown length gives -1, which makes the
            // percentage negative, so only the first 10% notification appears.
            updateTotalSize = httpConnection.getContentLength();
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // The file is opened without append, so any earlier content is overwritten from byte
            // 0.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[4096];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // 为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
                if ((downloadCount == 0)
                        || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount) {
                    // The first chunk always shows 10%. After that, the shown value advances only
                    // once the real percentage exceeds it by more than 10. Example: with 1000
                    // bytes, 20% is shown once 210 bytes are written. Because of this rule, the
                    // display tops out at 90%.
                    downloadCount += 10;
                    updateNotification.tickerText = "正在下载";
                    updateNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
                    updateNotification.contentView.setTextViewText(R.id.notificationPercent, downloadCount + "%");
                    updateNotification.contentView.setProgressBar(R.id.notificationProgress, 100, downloadCount, false);

                    updateNotificationManager.notify(0, updateNotification);
                }
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();//断开连接
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }

    //下载线程
    class updateRunnable implements Runnable {
        /**
         * One Message is obtained per runnable and reused for either outcome; its what field is
         * set before the single send.
         */
        Message message = updateHandler.obtainMessage();

        public void run() {
            message.what = DOWNLOAD_COMPLETE;
            try {
                // If storage was not mounted, updateDir may be null. The resulting
                // NullPointerException is caught below and reported as a failure.
                if (!updateDir.exists()) {//sd卡存储文件夹
                    //创建文件夹
                    updateDir.mkdirs();
                }
                //创建写入的文件,如这个updateFile不存在则创建它
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                long downloadSize = downloadUpdateFile(downUrl, updateFile);
                // If zero bytes were read, the download is reported as failed.
                if (downloadSize > 0) {
                    // An apk whose package name or signing certificates differ from the installed
                    // app is treated as a failed download.
                    if (!matchesInstalledSignature(updateFile)) {
                        throw new Exception("fail!");
                    }
                    // 下载成功
                    updateHandler.sendMessage(message);
                } else {
                    throw new Exception("fail!");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Every exception, including a 404, zero bytes or a signature mismatch, ends up as
                // DOWNLOAD_FAIL.
                message.what = DOWNLOAD_FAIL;
                //下载失败
                updateHandler.sendMessage(message);
            }
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the service, so
     * handleMessage runs there rather than on the worker thread.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    //点击安装PendingIntent
                    Uri uri = Uri.fromFile(updateFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);

                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

                    // The install PendingIntent replaces the earlier one, and the failure
                    // notification reuses whichever is current.
                    updatePendingIntent = PendingIntent.getActivity(UpdateVersionService.this, 0, installIntent, 0);

                    updateNotification = new Notification.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("移睿云病历")
                            .setContentText("下载完成,请点击安装")
                            .setContentIntent(updatePendingIntent)
                            .getNotification();
                    // 设置为默认的声音
                    updateNotification.defaults = Notification.DEFAULT_SOUND;

                    updateNotificationManager.notify(0, updateNotification);

                    // The install notification stays visible after the service stops, because it
                    // was posted before this call.
                    stopService(updateIntent);
                    isRunning = false;
                    break;
                case DOWNLOAD_FAIL:
                    //下载失败
                    updateNotification = new Notification.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("移睿云病历")
                            .setContentText("下载失败")
                            .setContentIntent(updatePendingIntent)
                            .getNotification();
                    updateNotification.tickerText = "下载失败";
                    updateNotificationManager.notify(0, updateNotification);
                    // With no break here, control continues into default, which also calls
                    // stopService.
                    stopSelf();
                    isRunning = false;
                default:
                    stopService(updateIntent);
                    break;
            }
        }
    };

    private boolean matchesInstalledSignature(File apk) {
        PackageManager pm = getPackageManager();
        // This reads the package name and signatures straight from the downloaded archive; an
        // unreadable file yields null.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the certificate arrays element by element in order, so both
            // apps must list the same signatures in the same order.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears the flag so that an intent arriving after the service is destroyed is not
        // skipped.
        isRunning = false;
    }
}
