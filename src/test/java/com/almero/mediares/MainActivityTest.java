/*
 * Robolectric tests of the main screen, launched through StartApp.launch from the manifest's
 * launcher intent. The target list is checked in simple mode, with four media-type rows, and in
 * advanced mode, with an add-new row followed by the target folders; buttons are checked for the
 * intents and dialogs they start. A restart is simulated by ScanSettingsTest.reset, which drops
 * the settings singleton so the next launch reloads from shared preferences, so whatever survives
 * a reset has been written there. row and text are shared with the other test classes to read list
 * rows and labels.
 */
package com.almero.mediares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.mediares.scan.ConfigKeys;
import com.almero.mediares.scan.ScanSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetSettings() throws Exception {
        ScanSettingsTest.reset();
    }

    /**
     * Asks the adapter for a fresh view at the position, so a row can be checked even if the
     * ListView has laid none out.
     */
    static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.target_directories_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * If the id is not inside the view, findViewById returns null and getText throws a
     * NullPointerException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Restarts the settings as a new process would and opens the main screen in advanced mode. */
    static Activity advancedWith(String... paths) throws Exception {
        // reset must come before init, or init would keep the instance of an earlier test instead
        // of reading prefs.
        ScanSettingsTest.reset();
        ScanSettings.init(RuntimeEnvironment.getApplication());
        ScanSettings.getInstance().setAdvancedMode(true);
        for (String path : paths) {
            ScanSettings.getInstance().addTarget(MediaScanTest.path(path), false, false, true, false);
        }
        return StartApp.launch();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void opensInSimpleModeWithFourMediaTypes() throws Exception {
        Activity activity = StartApp.launch();
        assertTrue(activity.findViewById(R.id.target_directories_list).getHeight() > 0);
        assertTrue(activity.findViewById(R.id.button_mode_change).getHeight() > 0);

        assertEquals("All directories", text(activity, R.id.configTitle));
        ListView list = (ListView) activity.findViewById(R.id.target_directories_list);
        assertEquals(4, list.getAdapter().getCount());
        String[] names = {"Audio", "Image", "Video", "Other"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(activity, i), R.id.list_text));
            assertTrue(((CheckBox) row(activity, i).findViewById(R.id.list_checkbox)).isChecked());
        }
        // The first launch counts one run, and a launch after a reset counts two, so the run count
        // is kept in preferences.
        assertEquals(1, ScanSettings.getInstance().getRunCount());
        ScanSettingsTest.reset();
        StartApp.launch();
        assertEquals(2, ScanSettings.getInstance().getRunCount());
    }

    @Test
    public void untickedMediaTypeIsKeptAcrossRestarts() throws Exception {
        // Unticks Audio (row 0); the next launch after the reset must show it still unticked.
        row(StartApp.launch(), 0).findViewById(R.id.list_checkbox).performClick();

        ScanSettingsTest.reset();
        Activity activity = StartApp.launch();
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.list_checkbox)).isChecked());
        assertTrue(((CheckBox) row(activity, 1).findViewById(R.id.list_checkbox)).isChecked());
    }

    @Test
    public void modeButtonSwitchesListTitleAndLabel() throws Exception {
        Activity activity = StartApp.launch();
        activity.findViewById(R.id.button_mode_change).performClick();
        assertEquals("Scan folders", text(activity, R.id.configTitle));
        assertEquals("Easy mode", text(activity, R.id.button_mode_change));
        // In advanced mode row 0 is the add-new entry.
        assertEquals("Add new folder", text(row(activity, 0), R.id.list_text));

        ScanSettingsTest.reset();
        activity = StartApp.launch();
        // After the reset advanced mode is restored; the button label names the mode it switches
        // to.
        assertEquals("Easy mode", text(activity, R.id.button_mode_change));
        activity.findViewById(R.id.button_mode_change).performClick();
        assertEquals("All directories", text(activity, R.id.configTitle));
        assertEquals("Advanced mode", text(activity, R.id.button_mode_change));
    }

    @Test
    public void advancedListShowsTargetsAndOpensThePicker() throws Exception {
        new File(MediaScanTest.path("Songs")).mkdirs();
        new File(MediaScanTest.path("Clips")).mkdirs();
        Activity activity = advancedWith("Songs", "Clips");

        // The add-new row is bold and hides its media-type line.
        View addNew = row(activity, 0);
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) addNew.findViewById(R.id.list_text)).getTypeface());
        assertEquals(View.GONE, addNew.findViewById(R.id.medita_type_text).getVisibility());
        // Targets are kept sorted, so Clips is row 1 and Songs row 2.
        assertEquals(MediaScanTest.path("Songs"), text(row(activity, 2), R.id.list_text));
        assertEquals("Audio / Image / Video / Other", text(row(activity, 2), R.id.medita_type_text));

        ListView list = (ListView) activity.findViewById(R.id.target_directories_list);
        shadowOf(list).performItemClick(2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectorySelectActivity.class.getName(), picker.getComponent().getClassName());
        // The extra is the target index, one less than the row clicked (row 2 gives 1); -9 is only
        // a default that would show a missing extra.
        assertEquals(1, picker.getIntExtra(ConfigKeys.configIndexKey, -9));
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnOk() throws Exception {
        new File(MediaScanTest.path("Songs")).mkdirs();
        Activity activity = advancedWith("Songs");
        // The add-new row has no delete button.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.delete_button).getVisibility());

        row(activity, 1).findViewById(R.id.delete_button).performClick();
        // Negative keeps the target; idle runs what the dialog posted to the main looper before
        // the count is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MediaScanTest.idle();
        assertEquals(1, ScanSettings.getInstance().getTargets().size());

        row(activity, 1).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaScanTest.idle();
        ListView list = (ListView) activity.findViewById(R.id.target_directories_list);
        // Only the add-new row is left.
        assertEquals(1, list.getAdapter().getCount());
        // Reloads from prefs to prove the deletion was saved and not only shown.
        ScanSettingsTest.reset();
        ScanSettings.init(activity);
        assertTrue(ScanSettings.getInstance().getTargets().isEmpty());
    }

    @Test
    public void clearMediaStorageOpensTheProvidersAppDetails() throws Exception {
        Activity activity = StartApp.launch();
        activity.findViewById(R.id.delete_media_storage_data).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent opens the app details page of the platform's media provider package.
        assertEquals("package:com.android.providers.media", intent.getDataString());
    }

    @Test
    public void helpOpensThePageInTheDevicesLanguage() throws Exception {
        Activity activity = StartApp.launch();
        activity.findViewById(R.id.button_help_dont_work).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("_help_en.html"));

        // Changes the default locale for this launch only; finally puts it back to US so later
        // tests still get English texts.
        Locale.setDefault(Locale.JAPAN);
        try {
            activity = StartApp.launch();
            activity.findViewById(R.id.button_help_dont_work).performClick();
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("_help_ja.html"));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
