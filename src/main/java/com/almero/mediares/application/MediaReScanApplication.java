/*
 * Keeps at most one media scan thread per application, guarded by the application object's lock,
 * plus one shared progress record. The full-scan setting is read when the thread is created, and
 * clearMediaScanner frees the slot so a later initMediaScanner can build a new thread.
 */
package com.almero.mediares.application;

import android.app.Application;

import com.almero.mediares.MediaScanThread;
import com.almero.mediares.scan.ScanSettings;

public class MediaReScanApplication extends Application {

    public static boolean scanning = false;

    private MediaScanThread mediaScanner = null;
    public MediaScanThread getMediaScanner() {
        synchronized (this) {
            return mediaScanner;
        }
    }

    public void clearMediaScanner() {
        synchronized (this) {
            this.mediaScanner = null;
        }
    }

    /**
     * Creates the scanner if none exists yet; returns null when one is already present.
     */
    public MediaScanThread initMediaScanner() {
        synchronized (this) {
            if (mediaScanner == null) {
                boolean isFullScan = ScanSettings.getInstance().isFullScan();
                mediaScanner = new MediaScanThread(this, isFullScan);
                return mediaScanner;
            } else {
                // Callers that need the running instance use getMediaScanner instead.
                return null;
            }
        }
    }

    public static class MediaScanProgress {
        public String currentName;
        public String currentPath;
        public int scannedCount;
        public int totalCount;
        public boolean isScanning;

        public static enum Progress {
            NONE,
            SCAN_MEDIASTORAGE,
            SCAN_NEWFILES,
            UPDATE_MEDIASTORAGE
        }

        public Progress progress = Progress.NONE;
    }
    /**
     * The reference is final, so progress is updated by changing these fields in place rather than
     * by swapping the object.
     */
    public final MediaScanProgress scanProgress = new MediaScanProgress();
}
