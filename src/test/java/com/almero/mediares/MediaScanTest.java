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
import android.view.View;

import com.almero.mediares.application.MediaReScanApplication;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    /** Stands in for the phone's media database: rows of (_id, _data, _size) per table. */
    public static class MediaProvider extends ContentProvider {
        static final Map<Uri, List<Object[]>> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (rows.containsKey(uri)) {
                for (Object[] row : rows.get(uri)) {
                    cursor.addRow(Arrays.copyOf(row, projection.length));
                }
            }
            return cursor;
        }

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
    private ServiceController<MediaScanService> service;

    @Before
    public void setUp() throws Exception {
        ScanSettingsTest.reset();
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        app = (MediaReScanApplication) RuntimeEnvironment.getApplication();
    }

    static File file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    static String path(String path) {
        return new File(Environment.getExternalStorageDirectory(), path).getPath();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service intent that the app started last to the service, as the system does. */
    private MediaScanThread deliverServiceIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(MediaScanService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, 1);
        return app.getMediaScanner();
    }

    /** Waits until the thread hands its first path to the media scanner, then shows the screens. */
    private void waitForFirstPath(MediaScanThread thread) throws Exception {
        while (ShadowMediaScannerConnection.getSavedPaths().isEmpty() && thread.isAlive()) {
            Thread.sleep(10);
        }
        idle();
    }

    private void finish(MediaScanThread thread) throws Exception {
        thread.join();
        idle();
    }

    private Object notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(9999);
    }

    @Test
    public void rescanQueuesGoneAndNewFilesAndEndsDone() throws Exception {
        File song = file("Music/new.mp3", 10);
        MediaProvider.rows.put(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Arrays.<Object[]>asList(new Object[]{1, path("Music/gone.mp3"), 10}));
        Activity activity = StartApp.launch();

        activity.findViewById(R.id.rescan_button).performClick();
        MediaScanThread thread = deliverServiceIntent();
        waitForFirstPath(thread);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.control_view_layout).getVisibility());
        assertNotNull(notification());

        finish(thread);
        assertEquals(Arrays.asList(path("Music/gone.mp3"), song.getPath()),
                new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths()));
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
        activity.findViewById(R.id.rescan_button).performClick();
        MediaScanThread thread = deliverServiceIntent();
        waitForFirstPath(thread);

        activity.findViewById(R.id.rescan_button).performClick();
        deliverServiceIntent();
        finish(thread);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertEquals("Media scan stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_view_layout).getVisibility());

        activity.findViewById(R.id.rescan_button).performClick();
        MediaScanThread next = deliverServiceIntent();
        assertNotSame(thread, next);
        next.requestStop();
        finish(next);
    }
}
