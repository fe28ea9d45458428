/*
 * Shows a loading screen while it makes sure the game's data directory in app-specific external
 * storage is present and current, then starts the native game activity. On a first run, when there
 * is no data marker, it fetches a JSON manifest with retries and fills the data directory from zip
 * archives or from single files. On later runs it first copies the bundled update assets once per
 * package install time, then checks the manifest again for newer data or a newer APK. All stage
 * work runs in order on one single-thread executor, which hands downloads to short-lived pools,
 * and every UI change goes through runOnUiThread. Marker files in the storage root record finished
 * stages so an interrupted run resumes where it stopped; each download is written to a .tmp
 * sibling, checked by size and SHA-256, then renamed into place.
 */
package com.norvelia.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBootstrapActivity extends Activity {
    private static final String TAG = "MuOnline";
    /**
     * Request code passed with the RECORD_AUDIO prompt.
     */
    private static final int REQUEST_MICROPHONE = 1001;
    private static final String UPDATE_FILES_ROOT = "";
    /**
     * Asset file name that copyUpdateDirectory skips at any depth, so it is never copied into the
     * data directory.
     */
    private static final String UPDATE_KEEP_FILE = "__empty.keep";
    private static final String DATA_DIRECTORY = "Data";
    /**
     * The full-data marker is this prefix plus "2"; removeOldMarkers deletes every file with the
     * prefix before the current marker is written.
     */
    private static final String MARKER_PREFIX = ".game_data_";
    /**
     * Suffixed with the package's lastUpdateTime, so each install or update of the package gets a
     * new marker name and the bundled update assets are copied once more.
     */
    private static final String UPDATE_MARKER_PREFIX = ".manual_update_";
    /**
     * Holds the dataVersion of the last manifest that was applied in full; each write replaces the
     * previous value.
     */
    private static final String REMOTE_UPDATE_STATE = ".remote_update_version";
    private static final String REMOTE_MANIFEST_URL = "https://updates.example/android/manifest.json";
    private static final String REMOTE_FILE_BASE_URL = "https://updates.example/android/files/";
    /**
     * One marker per finished archive, named after the archive name and the first 12 hex digits of
     * its hash.
     */
    private static final String ARCHIVE_MARKER_PREFIX = ".archive_";
    private static final String ARCHIVE_TMP_DIR = ".archive_tmp";
    /**
     * Cap on parallel downloads; each pool uses the smaller of this and the number of pending
     * items.
     */
    private static final int DOWNLOAD_THREADS = 6;
    private static final int MANIFEST_FETCH_ATTEMPTS = 6;
    private static final int FILE_DOWNLOAD_ATTEMPTS = 4;
    /**
     * Backoff is linear: the wait before the next attempt is 1500 ms times the attempt number. Six
     * manifest attempts wait 1.5, 3, 4.5, 6 and 7.5 s in between (22.5 s in all); four file
     * attempts wait 1.5, 3 and 4.5 s.
     */
    private static final long RETRY_BASE_DELAY_MS = 1500L;
    /**
     * Applied separately to connecting and to each read, so a slow but steady transfer is not cut
     * off.
     */
    private static final int NETWORK_TIMEOUT_MS = 15000;

    /**
     * A single thread keeps the stage tasks in strict order; when a running task calls
     * checkRemoteUpdates, the new task is queued and starts only after the current one returns.
     */
    private final ExecutorService mInstaller = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that drives the dot animation; its callbacks are removed in launchGame
     * and onDestroy.
     */
    private final Handler mAnimationHandler = new Handler(Looper.getMainLooper());
    private TextView mStatus;
    private TextView mPercent;
    private ProgressBar mProgress;
    /**
     * Shared by the asset copy and the file download paths as the divisor for percentages.
     */
    private int mTotalFiles;
    private int mCopiedFiles;
    /**
     * Starts at -1 so that the first updateProgress(0) is not filtered out as a repeat.
     */
    private int mLastPercent = -1;
    private int mDotStep;
    /**
     * Text that the dot animation appends to; updateStatus replaces it.
     */
    private String mStatusBase = "PREPARING GAME DATA";
    /**
     * Cycles through zero to three trailing dots every 450 ms, for example "CHECKING UPDATE", then
     * "CHECKING UPDATE.", up to three dots, then back to none, reposting itself until its
     * callbacks are removed.
     */
    private final Runnable mDotAnimation = new Runnable() {
        @Override public void run() {
            if (mStatus == null) return;
            mDotStep = (mDotStep + 1) % 4;
            StringBuilder text = new StringBuilder(mStatusBase);
            for (int i = 0; i < mDotStep; i++) text.append('.');
            mStatus.setText(text.toString());
            mAnimationHandler.postDelayed(this, 450L);
        }
    };

    /**
     * The screen is built first so that mStatus and the progress views exist before any status or
     * progress update is posted. The permission prompt does not block the install work.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showInstallerScreen();
        requestMicrophonePermission();
        // getExternalFilesDir can return null when shared storage is unavailable; nothing can be
        // installed then.
        File externalRoot = getExternalFilesDir(null);
        if (externalRoot == null) {
            showFatalError("Unable to access game storage.");
            return;
        }
        File marker = new File(externalRoot, MARKER_PREFIX + "2");
        // A present full-data marker means the data directory was filled earlier, so only updates
        // are applied; otherwise the first-run remote download starts.
        if (marker.isFile()) applyManualUpdate(externalRoot);
        else bootstrapFromRemote(externalRoot, marker);
    }

    /**
     * A failure here is only logged, and installation goes on without the permission.
     */
    private void requestMicrophonePermission() {
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
        } catch (Exception e) {
            Log.w(TAG, "Could not request microphone permission; voice chat will be off", e);
        }
    }

    /**
     * When the update marker for the current package time already exists, the bundled assets were
     * copied before and control goes straight to the remote check. Otherwise the assets are copied
     * over the data directory on the installer thread, which requires that directory to exist
     * already.
     */
    private void applyManualUpdate(File externalRoot) {
        File updateMarker = new File(externalRoot, UPDATE_MARKER_PREFIX + getInstalledPackageTime());
        if (updateMarker.isFile()) {
            checkRemoteUpdates(externalRoot);
            return;
        }
        updateStatus("APPLYING UPDATE");
        mInstaller.execute(() -> {
            File dataDirectory = new File(externalRoot, DATA_DIRECTORY);
            try {
                if (!dataDirectory.isDirectory()) throw new IOException("Full game data is missing.");
                mTotalFiles = 2;
                mCopiedFiles = 0;
                mLastPercent = -1;
                updateProgress(0);
                // Copies the bundled update assets over the existing data files, replacing any
                // file with the same relative path.
                if (mTotalFiles > 0) copyUpdateDirectory(UPDATE_FILES_ROOT, dataDirectory);
                updateProgress(100);
                // Old update markers are deleted before the new one is written, which leaves
                // exactly one. Writing it after the copy means a failed copy is tried again on the
                // next launch.
                removeOldUpdateMarkers(externalRoot);
                writeMarker(updateMarker);
                // Queues the remote check as a separate task, which runs after this one finishes.
                checkRemoteUpdates(externalRoot);
            } catch (Exception e) {
                Log.e(TAG, "Manual update installation failed", e);
                showFatalError("Update installation failed:\n" + e.getMessage());
            }
        });
    }

    /**
     * Builds the whole loading view in code: a full-screen banner with a bottom panel that holds
     * the status text, a percentage and a thin progress bar. The fields set here are the ones
     * updateStatus and updateProgress later change.
     */
    private void showInstallerScreen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.bootstrap_loading);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(32), dp(18), dp(32), dp(22));
        // ARGB colors: the top of the gradient has alpha 0, the bottom alpha 0xD9 (about 85%), so
        // the banner fades into a dark band behind the text.
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x0010151C, 0xD9080B10}));

        LinearLayout textRow = new LinearLayout(this);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        mStatus = new TextView(this);
        mStatus.setTextColor(Color.rgb(232, 196, 105));
        mStatus.setTextSize(14.0f);
        mStatus.setLetterSpacing(0.16f);
        mStatus.setGravity(Gravity.START);
        mStatus.setText("PREPARING GAME DATA");
        // Weight 1 with zero width gives the status text whatever width the fixed 56 dp percentage
        // label leaves.
        textRow.addView(mStatus, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mPercent = new TextView(this);
        mPercent.setTextColor(Color.WHITE);
        mPercent.setTextSize(14.0f);
        mPercent.setGravity(Gravity.END);
        mPercent.setText("0%");
        textRow.addView(mPercent, new LinearLayout.LayoutParams(
                dp(56), ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(textRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The horizontal style makes the bar determinate, showing 0 to 100 as set by
        // updateProgress.
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setIndeterminate(false);
        mProgress.setMax(100);
        mProgress.setProgress(0);
        mProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(218, 164, 55)));
        mProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(52, 57, 65)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
        progressParams.setMargins(0, dp(12), 0, 0);
        panel.addView(mProgress, progressParams);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        mAnimationHandler.post(mDotAnimation);
    }

    private void installFullGameData(File externalRoot, File marker) {
        updateStatus("INSTALLING GAME DATA");
        mInstaller.execute(() -> {
            File dataDirectory = new File(externalRoot, DATA_DIRECTORY);
            try {
                if (!dataDirectory.exists() && !dataDirectory.mkdirs()) {
                    throw new IOException("Cannot create " + dataDirectory);
                }
                mTotalFiles = 2;
                mCopiedFiles = 0;
                mLastPercent = -1;
                updateProgress(0);
                copyAssetDirectory(UPDATE_FILES_ROOT, dataDirectory);
                updateProgress(100);
                removeOldMarkers(externalRoot);
                writeMarker(marker);
                checkRemoteUpdates(externalRoot);
            } catch (Exception e) {
                Log.e(TAG, "Full data installation failed", e);
                showFatalError("Game data installation failed:\n" + e.getMessage());
            }
        });
    }

    /**
     * First-run path: makes the data directory, fetches the manifest with retries, stops if the
     * app itself must be updated, then downloads the data and writes the full-data marker before
     * launching the game.
     */
    private void bootstrapFromRemote(File externalRoot, File marker) {
        updateStatus("DOWNLOADING GAME DATA");
        mInstaller.execute(() -> {
            File dataDirectory = new File(externalRoot, DATA_DIRECTORY);
            try {
                if (!dataDirectory.exists() && !dataDirectory.mkdirs()) {
                    throw new IOException("Cannot create " + dataDirectory);
                }
                RemoteManifest manifest = null;
                Exception lastError = null;
                // lastError is cleared on success so the error message below refers to the final
                // attempt only.
                for (int attempt = 1; attempt <= MANIFEST_FETCH_ATTEMPTS; attempt++) {
                    try {
                        manifest = fetchRemoteManifest();
                        lastError = null;
                        break;
                    } catch (Exception e) {
                        lastError = e;
                        Log.w(TAG, "Manifest fetch attempt " + attempt + " failed: " + e.getMessage());
                        if (attempt < MANIFEST_FETCH_ATTEMPTS) {
                            // The status shows CONNECTING during each backoff wait and switches
                            // back before the next try.
                            updateStatus("CONNECTING");
                            sleepQuietly(RETRY_BASE_DELAY_MS * attempt);
                            updateStatus("DOWNLOADING GAME DATA");
                        }
                    }
                }
                if (manifest == null) {
                    throw new IOException("Could not reach the update server. Check your internet " +
                            "connection and reopen the game.\n" +
                            (lastError != null ? lastError.getMessage() : ""));
                }
                // A minApkVersion of 0 means no minimum. For example, 6000 stops here with a
                // message, while 5000 passes on.
                if (manifest.minApkVersion > 0 && 5313 < manifest.minApkVersion) {
                    showFatalError("Please install the latest app version.");
                    return;
                }
                // true means either an install prompt was started or an error was shown; the
                // bootstrap stops without writing the marker, so the next launch starts on this
                // path again.
                if (handleApkUpdate(manifest)) return;
                if (manifest.files.isEmpty() && manifest.archives.isEmpty()) {
                    throw new IOException("Remote manifest lists no game data. " +
                            "The data server is not seeded yet.");
                }
                // When archives are listed they alone are fetched here, and the files list is not
                // checked on this path.
                if (!manifest.archives.isEmpty()) {
                    downloadAndExtractArchives(externalRoot, dataDirectory, manifest);
                } else {
                    applyRemoteManifest(externalRoot, dataDirectory, manifest);
                }
                // The marker is written only after all the data is in place, so an interrupted
                // download is resumed on the next launch instead of being counted as complete.
                removeOldMarkers(externalRoot);
                writeMarker(marker);
                runOnUiThread(this::launchGame);
            } catch (Exception e) {
                Log.e(TAG, "Remote data bootstrap failed", e);
                showFatalError("Game data download failed:\n" + e.getMessage());
            }
        });
    }

    /**
     * Tracks progress in bytes across all listed archives, counting archives that already have
     * markers as done. For example, with archives of 300 MB and 100 MB where the first is marked,
     * progress starts at 75%.
     */
    private void downloadAndExtractArchives(File externalRoot, File dataDirectory,
            RemoteManifest manifest) throws IOException {
        List<RemoteArchive> pending = new ArrayList<>();
        for (RemoteArchive archive : manifest.archives) {
            if (!archiveMarker(externalRoot, archive).isFile()) pending.add(archive);
        }
        updateStatus("DOWNLOADING GAME DATA");
        long totalBytes = 0L;
        long completedBytes = 0L;
        for (RemoteArchive archive : manifest.archives) {
            // Unknown or negative sizes count as zero bytes in the totals.
            long size = Math.max(0L, archive.size);
            totalBytes += size;
            if (archiveMarker(externalRoot, archive).isFile()) completedBytes += size;
        }
        // At least 1 so the percentage never divides by zero when every size is unknown.
        final long grandTotal = Math.max(1L, totalBytes);
        // Shared by the worker threads; each archive download adds its bytes as they arrive.
        final AtomicLong downloaded = new AtomicLong(completedBytes);
        updateProgress((int) (completedBytes * 100L / grandTotal));
        if (!pending.isEmpty()) {
            ExecutorService executor = Executors.newFixedThreadPool(
                    Math.min(DOWNLOAD_THREADS, pending.size()));
            final AtomicReference<Exception> failure = new AtomicReference<>(null);
            final File tmpDir = new File(externalRoot, ARCHIVE_TMP_DIR);
            if (!tmpDir.exists() && !tmpDir.mkdirs()) {
                throw new IOException("Cannot create " + tmpDir);
            }
            try {
                for (RemoteArchive archive : pending) {
                    executor.execute(() -> {
                        // After a failure, queued tasks that have not started return at once;
                        // tasks already running go on to finish.
                        if (failure.get() != null) return;
                        try {
                            processArchive(externalRoot, dataDirectory, tmpDir, archive, downloaded, grandTotal);
                        } catch (Exception e) {
                            // compareAndSet keeps the first failure and drops later ones.
                            failure.compareAndSet(null, e);
                        }
                    });
                }
                // shutdown lets the queued tasks finish; the wait below blocks this thread for up
                // to two hours.
                executor.shutdown();
                if (!executor.awaitTermination(2, TimeUnit.HOURS)) {
                    executor.shutdownNow();
                    throw new IOException("Data download timed out.");
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag for the installer thread before the failure is
                // reported as an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Data download interrupted.", e);
            }
            Exception firstFailure = failure.get();
            if (firstFailure != null) {
                // The first failure is rethrown as an IOException, with other exception types
                // wrapped.
                if (firstFailure instanceof IOException) throw (IOException) firstFailure;
                throw new IOException(firstFailure.getMessage(), firstFailure);
            }
        }
        // Records the manifest version only after every archive is extracted, including when none
        // were pending.
        writeRemoteUpdateState(externalRoot, manifest.dataVersion);
        updateProgress(100);
    }

    /**
     * Downloads one archive with retries, extracts it into the data directory, and then writes its
     * marker. The marker comes after extraction so that a crash mid-extract repeats the archive on
     * the next run, and the zip is deleted only after the marker exists.
     */
    private void processArchive(File externalRoot, File dataDirectory, File tmpDir,
            RemoteArchive archive, AtomicLong downloaded, long grandTotal)
            throws IOException, NoSuchAlgorithmException {
        File zipFile = new File(tmpDir, archive.name + ".zip");
        IOException lastError = null;
        for (int attempt = 1; attempt <= FILE_DOWNLOAD_ATTEMPTS; attempt++) {
            try {
                downloadArchiveFile(zipFile, archive, downloaded, grandTotal);
                lastError = null;
                break;
            } catch (IOException e) {
                lastError = e;
                Log.w(TAG, "Archive download attempt " + attempt + " failed for "
                        + archive.name + ": " + e.getMessage());
                // No wait follows the last attempt; its error is thrown right after the loop.
                if (attempt < FILE_DOWNLOAD_ATTEMPTS) sleepQuietly(RETRY_BASE_DELAY_MS * attempt);
            }
        }
        if (lastError != null) throw lastError;
        extractArchive(zipFile, dataDirectory);
        writeMarker(archiveMarker(externalRoot, archive));
        //noinspection ResultOfMethodCallIgnored
        zipFile.delete();
    }

    /**
     * Streams the archive into a .tmp file while it adds bytes to the shared progress counter,
     * checks size and hash, then renames the file over the zip path.
     */
    private void downloadArchiveFile(File zipFile, RemoteArchive archive,
            AtomicLong downloaded, long grandTotal) throws IOException, NoSuchAlgorithmException {
        // A leftover .tmp from an earlier attempt is removed first so the new download starts from
        // an empty file.
        File tmp = new File(zipFile.getPath() + ".tmp");
        if (tmp.exists() && !tmp.delete()) {
            throw new IOException("Cannot replace temporary archive: " + tmp);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(archive.url).openConnection();
        connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
        connection.setReadTimeout(NETWORK_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "NorveLia-Android/5.2.16-update");
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            // Reading the error body to its end and closing it lets the connection be released
            // before the exception is thrown.
            drainQuietly(connection.getErrorStream());
            throw new IOException("Archive download failed (" + code + "): " + archive.name);
        }
        // Counts the bytes this attempt added to the shared counter so they can be taken back if
        // the attempt fails.
        long accepted = 0L;
        try {
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(tmp, false)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    accepted += read;
                    // Capped at 99 so that 100 is shown only once the whole stage ends. For
                    // example, 200 MB of a 400 MB total shows 50.
                    updateProgress((int) Math.min(99L,
                            downloaded.addAndGet(read) * 100L / grandTotal));
                }
                // A size of -1, meaning none was given in the manifest, skips the length check.
                if (archive.size >= 0 && tmp.length() != archive.size) {
                    throw new IOException("Archive size mismatch: " + archive.name);
                }
                // An empty hash skips the check; the manifest hash is lowercased to match the hex
                // that sha256 produces.
                if (archive.sha256 != null && !archive.sha256.isEmpty()
                        && !archive.sha256.equals(sha256(tmp))) {
                    throw new IOException("Archive hash mismatch: " + archive.name);
                }
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // Take back this attempt's bytes so a retry does not count them twice.
            downloaded.addAndGet(-accepted);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw e;
        }
        // A zip left by an earlier run is deleted so the rename can take its place.
        if (zipFile.exists() && !zipFile.delete()) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IOException("Cannot replace: " + zipFile);
        }
        if (!tmp.renameTo(zipFile)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IOException("Cannot finish archive: " + zipFile);
        }
    }

    /**
     * Writes each file entry under the data directory and overwrites existing files. Directory
     * entries are skipped because parent folders are made for each file, and resolveDataFile
     * rejects entry names that resolve outside the data directory.
     */
    private void extractArchive(File zipFile, File dataDirectory) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                File target = resolveDataFile(dataDirectory, entry.getName());
                File parent = target.getParentFile();
                // mkdirs can return false when another download thread has just made the same
                // folder, so the directory is accepted if it exists after the call.
                if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Cannot create directory: " + parent);
                }
                try (OutputStream output = new FileOutputStream(target, false)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Putting the hash prefix in the name means a changed archive hash gives a new marker name, so
     * the new archive is downloaded even though an older one finished. For example, name "base"
     * with hash "0123456789abcdef..." gives ".archive_base_0123456789ab"; a hash shorter than 12
     * characters falls back to the name.
     */
    private File archiveMarker(File externalRoot, RemoteArchive archive) {
        String digest = archive.sha256 != null && archive.sha256.length() >= 12
                ? archive.sha256.substring(0, 12) : archive.name;
        return new File(externalRoot, ARCHIVE_MARKER_PREFIX + archive.name + "_" + digest);
    }

    /**
     * Check made on every launch after data is installed. If the manifest cannot be fetched the
     * game starts with local data; otherwise the APK rules run first, old APK downloads are
     * cleared, and the manifest's data is applied. A data failure is fatal only when the manifest
     * marks it required.
     */
    private void checkRemoteUpdates(File externalRoot) {
        updateStatus("CHECKING UPDATE");
        mInstaller.execute(() -> {
            File dataDirectory = new File(externalRoot, DATA_DIRECTORY);
            try {
                if (!dataDirectory.isDirectory()) throw new IOException("Full game data is missing.");
                RemoteManifest manifest;
                try {
                    manifest = fetchRemoteManifest();
                } catch (Exception e) {
                    Log.w(TAG, "Remote update manifest unavailable; launching local data", e);
                    runOnUiThread(this::launchGame);
                    return;
                }
                // The same minimum-version gate as in the first-run path.
                if (manifest.minApkVersion > 0 && 5313 < manifest.minApkVersion) {
                    showFatalError("Please install the latest app version.");
                    return;
                }
                if (handleApkUpdate(manifest)) return;
                File apkDirectory = ApkUpdateProvider.getUpdateDirectory(this);
                if (apkDirectory != null && apkDirectory.isDirectory()) {
                    // With a null name to keep, every regular file in the APK update directory is
                    // deleted, since the current app needs none of them at this point.
                    purgeOldApkUpdates(apkDirectory, null);
                }
                try {
                    applyRemoteManifest(externalRoot, dataDirectory, manifest);
                    runOnUiThread(this::launchGame);
                } catch (Exception e) {
                    // required defaults to true when the manifest omits it, so an update failure
                    // is fatal unless the manifest says otherwise.
                    if (manifest.required) throw e;
                    Log.w(TAG, "Optional remote update failed; launching local data", e);
                    runOnUiThread(this::launchGame);
                }
            } catch (Exception e) {
                Log.e(TAG, "Remote update failed", e);
                showFatalError("Update failed:\n" + e.getMessage());
            }
        });
    }

    private void applyRemoteManifest(File externalRoot, File dataDirectory, RemoteManifest manifest)
            throws IOException, NoSuchAlgorithmException {
        // Archives without a marker for their current hash are fetched first, so the listed files,
        // checked after them, have the last word.
        if (!manifest.archives.isEmpty()) downloadAndExtractArchives(externalRoot, dataDirectory, manifest);
        // Files already on disk with a matching size and hash are left out, so an update downloads
        // only what differs.
        List<RemoteFile> files = findChangedRemoteFiles(dataDirectory, manifest.files);
        // Nothing to fetch: the version is still recorded so the state file follows the manifest.
        if (files.isEmpty()) {
            writeRemoteUpdateState(externalRoot, manifest.dataVersion);
            return;
        }
        updateStatus("DOWNLOADING UPDATE");
        // mTotalFiles now holds the number of changed files, which is the divisor for progress
        // below.
        mTotalFiles = files.size();
        mLastPercent = -1;
        updateProgress(0);
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.min(DOWNLOAD_THREADS, files.size()));
        final AtomicInteger completed = new AtomicInteger(0);
        final AtomicReference<Exception> failure = new AtomicReference<>(null);
        try {
            for (RemoteFile file : files) {
                executor.execute(() -> {
                    if (failure.get() != null) return;
                    try {
                        downloadRemoteFile(dataDirectory, file);
                        // Progress counts finished files; for example, 3 of 8 done shows 37% after
                        // integer division.
                        updateProgress(completed.incrementAndGet() * 100 / mTotalFiles);
                    } catch (Exception e) {
                        failure.compareAndSet(null, e);
                    }
                });
            }
            executor.shutdown();
            if (!executor.awaitTermination(2, TimeUnit.HOURS)) {
                executor.shutdownNow();
                throw new IOException("Data download timed out.");
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IOException("Data download interrupted.", e);
        }
        Exception firstFailure = failure.get();
        if (firstFailure != null) {
            if (firstFailure instanceof IOException) throw (IOException) firstFailure;
            // Keeps the checked exception types that this method declares and wraps anything else.
            if (firstFailure instanceof NoSuchAlgorithmException)
                throw (NoSuchAlgorithmException) firstFailure;
            throw new IOException(firstFailure.getMessage(), firstFailure);
        }
        writeRemoteUpdateState(externalRoot, manifest.dataVersion);
        updateProgress(100);
    }

    /**
     * Parses the manifest. Optional keys take defaults: required true, version numbers 0,
     * requiredApkUpdate false, sizes -1. Each file needs a path and sha256, and each archive needs
     * a url and sha256; a missing one throws JSONException, which the first-run loop counts as a
     * failed attempt.
     */
    private RemoteManifest fetchRemoteManifest() throws IOException, JSONException {
        String json = readUrlToString(updateAddress(REMOTE_MANIFEST_URL));
        // A leading byte-order mark is stripped so the parser sees the opening brace first.
        if (!json.isEmpty() && json.charAt(0) == '\uFEFF') json = json.substring(1);
        JSONObject root = new JSONObject(json);
        RemoteManifest manifest = new RemoteManifest();
        manifest.dataVersion = root.optString("dataVersion", "");
        manifest.required = root.optBoolean("required", true);
        manifest.minApkVersion = root.optInt("minApkVersion", 0);
        manifest.latestApkVersion = root.optInt("latestApkVersion", 0);
        manifest.requiredApkUpdate = root.optBoolean("requiredApkUpdate", false);
        manifest.apkUrl = root.optString("apkUrl", "");
        manifest.apkSize = root.optLong("apkSize", -1L);
        // Lowercased so it can be compared with the lowercase hex that sha256 returns.
        manifest.apkSha256 = root.optString("apkSha256", "").toLowerCase();
        JSONArray files = root.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                RemoteFile file = new RemoteFile();
                file.path = normalizeRemotePath(item.getString("path"));
                file.size = item.optLong("size", -1L);
                file.sha256 = item.getString("sha256").toLowerCase();
                // Without an explicit url, the file is fetched from the files base address plus
                // its normalized path.
                file.url = item.optString("url", updateAddress(REMOTE_FILE_BASE_URL) + file.path);
                manifest.files.add(file);
            }
        }
        JSONArray archives = root.optJSONArray("archives");
        if (archives != null) {
            for (int i = 0; i < archives.length(); i++) {
                JSONObject item = archives.getJSONObject(i);
                RemoteArchive archive = new RemoteArchive();
                // An archive without a name gets its list position, for example "archive-2"; the
                // name also picks its marker and temporary zip file names.
                archive.name = item.optString("name", "archive-" + i);
                archive.url = item.getString("url");
                archive.size = item.optLong("size", -1L);
                archive.sha256 = item.getString("sha256").toLowerCase();
                manifest.archives.add(archive);
            }
        }
        return manifest;
    }

    /**
     * Returns true when the caller must stop (an install prompt was started or a fatal message
     * shown) and false when it should go on with the game data. Versions at or below 5313 return
     * false at once. A missing URL, a missing install permission or a failed download stop the app
     * only when the update is marked required.
     */
    private boolean handleApkUpdate(RemoteManifest manifest) throws Exception {
        if (manifest.latestApkVersion <= 5313) return false;
        if (manifest.apkUrl == null || manifest.apkUrl.isEmpty()) {
            if (manifest.requiredApkUpdate) {
                showFatalError("App update is required, but no APK URL is configured.");
                return true;
            }
            Log.w(TAG, "APK update available but apkUrl is missing");
            return false;
        }
        // From Android 8.0 the app needs the per-app permission to install packages; in the
        // required case the settings screen for it is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            if (manifest.requiredApkUpdate) {
                requestUnknownAppInstallPermission();
                showFatalError("Allow Arkada Online to install updates, then restart the game.");
                return true;
            }
            Log.w(TAG, "Optional APK update skipped; install permission is not granted");
            return false;
        }
        try {
            File apk = downloadApkUpdate(manifest);
            requestApkInstall(apk);
            updateStatus("INSTALL APP UPDATE");
            updateProgress(100);
            return true;
        } catch (Exception e) {
            if (manifest.requiredApkUpdate) throw e;
            Log.w(TAG, "Optional APK update failed; continuing with current app", e);
            return false;
        }
    }

    /**
     * Names the file after the target version and deletes every other file in the update directory
     * first. A file already there that passes verification is reused without downloading;
     * otherwise the APK is streamed to .tmp, verified and renamed into place.
     */
    private File downloadApkUpdate(RemoteManifest manifest)
            throws IOException, NoSuchAlgorithmException {
        updateStatus("DOWNLOADING APP UPDATE");
        updateProgress(0);
        File updateDirectory = ApkUpdateProvider.getUpdateDirectory(this);
        if (updateDirectory == null) throw new IOException("Cannot access APK update storage.");
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            throw new IOException("Cannot create APK update storage.");
        }
        String apkName = "NorveLia-" + manifest.latestApkVersion + ".apk";
        File target = new File(updateDirectory, apkName);
        purgeOldApkUpdates(updateDirectory, apkName);
        if (target.isFile() && isValidDownloadedApk(target, manifest)) {
            updateProgress(100);
            return target;
        }
        File tmp = new File(target.getPath() + ".tmp");
        if (tmp.exists() && !tmp.delete()) throw new IOException("Cannot replace temporary APK.");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(manifest.apkUrl).openConnection();
        try {
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "NorveLia-Android/5.2.16-update");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("APK download failed: " + code);
            // Uses the manifest size when given and otherwise the Content-Length header, which is
            // -1 when the server does not send it.
            long total = manifest.apkSize >= 0L
                    ? manifest.apkSize : connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(tmp, false)) {
                copyStreamWithProgress(input, output, total);
            }
            if (!isValidDownloadedApk(tmp, manifest)) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                throw new IOException("APK verification failed.");
            }
            if (target.exists() && !target.delete()) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                throw new IOException("Cannot replace downloaded APK.");
            }
            if (!tmp.renameTo(target)) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                throw new IOException("Cannot finish APK download.");
            }
            return target;
        } finally {
            // The connection is released on every path, including the verification failures.
            connection.disconnect();
        }
    }

    /**
     * Deletes every regular file in the directory whose name differs from keepName; a null
     * keepName keeps none. The freed total is logged in whole megabytes, for example 3.5 MB shows
     * as 3.
     */
    private void purgeOldApkUpdates(File directory, String keepName) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long freed = 0L;
        for (File file : files) {
            if (file.isFile() && !file.getName().equals(keepName)) {
                long size = file.length();
                if (file.delete()) freed += size;
            }
        }
        if (freed > 0) {
            Log.i(TAG, "Reclaimed " + freed / (1024 * 1024) + " MB of stale APK updates");
        }
    }

    /**
     * Checks the length when the manifest gives apkSize and the hash when it gives apkSha256; when
     * neither is given, any file passes.
     */
    private boolean isValidDownloadedApk(File file, RemoteManifest manifest)
            throws IOException, NoSuchAlgorithmException {
        if (manifest.apkSize >= 0L && file.length() != manifest.apkSize) return false;
        return manifest.apkSha256 == null || manifest.apkSha256.isEmpty()
                || manifest.apkSha256.equals(sha256(file));
    }

    /**
     * Opens the system screen where the user can let this package install other apps; nothing
     * happens below Android 8.0.
     */
    private void requestUnknownAppInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName()));
        runOnUiThread(() -> startActivity(settings));
    }

    /**
     * Hands the APK to the system installer through a content URI; the read-permission flag lets
     * the receiving app open that URI, and NEW_TASK starts it in its own task.
     */
    private void requestApkInstall(File apk) {
        Intent installer = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(ApkUpdateProvider.getUri(this, apk),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        runOnUiThread(() -> startActivity(installer));
    }

    /**
     * A file counts as unchanged only if it exists, its length matches (or no size is given) and
     * its hash matches. The length check runs first, so files of the wrong length are not hashed.
     */
    private List<RemoteFile> findChangedRemoteFiles(File dataDirectory, List<RemoteFile> files)
            throws IOException, NoSuchAlgorithmException {
        List<RemoteFile> changed = new ArrayList<>();
        for (RemoteFile file : files) {
            File local = resolveDataFile(dataDirectory, file.path);
            if (local.isFile() && (file.size < 0L || local.length() == file.size) && file.sha256.equals(sha256(local))) {
                continue;
            }
            changed.add(file);
        }
        return changed;
    }

    /**
     * Restores the interrupt flag rather than swallowing it; while the flag stays set, later calls
     * return at once, which cuts the remaining backoff waits short.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void drainQuietly(InputStream stream) {
        if (stream == null) return;
        try (InputStream input = stream) {
            byte[] buffer = new byte[4096];
            while (input.read(buffer) != -1) {
                // Discard the rest of the body.
            }
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    /**
     * Only IOException is retried; NoSuchAlgorithmException passes straight through because
     * another try would fail the same way.
     */
    private void downloadRemoteFile(File dataDirectory, RemoteFile file)
            throws IOException, NoSuchAlgorithmException {
        IOException lastError = null;
        for (int attempt = 1; attempt <= FILE_DOWNLOAD_ATTEMPTS; attempt++) {
            try {
                downloadRemoteFileOnce(dataDirectory, file);
                return;
            } catch (IOException e) {
                lastError = e;
                Log.w(TAG, "Download attempt " + attempt + " failed for " + file.path
                        + ": " + e.getMessage());
                if (attempt < FILE_DOWNLOAD_ATTEMPTS) {
                    sleepQuietly(RETRY_BASE_DELAY_MS * attempt);
                }
            }
        }
        // lastError is set here because every attempt failed with an IOException.
        throw lastError;
    }

    /**
     * Resolves the target inside the data directory, downloads to .tmp, and requires the length
     * (when known) and the SHA-256 to match before replacing the target. Unlike archives, a file's
     * hash check is never skipped.
     */
    private void downloadRemoteFileOnce(File dataDirectory, RemoteFile file)
            throws IOException, NoSuchAlgorithmException {
        File target = resolveDataFile(dataDirectory, file.path);
        File parent = target.getParentFile();
        // The existence check after mkdirs tolerates parallel download threads making the same
        // folder at once.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create directory: " + parent);
        }
        File temporary = new File(target.getPath() + ".tmp");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Cannot replace temporary file: " + temporary);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(file.url).openConnection();
        connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
        connection.setReadTimeout(NETWORK_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "NorveLia-Android/5.2.16-update");
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            drainQuietly(connection.getErrorStream());
            throw new IOException("Download failed (" + code + "): " + file.path);
        }
        try (InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(temporary, false)) {
            copyStream(input, output);
        }
        if (file.size >= 0L && temporary.length() != file.size) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Size mismatch: " + file.path);
        }
        String actualHash = sha256(temporary);
        if (!file.sha256.equals(actualHash)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Hash mismatch: " + file.path);
        }
        if (target.exists() && !target.delete()) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Cannot replace: " + target);
        }
        if (!temporary.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Cannot finish: " + target);
        }
    }


    /**
     * AssetManager.list returns no children for a file, so an empty listing is copied as a file;
     * an asset named UPDATE_KEEP_FILE at any depth is skipped. Directories are walked recursively,
     * each child path built with '/' under its parent.
     */
    private void copyUpdateDirectory(String assetPath, File target) throws IOException {
        String[] children = getAssets().list(assetPath);
        if (children == null) throw new IOException("Cannot list update asset: " + assetPath);
        if (children.length == 0) {
            if (!assetPath.equals(UPDATE_KEEP_FILE) && !assetPath.endsWith("/" + UPDATE_KEEP_FILE)) {
                copyAssetFile(assetPath, target);
            }
            return;
        }
        if (!target.exists() && !target.mkdirs()) throw new IOException("Cannot create directory: " + target);
        for (String child : children) {
            String childPath = assetPath.isEmpty() ? child : assetPath + "/" + child;
            copyUpdateDirectory(childPath, new File(target, child));
        }
    }

    private void copyAssetDirectory(String assetPath, File target) throws IOException {
        String[] children = getAssets().list(assetPath);
        if (children == null) throw new IOException("Cannot list asset: " + assetPath);
        if (children.length == 0) {
            copyAssetFile(assetPath, target);
            return;
        }
        if (!target.exists() && !target.mkdirs()) throw new IOException("Cannot create directory: " + target);
        for (String child : children) {
            String childPath = assetPath.isEmpty() ? child : assetPath + "/" + child;
            copyAssetDirectory(childPath, new File(target, child));
        }
    }

    /**
     * Copies one asset into a .tmp file, then deletes the target and renames the .tmp over it;
     * afterwards the copied-file count and the percentage go up.
     */
    private void copyAssetFile(String assetPath, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory: " + parent);
        }
        File temporary = new File(target.getPath() + ".tmp");
        try (InputStream input = getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
             OutputStream output = new FileOutputStream(temporary, false)) {
            copyStream(input, output);
        }
        if (target.exists() && !target.delete()) throw new IOException("Cannot replace: " + target);
        if (!temporary.renameTo(target)) throw new IOException("Cannot finish: " + target);
        mCopiedFiles++;
        updateProgress(mCopiedFiles * 100 / mTotalFiles);
    }

    /**
     * Deletes every file in the storage root whose name starts with the full-data prefix,
     * including the current marker; callers write a fresh marker right after.
     */
    private void removeOldMarkers(File externalRoot) {
        File[] files = externalRoot.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(MARKER_PREFIX)) //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
    }

    /**
     * Same as removeOldMarkers but for the update-marker prefix.
     */
    private void removeOldUpdateMarkers(File externalRoot) {
        File[] files = externalRoot.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(UPDATE_MARKER_PREFIX)) //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
    }

    /**
     * Only the marker's existence is checked elsewhere; the "2" it holds is not read anywhere in
     * this class.
     */
    private void writeMarker(File marker) throws IOException {
        try (FileOutputStream output = new FileOutputStream(marker, false)) {
            output.write("2".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An absent or empty dataVersion leaves the previous state file as it is.
     */
    private void writeRemoteUpdateState(File externalRoot, String dataVersion) throws IOException {
        if (dataVersion == null || dataVersion.isEmpty()) return;
        File state = new File(externalRoot, REMOTE_UPDATE_STATE);
        try (FileOutputStream output = new FileOutputStream(state, false)) {
            output.write(dataVersion.getBytes(StandardCharsets.UTF_8));
        }
    }


    /**
     * The system property norvelia.update.root, when set, replaces the update server's root
     * "https://updates.example/android/", so that a run can point the app at its own server.
     */
    private static String updateAddress(String address) {
        String root = System.getProperty("norvelia.update.root");
        // This is a plain text substitution, so a root given without a trailing slash joins
        // directly onto the next path segment.
        return root == null ? address : address.replace("https://updates.example/android/", root);
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8; the connection is
     * disconnected in every case, error codes included.
     */
    private String readUrlToString(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NorveLia-Android/5.2.16-update");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("Manifest request failed: " + code);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                copyStream(input, output);
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The flush makes sure buffered streams have written everything before the caller checks
     * lengths or renames files.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        output.flush();
    }

    /**
     * Reports a percentage per chunk when the total is known, for example 50 MB of 200 MB shows
     * 25. When the total is unknown the bar stays put and jumps to 100 at the end.
     */
    private void copyStreamWithProgress(InputStream input, OutputStream output, long total)
            throws IOException {
        byte[] buffer = new byte[256 * 1024];
        int read;
        long copied = 0L;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            copied += read;
            if (total > 0L) updateProgress((int) (copied * 100L / total));
        }
        output.flush();
        if (total <= 0L) updateProgress(100);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the check. Appending the
     * separator to the root stops a sibling such as "Data2" from passing a prefix test against
     * "Data", and a path like "../x" is rejected.
     */
    private File resolveDataFile(File root, String relativePath) throws IOException {
        File candidate = new File(root, relativePath);
        String rootPath = root.getCanonicalPath() + File.separator;
        String candidatePath = candidate.getCanonicalPath();
        if (!candidatePath.startsWith(rootPath)) {
            throw new IOException("Invalid update path: " + relativePath);
        }
        return candidate;
    }

    /**
     * Turns a manifest path into a lowercase path relative to the data directory. For example,
     * "Data\Sub\File.BMD" becomes "data/sub/file.bmd" and then "sub/file.bmd" once the single
     * "data/" prefix is removed. Empty results and any ".." segment are rejected before
     * resolveDataFile checks again.
     */
    private String normalizeRemotePath(String path) throws IOException {
        if (path == null) throw new IOException("Missing update path");
        String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        while (normalized.startsWith("./")) normalized = normalized.substring(2);
        if (normalized.startsWith("data/")) normalized = normalized.substring(5);
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        if (normalized.isEmpty() || normalized.contains("../") || normalized.equals("..")) {
            throw new IOException("Invalid update path: " + path);
        }
        return normalized;
    }

    /**
     * Returns 64 lowercase hex characters, the form the lowercased manifest hashes are compared
     * with.
     */
    private String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * lastUpdateTime changes with each install or update of the package. If the lookup fails, the
     * current time gives a new update-marker name on every launch, so the bundled update copy runs
     * each time.
     */
    private long getInstalledPackageTime() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.lastUpdateTime;
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Safe to call from worker threads because all of its work is posted to the UI thread; the dot
     * count restarts with the new text.
     */
    private void updateStatus(String text) {
        runOnUiThread(() -> {
            mStatusBase = text;
            mDotStep = 0;
            if (mStatus != null) mStatus.setText(text);
        });
    }
    /**
     * Synchronized because parallel download threads call it. Out-of-range values are clamped to
     * 0..100, and a repeated value is dropped so that many small chunks post one UI update per
     * percent, not one per chunk.
     */
    private synchronized void updateProgress(int percent) {
        int clamped = Math.max(0, Math.min(100, percent));
        if (clamped == mLastPercent) return;
        mLastPercent = clamped;
        runOnUiThread(() -> {
            if (mProgress != null) mProgress.setProgress(clamped);
            if (mPercent != null) mPercent.setText(clamped + "%");
        });
    }

    /**
     * Only logs the message and shows it as the status text; nothing is finished or started, so
     * the screen stays open with the message, and the dot animation keeps appending to it.
     */
    private void showFatalError(String error) {
        Log.e(TAG, error);
        updateStatus(error);
    }

    /**
     * finish removes this screen so going back from the game does not return to the loader.
     */
    private void launchGame() {
        mAnimationHandler.removeCallbacks(mDotAnimation);
        startActivity(new Intent(this, MuNativeActivity.class));
        finish();
    }

    /**
     * Converts density-independent pixels to pixels, rounded; for example 32 dp at density 2.0
     * gives 64 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onDestroy() {
        mAnimationHandler.removeCallbacks(mDotAnimation);
        // shutdownNow interrupts the running task and drops any queued ones.
        mInstaller.shutdownNow();
        super.onDestroy();
    }

    /**
     * Filled by fetchRemoteManifest, which sets every field from the JSON or from its defaults.
     */
    private static class RemoteManifest {
        final List<RemoteFile> files = new ArrayList<>();
        final List<RemoteArchive> archives = new ArrayList<>();
        String dataVersion;
        boolean required;
        int minApkVersion;
        int latestApkVersion;
        boolean requiredApkUpdate;
        String apkUrl;
        long apkSize = -1L;
        String apkSha256;
    }
    private static class RemoteFile {
        /**
         * Normalized, lowercase and relative to the data directory; size is -1 when the manifest
         * gives none.
         */
        String path;
        long size;
        String sha256;
        String url;
    }

    static class RemoteArchive {
        String name;
        String url;
        /**
         * -1 means the size is unknown: the length check is skipped and the archive adds nothing
         * to the progress total.
         */
        long size = -1L;
        String sha256;

        /**
         * The private constructor is still reachable from the enclosing activity, which is where
         * fetchRemoteManifest creates instances.
         */
        private RemoteArchive() {}
    }
}
