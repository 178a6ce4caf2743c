/*
 * Runs the media rescan as a started service and mirrors its progress in one foreground
 * notification. onStartCommand starts or stops the scanner thread held by the application object.
 * The thread reports back only through three broadcast actions, which scanReceiver turns into
 * message codes 0, 2 and 3 for handler. The handler reads the application's shared scanProgress
 * fields and rewrites the notification under ONGOING_NOTIFICATION. On the finish message it clears
 * the held scanner, removes the notification and stops the service; the receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.almero.mediares;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.almero.mediares.application.MediaReScanApplication;
import com.almero.mediares.scan.ScanSettings;

public class MediaScanService extends Service {
    /**
     * One fixed id is shared by startForeground, notify and cancel, so each progress update
     * replaces the same notification and the finish case removes it.
     */
    private static final int ONGOING_NOTIFICATION = 9999;

    private Notification notification = null;
    private NotificationManager notificationManager = null;

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread constructing the
     * service, the main thread. Messages posted by scanReceiver run there one at a time, after
     * onCreate has already created the notification object they update.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String title = "";
            String text = "";

            // The manager is fetched lazily on the first message and reused, because the progress
            // and finish cases call it directly.
            if (notificationManager == null) {
                // 通知用のマネージャー生成
                notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
            }
            //进度通知显示
            MediaReScanApplication app = (MediaReScanApplication) getApplication();
            // Codes come only from scanReceiver: 0 for start, 2 for progress, 3 for finished; any
            // other code falls to default and does nothing.
            switch (msg.what) {
                case 0: //ACTION_MEDIASCAN_START
                    Intent intent = new Intent(MediaScanService.this, MainActivity.class);
                    // Tapping the notification opens MainActivity; the same kind of PendingIntent
                    // is rebuilt on every progress update below.
                    PendingIntent pIntent = PendingIntent.getActivity(MediaScanService.this, 0, intent, 0);
                    title = MediaScanService.this.getResources().getString(R.string.media_scan_running);
                    text = MediaScanService.this.getResources().getString(R.string.media_scan_running_phase1);
                    notification.setLatestEventInfo(MediaScanService.this, title, text, pIntent);
                    // Marks the service as foreground with the notification shown; later progress
                    // messages only re-notify under the same id.
                    startForeground(ONGOING_NOTIFICATION, notification);
                    // 若为设置后台则有扫描开始提示
                    if (ScanSettings.getInstance().isHideWhenStarted()) {
                        Toast.makeText(getApplicationContext(), MediaScanService.this.getResources().getString(R.string.media_scan_start), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2://ACTION_MEDIASCAN_UPDATE_PROGRESS
                    String format = "";
                    // The phase set by the thread's last report picks which fields fill the
                    // notification: the folder walk shows the current path, the database query
                    // step shows the item name, and the rescan step shows counts in the title.
                    switch (app.scanProgress.progress) {
                        case SCAN_NEWFILES: {
                            format = MediaScanService.this.getResources().getString(R.string.media_scan_running_phase1);
                            title = format;
                            text = app.scanProgress.currentPath;
                            break;
                        }
                        case UPDATE_MEDIASTORAGE: {
                            format = MediaScanService.this.getResources().getString(R.string.media_scan_running_phase2);
                            // The phase2 string is formatted with scannedCount first and
                            // totalCount second; swapping them changes the shown text.
                            title = String.format(format, app.scanProgress.scannedCount, app.scanProgress.totalCount);
                            // currentPath may be null, so it becomes an empty line instead of the
                            // text "null".
                            text = app.scanProgress.currentPath == null ? "" : app.scanProgress.currentPath;
                            break;
                        }
                        // NONE is the phase right after onScanStart, so the notification shows a
                        // blank title and text until the first real report.
                        case NONE:
                            title = text = "";
                            break;
                        case SCAN_MEDIASTORAGE: {
                            format = MediaScanService.this.getResources().getString(R.string.media_scan_running_phase1);
                            title = format;
                            text = app.scanProgress.currentName == null ? "" : app.scanProgress.currentName;
                            break;
                        }
                        default:
                            title = text = "";
                            break;
                    }
                    intent = new Intent(MediaScanService.this, MainActivity.class);
                    pIntent = PendingIntent.getActivity(MediaScanService.this, 0, intent, 0);

                    notification.setLatestEventInfo(MediaScanService.this, title, text, pIntent);
                    notificationManager.notify(ONGOING_NOTIFICATION, notification);
                    break;
                case 3://ACTION_MEDIASCAN_FINISHED
                    MediaScanThread mediaScanner = app.getMediaScanner();
                    // The thread leaves itself held until here, so a stop request is still seen.
                    if (mediaScanner != null && mediaScanner.isStopRequested()) {
                        Toast.makeText(getApplicationContext(), MediaScanService.this.getResources().getString(R.string.media_scan_stoped), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), MediaScanService.this.getResources().getString(R.string.media_scan_done), Toast.LENGTH_SHORT).show();
                    }
                    // Cleared once read, so a new scan can start.
                    app.clearMediaScanner();
                    // Removing the notification must match the id used by startForeground and
                    // notify.
                    notificationManager.cancel(ONGOING_NOTIFICATION);
                    // stopSelf ends the service; onDestroy then unregisters scanReceiver.
                    MediaScanService.this.stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * All three actions the scanner thread broadcasts are routed to the same receiver.
     */
    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MEDIASCAN_START");
        filter.addAction("ACTION_MEDIASCAN_UPDATE_PROGRESS");
        filter.addAction("ACTION_MEDIASCAN_FINISHED");
        registerReceiver(scanReceiver, filter);
    }

    private void unregisterScanReceiver() {
        unregisterReceiver(scanReceiver);
    }

    //广播接收处理
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action cannot match any case, so it is dropped before the switch on
            // the action string.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            Log.d(MainActivity.class.getSimpleName(), "Broadcast Receiver:" + intent.getAction());
            // The receiver only translates actions to codes and posts them, so all notification
            // work happens on the handler.
            switch (intent.getAction()) {
                case "ACTION_MEDIASCAN_START":   //开始扫描
                    handler.sendEmptyMessage(0);
                    break;
                case "ACTION_MEDIASCAN_UPDATE_PROGRESS": //更新进度
                    handler.sendEmptyMessage(2);
                    break;
                case "ACTION_MEDIASCAN_FINISHED"://完成扫描
                    handler.sendEmptyMessage(3);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate() {

        // The receiver is registered before any scan can start from onStartCommand, so no start
        // broadcast is missed.
        registerScanReceiver();

        // 通知の生成
        notification = new Notification(
                R.drawable.ic_menu_refresh,
                getResources().getString(R.string.media_scan_start),
                System.currentTimeMillis());

    }

    @Override
    public void onDestroy() {
        unregisterScanReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Settings are initialised on every start command so ScanSettings is ready before the
        // scanner thread reads it.
        ScanSettings.init(getApplicationContext());

        if (intent == null || intent.getAction() == null) {
            // START_STICKY restarts can deliver a null intent; the service then stays up without
            // starting or stopping anything.
            return START_STICKY;
        }

        switch (intent.getAction()) {
            case "ACTION_START_MEDIASCAN": {
                // Start and stop commands are serialised on this service object.
                synchronized (this) {
                /* MediaScanThreadを生成 */
                    MediaReScanApplication baseApplication = (MediaReScanApplication) getApplication();
                    // When initMediaScanner returns null, no thread starts and isScanning is left
                    // unchanged.
                    MediaScanThread scanner = baseApplication.initMediaScanner();
                /* スレッド実行 */
                    if (scanner != null) {
                        // isScanning is set before start so anything reading scanProgress sees the
                        // scan as running before the thread's first report.
                        baseApplication.scanProgress.isScanning = true;
                        scanner.start();
                    }
                }
                break;
            }
            case "ACTION_STOP_MEDIASCAN": {
                synchronized (this) {
                /* MediaScanThreadを停止要求,スレッドはisStopRequested()を実装しているので、ループ実行部分にて停止要求の判定が必要。*/
                    MediaReScanApplication baseApplication = (MediaReScanApplication) getApplication();
                    MediaScanThread scanner = baseApplication.getMediaScanner();
                    if (scanner != null) {
                        // requestStop only sets a flag; the thread ends its current step, and a
                        // FINISHED broadcast then reaches the handler, which shows the stopped
                        // toast.
                        scanner.requestStop();
                    }
                }
                break;
            }
        }
        return START_STICKY;
    }

}
