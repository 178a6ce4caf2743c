/*
 * Tests how ScanSettings builds its target list from shared preferences: on a fresh install from
 * well-known folders found in storage, from an older layout of a count key and indexed path keys,
 * and from addTarget calls. reset drops the static singleton by reflection; these tests and the
 * other test classes call it so the next init reads prefs again, as a new process would.
 */
package com.almero.mediares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.almero.mediares.scan.ScanSettings;
import com.almero.mediares.scan.ScanSettings.ScanTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Drops the process-wide settings, as a new process would, so the next init reads prefs. */
    static void reset() throws Exception {
        // The field name must match the private static field in ScanSettings; if it is renamed,
        // every test fails here with NoSuchFieldException.
        Field instance = ScanSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Reduces targets to their paths so that their order can be compared in one assert.
     */
    private static List<String> paths(List<ScanTarget> targets) {
        List<String> paths = new ArrayList<>();
        for (ScanTarget target : targets) {
            paths.add(target.path);
        }
        return paths;
    }

    @Test
    public void freshInstallTakesWellKnownFoldersInAnyCase() {
        // The names use mixed case; Books is not among the folders taken and is left out.
        for (String dir : new String[]{"Movies", "pictures", "MUSIC", "Download", "Books"}) {
            new File(MediaScanTest.path(dir)).mkdirs();
        }
        ScanSettings.init(context);

        List<ScanTarget> targets = ScanSettings.getInstance().getTargets();
        // Each media folder gets only its own type, while Download gets all four.
        assertEquals(Arrays.asList(MediaScanTest.path("Movies"), MediaScanTest.path("pictures"),
                MediaScanTest.path("MUSIC"), MediaScanTest.path("Download")), paths(targets));
        assertTrue(targets.get(0).isVideo && !targets.get(0).isAudio);
        assertTrue(targets.get(2).isAudio && !targets.get(2).isImage);
        assertTrue(targets.get(3).isVideo && targets.get(3).isImage && targets.get(3).isAudio && targets.get(3).isOthers);
        assertFalse(ScanSettings.getInstance().isAdvancedMode());
        // The new list is written back under the count key.
        assertEquals(4, prefs.getInt("target_directory_count", 0));
    }

    @Test
    public void oldConfigTurnsAdvancedModeOnAndDropsGoneFolders() {
        new File(MediaScanTest.path("Songs")).mkdirs();
        // Old layout: a count, indexed path keys and per-index flags; Gone has no folder on disk.
        prefs.edit().putInt("target_directory_count", 2)
                .putString("target_directory_0", MediaScanTest.path("Gone"))
                .putString("target_directory_1", MediaScanTest.path("Songs"))
                .putBoolean("target_directory_1_is_audio", true).commit();
        ScanSettings.init(context);

        assertTrue(ScanSettings.getInstance().isAdvancedMode());
        assertEquals(Arrays.asList(MediaScanTest.path("Songs")), paths(ScanSettings.getInstance().getTargets()));
        assertTrue(ScanSettings.getInstance().getTargets().get(0).isAudio);
        // The count key is rewritten to 1 once the gone folder is dropped.
        assertEquals(1, prefs.getInt("target_directory_count", 0));
    }

    @Test
    public void targetsSortSubFoldersBeforeTheirParents() {
        ScanSettings.init(context);
        // In the expected order /s/Music/Rock comes before /s/Music, and /s/Music before
        // /s/Music2.
        for (String path : new String[]{"/s/Music", "/s/Music2", "/s/Music/Rock", "/s/Audio"}) {
            ScanSettings.getInstance().addTarget(path, false, false, true, false);
        }
        assertEquals(Arrays.asList("/s/Audio", "/s/Music/Rock", "/s/Music", "/s/Music2"),
                paths(ScanSettings.getInstance().getTargets()));
    }
}
