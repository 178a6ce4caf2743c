package com.almero.mediares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.mediares.scan.ScanSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetSettings() throws Exception {
        ScanSettingsTest.reset();
    }

    @Test
    public void opensInSimpleModeWithFourMediaTypes() throws Exception {
        Activity activity = StartApp.launch();

        assertEquals("All directories", ((TextView) activity.findViewById(R.id.configTitle)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.target_directories_list);
        assertEquals(4, list.getAdapter().getCount());
        String[] names = {"Audio", "Image", "Video", "Other"};
        for (int i = 0; i < names.length; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.list_text)).getText().toString());
            assertTrue(((CheckBox) row.findViewById(R.id.list_checkbox)).isChecked());
        }
        assertEquals(1, ScanSettings.getInstance().getRunCount());
        ScanSettingsTest.reset();
        StartApp.launch();
        assertEquals(2, ScanSettings.getInstance().getRunCount());
    }
}
