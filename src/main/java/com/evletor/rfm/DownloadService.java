/*
 * Runs a queue of file downloads in the background and shows their progress in a notification.
 * Each start command either adds an item from its intent to the shared DownloadManager list or,
 * with the cancel extra, stops and clears the whole list. startNextDownload picks one incomplete
 * item at a time and runs downloadItem on a low-priority worker thread. The worker's finally step
 * posts back to the main handler to record the result and call startNextDownload again, so the
 * items are downloaded one after another. updateNotification keeps a foreground notification while
 * items remain, swaps it for a separate completion notice once all are done, and then the service
 * stops itself.
 */
package com.evletor.rfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.logging.RemoteLogger;
import app.util.NotificationHelper;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.download.Download;
import com.evletor.rfm.download.DownloadManager;
import com.evletor.rfm.download.Downloader;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.core.ThemeColors;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DownloadService extends Service {

    /**
     * The hex identity hash tells apart the log lines of separate service instances.
     */
    private final String logTag = "DownloadService@" + Integer.toHexString(hashCode());

    /**
     * Refreshes the notification and then reposts itself after five seconds, so it keeps running
     * until removeCallbacks drops it on completion, cancel or destroy.
     */
    private final BackgroundTask progressUpdater = new BackgroundTask() {
        @Override
        protected void execute() {
            // 一覧をnotificationに通知する。
            updateNotification();
            AppLauncher.getInstance().mainHandler.postDelayed(this, 5 * 1000);
        }
    };
    /** インターネット接続モニター用。 */
    private ConnectivityManager connectivityManager;

    /** キャンセルフラグ */
    private boolean cancelled;

    public DownloadService() {
        super();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onCreate");
        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        // The manager is shared, so entries left by an earlier instance are dropped before any
        // start command arrives.
        DownloadManager.getInstance().clear();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onDestroy");

        // Without this, the self-reposting updater would keep touching the notification after the
        // service is gone.
        AppLauncher.getInstance().mainHandler.removeCallbacks(progressUpdater);
        RemoteLogger.stop(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onStartCommand: " + intent + " " + flags + " " + startId);

        // Because the service returns START_STICKY, the system may deliver a null intent, so every
        // read of the intent here is null-checked.
        if (intent != null && intent.getBooleanExtra("cancel", false)) {
            // The flag is never cleared in this instance, so later start commands are ignored and
            // finished workers no longer call startNextDownload.
            cancelled = true;
            // Every item is marked completed on the main thread before the cleanup thread starts,
            // so code that tests info.completed treats the whole list as done while the cleanup
            // runs.
            for (Download download : DownloadManager.getInstance().getDownloads()) {
                download.info.completed = true; // すべてのアイテムを完了状態にする。
            }
            // キャンセル処理
            new Thread(new BackgroundTask() {
                @Override
                protected void execute() {
                    // 切断または削除。必ず先頭のアイテムから操作する。
                    for (Iterator<Download> iterator = DownloadManager.getInstance().getDownloads().iterator(); iterator.hasNext(); ) {
                        Download download = iterator.next();
                        download.disconnect();
                        // Only partial files are deleted, and a file whose byte count reached its
                        // size is kept. The counters are reset only when the delete succeeds.
                        if (download.info.bytes < download.info.size) {
                            File path = Downloader.getDirectory(download.info);
                            File file = new File(path, download.info.fileName);
                            if (file.exists())
                                if (file.delete()) {
                                    download.info.percent = 0;
                                    download.info.bytes = 0;
                                }
                        }
                        DownloadManager.getInstance().remove(getService(), download, iterator);
                    }
                    // メインスレッド
                    AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                        @Override
                        protected void execute() {
                            updateNotification();
                            AppLauncher.getInstance().mainHandler.removeCallbacks(progressUpdater);
                            stopSelf();
                        }
                    });
                }
            }).start();
        }
        else {
            if (! cancelled) {
                // Adding the item and starting the queue are posted to the main handler, the same
                // handler that downloadItem's finally step posts to, so they run in order with the
                // worker results.
                DownloadManager.getInstance().start(getService(), intent, new ClipCallback() {
                    @Override
                    public boolean call(Object... params) {

                        // メインスレッド
                        AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                            @Override
                            protected void execute() {
                                if (intent != null && intent.hasExtra("download")) {

                                    Download.DownloadInfo download = (Download.DownloadInfo)intent.getSerializableExtra("download");
                                    DownloadManager.getInstance().add(getService(), new Download(download));
                                }
                                startNextDownload();
                            }
                        });
                        // The updater is scheduled only when the first callback argument is true,
                        // and its first run comes five seconds later.
                        if ((Boolean)params[0])
                            AppLauncher.getInstance().mainHandler.postDelayed(progressUpdater, 5 * 1000);
                        return false; // 値無し
                    }
                });
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start commands.
        return null;
    }

    /** 1つ以上の未完了アイテムがある場合は次のダウンロードアイテムの処理を開始する */
    private void startNextDownload() {

        // Example: with 3 items of which 1 is completed, the next item is picked; with 3 of 3
        // completed, the service stops.
        final int total = DownloadManager.getInstance().getDownloads().size();
        int completed = DownloadManager.getInstance().getCompletedCount();
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "next: " + completed + "/" + total);

        if (completed < total) {
            final Download download = DownloadManager.getInstance().nextIncomplete();
            // Setting failed just before the thread starts feeds the getFailedCount() check, which
            // blocks another start while the count is one or more.
            if (download != null && DownloadManager.getInstance().getFailedCount() < 1) {
                download.info.failed = true; // スレッド開始直前に設定
                Thread thread = new Thread(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        downloadItem(download);
                    }
                });
                thread.setPriority(Thread.MIN_PRIORITY); // 優先度を低くする
                thread.start();
            }
            // The notification is refreshed even when no worker was started, for example while
            // another item is still running.
            updateNotification();
        }
        else {
            updateNotification();

            AppLauncher.getInstance().mainHandler.removeCallbacks(progressUpdater);
            stopSelf(); // すべて完了
        }
    }

    /** アイテムのダウンロードを行う */
    private void downloadItem(final Download download) {

        try {
            // The network is checked on the worker right before each attempt, so a change of
            // network between items is seen.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                // Only Wi-Fi and mobile networks are handled. Another type, or no available
                // network, counts as a failed attempt and is retried like an I/O error.
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        // An item that is not allowed on the current network is marked completed
                        // without any transfer, so it is skipped rather than retried.
                        if (download.info.wifi)
                            (new Downloader()).download(DownloadService.this, download, true);
                        else
                            download.info.completed = true;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        if (download.info.cell)
                            (new Downloader()).download(DownloadService.this, download, true);
                        else
                            download.info.completed = true;
                        break;
                    default:
                        throw new IOException("unsupported network type: " + info.getType());
                }
            }
            else
                throw new IOException("no network available");
        }
        catch (IOException ex) {
            // Retry trace: state becomes 1, 2 and 3 on the first three failures and 4 on the
            // fourth, where 3 < 4 marks the item completed so it is not tried again.
            RemoteLogger.verbose(logTag, ex.toString());

            // リトライ回数としてインクリメントし、3回を超えたら打ち切る
            if (3 < ++download.info.state)
                download.info.completed = true;
            // Clearing the running flag lets startNextDownload() start the retry.
            download.info.failed = false;

            // The pause runs on the worker before the finally step posts, so a retry begins about
            // five seconds after the failure.
            SystemClock.sleep(5 * 1000); // 一時停止
        }
        finally {
            // This step runs after both success and failure. Once cancelled, the cancel thread
            // handles the cleanup, so neither the update nor the next start happens here.
            AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    if (! cancelled) {
                        DownloadManager.getInstance().update(getService(), download);
                        startNextDownload();
                    }
                }
            });
        }
    }

    /**
     * 進捗表示を行う。
     */
    private void updateNotification() {

        String channelId = NotificationHelper.ensureChannel(this, "Remote File Manager");

        int total = DownloadManager.getInstance().getDownloads().size();
        int completed = DownloadManager.getInstance().getCompletedCount();
        int image = R.drawable.ic_noti_cloud_download;

        // While items remain, the service stays in the foreground under id 1001, and any earlier
        // completion notice under 1002 is cancelled so the two never show together.
        if (completed < total) {
            // ダウンロード中
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(image);
            builder.setCustomContentView(createRemoteViews(R.layout.download_notification));
            builder.setCustomBigContentView(buildBigNotificationView());
            builder.setContentIntent(PendingIntent.getActivity(this, 1000, new Intent(this, DownloadActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

            Notification noti = NotificationHelper.toNotification(builder);
            startForeground(1001, noti);

            NotificationHelper.cancelNotification(this, 1002);
        }
        else {

            // Passing true to stopForeground also removes the 1001 notification. A cancelled run
            // then ends with no notification at all, while a finished one posts a separate notice
            // under 1002.
            if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "notification: " + completed + "/" + total + " " + cancelled);

            // ダウンロード完了
            stopForeground(true);

            if (!cancelled) {

                // The check icon replaces the download icon only when the fully downloaded count
                // reaches total, so a run with skipped or abandoned items keeps the download icon.
                if (DownloadManager.getInstance().getFullyDownloadedCount() >= total) // 未完了アイテムなし
                    image = R.drawable.ic_noti_cloud_check;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                builder.setSmallIcon(image);
                builder.setCustomContentView(createRemoteViews(R.layout.download_notification));
                builder.setCustomBigContentView(buildBigNotificationView());
                builder.setContentIntent(PendingIntent.getActivity(this, 1000, new Intent(this, DownloadActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                NotificationHelper.getNotificationManager(this).notify(1002, NotificationHelper.toNotification(builder));
            }
        }
    }
    /**
     * 共通ビューを生成する。
     */
    private RemoteViews createRemoteViews(int resource) {

        RemoteViews views = new RemoteViews(getPackageName(), resource);

        // All totals are read from the shared manager at build time, so each refresh reflects the
        // list as it is at that moment.
        final int total = DownloadManager.getInstance().getDownloads().size();
        final int completed = DownloadManager.getInstance().getCompletedCount();
        final int all = DownloadManager.getInstance().getFullyDownloadedCount();
        final long size = DownloadManager.getInstance().getTotalSize();
        final long progress = DownloadManager.getInstance().getDownloadedBytes();
        // Example: 250 of 1000 bytes gives 25. A total size of 0 gives 0 instead of dividing by
        // zero.
        final int percent = 0L < size ? (int)(progress * 100f / size) : 0;
        // The speed is handled as bytes per second: it is multiplied by 8 for the bps text and
        // divided into the remaining bytes for the time estimate.
        final float speed = DownloadManager.getInstance().sampleSpeed(progress);

        if (completed < total)
            views.setInt(R.id.layout, "setBackgroundColor", ThemeColors.getInstance().getPrimaryColor(this));
        else
            views.setInt(R.id.layout, "setBackgroundColor", Color.GRAY); // すべて完了

        String remainingTime = ""; // 完了
        // Example: 600000 bytes left at 10000 per second is 60 seconds, shown as " 1m". The cast
        // truncates, so less than a minute shows " 0m", and a zero speed or nothing left shows no
        // time.
        if (0.0f < speed && 0L < (size - progress))
            remainingTime = " " + (long)((size - progress) / speed / 60f) + "m";

        // The icon uses the fully downloaded count rather than the completed count, so a list
        // where some items ended short still shows the download icon.
        if (all < total) // 未完了アイテムがある
            views.setImageViewResource(R.id.image, R.drawable.ic_cloud_download_white_24dp);
        else
            views.setImageViewResource(R.id.image, R.drawable.ic_cloud_check_white_24dp);

        views.setProgressBar(R.id.progressBar, 100, percent, false);

        views.setTextViewText(R.id.textPercent, StringUtils.formatPercent((double)progress, (double)size, 0, true));
        views.setTextViewText(R.id.textBytes, formatBytes((double)progress, 1000.0, 0, true) + "/" + formatBytes((double)size, 1000.0, 0, true));
        views.setTextViewText(R.id.textSpeed, StringUtils.formatBytesWithUnit((double)(speed * 8.0f), 1000.0, 0, true, "bps") + remainingTime);
        views.setTextViewText(R.id.textCount, completed + "/" + total);

        return views;
    }
    private RemoteViews buildBigNotificationView() {

        // The view starts from the common header views and then receives one row per item.
        RemoteViews views = createRemoteViews(R.layout.download_notification_big);

        // Any children the layout itself declares are cleared before the rows are added.
        views.removeAllViews(R.id.layoutContainer);
        List<Download> downloads = DownloadManager.getInstance().getDownloads();
        for (int i = downloads.size() - 1; i >= 0; i--) // 新しい順
            views.addView(R.id.layoutContainer, buildItemView(downloads.get(i)));
        return views;
    }
    private RemoteViews buildItemView(final Download download) {

        // 転送速度の開始～停止の算出
        if (0L < download.info.startedMillis) {
            // Elapsed time is divided as long values, so it is whole seconds: 2500 ms gives 2.
            // Anything under one second gives 0, which leaves the stored speed unchanged.
            float elapsed = 0f;
            // A stopped item is measured up to stoppedMillis, and a running item up to the current
            // time.
            if (0L < download.info.stoppedMillis)
                elapsed = (download.info.stoppedMillis - download.info.startedMillis) / 1000L;
            else
                elapsed = (System.currentTimeMillis() - download.info.startedMillis) / 1000L;
            if (0f < elapsed)
                download.info.speed = (float)(download.info.bytes / elapsed);
        }

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification_item);

        // failed is set while an item's worker runs, so an uncompleted item with it set is shown
        // in the primary color as active.
        if (download.info.failed && !download.info.completed)
            views.setInt(R.id.layout, "setBackgroundColor", ThemeColors.getInstance().getPrimaryColor(this));
        else
            views.setInt(R.id.layout, "setBackgroundColor", Color.GRAY);

        // Items that were cancelled, skipped for their network type or abandoned after retries all
        // end completed with bytes short of size, so they all get the warning icon.
        if (download.info.completed && download.info.bytes < download.info.size) // 中断
            views.setImageViewResource(R.id.image, R.drawable.ic_button_warning_w);
        else {
            String majorType = MimeTypes.normalizeMimeType(download.info.contentType);
            // The normalized value is matched as the major MIME type. Anything else gets the
            // document icon for text or application types and the plain file icon otherwise.
            switch (majorType) {
                case "video":
                    views.setImageViewResource(R.id.image, R.drawable.ic_icon_video_w);
                    break;
                case "audio":
                    views.setImageViewResource(R.id.image, R.drawable.ic_icon_audio_w);
                    break;
                case "image":
                    views.setImageViewResource(R.id.image, R.drawable.ic_icon_image_w);
                    break;
                default:
                    if (MimeTypes.isTextOrAppType(download.info.contentType))
                        views.setImageViewResource(R.id.image, R.drawable.ic_icon_document_w);
                    else
                        views.setImageViewResource(R.id.image, R.drawable.ic_icon_file_w);
                    break;
            }
        }

        views.setTextViewText(R.id.textTitle, download.info.fileName);
        views.setTextViewText(R.id.textPercent, download.info.percent + "%");
        views.setTextViewText(R.id.textBytes, formatBytes((double)download.info.bytes, 1000.0, 0, true) + "/" + formatBytes((double)download.info.size, 1000.0, 0, true));
        views.setTextViewText(R.id.textSpeed, StringUtils.formatBytesWithUnit((double)(download.info.speed * 8f), 1000.0, 0, true, "bps"));

        return views;
    }
    /**
     * Example with base 1000: 1234567 is at least 1000000, so it becomes 1.234567 and prints as
     * "1MB" with zero decimals, while 999 stays "999B".
     */
    String formatBytes(double value, double bytes1000, int decimalPlaces, boolean abbrevite) {

        double value2 = value;
        String abbreviation = "";
        if (bytes1000 * bytes1000 <= value) {
            value2 = value / (bytes1000 * bytes1000);
            if (abbrevite)
                abbreviation = "MB";
        }
        else
        if ( bytes1000 <= value) {
            value2 = value / bytes1000;
            if (abbrevite)
                abbreviation = "KB";
        }
        else {
            if (abbrevite)
                abbreviation = "B";
        }
        String format = "%." + decimalPlaces + "f" + abbreviation;
        // Locale固定
        return String.format(Locale.ENGLISH, format, value2);
    }

    /** 内部クラスから */
    private DownloadService getService() {
        return this;
    }
}
