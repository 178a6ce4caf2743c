/*
 * Robolectric tests of the folder picker screen, which is opened either from the intent the main
 * screen starts or directly with a target index extra. The tests drive its list of child folders
 * and its four media-type check boxes, then check what ends up in ScanSettings and on the main
 * screen. Each test starts with the settings singleton dropped through ScanSettingsTest.reset, so
 * targets and mode are read again from shared preferences. The helpers rows and open read and
 * click the picker's list through its adapter, and reuse MainActivityTest.text to read labels.
 */
package com.almero.mediares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.almero.mediares.scan.ConfigKeys;
import com.almero.mediares.scan.ScanSettings;
import com.almero.mediares.scan.ScanSettings.ScanTarget;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectorySelectActivityTest {

    /**
     * Runs before each test so that targets or advanced mode set by an earlier test do not carry
     * over into this one.
     */
    @Before
    public void resetSettings() throws Exception {
        ScanSettingsTest.reset();
    }

    /**
     * Builds the picker through setup (create, start, resume) with the given index in the
     * ConfigKeys extra. pickerRules passes 0 to edit the one existing target and 5, an index with
     * no target behind it, to get a new one.
     */
    private static ActivityController<DirectorySelectActivity> picker(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectorySelectActivity.class);
        return Robolectric.buildActivity(DirectorySelectActivity.class,
                intent.putExtra(ConfigKeys.configIndexKey, index)).setup();
    }

    /**
     * Builds each row from the adapter rather than from the ListView's children, so rows count
     * even when the list has laid none out; labels come back in adapter order.
     */
    private static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.child_directories_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(MainActivityTest.text(list.getAdapter().getView(i, null, list), R.id.list_text));
        }
        return rows;
    }

    /**
     * Clicks the row with the adapter's view at that position, as the item click listener would
     * receive it.
     */
    private static void open(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.child_directories_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private static CheckBox box(Activity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    @Test
    public void pickerAddsTheChosenFolderAndTheMainScreenShowsIt() throws Exception {
        // Only Songs, apps, .hidden and Books sit at the top level; the expected list drops
        // .hidden and puts "apps" before "Books", so hidden folders are not listed and the order
        // ignores case.
        for (String dir : new String[]{"Songs/Live", "apps", ".hidden", "Books"}) {
            new File(MediaScanTest.path(dir)).mkdirs();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Advanced mode makes row 0 the "Add new folder" entry, so clicking it starts the picker,
        // whose intent is taken next.
        main.get().findViewById(R.id.button_mode_change).performClick();
        shadowOf((ListView) main.get().findViewById(R.id.target_directories_list)).performItemClick(0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing the main screen stands for it going to the background while the picker is in
        // front; the resume further down brings it back.
        main.pause();

        ActivityController<DirectorySelectActivity> controller =
                Robolectric.buildActivity(DirectorySelectActivity.class, intent).setup();
        Activity activity = controller.get();
        assertEquals(MediaScanTest.path(""), MainActivityTest.text(activity, R.id.current_directory_text));
        assertEquals(Arrays.asList(".. (upper directory)", "apps", "Books", "Songs"), rows(activity));
        // Position 3 is "Songs", because row 0 is the upper-directory entry.
        open(activity, 3);
        assertEquals(MediaScanTest.path("Songs"), MainActivityTest.text(activity, R.id.current_directory_text));
        assertEquals(Arrays.asList(".. (upper directory)", "Live"), rows(activity));

        // A new target starts with video, image and audio ticked and others unticked.
        assertTrue(box(activity, R.id.is_video).isChecked() && box(activity, R.id.is_image).isChecked()
                && box(activity, R.id.is_audio).isChecked() && !box(activity, R.id.is_others).isChecked());
        box(activity, R.id.is_video).performClick();
        box(activity, R.id.is_image).performClick();
        box(activity, R.id.is_audio).performClick();
        // With all four types unticked OK is disabled, and ticking any one type, here others,
        // enables it again.
        assertFalse(activity.findViewById(R.id.ok_button).isEnabled());
        box(activity, R.id.is_others).performClick();
        assertTrue(activity.findViewById(R.id.ok_button).isEnabled());

        // recreate rebuilds the activity as a configuration change would; the current folder and
        // the box states must survive it.
        activity = controller.recreate().get();
        assertEquals(MediaScanTest.path("Songs"), MainActivityTest.text(activity, R.id.current_directory_text));
        assertTrue(box(activity, R.id.is_others).isChecked());
        assertFalse(box(activity, R.id.is_audio).isChecked());
        View content = activity.findViewById(android.R.id.content);
        // The ad banner must be the second child of the content frame.
        assertTrue(((ViewGroup) content).getChildAt(1) instanceof AdView);

        activity.findViewById(R.id.ok_button).performClick();
        assertTrue(activity.isFinishing());
        main.resume();
        // Row 1, because row 0 of the advanced list is the add-new entry.
        assertEquals(MediaScanTest.path("Songs"), MainActivityTest.text(MainActivityTest.row(main.get(), 1), R.id.list_text));
        ScanTarget target = ScanSettings.getInstance().getTargets().get(0);
        assertTrue(target.isOthers && !target.isAudio);
    }

    @Test
    public void pickerRules() throws Exception {
        // init must come before addTarget so that getInstance returns loaded settings; the "/"
        // target becomes index 0.
        ScanSettings.init(RuntimeEnvironment.getApplication());
        ScanSettings.getInstance().addTarget("/", true, false, false, false);

        Activity activity = picker(0).get();
        // The picker opens at the target's path "/", which has no parent, so no upper-directory
        // row is shown.
        assertFalse(rows(activity).contains(".. (upper directory)"));
        assertTrue(box(activity, R.id.is_video).isChecked());
        assertFalse(box(activity, R.id.is_audio).isChecked());
        box(activity, R.id.is_audio).performClick();
        // Cancel must drop the audio change made just before it.
        activity.findViewById(R.id.cancel_button).performClick();
        assertFalse(ScanSettings.getInstance().getTargets().get(0).isAudio);

        activity = picker(0).get();
        box(activity, R.id.is_audio).performClick();
        activity.findViewById(R.id.ok_button).performClick();
        // OK on index 0 edits that target in place, so the count stays 1.
        assertEquals(1, ScanSettings.getInstance().getTargets().size());
        assertTrue(ScanSettings.getInstance().getTargets().get(0).isAudio);

        // Index 5 has no target, so the picker starts at the storage root and OK appends a second
        // target.
        activity = picker(5).get();
        assertEquals(MediaScanTest.path(""), MainActivityTest.text(activity, R.id.current_directory_text));
        activity.findViewById(R.id.ok_button).performClick();
        assertEquals(2, ScanSettings.getInstance().getTargets().size());

        // With no index extra at all the picker also adds a new target, with image ticked by
        // default.
        activity = Robolectric.buildActivity(DirectorySelectActivity.class).setup().get();
        assertTrue(box(activity, R.id.is_image).isChecked());
        activity.findViewById(R.id.ok_button).performClick();
        assertEquals(3, ScanSettings.getInstance().getTargets().size());
    }
}
