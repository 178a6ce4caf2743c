/*
 * Launches the app in Robolectric as the system launcher would; as a test, it prints the main
 * screen's title, each list row and all visible texts of the root view. The other test classes
 * reuse launch to open the main screen.
 */
package com.almero.mediares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher intent and prints what
 * the main screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the activity class from the manifest's launch intent, so the tests follow whatever
        // activity the manifest names; setup runs create, start and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("== " + ((TextView) activity.findViewById(R.id.configTitle)).getText());
        ListView list = (ListView) activity.findViewById(R.id.target_directories_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
        }
        // Prints the visible text of the whole screen on one line.
        System.out.println(texts(activity.findViewById(R.id.root_view)));
    }

    private static String texts(View view) {
        // INVISIBLE and GONE subtrees add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ViewGroup) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return result.toString();
        }
        if (!(view instanceof TextView)) {
            return "";
        }
        // Check boxes get an [x] or [ ] prefix. Boxes and plain TextViews end with a space, and
        // other TextView subclasses such as buttons end with " | ".
        String box = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
        return box + ((TextView) view).getText() + (view instanceof CheckBox || view.getClass() == TextView.class ? " " : " | ");
    }
}
