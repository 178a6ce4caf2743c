// Stand-in for Firebase Crash Reporting, which cannot be had here: messages go to android.util.Log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.e(FirebaseCrash.class.getSimpleName(), message);
    }
}
