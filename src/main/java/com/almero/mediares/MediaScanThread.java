/*
 * Finds files whose media database entries point at missing files, whose recorded size differs, or
 * that the database does not list, and asks the platform media scanner to rescan each one. run
 * holds a partial wake lock and records storage roots. runScan then queries MediaStore per enabled
 * type, filling per-type path sets and queueing stale entries. Next it keeps only queued paths
 * under a scan target and walks the target folders to queue unlisted files. Finally it dedupes and
 * sorts the queue and feeds it to MediaScannerConnection one path at a time. Each step writes the
 * application's shared scanProgress and broadcasts the actions MediaScanService listens for. The
 * requestStop flag is polled by the loops.
 */
package com.almero.mediares;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.almero.mediares.application.MediaReScanApplication;
import com.almero.mediares.scan.Holder;
import com.almero.mediares.scan.ScanSettings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MediaScanThread extends Thread {
    /**
     * Matches any path with a component that starts with a dot, e.g. /sdcard/.thumbs/a.jpg, so
     * scanFolders can skip hidden files.
     */
    private static final Pattern hiddenPathPattern = Pattern.compile("/\\.");
    /**
     * Paths the media database already lists, per type. scanFolders checks these sets so it does
     * not requeue known files, and runScan clears them after the folder walk.
     */
    private final Set<String> videoPaths = new HashSet<String>();
    private final Set<String> imagePaths = new HashSet<String>();
    private final Set<String> audioPaths = new HashSet<String>();
    private final Set<String> filePaths = new HashSet<String>();
    /**
     * Queue of paths for the media scanner; it can hold duplicates until runScan dedupes and sorts
     * it.
     */
    private final List<String> pendingPaths = new ArrayList<>();
    /**
     * volatile because requestStop is called from the service thread and from scan callbacks while
     * this thread polls the flag.
     */
    private volatile boolean stopRequested = false;
    private MediaReScanApplication app;
    /**
     * Filled at the start of run. scanFolders only classifies files under one of these roots, and
     * the completion listener checks deleted paths against them.
     */
    private List<String> storageRoots = new ArrayList<>();
    /**
     * When true, database size columns are compared with file lengths, and the Files table is
     * queried with its size column.
     */
    private boolean checkFileSize;

    public MediaScanThread(MediaReScanApplication app, boolean checkFileSize) {
        // The thread takes the class's simple name, so it is identifiable in thread dumps.
        super(MediaScanThread.class.getSimpleName());
        this.app = app;
        this.checkFileSize = checkFileSize;
    }

    /**
     * Every caller passes 1 of 4, so this marks the database query step and names the item being
     * checked; it broadcasts on every call.
     */
    private void reportMediaStoreProgress(int progress, int total, String itemName)
    {
        //mediastore更新进度广播 isScanning=true
        MediaReScanApplication.MediaScanProgress scanProgress = app.scanProgress;
        scanProgress.isScanning = true;
        scanProgress.currentName = itemName;
        scanProgress.progress = MediaReScanApplication.MediaScanProgress.Progress.SCAN_MEDIASTORAGE;
        // currentPath is nulled so the service shows currentName for this phase.
        scanProgress.currentPath = null;
        //总进度数totalCount
        scanProgress.totalCount = total;
        //当前进度数scannedCount
        scanProgress.scannedCount = progress;
        app.sendBroadcast(new Intent("ACTION_MEDIASCAN_UPDATE_PROGRESS"));
    }

    //添加到videoPaths等set集
    private void addPath(MainActivity.ContentType contentType, String path)
    {
        // Any content type without a case here adds nothing.
        switch (contentType)
        {
            case VIDEO:
                videoPaths.add(path);
                break;
            case IMAGE:
                imagePaths.add(path);
                break;
            case AUDIO:
                audioPaths.add(path);
                break;
            case FILE:
                filePaths.add(path);
                break;
        }
    }
    //mediastore路径判断 videoPaths等set集新增添为以后检查是否存在。
    private void queryMediaStore(MainActivity.ContentType contentType, boolean isThumbnail, boolean isExternal) {
        // The switch picks the table URI and column names from type, thumbnail and volume flags.
        // Each row's path is recorded in the type set, and a row whose file no longer exists is
        // queued at the head. With size checks on, a row whose file length differs from the stored
        // size is appended.
        Log.i(MediaScanService.class.getSimpleName(), String.format("addFileChanedMedia(contentType:%s, isThumbnail:%b", contentType.name(), isThumbnail));
        ContentResolver contentResolver = app.getApplicationContext().getContentResolver();
        //内部、外部 sd
        Uri path = null;
        String idColumn = "";
        String dataColumn = "";
        String sizeColumn = "";
        switch (contentType) {
            case VIDEO: {
                if (isExternal) {
                    path = isThumbnail ? MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                } else {
                    path = isThumbnail ? MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                }
                idColumn = MediaStore.Video.Media._ID;
                dataColumn = isThumbnail ? MediaStore.Video.Thumbnails.DATA : MediaStore.Video.Media.DATA;
                // Thumbnail tables are queried without a size column, so their rows are only
                // checked for existence.
                sizeColumn = isThumbnail ? "" : MediaStore.Video.Media.SIZE;
            }
            break;
            case IMAGE: {
                if (isExternal) {
                    path = isThumbnail ? MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    path = isThumbnail ? MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                }
                idColumn = MediaStore.Images.Media._ID;
                dataColumn = isThumbnail ? MediaStore.Images.Thumbnails.DATA : MediaStore.Images.Media.DATA;
                sizeColumn = isThumbnail ? "" : MediaStore.Images.Media.SIZE;
            }
            break;
            case AUDIO: {
                if (isExternal) {
                    // Audio has no thumbnail table here; path stays null and the method returns
                    // below.
                    path = isThumbnail ? null : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    path = isThumbnail ? null : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                }
                idColumn = MediaStore.Audio.Media._ID;
                dataColumn = MediaStore.Audio.Media.DATA;
                sizeColumn = isThumbnail ? "" : MediaStore.Audio.Media.SIZE;
            }
            break;
            case FILE: {
                //Video,Audio,Imageではなく、Filesを元に取得
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    path = getFilesUri();
                    idColumn = MediaStore.Files.FileColumns._ID;
                    dataColumn = MediaStore.Files.FileColumns.DATA;
                    sizeColumn = checkFileSize && !isThumbnail ? MediaStore.Files.FileColumns.SIZE : "";
                }
            }
            break;
        }

        if (path == null) {
            return;
        }

        Cursor cursor;
        // An empty sizeColumn means the projection has only id and data, so the size check below
        // is skipped for that query.
        if (sizeColumn.isEmpty()) {
            cursor = contentResolver.query(path, new String[]{idColumn, dataColumn}, null, null, null);
        } else {
            cursor = contentResolver.query(path, new String[]{idColumn, dataColumn, sizeColumn}, null, null, null);
        }

        if (cursor != null) {

            try {
                // The loop also ends on a stop request; paths gathered so far stay queued.
                for (boolean record = cursor.moveToFirst(); record && !isStopRequested(); record = cursor.moveToNext()) {
                    String storedPath = cursor.getString(cursor.getColumnIndex(dataColumn));

                    //mediastorage内の項目にパスがnullでないかチェック
                    if (storedPath == null || storedPath.isEmpty()) {
                        continue;
                    }

                    //画像などほかのも追加しておく
                    if (!isThumbnail) {
                        // Only media rows fill the type sets; thumbnail rows can still queue their
                        // own path when the file is missing.
                        addPath(contentType, storedPath);
                    }

                    //ストレージのファイルが実在するかチェック
                    File file = new File(storedPath);
                    if (!file.exists()) {
                        //fileがない場合は先頭に挿入
                        pendingPaths.add(0, storedPath);
                    } else {
                        //ファイルのサイズが登録値と異なる場合はリスキャン対象とする。
                        if (checkFileSize && !sizeColumn.isEmpty()) {
                            // A null or non-numeric stored size becomes -1, which never equals a
                            // file length, so that file is queued. Example: stored 1048576 against
                            // a length of 1048000 queues the path.
                            long scanSize = -1;
                            try {
                                scanSize = Long.valueOf(cursor.getString(cursor.getColumnIndex(sizeColumn)));
                            } catch (NumberFormatException e) {
                                scanSize = -1;
                            }

                            if (file.exists() && file.length() != scanSize) {
                                pendingPaths.add(storedPath);
                            }
                        }
                    }
                }
            } finally {
                // The cursor is closed even if reading a row throws or the loop ends on a stop
                // request.
                cursor.close();
            }
        }//end of if
    }

    // 获得MIME主类型(audio/image/video等)
    private String getMimeType(String path) {
        // Returns only the top-level MIME type. Example: photo.JPG gives extension jpg, then
        // image/jpeg from MimeTypeMap, and finally image. Any null, missing extension or unknown
        // type gives an empty string, which scanFolders treats as an other file.
        if (path == null) {
            return "";
        }

        String extension = getExtension(path);

        if (extension == null || extension.isEmpty()) {
            return "";
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            return "";
        }

        return mimeType.split("/")[0];
    }

    //新增mediastore进度广播 isScanning=true
    private void reportNewFilesProgress(int progress, int total, String path) {
        // progress is the folder index and total is the current folder queue length. Fields update
        // on every call, but a broadcast goes out only when the index is a multiple of 5 or equals
        // total, e.g. at indexes 0, 5 and 10 but not 1 to 4.
        MediaReScanApplication.MediaScanProgress scanProgress = app.scanProgress;
        scanProgress.isScanning = true;
        scanProgress.currentName = null;
        scanProgress.progress = MediaReScanApplication.MediaScanProgress.Progress.SCAN_NEWFILES;
        scanProgress.currentPath = path;
        //进度数
        scanProgress.totalCount = total;
        scanProgress.scannedCount = progress;
        if (progress % 5 == 0 || progress == total) {
            app.sendBroadcast(new Intent("ACTION_MEDIASCAN_UPDATE_PROGRESS"));
        }
    }

    //进度广播 isScanning=true
    private void reportUpdateProgress(int progress, int total, String path) {
        // progress is the number of completed scans from the listener and total is the queue size.
        // With 23 queued paths, broadcasts go out at 5, 10, 15, 20 and 23.
        MediaReScanApplication.MediaScanProgress scanProgress = app.scanProgress;
        scanProgress.isScanning = true;
        scanProgress.currentName = null;
        scanProgress.progress = MediaReScanApplication.MediaScanProgress.Progress.UPDATE_MEDIASTORAGE;
        scanProgress.currentPath = path;
        //进度数
        scanProgress.totalCount = total;
        scanProgress.scannedCount = progress;
        if (progress % 5 == 0 || progress == total) {
            app.sendBroadcast(new Intent("ACTION_MEDIASCAN_UPDATE_PROGRESS"));
        }

        // Logs long_time_scan when progress is 0 and total is at least 180.
        if (progress == 0 && total >= 3 * 60) {
            Bundle params = new Bundle();
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
            analytics.logEvent("long_time_scan", params);
        }
    }

    //开始扫描isScanning=true，扫描数为0
    private void onScanStart() {
        // Resets all counters, then sends START before UPDATE_PROGRESS. The service handler
        // processes them in that order, so startForeground runs before the first notify with the
        // NONE phase.
        MediaReScanApplication.MediaScanProgress scanProgress = app.scanProgress;
        scanProgress.isScanning = true;
        scanProgress.currentName = null;
        scanProgress.progress = MediaReScanApplication.MediaScanProgress.Progress.NONE;
        scanProgress.currentPath = null;
        //进行中数
        scanProgress.scannedCount = 0;
        //总进度数
        scanProgress.totalCount = 0;
        app.sendBroadcast(new Intent("ACTION_MEDIASCAN_START"));
        app.sendBroadcast(new Intent("ACTION_MEDIASCAN_UPDATE_PROGRESS"));

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        Bundle params = new Bundle();
        analytics.logEvent("start_scan", params);
    }

    //扫描完成，scanProgress.isScanning=false，扫描数为0
    private void onScanFinish() {
        MediaReScanApplication.MediaScanProgress scanProgress = app.scanProgress;
        // Clearing isScanning makes completion callbacks that arrive after this point skip their
        // progress report.
        scanProgress.isScanning = false;
        scanProgress.currentName = null;
        scanProgress.progress = MediaReScanApplication.MediaScanProgress.Progress.NONE;
        scanProgress.currentPath = null;
        scanProgress.scannedCount = 0;
        scanProgress.totalCount = 0;
        app.sendBroadcast(new Intent("ACTION_MEDIASCAN_FINISHED"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        Bundle params = new Bundle();
        analytics.logEvent("finish_scan", params);
    }

    //取消扫描，isScanning=false，扫描数为0
    private void onScanCancel() {
        // Sends the same reset and the same FINISHED action as onScanFinish, so the service tells
        // them apart only through isStopRequested; the analytics event name is the other
        // difference.
        MediaReScanApplication.MediaScanProgress scanProgress = app.scanProgress;
        scanProgress.isScanning = false;
        scanProgress.currentName = null;
        scanProgress.progress = MediaReScanApplication.MediaScanProgress.Progress.NONE;
        scanProgress.currentPath = null;
        scanProgress.scannedCount = 0;
        scanProgress.totalCount = 0;
        app.sendBroadcast(new Intent("ACTION_MEDIASCAN_FINISHED"));

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        Bundle params = new Bundle();
        analytics.logEvent("cancel_scan", params);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Uri getFilesUri() {
        // The external volume's Files table lists media and non-media entries alike.
        return MediaStore.Files.getContentUri("external");
    }

    //获得扩展名(小写)
    protected String getExtension(String uri) {
        // Returns the lowercased text after the last dot in the whole string, e.g. Song.MP3 gives
        // mp3; with no dot it returns an empty string.
        if (uri == null) {
            return "";
        }

        int dot = uri.lastIndexOf(".");
        if (dot != -1) {
            return uri.substring(dot + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Polled by the query, folder and rescan loops, and read by the service when it handles
     * FINISHED.
     */
    public boolean isStopRequested() {
        return stopRequested;
    }

    //扫描子目录添加到pendingPaths等四个set集
    protected boolean scanFolders(List<ScanSettings.ScanTarget> targets) {
        // Walks folders breadth-first, using the folders list as a queue and folderPathIndex as
        // its head. Both are shared across targets, so each new root is appended and the walk
        // continues from where the previous target stopped, without revisiting folders. It returns
        // true in every case.
        int folderPathIndex = 0;
        List<File> folders = new ArrayList<>();
        for (ScanSettings.ScanTarget target : targets) {
            File rootFolder = new File(target.path);
            boolean isVideo = target.isVideo;
            boolean isAudio = target.isAudio;
            boolean isImage = target.isImage;
            boolean isOthers = target.isOthers;
            folders.add(rootFolder);

            //忽略的档案目录
            List<String> noMediaFolders = new ArrayList<>();
            while (folderPathIndex < folders.size() && !isStopRequested()) {
                File curFolder = folders.get(folderPathIndex);
                // listFiles returns null for unreadable folders or non-directories; such entries
                // only advance the progress.
                File[] folderFiles = curFolder.listFiles();
                if (folderFiles != null) {
                    // 检查该目录下是否有.nomedia.
                    boolean hasNoMediaInCurFolder = false;
                    // A .nomedia file marks the current folder and records its path with a
                    // trailing slash. Descendants, visited later in breadth-first order, then
                    // inherit the mark, e.g. /sdcard/A/.nomedia makes /sdcard/A/B start with
                    // /sdcard/A/.
                    for (File file : folderFiles) {
                        if (file.getName().equals(".nomedia")) {
                            hasNoMediaInCurFolder = true;
                            noMediaFolders.add(file.getParent() + "/");
                            break;
                        }
                    }

                    //查看档案目录是否已经被忽略过
                    if (!hasNoMediaInCurFolder) {
                        for (String noMediaFolder : noMediaFolders) {
                            if (curFolder.getPath().startsWith(noMediaFolder)) {
                                hasNoMediaInCurFolder = true;
                                break;
                            }
                        }
                    }

                    for (File file : folderFiles) {
                        //把子目录添加到临时表
                        if (file.isDirectory() && folders.size() < Short.MAX_VALUE) {
                            folders.add(file);
                        }
                    }

                    //忽略掉的档案目录列表中在本档案路径清单中需要特别处理
                    for (String storageRoot : storageRoots) {
                        if (curFolder.getPath().startsWith(storageRoot)) {
                            //按种类添加
                            for (File file : folderFiles) {
                                if (file.isFile()) {
                                    //歌曲列表 mime判断种类
                                    String mimeType = getMimeType(file.getPath());
                                    String extension = getExtension(file.getPath());
                                    // m3u and pls playlists are queued before the hidden-path and
                                    // .nomedia tests, regardless of type flags or whether the
                                    // database already lists them.
                                    if (extension.equals("m3u") || extension.equals("pls")) {
                                        //歌曲播放列表
                                        pendingPaths.add(0, file.getPath());
                                        audioPaths.add(file.getPath());
                                        filePaths.add(file.getPath());
                                    } else if (hiddenPathPattern.matcher(file.getPath()).find()) {
                                        continue;
                                    } else if (!hasNoMediaInCurFolder && mimeType.equals("audio") && isAudio) {
                                        //添加音乐列表，原有尚未有记录的新增列表
                                        if (!audioPaths.contains(file.getPath())) {
                                            pendingPaths.add(0, file.getPath());
                                            audioPaths.add(file.getPath());
                                            filePaths.add(file.getPath());
                                        }
                                    } else if (!hasNoMediaInCurFolder && mimeType.equals("image") && isImage) {
                                        //添加图片
                                        if (!imagePaths.contains(file.getPath())) {
                                            pendingPaths.add(0, file.getPath());
                                            imagePaths.add(file.getPath());
                                            filePaths.add(file.getPath());
                                        }
                                    } else if (!hasNoMediaInCurFolder && mimeType.equals("video") && isVideo) {
                                        //添加影片
                                        if (!videoPaths.contains(file.getPath())) {
                                            pendingPaths.add(0, file.getPath());
                                            videoPaths.add(file.getPath());
                                            filePaths.add(file.getPath());
                                        }
                                    } else if (!mimeType.equals("audio") && !mimeType.equals("image") && !mimeType.equals("video")
                                            && isOthers) {
                                        //添加其它档案
                                        //音楽，画像，動画以外
                                        if (!filePaths.contains(file.getPath())) {
                                            pendingPaths.add(file.getPath());
                                            filePaths.add(file.getPath());
                                        }
                                    }
                                }
                            }// end of for(File file:folderFiles)
                            //只处理第一个匹配的路径
                            break;
                        }//end of if(curFolder.getPath().startsWith(storageRoot))
                    }//end of for(String storageRoot:storageRoots)
                }//end of if(folderFiles!=null)
                // Reports the index before incrementing; total grows as subfolders are appended.
                reportNewFilesProgress(folderPathIndex, folders.size(), curFolder.getPath());
                folderPathIndex++;
            }
        }//end of for(ScanTarget target:targets)
        return true;
    }

    /**
     * Builds the target list and runs the query, filter, folder-walk and rescan steps in order.
     * The folder walk depends on the type sets filled by the queries to skip files the database
     * already lists.
     */
    public void runScan() {
        /* スキャン対象のルートフォルダ取得 */
        List<ScanSettings.ScanTarget> targets = new ArrayList<>();

        /* 扫描档案种类分别进行*/
        if (ScanSettings.getInstance().isAdvancedMode()) {
            targets.addAll(ScanSettings.getInstance().getTargets());
        } else {
            targets.addAll(ScanSettings.getInstance().findNonEmptyRoots(app));
        }

        // With no targets nothing is queued, and run still reports finish.
        if (!targets.isEmpty()) {

            for (ScanSettings.ScanTarget target : targets) {
                Log.i(MediaScanService.class.getSimpleName(), target.toString());
            }

            //获取文字列
            String formatText = app.getResources().getString(R.string.check_files);
            String mediaTypeText = "";

           /* mediaストレージから存在しないファイルに対して新規とする。*/
            if (ScanSettings.getInstance().isAdvancedMode() || targets.get(0).isVideo) {
                //追加影片
                mediaTypeText = app.getResources().getString(R.string.media_type_video);
                // The counts are fixed at 1 of 4; only the item name changes between types.
                reportMediaStoreProgress(1, 4, String.format(formatText, mediaTypeText));
                //影片
                queryMediaStore(MainActivity.ContentType.VIDEO, false, false);
                //影片サムネイル
                queryMediaStore(MainActivity.ContentType.VIDEO, true, false);
                //影片　外部SD
                queryMediaStore(MainActivity.ContentType.VIDEO, false, true);
                //影片サムネイル　外部SD
                queryMediaStore(MainActivity.ContentType.VIDEO, true, true);
            }


            if (ScanSettings.getInstance().isAdvancedMode() || targets.get(0).isImage) {
                //追加画像
                mediaTypeText = app.getResources().getString(R.string.media_type_image);
                reportMediaStoreProgress(1, 4, String.format(formatText, mediaTypeText));
                queryMediaStore(MainActivity.ContentType.IMAGE, false, false);
                queryMediaStore(MainActivity.ContentType.IMAGE, true, false);
                queryMediaStore(MainActivity.ContentType.IMAGE, false, true);
                queryMediaStore(MainActivity.ContentType.IMAGE, true, true);
            }

            if (ScanSettings.getInstance().isAdvancedMode() || targets.get(0).isAudio) {
                //追加音楽
                mediaTypeText = app.getResources().getString(R.string.media_type_audio);
                reportMediaStoreProgress(1, 4, String.format(formatText, mediaTypeText));
                queryMediaStore(MainActivity.ContentType.AUDIO, false, false);
                queryMediaStore(MainActivity.ContentType.AUDIO, false, true);
            }

            if (ScanSettings.getInstance().isAdvancedMode() || targets.get(0).isOthers) {
                //追加其它
                mediaTypeText = app.getResources().getString(R.string.media_type_other);
                reportMediaStoreProgress(1, 4, String.format(formatText, mediaTypeText));
                queryMediaStore(MainActivity.ContentType.FILE, false, false);
                queryMediaStore(MainActivity.ContentType.FILE, false, true);
            }

            //mediasotrage路径去重复
            Set<String> uniquePaths = new HashSet<String>(pendingPaths);
            //不在对象内的排除
            List<String> pathsInTargets = new ArrayList<String>();
            for (String path : uniquePaths) {
                for (ScanSettings.ScanTarget target : targets) {
                    // Keeps a path if it starts with any target path. Example: with target
                    // /storage/emulated/0, a queued /storage/sdcard1/x is dropped.
                    if (path.startsWith(target.path)) {
                        pathsInTargets.add(path);
                        break;
                    }
                }
            }
            //初期化并添加进去
            uniquePaths.clear();
            pendingPaths.clear();
            pendingPaths.addAll(pathsInTargets);
            pathsInTargets.clear();

            scanFolders(targets);

            // The type sets are no longer read once the walk is done.
            audioPaths.clear();
            imagePaths.clear();
            videoPaths.clear();
            filePaths.clear();

            // A second dedupe is needed because playlists are queued without checking the sets and
            // can repeat database entries.
            uniquePaths.addAll(pendingPaths);
            pendingPaths.clear();
            pendingPaths.addAll(uniquePaths);

            // Sorting makes the rescan order alphabetical by path, whatever order earlier steps
            // queued them in.
            Collections.sort(pendingPaths);

            // One counter is shared by every listener and counts completed scans across the whole
            // queue.
            Holder<Integer> scannedCount = new Holder<Integer>(0);

            //全てのファイルに対し、MediaStorageへの登録を行う。
            String[] paths = new String[1];
            for (String path : pendingPaths) {
                //对象文件
                ScanCompletionListener listener = new ScanCompletionListener(scannedCount,
                        new File(path));

                paths[0] = path;

                // scanFile is called while holding this monitor. The listener's notify needs the
                // same monitor, which only becomes free once wait releases it, so a fast callback
                // cannot fire before the wait begins. The 2000 ms timeout moves on to the next
                // path if no callback arrives.
                synchronized (this) {
                    MediaScannerConnection.scanFile(app.getApplicationContext(),
                            paths, null, listener);
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The stop flag is checked after each file, so the remaining paths are skipped.
                if (isStopRequested()) {
                    break;
                }
            }

            //列表初期化
            pendingPaths.clear();
        }
    }

    public void requestStop() {
        // Set by the service's stop command or by the completion listener.
        stopRequested = true;
    }

    @Override
    public void run() {
        // A partial wake lock keeps the CPU running with the screen off; it is acquired inside the
        // try and released in the finally.
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

        // Storage roots come from the non-empty roots even in advanced mode, so file
        // classification and deleted-file checks use them rather than the targets.
        for (ScanSettings.ScanTarget target : ScanSettings.getInstance().findNonEmptyRoots(app)) {
            storageRoots.add(target.path);
        }

        try {
            wl.acquire();
            //开始
            onScanStart();
            //扫描本体
            runScan();
        } catch (Exception e) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
            Bundle params = new Bundle();
            analytics.logEvent("abort_scan_by_exception", params);
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            printWriter.flush();
            final String stacktrace = result.toString();
            Log.e(MediaScanService.class.getSimpleName(), e.getClass().getSimpleName(), e);
            FirebaseCrash.log("scan aborted by crash." + stacktrace);
        } finally {
            //通知判定 isScanning=false
            synchronized (app) {
                // The stop flag chooses between cancel and finish; both reset progress and send
                // FINISHED, while holding the application's monitor.
                if (isStopRequested()) {
                    onScanCancel();
                } else {
                    onScanFinish();
                }
            }
            // The scanner stays held: MediaScanService clears it when it handles FINISHED, after
            // reading isStopRequested.
            wl.release();
        }
    }

    /**
     * One listener is created per queued path; it bumps the shared counter, reports progress, and
     * wakes the waiting scan loop.
     */
    class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
        private Holder<Integer> counter;
        private File file = null;
        private boolean fileExisted = false;

        ScanCompletionListener(Holder<Integer> counter, File target) {
            this.counter = counter;
            this.file = target;
            // Existence is recorded at construction, before scanFile runs, so completion can
            // detect a file that vanished during its scan.
            fileExisted = target.exists();
        }

        //扫描并更新mediastorage完成
        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Callbacks may arrive on other threads, so the increment is done under the counter's
            // monitor.
            synchronized (counter) {
                counter.value = counter.value + 1;
            }
            //扫描进度广播通知
            // isScanning is false after finish or cancel, so late callbacks do not overwrite the
            // reset progress.
            if (app.scanProgress.isScanning) {
                // total is the current queue length, so the count reads as completed out of
                // queued.
                reportUpdateProgress(counter.value, pendingPaths.size(), path);
            }
            //判断档案是否存在，不存在即停止
            if (fileExisted && !file.exists()) {
                // A file that existed when queued but is gone after its scan, under a storage
                // root, makes the listener log an event, set the stop flag and kill its own
                // process. Nothing after that runs, including the finish report and the notify
                // below.
                for (String storageRoot : MediaScanThread.this.storageRoots) {
                    if (path.startsWith(storageRoot)) {
                        Bundle params = new Bundle();
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
                        analytics.logEvent("file_deleted", params);

                        //扫描停止并停止应用
                        requestStop();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }

            // Wakes runScan's wait so the next path starts without waiting out the 2 second
            // timeout.
            synchronized (MediaScanThread.this) {
                MediaScanThread.this.notify();
            }
        }
    }
}
