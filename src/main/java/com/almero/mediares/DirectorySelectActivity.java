/*
 * Lets the user browse device directories, pick one, and choose which media kinds (video, image,
 * audio, others) to scan there, then writes that choice into the shared ScanSettings, either as an
 * edit of an existing target or as a new one. The intent's config index picks the mode: an index
 * inside the target list preloads that target's path and flags, and any other value starts at
 * external storage with video, image and audio checked. A list adapter holds the current
 * directory; tapping a row reloads the adapter from the File stored in the row's tag, and OK saves
 * whatever directory the adapter is showing. ScanSettings must be initialised before setupContent
 * runs, because both it and the adapter constructor read the target list. Directory and checkbox
 * state survive activity recreation through the saved instance bundle.
 */
package com.almero.mediares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.almero.mediares.scan.ConfigKeys;
import com.almero.mediares.scan.ScanSettings;
import com.almero.mediares.scan.ScanSettings.ScanTarget;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectorySelectActivity extends Activity {

    /**
     * Banner created in onCreate and laid over the content view rather than declared in the
     * layout.
     */
    private AdView adView;

    /**
     * Builds the whole screen from the launching intent: theme, directory list, checkbox state and
     * button handlers.
     */
    protected void setupContent(Intent intent) {
        // The theme is chosen before setContentView, since a theme set after the views are
        // inflated would not apply to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setTheme(android.R.style.Theme_DeviceDefault);
        } else {
            setTheme(android.R.style.Theme_Black);
        }
        setContentView(R.layout.activity_media_directory_select);
        ListView listView = (ListView) findViewById(R.id.child_directories_list);
        // The constructor already reads the intent and loads the starting directory, so the list
        // has rows before it is attached.
        final DirectoryAdapter adapter = new DirectoryAdapter(getApplicationContext());
        // A missing extra yields -1, which fails every bounds check below, so OK adds a new target
        // instead of editing one.
        final int selectedIndex = intent.getIntExtra(ConfigKeys.configIndexKey, -1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // The tag is set in getView: the parent File for the ".." row, the child File
                // otherwise; getParentFile can return null, and such a tap is ignored.
                File tag = (File) view.getTag();
                if (tag != null) {
                    adapter.loadDirectory(tag.getPath());
                }
            }
        });
        TextView currentDirectoryText =
                (TextView) findViewById(R.id.current_directory_text);
        final String currentDirectory = adapter.getCurrentDirectory();
        currentDirectoryText.setText(currentDirectory);
        final List<ScanTarget> targets = ScanSettings.getInstance().getTargets();
        // Any index outside the list, including the default -1, is treated as creating a new
        // target.
        if (selectedIndex >= 0 && selectedIndex < targets.size()) {
            ScanTarget scanTarget = targets.get(selectedIndex);
            if (scanTarget.isVideo) {
                CheckBox is_video = (CheckBox) findViewById(R.id.is_video);
                is_video.setChecked(true);
            }
            if (scanTarget.isImage) {
                CheckBox is_image = (CheckBox) findViewById(R.id.is_image);
                is_image.setChecked(true);
            }
            if (scanTarget.isAudio) {
                CheckBox is_audio = (CheckBox) findViewById(R.id.is_audio);
                is_audio.setChecked(true);
            }
            if (scanTarget.isOthers) {
                CheckBox is_others = (CheckBox) findViewById(R.id.is_others);
                is_others.setChecked(true);
            }
        } else {
            // Defaults for a new target: every kind except others is checked.
            CheckBox is_video = (CheckBox) findViewById(R.id.is_video);
            CheckBox is_image = (CheckBox) findViewById(R.id.is_image);
            CheckBox is_audio = (CheckBox) findViewById(R.id.is_audio);
            CheckBox is_others = (CheckBox) findViewById(R.id.is_others);
            is_video.setChecked(true);
            is_image.setChecked(true);
            is_audio.setChecked(true);
            is_others.setChecked(false);
        }

        // Listeners are attached only after the initial checks, so those setChecked calls do not
        // fire them; until a box changes, the OK button keeps the enabled state from the layout.
        CheckBox is_video = (CheckBox) findViewById(R.id.is_video);
        is_video.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // All four boxes are re-read instead of using isChecked, so OK is enabled exactly
                // when at least one kind is selected; unchecking the last checked box disables it.
                if (((CheckBox) findViewById(R.id.is_video)).isChecked() ||
                    ((CheckBox) findViewById(R.id.is_image)).isChecked() ||
                    ((CheckBox) findViewById(R.id.is_audio)).isChecked() ||
                    ((CheckBox) findViewById(R.id.is_others)).isChecked()) {
                    findViewById(R.id.ok_button).setEnabled(true);
                } else {
                    findViewById(R.id.ok_button).setEnabled(false);
                }
            }
        });

        CheckBox is_image = (CheckBox) findViewById(R.id.is_image);
        is_image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (((CheckBox) findViewById(R.id.is_video)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_image)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_audio)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_others)).isChecked()) {
                        findViewById(R.id.ok_button).setEnabled(true);
                    } else {
                        findViewById(R.id.ok_button).setEnabled(false);
                    }
            }
        });

        CheckBox is_audio = (CheckBox) findViewById(R.id.is_audio);
        is_audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (((CheckBox) findViewById(R.id.is_video)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_image)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_audio)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_others)).isChecked()) {
                        findViewById(R.id.ok_button).setEnabled(true);
                    } else {
                        findViewById(R.id.ok_button).setEnabled(false);
                    }
            }
        });

        CheckBox is_others = (CheckBox) findViewById(R.id.is_others);
        is_others.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (((CheckBox) findViewById(R.id.is_video)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_image)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_audio)).isChecked() ||
                        ((CheckBox) findViewById(R.id.is_others)).isChecked()) {
                        findViewById(R.id.ok_button).setEnabled(true);
                    } else {
                        findViewById(R.id.ok_button).setEnabled(false);
                    }
            }
        });

        Button okButton = (Button) findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            // Edits the target in place when the index is within the list captured at setup,
            // otherwise appends a new target with the same fields.
            private void saveSelection(int index, String dir,
                    boolean isVideo, boolean isImage, boolean isAudio, boolean isOthers) {
                if (index >= 0 && index < targets.size()) {
                    ScanSettings.getInstance().updateTarget(index, dir,
                            isVideo, isImage, isAudio, isOthers);
                } else {
                    ScanSettings.getInstance().addTarget(dir, isVideo, isImage, isAudio, isOthers);
                }
            }

            @Override
            public void onClick(View v) {
                // Saves the directory currently displayed, not a tapped row, so the user must
                // navigate into a directory before pressing OK.
                saveSelection(selectedIndex, adapter.getCurrentDirectory(),
                        ((CheckBox)findViewById(R.id.is_video)).isChecked(),
                        ((CheckBox)findViewById(R.id.is_image)).isChecked(),
                        ((CheckBox)findViewById(R.id.is_audio)).isChecked(),
                        ((CheckBox)findViewById(R.id.is_others)).isChecked());
                // No result is set; callers see the change only through ScanSettings.
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setupContent, since it and the adapter constructor both call
        // ScanSettings.getInstance().
        ScanSettings.init(getApplicationContext());
        setupContent(getIntent());
        // The flag marks a bundle written by onSaveInstanceState; restored values overwrite what
        // setupContent loaded from the intent, and the setChecked calls fire the listeners, so
        // OK's enabled state follows the restored boxes.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("isSavedInstanceState", false)) {
            DirectoryAdapter adapter = (DirectoryAdapter) ((ListView) findViewById(
                        R.id.child_directories_list)).getAdapter();
            CheckBox imageCheckBox = (CheckBox) findViewById(R.id.is_image);
            CheckBox audioCheckBox = (CheckBox) findViewById(R.id.is_audio);
            CheckBox videoCheckBox = (CheckBox) findViewById(R.id.is_video);
            CheckBox othersCheckBox = (CheckBox) findViewById(R.id.is_others);
            // A saved directory that no longer exists falls back inside loadDirectory to external
            // storage or root.
            adapter.loadDirectory(savedInstanceState.getString("currentDirectory"));
            imageCheckBox.setChecked(savedInstanceState.getBoolean("isImage"));
            audioCheckBox.setChecked(savedInstanceState.getBoolean("isAudio"));
            videoCheckBox.setChecked(savedInstanceState.getBoolean("isVideo"));
            othersCheckBox.setChecked(savedInstanceState.getBoolean("isOthers"));
        }
        
        // Positioned bottom-centre over the existing content via addContentView.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        FrameLayout.LayoutParams params = 
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addContentView(adView, params);
        AdRequest ar = new AdRequest.Builder().build();
        adView.loadAd(ar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DirectoryAdapter adapter = (DirectoryAdapter) ((ListView) findViewById(
                R.id.child_directories_list)).getAdapter();
        // Marker checked in onCreate to tell this bundle apart from one without these keys.
        outState.putBoolean("isSavedInstanceState", true);
        outState.putString("currentDirectory", adapter.getCurrentDirectory());
        CheckBox imageCheckBox = (CheckBox) findViewById(R.id.is_image);
        CheckBox audioCheckBox = (CheckBox) findViewById(R.id.is_audio);
        CheckBox videoCheckBox = (CheckBox) findViewById(R.id.is_video);
        CheckBox othersCheckBox = (CheckBox) findViewById(R.id.is_others);
        outState.putBoolean("isImage", imageCheckBox.isChecked());
        outState.putBoolean("isAudio", audioCheckBox.isChecked());
        outState.putBoolean("isVideo", videoCheckBox.isChecked());
        outState.putBoolean("isOthers", othersCheckBox.isChecked());
    }

    private final int noSelectionIndex = -2;

    /**
     * Items are plain names: ".." first unless at root, then visible subdirectory names;
     * currentDirectory holds the path they are relative to.
     */
    private class DirectoryAdapter extends ArrayAdapter<String> {

        private String currentDirectory;

        public DirectoryAdapter(Context context) {
            // Resource id -1 is never used for inflation because getView inflates its own row
            // layout; the list starts empty.
            super(context, -1, new ArrayList<String>());
            List<ScanTarget> targets = ScanSettings.getInstance().getTargets();
            // Applies the same bounds rule as setupContent, reading the intent on its own.
            int selectedIndex = getIntent().getIntExtra(ConfigKeys.configIndexKey, -1);

            if (selectedIndex >= 0 && selectedIndex < targets.size()) {
                loadDirectory(targets.get(selectedIndex).path);
            } else {
                loadDirectory(Environment.getExternalStorageDirectory().getPath());
            }
        }

        public String getCurrentDirectory() {
            return currentDirectory;
        }

        /**
         * Replaces the list contents with the subdirectories of the given path and updates the
         * header text; an unusable path reloads a fallback instead.
         */
        public void loadDirectory(String directory) {
            File toLoadDir = new File(directory);
            if (toLoadDir.exists() && toLoadDir.isDirectory()) {
                currentDirectory = directory;
                // Keeps only directories and drops names starting with a dot, so files and hidden
                // folders never appear.
                File[] directories = toLoadDir.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && (!pathname.getName().startsWith("."));
                    }
                });
                clear();
                // Root has no parent, so it gets no ".." row; the check compares the path string
                // with "/".
                if (!toLoadDir.getPath().equals("/")) {
                    add("..");
                }
                // listFiles returns null when the directory cannot be listed, leaving only the
                // ".." row.
                if (directories != null) {
                    // Arrays.asList wraps the array in a fixed-size list, which still supports the
                    // in-place sort.
                    List<File> toAdd = Arrays.asList(directories);
                    Collections.sort(toAdd, new Comparator<File>() {

                        @Override
                        public int compare(File lhs, File rhs) {
                            // Case-insensitive order: "music", "DCIM", "Download" sort as DCIM,
                            // Download, music.
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }

                    });
                    for (File child : toAdd) {
                        add(child.getName());
                    }
                }
                ((TextView) findViewById(R.id.current_directory_text)).setText(currentDirectory);
                notifyDataSetChanged();
            } else {
                // A missing path or a non-directory falls back to external storage, or to root if
                // storage is unavailable; currentDirectory changes only when the recursive call
                // succeeds, and the error is logged afterwards.
                File defaultStorageDir = Environment.getExternalStorageDirectory();
                if (defaultStorageDir.exists() && defaultStorageDir.isDirectory()) {
                    loadDirectory(defaultStorageDir.getPath());
                } else {
                    loadDirectory("/");
                }
                Log.e(getClass().getSimpleName(), String.format("directory %s not found", directory));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String content = getItem(position);
            LayoutInflater inflater = getLayoutInflater();

            // Inflates a fresh row on every call; convertView is not reused.
            final View view = inflater.inflate(R.layout.single_text_list, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.list_text);
            if (content.equals("..")) {
                // For "/storage/emulated/0" the ".." row tags "/storage/emulated", which a tap
                // then loads.
                view.setTag(new File(currentDirectory).getParentFile());
                textView.setText(getResources().getString(R.string.to_upper_directory));
            } else {
                // For currentDirectory "/sdcard" and item "DCIM" the tag is the File
                // "/sdcard/DCIM".
                view.setTag(new File(currentDirectory, content));
                textView.setText(content);
            }
            return view;
        }
    }

}
