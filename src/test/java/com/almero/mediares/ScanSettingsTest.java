package com.almero.mediares;

import com.almero.mediares.scan.ScanSettings;

import java.lang.reflect.Field;

public class ScanSettingsTest {

    /** Drops the process-wide settings, as a new process would, so the next init reads prefs. */
    static void reset() throws Exception {
        Field instance = ScanSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
