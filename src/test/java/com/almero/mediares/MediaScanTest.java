/*
 * Robolectric tests of the rescan flow. A tap on Rescan starts MediaScanService, the test hands
 * that intent to the service itself, and the service runs a MediaScanThread that compares the
 * media database with the files on external storage and passes paths to the media scanner, whose
 * paths ShadowMediaScannerConnection records. The nested MediaProvider serves the database from a
 * static map that tests fill before the scan runs. Progress is checked through the main screen's
 * views, the toast text, the notification and whether the service stopped itself, and the main
 * looper must be idled for posted UI updates to show.
 */
package com.almero.mediares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.mediares.application.MediaReScanApplication;
import com.almero.mediares.scan.ScanSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    /** Stands in for the phone's media database: rows of (_id, _data, _size) per table. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the tests share one table,
         * keyed by content URI; setUp clears it for each test.
         */
        static final Map<Uri, List<Object[]>> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, and copyOf pads or cuts each row to that
            // length: a four-column projection gets null in its fourth column, and a two-column
            // one drops _size. An unknown URI gives an empty cursor, not null.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (rows.containsKey(uri)) {
                for (Object[] row : rows.get(uri)) {
                    cursor.addRow(Arrays.copyOf(row, projection.length));
                }
            }
            return cursor;
        }

        /**
         * Only queries are served: type, insert, delete and update do nothing and report no
         * change.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaReScanApplication app;
    /**
     * Kept across deliverServiceIntent calls, so a second intent reaches the same service instance
     * as a second start command would on a device.
     */
    private ServiceController<MediaScanService> service;

    @Before
    public void setUp() throws Exception {
        ScanSettingsTest.reset();
        MediaProvider.rows.clear();
        // Registers under the authority "media", the authority of MediaStore URIs, so the app's
        // queries reach this class.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        app = (MediaReScanApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Writes that many zero bytes under external storage, creating parent folders; the size
     * matters because scanRules expects a file whose size differs from its _size row (10 against
     * 99) to be queued.
     */
    static File file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * The absolute path as the app sees it; an empty path gives the storage root itself.
     */
    static String path(String path) {
        return new File(Environment.getExternalStorageDirectory(), path).getPath();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service intent that the app started last to the service, as the system does. */
    private MediaScanThread deliverServiceIntent() {
        // getNextStartedService removes the intent it returns, so each call uses up one start.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(MediaScanService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        // The main looper is idled during startCommand, so a short scan can end in it and
        // getMediaScanner may then return null.
        service.startCommand(0, 1);
        return app.getMediaScanner();
    }

    /**
     * Taps Rescan and waits until the thread hands its first path to the media scanner (where it
     * waits 2 s), then shows the screens.
     */
    private MediaScanThread rescanUntilFirstPath(Activity activity) throws Exception {
        activity.findViewById(R.id.rescan_button).performClick();
        MediaScanThread thread = deliverServiceIntent();
        // The thread runs on a real thread, so this polls every 10 ms; it also stops if the thread
        // has died before it reached the scanner.
        while (ShadowMediaScannerConnection.getSavedPaths().isEmpty() && thread.isAlive()) {
            Thread.sleep(10);
        }
        // Idles after the wait so the progress messages the thread posted are applied to the
        // views.
        idle();
        return thread;
    }

    /** Waits for the scan to end; a null thread ended while startCommand idled the main looper. */
    private void finish(MediaScanThread thread) throws Exception {
        if (thread != null) {
            // Join comes before idle, so every UI message from the ended thread has been posted
            // when idle runs.
            thread.join();
        }
        idle();
    }

    private Object notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under id 9999, or null once it has been cancelled.
        return shadowOf(manager).getNotification(9999);
    }

    @Test
    public void rescanQueuesGoneAndNewFilesAndEndsDone() throws Exception {
        // The database lists gone.mp3, which is not on disk, while new.mp3 is on disk but not in
        // the database; both must be queued.
        File song = file("Music/new.mp3", 10);
        MediaProvider.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Arrays.<Object[]>asList(new Object[]{1, path("Music/gone.mp3"), 10}));
        Activity activity = StartApp.launch();

        MediaScanThread thread = rescanUntilFirstPath(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.control_view_layout).getVisibility());
        // The walk has reported its last folder: the bar stands one short of the folder count.
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_media_information);
        assertEquals(bar.getMax() - 1, bar.getProgress());
        assertNotNull(notification());

        finish(thread);
        assertEquals(new HashSet<>(Arrays.asList(path("Music/gone.mp3"), song.getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("Media scan done", ShadowToast.getTextOfLatestToast());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view_layout).getVisibility());
    }

    @Test
    public void abortStopsTheScanAndToastsStopped() throws Exception {
        file("Music/a.mp3", 10);
        file("Music/b.mp3", 10);
        Activity activity = StartApp.launch();
        MediaScanThread thread = rescanUntilFirstPath(activity);

        // A second tap while scanning acts as Abort; the stop reaches the thread during its wait
        // after the first path, so only one of the two files is queued.
        activity.findViewById(R.id.rescan_button).performClick();
        deliverServiceIntent();
        finish(thread);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertEquals("Media scan stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view_layout).getVisibility());

        activity.findViewById(R.id.rescan_button).performClick();
        // A new scan gets a fresh thread; requestStop ends it so it does not outlive the test.
        MediaScanThread next = deliverServiceIntent();
        assertNotSame(thread, next);
        next.requestStop();
        finish(next);
    }

    @Test
    public void hideWhenStartedClosesTheScreenAndToastsStarted() throws Exception {
        Activity activity = StartApp.launch();
        // With hide-when-started ticked, Rescan closes the screen at once.
        activity.findViewById(R.id.check_hide_when_started).performClick();
        activity.findViewById(R.id.rescan_button).performClick();
        assertTrue(activity.isFinishing());

        finish(deliverServiceIntent());
        assertTrue(ShadowToast.showedToast("Media scan started"));
        // Reloads from prefs to show the ticked box was saved.
        ScanSettingsTest.reset();
        ScanSettings.init(app);
        assertTrue(ScanSettings.getInstance().isHideWhenStarted());
    }

    @Test
    public void shortcutStartsTheScanAndClosesTheScreen() throws Exception {
        // The "auto_mediascan" extra starts a scan on launch; idle lets the posted start run
        // before the screen is checked.
        Intent shortcut = new Intent(app, MainActivity.class).putExtra("auto_mediascan", true);
        Activity activity = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        idle();
        assertTrue(activity.isFinishing());
        finish(deliverServiceIntent());
        assertEquals("Media scan done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenOpenedFromTheNotificationShowsTheRunningScan() throws Exception {
        file("Music/a.mp3", 10);
        file("Music/b.mp3", 10);
        MediaScanThread thread = rescanUntilFirstPath(StartApp.launch());

        // Takes the intent stored in the foreground notification's PendingIntent and opens the
        // screen with it, as a tap on the notification would.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view_layout).getVisibility());
        assertEquals("Abort", ((TextView) activity.findViewById(R.id.rescan_button)).getText().toString());
        finish(thread);
    }

    @Test
    public void longScanShowsTheNoticePanel() throws Exception {
        // 176 empty subfolders of DCIM plus two images make a scan for which the screen shows the
        // notice panel.
        for (int i = 0; i < 176; i++) {
            new File(Environment.getExternalStorageDirectory(), "DCIM/d" + i).mkdirs();
        }
        file("DCIM/a.jpg", 10);
        file("DCIM/b.jpg", 10);
        Activity activity = StartApp.launch();
        MediaScanThread thread = rescanUntilFirstPath(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.information_dialog_layout).getVisibility());
        assertEquals(app.getString(R.string.information_label_message_notice),
                ((TextView) activity.findViewById(R.id.information_label_message)).getText().toString());
        // On this first run the rate button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.button_rate).getVisibility());
        finish(thread);
    }

    /** Opens the main screen on the given run and reports a scan of 176 items to it. */
    private MainActivity longScanOnRun(int runCount) throws Exception {
        ScanSettingsTest.reset();
        // Stores the run count one below the wanted value, since each launch counts one run, so
        // the launch brings runCount to runCount.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("config.version", 1).putInt("runCount", runCount - 1).commit();
        MainActivity activity = (MainActivity) StartApp.launch();
        // Fakes a running scan of 176 items with no thread; sendEmptyMessage(1) hands it to the
        // screen's handler, and idleFor runs that and anything it schedules within one second.
        app.scanProgress.isScanning = true;
        app.scanProgress.totalCount = 176;
        activity.uiHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void longScanPanelFollowsTheRunCount() throws Exception {
        // On run 7 the panel stays hidden and the ad view shows in place of the banner.
        MainActivity activity = longScanOnRun(7);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adBanner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.information_dialog_layout).getVisibility());

        activity = longScanOnRun(8);
        // On run 8 the rate button appears; tapping it marks the app rated, opens the store page
        // and hides the panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_rate).getVisibility());
        activity.findViewById(R.id.button_rate).performClick();
        assertTrue(ScanSettings.getInstance().isRated());
        assertEquals("https://play.google.com/store/apps/details?id=com.almero.mediares",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.information_dialog_layout).getVisibility());

        // longScanOnRun writes only two keys, so the rated flag stays in prefs and a later run 8
        // hides the rate button.
        activity = longScanOnRun(8);
        assertEquals(View.GONE, activity.findViewById(R.id.button_rate).getVisibility());
    }

    @Test
    public void scanRules() throws Exception {
        // Presets two flags in prefs before init reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("config.version", 1)
                .putBoolean("isFullScan", true).putBoolean("isAudioSimpleMode", false).commit();
        ScanSettings.init(app);
        file("DCIM/resized.jpg", 10);
        file("DCIM/known.jpg", 10);
        file("DCIM/.hidden/h.jpg", 10);
        file("DCIM/.hidden/list.m3u", 10);
        file("DCIM/quiet/.nomedia", 0);
        file("DCIM/quiet/n.jpg", 10);
        file("DCIM/quiet/list.pls", 10);
        file("Music/song.mp3", 10);
        MediaProvider.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Arrays.<Object[]>asList(
                new Object[]{1, path("DCIM/gone.jpg"), 10},
                new Object[]{2, path("DCIM/resized.jpg"), 99},
                new Object[]{3, path("DCIM/known.jpg"), 10}));
        MediaProvider.rows.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Arrays.<Object[]>asList(new Object[]{4, path("Music/gone.mp3"), 10}));

        // Runs the thread's body on the test thread itself, with no service or activity.
        app.initMediaScanner().run();
        // Only these four are queued: the playlists in the hidden and .nomedia folders, the image
        // row whose file is gone and the one whose size differs. known.jpg, h.jpg, n.jpg, song.mp3
        // and the gone audio row are not.
        assertEquals(new HashSet<>(Arrays.asList(path("DCIM/.hidden/list.m3u"), path("DCIM/gone.jpg"),
                        path("DCIM/quiet/list.pls"), path("DCIM/resized.jpg"))),
                ShadowMediaScannerConnection.getSavedPaths());
    }
}
