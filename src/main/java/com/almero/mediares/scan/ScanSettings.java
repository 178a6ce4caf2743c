/*
 * Keeps the app's scan preferences and its list of directories to scan in one shared instance,
 * which init builds from the default SharedPreferences. On first run it builds default targets by
 * probing each storage root for common media folder names. Configs saved before versioning are
 * switched to advanced mode. Each setter takes the write lock, changes a field or the target list,
 * then rewrites the whole preference set through saveConfig. getTargets copies the list under the
 * read lock, while the plain boolean getters read fields with no lock. getInstance returns null
 * until init has run.
 */
package com.almero.mediares.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ScanSettings {
    /**
     * Number of constructions so far, counting the current one; the constructor adds 1 to the
     * stored value.
     */
    private int runCount = 0;
    /**
     * A stored value of -1, or no value at all, means unset; the constructor then derives it from
     * runCount.
     */
    private int interstitialAdTime = 0;
    private boolean rated = false;
    private boolean advancedMode = false;
    private boolean audioSimpleMode = true;
    private boolean videoSimpleMode = true;
    private boolean imageSimpleMode = true;
    private boolean otherSimpleMode = true;
    private boolean fullScan;
    private boolean hideWhenStarted;
    private SharedPreferences prefs = null;
    /**
     * Guarded by lock; addTarget and updateTarget re-sort it so nested directories come before
     * their parents.
     */
    private final List<ScanTarget> targets = new ArrayList<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set once by init and never replaced afterwards.
     */
    private static ScanSettings instance = null;

    /**
     * Folder names probed under each storage root; buildDefaultTargets also tries each name in all
     * lower case and all upper case.
     */
    private static final String[] videoDirs = {"/Video/", "/Videos/", "/Movie", "/Movies"};
    private static final String[] imageDirs = {"/Picture/", "/Pictures/", "/Image", "/Images", "/DCIM/"};
    private static final String[] audioDirs = {"/Music/", "/Musics/"};
    private static final String[] documentDirs = {"/Download/", "/Document", "/Documents"};

    /**
     * One directory to scan and the media kinds to look for in it; a document folder sets all four
     * flags.
     */
    public static class ScanTarget implements Serializable {
        public String path;
        public boolean isVideo;
        public boolean isImage;
        public boolean isAudio;
        public boolean isOthers;

        public ScanTarget(String path, boolean isVideo, boolean isImage, boolean isAudio, boolean isOthers) {
            this.path = path;
            this.isVideo = isVideo;
            this.isImage = isImage;
            this.isAudio = isAudio;
            this.isOthers = isOthers;
        }

        @Override
        public String toString() {
            return String.format("path:%s\nVideo:%b Audio:%b Image:%b Other:%b", this.path, this.isVideo, this.isAudio, this.isImage, this.isOthers);
        }
    }

    /**
     * Only the first call builds the instance and reads preferences; later calls keep it, whatever
     * Context they pass.
     */
    public static void init(Context c) {
        if(instance == null) {
            instance = new ScanSettings(c);
        }
    }

    public static ScanSettings getInstance() {
        return instance;
    }

    //check whether this device has removable storage
    //if true get the full path of removable storages
    private List<String> listRemovableVolumes(Context c) {
        // Looks up getVolumeList, getPath and isRemovable by name through reflection and keeps the
        // paths of removable volumes in the order the volume list gives them.
        List<String> result = new ArrayList<>();

        try {
            Object storageVolumes[];
            Method getVolumeList, getPath, isRemovable;
            StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
            getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            storageVolumes = (Object[]) getVolumeList.invoke(sm);

            for (Object storageVolume : storageVolumes) {
                getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                isRemovable = storageVolume.getClass().getDeclaredMethod("isRemovable");
                String path = (String) getPath.invoke(storageVolume);
                if( ((Boolean)isRemovable.invoke(storageVolume)).booleanValue()) {
                    result.add(path);
                }
            }

        } catch (ClassCastException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch(Exception e) {
        }

        // Any exception, including a missing method, ends the scan silently, so the result may be
        // empty or hold only the volumes seen before the failure.
        return result;
    }

    private List<ScanTarget> buildDefaultTargets(Context c) {
        List<ScanTarget> result = new ArrayList<>();
        // A set drops a removable volume path equal to the primary storage path, so each root is
        // probed once.
        Set<String> roots = new HashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getPath());
        roots.addAll(listRemovableVolumes(c));

        for(String r : roots) {

            File rootFile = new File(r);

            // For each name the first existing directory among the given, lower-case and
            // upper-case spellings is taken, e.g. /Movies, then /movies, then /MOVIES, so each
            // name adds at most one target per root.
            for(String v : videoDirs) {
                File f = new File(rootFile, v);
                if(f.exists() && f.isDirectory()) {
                    result.add(new ScanTarget(f.getPath(), true, false, false, false));
                } else {
                    File f1 = new File(rootFile, v.toLowerCase());
                    if(f1.exists() && f1.isDirectory()) {
                        result.add(new ScanTarget(f1.getPath(), true, false, false, false));
                    } else {
                        File f2 = new File(rootFile, v.toUpperCase());
                        if(f2.exists() && f2.isDirectory()) {
                            result.add(new ScanTarget(f2.getPath(), true, false, false, false));
                        }
                    }
                }
            }

            for(String i : imageDirs) {
                File f = new File(rootFile, i);
                if(f.exists() && f.isDirectory()) {
                    result.add(new ScanTarget(f.getPath(), false, true, false, false));
                } else {
                    File f1 = new File(rootFile, i.toLowerCase());
                    if(f1.exists() && f1.isDirectory()) {
                        result.add(new ScanTarget(f1.getPath(), false, true, false, false));
                    } else {
                        File f2 = new File(rootFile, i.toUpperCase());
                        if(f2.exists() && f2.isDirectory()) {
                            result.add(new ScanTarget(f2.getPath(), false, true, false, false));
                        }
                    }
                }
            }

            for(String a : audioDirs) {
                File f = new File(rootFile, a);
                if(f.exists() && f.isDirectory()) {
                    result.add(new ScanTarget(f.getPath(), false, false, true, false));
                } else {
                    File f1 = new File(rootFile, a.toLowerCase());
                    if(f1.exists() && f1.isDirectory()) {
                        result.add(new ScanTarget(f1.getPath(), false, false, true, false));
                    } else {
                        File f2 = new File(rootFile, a.toUpperCase());
                        if(f2.exists() && f2.isDirectory()) {
                            result.add(new ScanTarget(f2.getPath(), false, false, true, false));
                        }
                    }
                }
            }

            // Download and document folders can hold any kind of file, so their targets enable
            // video, image, audio and others.
            for(String d : documentDirs) {
                File f = new File(rootFile, d);
                if(f.exists() && f.isDirectory()) {
                    result.add(new ScanTarget(f.getPath(), true, true, true, true));
                } else {
                    File f1 = new File(rootFile, d.toLowerCase());
                    if(f1.exists() && f1.isDirectory()) {
                        result.add(new ScanTarget(f1.getPath(), true, true, true, true));
                    } else {
                        File f2 = new File(rootFile, d.toUpperCase());
                        if(f2.exists() && f2.isDirectory()) {
                            result.add(new ScanTarget(f2.getPath(), true, true, true, true));
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sorts in place; callers pass either the live list while holding the write lock or a local
     * list.
     */
    private void sortTargets(List<ScanTarget> targets) {
        Collections.sort(targets, new Comparator<ScanTarget>() {
            @Override
            public int compare(ScanTarget o1, ScanTarget o2) {
                // The trailing slash makes prefix tests match whole path components: /a/Movie/
                // does not start with /a/Mov/, so those two are not treated as nested.
                String dir1 = o1.path + "/";
                String dir2 = o2.path + "/";

                // A directory inside another sorts first, e.g. /sdcard/DCIM/Camera before
                // /sdcard/DCIM; unrelated paths fall back to plain string order.
                if(dir1.startsWith(dir2))
                    return -1;

                if(dir2.startsWith(dir1))
                    return 1;

                return o1.path.compareTo(o2.path);
            }
        });
    }

    private void saveConfig() {

        SharedPreferences.Editor editor = this.prefs.edit();

        // Clearing first removes target_directory_N keys left over from a longer list, so the
        // stored targets match exactly the current list.
        editor.clear();

        // Version 1 makes the next construction read isAdvancedMode from preferences instead of
        // taking one of the first-run branches.
        editor.putInt("config.version", 1);

        editor.putBoolean("isAdvancedMode", this.advancedMode);

        editor.putBoolean("isAudioSimpleMode", this.audioSimpleMode);
        editor.putBoolean("isVideoSimpleMode", this.videoSimpleMode);
        editor.putBoolean("isImageSimpleMode", this.imageSimpleMode);
        editor.putBoolean("isOtherSimpleMode", this.otherSimpleMode);

        editor.putBoolean("rated", this.rated);
        editor.putBoolean("isFullScan", this.fullScan);

        editor.putBoolean("hideWhenStarted", this.hideWhenStarted);

        editor.putInt("target_directory_count", this.targets.size());
        editor.putInt("runCount", this.runCount);
        editor.putInt("interstitialAdTime", this.interstitialAdTime);
        // Targets are stored flat by index, 0 to count-1, under the same key names the
        // constructor's loading loop reads.
        for(int i = 0; i < this.targets.size(); i++) {
            editor.putString(String.format("target_directory_%d", i), this.targets.get(i).path);
            editor.putBoolean(String.format("target_directory_%d_is_video", i), this.targets.get(i).isVideo);
            editor.putBoolean(String.format("target_directory_%d_is_image", i), this.targets.get(i).isImage);
            editor.putBoolean(String.format("target_directory_%d_is_audio", i), this.targets.get(i).isAudio);
            editor.putBoolean(String.format("target_directory_%d_is_others", i), this.targets.get(i).isOthers);
        }

        // commit writes synchronously; every caller holds the write lock, so no other change can
        // interleave with a save.
        editor.commit();
    }

    /**
     * Runs once per process through init. It loads every field, derives the missing values, and
     * saves straight back in the version 1 format.
     */
    private ScanSettings(Context c) {
        Lock lock = this.lock.writeLock();
        lock.lock();

        this.targets.clear();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(c);
        try {
            // -1 means no version key: either a fresh install or a config written before
            // versioning.
            int configVersion = this.prefs.getInt("config.version", -1);
            int targetDirCount = this.prefs.getInt("target_directory_count", 0);
            // Old configs with saved directories switch to advanced mode; fresh installs get default targets
            if(targetDirCount > 0 && configVersion < 1) {
                // Targets stay empty here; the stored directories are added by the loading loop
                // below.
                this.advancedMode = true;
            } else if(configVersion < 1) {
                // Fresh install: default targets come from probing storage, and the stored count
                // is 0, so the loading loop adds nothing.
                this.targets.addAll(buildDefaultTargets(c));
                this.advancedMode = false;
                buildDefaultTargets(c);
            } else {
                this.advancedMode = this.prefs.getBoolean("isAdvancedMode", false);
            }

            this.rated = this.prefs.getBoolean("rated", false);
            this.audioSimpleMode = this.prefs.getBoolean("isAudioSimpleMode", true);
            this.videoSimpleMode = this.prefs.getBoolean("isVideoSimpleMode", true);
            this.imageSimpleMode = this.prefs.getBoolean("isImageSimpleMode", true);
            this.otherSimpleMode = this.prefs.getBoolean("isOtherSimpleMode", true);
            this.fullScan = this.prefs.getBoolean("isFullScan", false);

            this.hideWhenStarted = this.prefs.getBoolean("hideWhenStarted", false);

            // Counts this start; the saveConfig call at the end of the constructor stores it, so
            // each new process raises it by one.
            this.runCount = this.prefs.getInt("runCount", 0) + 1;

            this.interstitialAdTime = this.prefs.getInt("interstitialAdTime", -1);

            // Without a stored value, hideWhenStarted is reset and the time is derived from
            // runCount: run 5 gives 5, run 15 gives 14, run 25 gives 23.
            if(this.interstitialAdTime == -1) {
                this.hideWhenStarted = false;

                if(this.runCount > 20) {
                    this.interstitialAdTime = this.runCount - 2;
                } else if(this.runCount > 10) {
                    this.interstitialAdTime = this.runCount - 1;
                } else {
                    this.interstitialAdTime = this.runCount;
                }
            }

            // Saved entries with an empty path, or whose directory no longer exists, are skipped;
            // the saveConfig call below then rewrites the list without them and renumbers the
            // rest.
            for(int i = 0; i < targetDirCount; i++) {
                String dir = this.prefs.getString(String.format("target_directory_%d", i), "");
                boolean isVideo = this.prefs.getBoolean(String.format("target_directory_%d_is_video", i), false);
                boolean isImage = this.prefs.getBoolean(String.format("target_directory_%d_is_image", i), false);
                boolean isAudio = this.prefs.getBoolean(String.format("target_directory_%d_is_audio", i), false);
                boolean isOthers = this.prefs.getBoolean(String.format("target_directory_%d_is_others", i), false);
                if(!dir.isEmpty()) {
                    File f = new File(dir);
                    if(f.exists() && f.isDirectory()) {
                        this.targets.add(new ScanTarget(dir, isVideo, isImage, isAudio, isOthers));
                    }
                }
            }

            saveConfig();

        } catch (Exception e) {
        } finally {
            // Any exception while loading keeps the fields read so far and skips the save, but the
            // lock is still released.
            lock.unlock();
        }
    }

    /**
     * Like the other setters, it changes state under the write lock and then persists the whole
     * config.
     */
    public void markRated() {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.rated = true;
            saveConfig();
        } finally {
            lock.unlock();
        }
    }

    /**
     * An out-of-range index changes nothing, but the config is still saved.
     */
    public void removeTarget(int idx) {
        Lock lock = this.lock.writeLock();
        lock.lock();

        try {
            if(idx >= 0 && idx < this.targets.size()) {
                this.targets.remove(idx);
            }
            saveConfig();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Re-sorting after the replacement can move the entry, so idx may no longer point to it; an
     * out-of-range index is ignored and nothing is saved.
     */
    public void updateTarget(int idx, String path, boolean isVideo, boolean isImage, boolean isAudio, boolean isOthers) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            if(idx >= 0 && idx < this.targets.size()) {
                this.targets.set(idx, new ScanTarget(path, isVideo, isImage, isAudio, isOthers));
                sortTargets(this.targets);
                saveConfig();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * dir is one of audio, video, image or other; any other string changes nothing but still
     * triggers a save, and a null dir throws NullPointerException from the switch.
     */
    public void setSimpleMode(String dir, boolean simpleMode) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            switch (dir) {
                case "audio":
                    this.audioSimpleMode = simpleMode;
                    break;
                case "video":
                    this.videoSimpleMode = simpleMode;
                    break;
                case "image":
                    this.imageSimpleMode = simpleMode;
                    break;
                case "other":
                    this.otherSimpleMode = simpleMode;
                    break;
            }
            saveConfig();
        } finally {
            lock.unlock();
        }
    }

    /**
     * No duplicate check is made, so the same path can be added twice, each copy becoming its own
     * stored entry.
     */
    public void addTarget(String path, boolean isVideo, boolean isImage, boolean isAudio, boolean isOthers) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.targets.add(new ScanTarget(path, isVideo, isImage, isAudio, isOthers));
            sortTargets(this.targets);
            saveConfig();
        } finally {
            lock.unlock();
        }
    }

    public void setAdvancedMode(boolean isAdvancedMode) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            this.advancedMode = isAdvancedMode;
            saveConfig();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads without the lock; any key other than the four known ones returns false.
     */
    public boolean isSimpleMode(String dir) {
        boolean result = false;
        switch (dir) {
            case "audio":
                result = this.audioSimpleMode;
                break;
            case "video":
                result = this.videoSimpleMode;
                break;
            case "image":
                result = this.imageSimpleMode;
                break;
            case "other":
                result = this.otherSimpleMode;
                break;
        }
        return result;
    }

    /**
     * Offers each storage root that lists at least one entry as a candidate target, enabling each
     * media kind whose simple mode is on; the stored targets are not touched.
     */
    public List<ScanTarget> findNonEmptyRoots(Context c) {
        List<ScanTarget> result = new ArrayList<>();
        Set<String> roots = new HashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getPath());
        roots.addAll(listRemovableVolumes(c));
        for(String r : roots) {
            File rootFile = new File(r);
            // listFiles returns null for a root that cannot be read or is not a directory, so such
            // roots are skipped.
            if(rootFile != null && rootFile.listFiles() != null && rootFile.listFiles().length > 0) {
                // The argument order video, image, audio, other matches the ScanTarget
                // constructor's parameters.
                result.add(new ScanTarget(r, this.videoSimpleMode, this.imageSimpleMode, this.audioSimpleMode, this.otherSimpleMode));
            }
        }
        sortTargets(result);
        return result;
    }

    public void setHideWhenStarted(boolean hideWhenStarted) {
        Lock lock = this.lock.writeLock();
        lock.lock();

        try {
            this.hideWhenStarted = hideWhenStarted;
            saveConfig();
        } finally {
            lock.unlock();
        }
    }

    public boolean isRated() {
        return this.rated;
    }

    public List<ScanTarget> getTargets() {
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            // The copy lets callers iterate while the list changes, but the ScanTarget objects are
            // shared, so editing one changes stored state without saving it.
            return new ArrayList<>(this.targets);
        } finally {
            lock.unlock();
        }
    }

    public int getRunCount() {
        // Takes the write lock rather than the read lock because saveConfig rewrites the
        // preferences.
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            saveConfig();
            return runCount;
        } finally {
            lock.unlock();
        }
    }

    /**
     * This getter and the two below read their fields without taking the lock.
     */
    public boolean isAdvancedMode() {
        return advancedMode;
    }

    public boolean isFullScan() {
        return fullScan;
    }

    public boolean isHideWhenStarted() {
        return hideWhenStarted;
    }
}
