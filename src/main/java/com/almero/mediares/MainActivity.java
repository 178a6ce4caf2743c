/*
 * Shows the main screen of a media rescan tool and mirrors the progress of a scan run by
 * MediaScanService. Scan broadcasts arrive at scanReceiver, which passes them on as codes 0–2 to
 * uiHandler. The handler reads the shared scanProgress object on the application and updates the
 * progress views, then picks once per scan between ads, a rating request and a notice. Scan
 * targets and options are read and written through the ScanSettings singleton, which onCreate
 * initialises before building the views. The list switches between a per-media-type checkbox list
 * and an editable list of target directories.
 */
package com.almero.mediares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.almero.mediares.application.MediaReScanApplication;
import com.almero.mediares.scan.ConfigKeys;
import com.almero.mediares.scan.ScanSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends Activity {

    enum ContentType {
        AUDIO,
        VIDEO,
        IMAGE,
        FILE
    }

    /**
     * Makes the ad/rate/notice choice in handler code 1 run only once per scan;
     * setScanningState(false) resets it so the next scan can choose again.
     */
    private boolean adAnimationStarted = false;

    /**
     * Listens for the three scan broadcasts that scanReceiver turns into handler codes; registered
     * in onCreate and paired with unregisterScanReceiver in onDestroy.
     */
    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MEDIASCAN_START");
        filter.addAction("ACTION_MEDIASCAN_UPDATE_PROGRESS");
        filter.addAction("ACTION_MEDIASCAN_FINISHED");
        this.registerReceiver(scanReceiver, filter);
    }

    private void unregisterScanReceiver() {
        this.unregisterReceiver(scanReceiver);
    }

    /**
     * Handler codes: 0 enters the scanning layout, 1 refreshes progress from the application's
     * scanProgress, 2 returns to the idle layout, and 3 closes the activity. Progress is read from
     * shared state, not from the message, so a message only signals that something changed.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // スキャン開始
                    setScanningState(true);
                    break;
                case 1: // 進捗更新
                    final MediaReScanApplication app = (MediaReScanApplication) getApplication();
                    // The progress bar uses totalCount as its maximum and scannedCount as its
                    // position, so 40 of 200 files fills a fifth of the bar.
                    if (app.scanProgress.isScanning) {
                        ((ProgressBar) findViewById(R.id.progress_media_information)).setMax(app.scanProgress.totalCount);
                        ((ProgressBar) findViewById(R.id.progress_media_information)).setProgress(app.scanProgress.scannedCount);
                        switch (app.scanProgress.progress) {
                            case NONE:
                                ((TextView) findViewById(R.id.text_progress_status)).setText("");
                                ((TextView) findViewById(R.id.text_progress_filename)).setText("");
                                break;
                            case SCAN_MEDIASTORAGE:
                                ((TextView) findViewById(R.id.text_progress_status))
                                        .setText(R.string.media_scan_running_phase1);
                                ((TextView) findViewById(R.id.text_progress_filename))
                                        .setText(
                                                app.scanProgress.currentName == null ? "" : app.scanProgress.currentName
                                        );
                                break;
                            case SCAN_NEWFILES:
                                ((TextView) findViewById(R.id.text_progress_status))
                                        .setText(R.string.media_scan_running_phase1);
                                ((TextView) findViewById(R.id.text_progress_filename))
                                        .setText(
                                                app.scanProgress.currentPath
                                        );
                                break;
                            // The phase-2 status string is formatted with scannedCount then
                            // totalCount, so its resource must take two arguments in that order.
                            case UPDATE_MEDIASTORAGE:
                                ((TextView) findViewById(R.id.text_progress_status))
                                        .setText(String.format(
                                                getResources().getString(
                                                        R.string.media_scan_running_phase2),
                                                app.scanProgress.scannedCount,
                                                app.scanProgress.totalCount));
                                ((TextView) findViewById(R.id.text_progress_filename))
                                        .setText(
                                                app.scanProgress.currentPath == null ? ""
                                                        : app.scanProgress.currentPath
                                        );
                                break;
                        }
                    }
                    // 件数が多い場合、起動回数に応じて広告切替・評価依頼・お知らせのいずれかを表示
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (app.scanProgress.totalCount > 175) {
                            final int count = ScanSettings.getInstance().getRunCount();
                            final int data = count * 19 % 13;
                            boolean adMode = count >= 4 && data < 8;
                            final boolean rateMode = !adMode && count > 6
                                    && !ScanSettings.getInstance().isRated();
                            if (!adAnimationStarted) {
                                adAnimationStarted = true;
                                if (adMode) {
                                    // Fades from 1 to 1 when data%4 is 0, so the banner stays
                                    // visible for the 333 ms; otherwise it fades to 0 and is
                                    // hidden at the end.
                                    final AlphaAnimation bannerAnimation
                                            = new AlphaAnimation(1f,
                                                    data % 4 == 0 ? 1.0f : 0.0f);
                                    bannerAnimation.setDuration(333);
                                    bannerAnimation.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation p_animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation p_animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation p_animation) {
                                            // Sets the banner invisible to match the end of the
                                            // fade; without it the banner would reappear once the
                                            // animation stops applying.
                                            if (!(data % 4 == 0)) {
                                                findViewById(R.id.adBanner).setVisibility(View.INVISIBLE);
                                            }
                                            // The native ad fades in only after the banner
                                            // animation ends, and it is made VISIBLE only when its
                                            // own fade finishes.
                                            AlphaAnimation nativeAdAnimation = new AlphaAnimation(0.0f, 1.0f);
                                            nativeAdAnimation.setDuration(333);
                                            nativeAdAnimation
                                                    .setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(
                                                                Animation p_animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(
                                                                Animation p_animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(
                                                                Animation p_animation) {
                                                            findViewById(R.id.adView).setVisibility(
                                                                    View.VISIBLE);
                                                        }
                                                    });
                                            findViewById(R.id.adView).startAnimation(nativeAdAnimation);
                                        }
                                    });
                                    findViewById(R.id.adBanner).startAnimation(bannerAnimation);
                                } else if (rateMode) {
                                    // Rate mode shows the rating button together with the rate
                                    // message; the notice branch below hides the button.
                                    findViewById(R.id.information_dialog_layout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.button_rate).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.information_label_message))
                                            .setText(R.string.information_label_message_rate);
                                } else {
                                    findViewById(R.id.information_dialog_layout).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.information_label_message))
                                            .setText(R.string.information_label_message_notice);
                                    findViewById(R.id.button_rate).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    break;
                case 2: // スキャン終了
                    setScanningState(false);
                    break;
                case 3: // 画面を閉じる
                    finish();
                    break;
            }
        }
    };


    /**
     * Relays each scan broadcast to uiHandler, so the view updates run on the handler's looper
     * rather than inside onReceive. Null intents or actions and unknown actions are dropped.
     */
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Log.d(MainActivity.class.getSimpleName(), "Broadcast Receiver:" + intent.getAction());
                switch (intent.getAction()) {
                    case "ACTION_MEDIASCAN_START":
                        uiHandler.sendEmptyMessage(0);
                        break;
                    case "ACTION_MEDIASCAN_UPDATE_PROGRESS":
                        uiHandler.sendEmptyMessage(1);
                        break;
                    case "ACTION_MEDIASCAN_FINISHED":
                        uiHandler.sendEmptyMessage(2);
                        break;
                }
            }
        }
    };

    /**
     * Rebuilds the list for the current mode and sets the mode button to offer the other mode.
     * Called from setupViews and after each mode toggle.
     */
    private void refreshDirectoryList() {
        Button changeModeButton = (Button) findViewById(R.id.button_mode_change);
        ListView targetDirectoriesList = (ListView) findViewById(R.id.target_directories_list);

        if (ScanSettings.getInstance().isAdvancedMode()) {
            ((TextView) findViewById(R.id.configTitle)).setText(R.string.string_target_directory);
            // The adapter constructor already calls reload; the explicit reload below reads the
            // targets again from ScanSettings.
            targetDirectoriesList.setAdapter(new TargetDirectoryAdapter(getApplicationContext()));
            ((TargetDirectoryAdapter) targetDirectoriesList.getAdapter()).reload();
            changeModeButton.setText(R.string.easy_mode);

            // The listener is set only in advanced mode, but it stays on the list after a switch
            // to easy mode. That is why onItemClick checks the mode again.
            targetDirectoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (ScanSettings.getInstance().isAdvancedMode()) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName(MainActivity.this.getPackageName(), DirectorySelectActivity.class.getName()));
                        // Row 0 is the add-new placeholder, so it passes -1. Any other row passes
                        // its index in ScanSettings.getTargets(), which is how reload orders the
                        // rows.
                        intent.putExtra(ConfigKeys.configIndexKey, position - 1);
                        startActivity(intent);
                    }
                }
            });

        } else {
            ((TextView) findViewById(R.id.configTitle)).setText(R.string.string_all_directories);
            targetDirectoriesList.setAdapter(new MediaTypeAdapter(getApplicationContext()));
            changeModeButton.setText(R.string.advanced_mode);
        }

    }

    /**
     * Builds the whole screen: theme, layout, list, option listeners and button handlers. It then
     * syncs the layout to any scan already in progress and loads both ad views.
     */
    protected void setupViews() {
        // The theme is set before setContentView so the inflated views pick it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_Black);
        }


        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.root_view).setBackgroundColor(0xff161418);
        }

        // The progress area starts hidden; the scanning-state sync near the end of this method
        // decides what is finally shown.
        findViewById(R.id.progress_view_layout).setVisibility(View.GONE);

        // リスト初期化
        refreshDirectoryList();

        // スキャン開始後、アプリを終了
        ((CheckBox) findViewById(R.id.check_hide_when_started)).setChecked(ScanSettings.getInstance().isHideWhenStarted());
        ((CheckBox) findViewById(R.id.check_hide_when_started)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The hide-when-started option is saved as soon as the box changes, and the rescan
                // button reads it when a scan starts.
                ScanSettings.getInstance().setHideWhenStarted(isChecked);
            }
        });


        final Button changeModeButton = (Button) findViewById(R.id.button_mode_change);
        if (ScanSettings.getInstance().isAdvancedMode()) {
            changeModeButton.setText(R.string.easy_mode);
        } else {
            changeModeButton.setText(R.string.advanced_mode);
        }
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored mode and then rebuilds the list; the order matters because
                // refreshDirectoryList reads the mode from ScanSettings.
                ScanSettings.getInstance().setAdvancedMode(!ScanSettings.getInstance().isAdvancedMode());
                refreshDirectoryList();
            }
        });

        findViewById(R.id.delete_media_storage_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system app-details page of the media provider package, where the user
                // can clear its stored data.
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:com.android.providers.media"));
                startActivity(intent);
            }
        });

        // A non-empty lang_text string in the current resources selects the Japanese help page; an
        // empty one selects the English page.
        final boolean useJapaneseHelp = !getResources().getString(R.string.lang_text).isEmpty();
        findViewById(R.id.button_help_dont_work).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (useJapaneseHelp) {
                    intent.setData(Uri.parse("http://mediarescan-help.example/android/media_re_scan_help_ja.html"));
                } else {
                    intent.setData(Uri.parse("http://mediarescan-help.example/android/media_re_scan_help_en.html"));
                }
                // Failures from startActivity, such as no app being able to open the page, are
                // ignored, so the tap simply does nothing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        findViewById(R.id.rescan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops a running scan or starts a new one, chosen by the
                // application's isScanning flag. Its label is switched by setScanningState.
                if (((MediaReScanApplication) getApplication()).scanProgress.isScanning) {
                    MainActivity.this.startService(new Intent("ACTION_STOP_MEDIASCAN", null, MainActivity.this, MediaScanService.class));
                } else {
                    MainActivity.this.startService(new Intent("ACTION_START_MEDIASCAN", null, MainActivity.this, MediaScanService.class));
                    // With hide-when-started on, the activity closes right after asking the
                    // service to start; the scan keeps running in the service.
                    if (ScanSettings.getInstance().isHideWhenStarted()) {
                        FirebaseAnalytics.getInstance(MainActivity.this).logEvent("start_scan_and_closed", new Bundle());
                        MainActivity.this.finish();
                    }
                }
            }
        });

        // An empty click listener makes the filter view clickable, so while it is shown during a
        // scan it takes taps meant for the controls beneath it.
        findViewById(R.id.filter_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The app is marked as rated before the store opens, so rateMode stays off on
                // later scans even if opening the store fails.
                ScanSettings.getInstance().markRated();
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.almero.mediares"));
                try {
                    startActivity(intent);
                    FirebaseAnalytics.getInstance(MainActivity.this).logEvent("push_rated", new Bundle());
                } catch (Exception e) {
                    Log.e(MainActivity.this.getClass().getSimpleName(), "show google play website failed.", e);
                }
                // The information panel is hidden whether or not the store page opened.
                findViewById(R.id.information_dialog_layout).setVisibility(View.INVISIBLE);
            }
        });

        // When a scan is already running, the start and progress broadcasts are re-sent so the
        // usual receiver path restores the scanning layout and current progress; otherwise the
        // idle layout is set directly.
        if (((MediaReScanApplication) this.getApplication()).scanProgress.isScanning) {
            sendBroadcast(new Intent("ACTION_MEDIASCAN_START"));
            sendBroadcast(new Intent("ACTION_MEDIASCAN_UPDATE_PROGRESS"));
        } else {
            setScanningState(false);
        }

        AdView bannerAdView = (AdView) findViewById(R.id.adBanner);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bannerAdView.loadAd(adRequest);

        NativeExpressAdView nativeAdView = (NativeExpressAdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder()
                .build();
        nativeAdView.loadAd(adRequest);

        // 広告ユニットIDが想定と異なる場合は記録してフラグを立てる
        if (bannerAdView.getAdUnitId() == null || nativeAdView.getAdUnitId() == null ||
                !bannerAdView.getAdUnitId().equals("YOUR_BANNER_AD_UNIT_ID") ||
                !nativeAdView.getAdUnitId().equals("YOUR_NATIVE_AD_UNIT_ID")) {
            FirebaseAnalytics.getInstance(this).logEvent("validation_fail", new Bundle());
            MediaReScanApplication.scanning = true;
        }
    }

    /**
     * Switches between the scanning layout and the idle layout. Leaving a scan also resets the ads
     * to their start state (banner visible, native ad hidden), hides the information panel and
     * clears adAnimationStarted. This lets the next scan run the handler's ad/rate/notice choice
     * again.
     */
    public void setScanningState(boolean scanning) {
        if (scanning) {
            findViewById(R.id.progress_view_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.control_view_layout).setVisibility(View.INVISIBLE);
            // The filter view is shown only while scanning; its click listener in setupViews
            // swallows taps.
            findViewById(R.id.filter_view).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.rescan_button)).setText(R.string.abort_media_scan);
        } else {
            findViewById(R.id.progress_view_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.control_view_layout).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.rescan_button)).setText(R.string.exec_media_scan);
            findViewById(R.id.adBanner).setVisibility(View.VISIBLE);
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);
            findViewById(R.id.filter_view).setVisibility(View.INVISIBLE);
            findViewById(R.id.information_dialog_layout).setVisibility(View.INVISIBLE);
            adAnimationStarted = false;
        }
    }

    /**
     * Forces the resources to Japanese when the default locale is ja_JP or bare ja, and to English
     * for every other locale, including Japanese with another country.
     */
    protected void applyLocale() {
        final Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            // A fresh Configuration carries only the chosen locale into updateConfiguration.
            Configuration config = new Configuration();
            config.locale = Locale.JAPANESE;
            getResources().updateConfiguration(config, null);
        } else {
            Configuration config = new Configuration();
            config.locale = Locale.ENGLISH;
            getResources().updateConfiguration(config, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // The locale is applied before setupViews so the layout and strings are inflated in the
        // chosen language. ScanSettings is initialised next, because setupViews reads settings
        // through getInstance.
        applyLocale();
        ScanSettings.init(getApplicationContext());
        setupViews();
        registerScanReceiver();

        // A launch with the auto_mediascan extra starts the scan at once. Code 3 is posted rather
        // than calling finish directly, so the activity closes after onCreate has returned.
        if (this.getIntent().getBooleanExtra("auto_mediascan", false)) {
            FirebaseAnalytics.getInstance(this).logEvent("start_scan_by_shortcut", new Bundle());
            this.startService(new Intent("ACTION_START_MEDIASCAN", null, this, MediaScanService.class));
            uiHandler.sendEmptyMessage(3);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so no broadcast reaches a destroyed
        // activity.
        this.unregisterScanReceiver();
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list adapter, so targets edited in DirectorySelectActivity show
        // up when the user comes back.
        ListView targetDirectoriesList = (ListView) findViewById(R.id.target_directories_list);
        if (ScanSettings.getInstance().isAdvancedMode()) {
            targetDirectoriesList.setAdapter(new TargetDirectoryAdapter(getApplicationContext()));
            ((TargetDirectoryAdapter) targetDirectoriesList.getAdapter()).reload();
        } else {
            targetDirectoriesList.setAdapter(new MediaTypeAdapter(getApplicationContext()));
        }
        // Same scanning-state sync as at the end of setupViews, so progress made while the
        // activity was paused is shown on return.
        if (((MediaReScanApplication) this.getApplication()).scanProgress.isScanning) {
            sendBroadcast(new Intent("ACTION_MEDIASCAN_START"));
            sendBroadcast(new Intent("ACTION_MEDIASCAN_UPDATE_PROGRESS"));
        } else {
            setScanningState(false);
        }
    }

    /**
     * Lists the scan targets from ScanSettings, with a null entry at position 0 that draws the
     * add-new row. Row n (n ≥ 1) shows the target at index n-1 in getTargets().
     */
    class TargetDirectoryAdapter extends ArrayAdapter<ScanSettings.ScanTarget> {

        TargetDirectoryAdapter(Context context) {
            // The layout id -1 is never used, because getView inflates its own row layout.
            super(context, -1, new ArrayList<ScanSettings.ScanTarget>());
            reload();
        }

        /**
         * Wraps text in bold tags when bold is set: (true, "Audio") gives "<b>Audio</b>", and
         * false returns the text unchanged.
         */
        String wrapBoldIf(boolean bold, String text) {
            return String.format("%s%s%s", bold ? "<b>" : "", text, bold ? "</b>" : "");
        }

        // 先頭は「新規追加」用の空要素
        void reload() {
            // Clears the list, then adds the null placeholder before the stored targets, so every
            // real target sits one position after its settings index.
            clear();
            add(null);
            for (ScanSettings.ScanTarget target : ScanSettings.getInstance().getTargets()) {
                add(target);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The density value scales the placeholder row's margins from dp to pixels.
            float scale = getResources().getDisplayMetrics().density;
            final ScanSettings.ScanTarget item = getItem(position);

            // A new row is inflated for every call and convertView is never reused, so a recycled
            // row can carry no state from an earlier position.
            View view = MainActivity.this.getLayoutInflater().inflate(R.layout.main_with_sub_text_list, parent, false);
            TextView mainView = ((TextView) view.findViewById(R.id.list_text));
            TextView subView = ((TextView) view.findViewById(R.id.medita_type_text));
            if (item == null) {
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                param.setMargins((int) (5 * scale), (int) (10 * scale), (int) (5 * scale), (int) (10 * scale));
                mainView.setLayoutParams(param);
                mainView.setText(R.string.string_target_directory_add_new);
                mainView.setTypeface(Typeface.DEFAULT_BOLD);

                subView.setVisibility(View.GONE);
            } else {
                mainView.setText(item.path);
                // Builds one line naming the four media types. Each enabled type is white and
                // bold, and each disabled type is grey, so a target with only images enabled
                // highlights just the image label.
                subView.setText(Html.fromHtml(String.format(
                        "<font color=\"%s\">%s</font> / <font color=\"%s\">%s</font> / <font color=\"%s\">%s</font> / <font color=\"%s\">%s</font>",
                        item.isAudio ? "White" : "Grey", wrapBoldIf(item.isAudio, MainActivity.this.getResources().getString(R.string.media_type_audio)),
                        item.isImage ? "White" : "Grey", wrapBoldIf(item.isImage, MainActivity.this.getResources().getString(R.string.media_type_image)),
                        item.isVideo ? "White" : "Grey", wrapBoldIf(item.isVideo, MainActivity.this.getResources().getString(R.string.media_type_video)),
                        item.isOthers ? "White" : "Grey", wrapBoldIf(item.isOthers, MainActivity.this.getResources().getString(R.string.media_type_other))
                )));

            }

            Button deleteButton = ((Button) view.findViewById(R.id.delete_button));
            // The delete button shows only in advanced mode and never on the placeholder row.
            if (ScanSettings.getInstance().isAdvancedMode()) {
                if (position == 0) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setMessage(R.string.string_delete_target_directory_from_list)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Removes target position-1 from ScanSettings, then
                                            // reload rebuilds the rows so positions line up with
                                            // the settings again.
                                            ScanSettings.getInstance().removeTarget(position - 1);
                                            reload();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Shows the four simple-mode media types, each with a checkbox bound to the matching key in
     * ScanSettings.
     */
    private class MediaTypeAdapter extends ArrayAdapter<String> {

        MediaTypeAdapter(Context context) {
            // The layout id -1 is never used, because getView inflates its own row layout.
            super(context, -1, new ArrayList(Arrays.asList("audio", "image", "video", "other")));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = MainActivity.this.getLayoutInflater().inflate(R.layout.single_text_with_checkbox_list, parent, false);
            String item = getItem(position);
            TextView textView = (TextView) itemView.findViewById(R.id.list_text);
            CheckBox checkbox = (CheckBox) itemView.findViewById(R.id.list_checkbox);

            // The checkbox is ticked from the stored value of the same key that its tag carries,
            // so reading and writing use one key.
            switch (item) {
                case "audio":
                    textView.setText(R.string.media_type_audio);
                    checkbox.setTag("audio");
                    checkbox.setChecked(ScanSettings.getInstance().isSimpleMode("audio"));
                    break;

                case "video":
                    checkbox.setChecked(ScanSettings.getInstance().isSimpleMode("video"));
                    checkbox.setTag("video");
                    textView.setText(R.string.media_type_video);
                    break;

                case "image":
                    checkbox.setChecked(ScanSettings.getInstance().isSimpleMode("image"));
                    checkbox.setTag("image");
                    textView.setText(R.string.media_type_image);
                    break;
                case "other":
                    checkbox.setChecked(ScanSettings.getInstance().isSimpleMode("other"));
                    checkbox.setTag("other");
                    textView.setText(R.string.media_type_other);
                    break;
            }
            // The listener is attached after setChecked, so setting the initial state does not
            // write back to the settings. On a user change it stores the new state under the key
            // in the checkbox tag.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ScanSettings.getInstance().setSimpleMode((String) buttonView.getTag(), isChecked);
                }
            });
            return itemView;
        }
    }


}
