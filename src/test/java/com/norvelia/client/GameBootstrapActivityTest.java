/*
 * Drives GameBootstrapActivity end to end under Robolectric. Each test lays out the app's external
 * files folder with marker files, writes a manifest and the files it names into the folder the
 * local UpdateServer serves, and launches the activity as the launcher would. It then polls the
 * main looper until the screen shows an expected status, or until the activity finishes and starts
 * the game, and reads back what landed in Data and which markers sit beside it. Storage, the
 * server and the property that points at it persist across the launches inside one test, so a
 * later launch sees what an earlier one left behind.
 */
package com.norvelia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the start-up screen as the launcher starts it, against the stand-in update server serving
 * a folder that each test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBootstrapActivityTest {
    /**
     * Equal to the type ApkUpdateProvider.getType returns; readInstallerApk uses it to pick the
     * installer's intent out of those the activity started.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Folder the server serves, so its layout is the server's URL layout: a file written at
     * files/maps/a.att is fetched at root() followed by files/maps/a.att.
     */
    @Rule public TemporaryFolder mUpdates = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * External files root, where the activity keeps its markers (.game_data_2,
     * .remote_update_version, .archive_*, .manual_update_*) and, under Data, the installed game
     * data.
     */
    private final File mRoot = mApp.getExternalFilesDir(null);
    private final File mData = new File(mRoot, "Data");
    private UpdateServer mServer;
    private ActivityController<GameBootstrapActivity> mController;
    private GameBootstrapActivity mActivity;

    /**
     * Port 0 lets the system pick a free port, and the resulting root is published through the
     * property that points the app at this server before any test launches the activity.
     */
    @Before public void startServer() throws IOException {
        mServer = new UpdateServer(mUpdates.getRoot(), 0);
        System.setProperty("norvelia.update.root", mServer.root());
    }

    @After public void stopServer() {
        // The last activity is destroyed first, then the server is stopped and the property
        // cleared, so nothing of this server carries into the next test.
        if (mController != null) mController.destroy();
        mServer.close();
        System.clearProperty("norvelia.update.root");
    }

    // The jobs, one test each.

    @Test public void loadingScreenShowsBannerStatusPercentBarAndDots() throws Exception {
        manifest("{}");
        // Only create() runs, not setup(), so the layout can be checked in its first state, with
        // the downloading status and 0%.
        mController = Robolectric.buildActivity(GameBootstrapActivity.class, launcherIntent()).create();
        mActivity = mController.get();
        ViewGroup screen = screen();
        // Child 0 of the screen is the banner, and its drawable must come from the loading
        // resource.
        assertEquals(R.drawable.bootstrap_loading,
                shadowOf(((ImageView) screen.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("DOWNLOADING GAME DATA", status());
        assertEquals("0%", text(1));
        ProgressBar bar = (ProgressBar) ((ViewGroup) screen.getChildAt(1)).getChildAt(1);
        assertEquals(100, bar.getMax());
        assertEquals(0, bar.getProgress());
        // With {} and no Data the first launch fails, and from then on the status animates: each
        // 450 ms of looper time adds one dot, so message becomes message. and then message..
        awaitStatus("Game data download failed");
        String message = status();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals(message + ".", status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals(message + "..", status());
    }

    @Test public void microphoneIsAskedForAndARefusalStillStartsTheGame() throws Exception {
        manifest("{}");
        // An empty manifest on installed data leaves nothing to fetch; the permission request is
        // never answered here, yet the game still starts.
        installed(true);
        launch();
        awaitGame();
        // awaitGame already took the game's intent; the one left must ask for the microphone
        // permission alone.
        Intent request = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    @Test public void firstLaunchInstallsArchivesAndStartsTheGame() throws Exception {
        byte[] maps = zip("maps/a.att", "A");
        // Two archives, maps and sound, each a one-entry zip served as name.zip with its real size
        // and hash.
        manifest("{\"dataVersion\": \"7\", \"archives\": [" + archive("maps", maps) + ", "
                + archive("sound", zip("sound/b.wav", "BB")) + "]}");
        launch();
        awaitGame();
        // A finished archive leaves the marker .archive_<name>_ followed by the first 12 hex
        // digits of the zip's SHA-256.
        assertTrue(new File(mRoot, ".archive_maps_" + sha256(maps).substring(0, 12)).isFile());
        assertEquals("A", read(new File(mData, "maps/a.att")));
        assertEquals("BB", read(new File(mData, "sound/b.wav")));
        // The manifest's dataVersion, 7, is written to .remote_update_version, and .game_data_2
        // marks that the first install completed.
        assertEquals("7", read(new File(mRoot, ".remote_update_version")));
        assertTrue(new File(mRoot, ".game_data_2").isFile());
        assertEquals("100%", text(1));
    }

    @Config(qualifiers = "tr")
    @Test public void firstLaunchInstallsSingleFilesUnderNormalizedPaths() throws Exception {
        serve("files/maps/a.att", "A".getBytes(StandardCharsets.UTF_8));
        serve("files/data/i.txt", "I".getBytes(StandardCharsets.UTF_8));
        // Paths are normalized before use: ./Data\Maps\A.att is fetched from files/maps/a.att and
        // stored at Data/maps/a.att. A leading ./ or /, a leading Data segment and backslashes are
        // dropped or made slashes, and the rest is lower-cased.
        manifest("{\"dataVersion\": \"3\", \"files\": [" + file("./Data\\Maps\\A.att", "A")
                + ", " + file("/Data/I.txt", "I") + "]}");
        launch();
        awaitGame();
        assertEquals("A", read(new File(mData, "maps/a.att")));
        // Under a Turkish locale too, the capital I becomes an i.
        assertEquals("I", read(new File(mData, "data/i.txt")));
        assertEquals("3", read(new File(mRoot, ".remote_update_version")));
        assertTrue(new File(mRoot, ".game_data_2").isFile());
    }

    @Test public void firstLaunchRefusalsShowTheirMessageAndWriteNoMarker() throws Exception {
        // Each row pairs a manifest with the status prefix it must produce when there is no Data:
        // an app version floor above this build, a manifest naming no game data, and a path that
        // climbs out through ..
        String[][] refusals = {
                {"{\"minApkVersion\": 5314}", "Please install the latest app version."},
                {"{}", "Game data download failed:\nRemote manifest lists no game data."},
                {"{\"files\": [" + file("maps/..", "") + "]}", "Game data download failed:\nInvalid update path: maps/.."}};
        // Each pass relaunches on the same storage; because .game_data_2 stays absent, the next
        // pass is again a first launch.
        for (String[] refusal : refusals) {
            manifest(refusal[0]);
            launch();
            awaitStatus(refusal[1]);
            assertFalse(new File(mRoot, ".game_data_2").exists());
        }
    }

    @Test public void laterLaunchCopiesTheBundledUpdateOnceDataExists() throws Exception {
        // installed(false) leaves .game_data_2 but no .manual_update_ marker, so the bundled
        // update is still due; with Data deleted it cannot be applied and the launch stops.
        installed(false);
        assertTrue(mData.delete());
        launch();
        awaitStatus("Update installation failed:\nFull game data is missing.");
        // Once an empty Data exists again, the next launch copies the bundled assets into it and
        // starts the game.
        assertTrue(mData.mkdir());
        launch();
        awaitGame();
        for (String asset : mApp.getAssets().list("")) {
            // Every top-level asset but __empty.keep must now be a file in Data, and __empty.keep
            // must not.
            assertEquals(asset, !asset.equals("__empty.keep"), new File(mData, asset).isFile());
        }
        // The suffix is the package's lastUpdateTime, 0 here because no test has changed it;
        // bundledUpdateIsAppliedOncePerInstallTime sets it to 1234.
        assertTrue(new File(mRoot, ".manual_update_0").isFile());
    }

    @Test public void updateCheckFetchesChangedFilesAndRemovesStaleApks() throws Exception {
        installed(true);
        // current.txt already matches the size and hash the manifest lists, while changed.txt
        // differs and must be replaced.
        Files.writeString(new File(mData, "current.txt").toPath(), "same");
        Files.writeString(new File(mData, "changed.txt").toPath(), "old");
        File apks = ApkUpdateProvider.getUpdateDirectory(mApp);
        assertTrue(apks.mkdirs());
        // An APK left from an older app update; a manifest with no app update must make the check
        // remove it.
        Files.writeString(new File(apks, "NorveLia-5300.apk").toPath(), "stale");
        // current.txt is not served: fetching it would fail the update.
        serve("files/changed.txt", "new".getBytes(StandardCharsets.UTF_8));
        manifest("{\"dataVersion\": \"9\", \"archives\": [" + archive("maps", zip("maps/a.att", "A"))
                + "], \"files\": [" + file("current.txt", "same") + ", " + file("changed.txt", "new") + "]}");
        launch();
        awaitGame();
        assertEquals("A", read(new File(mData, "maps/a.att")));
        assertEquals("new", read(new File(mData, "changed.txt")));
        assertEquals("9", read(new File(mRoot, ".remote_update_version")));
        assertEquals(0, apks.list().length);
    }

    @Test public void appUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        installed(true);
        // Grants install-from-this-source; without it the update takes the settings path tested in
        // appUpdateWithoutGrantOrUrlIsRequiredOrSkipped.
        shadowOf(mApp.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = "APK 5314".getBytes(StandardCharsets.UTF_8);
        // latestApkVersion 5314 is above this build, so app.apk is fetched and must match apkSize,
        // 8 bytes, and apkSha256.
        manifest("{\"latestApkVersion\": 5314, \"apkUrl\": \"" + serve("app.apk", apk) + "\", \"apkSize\": "
                + apk.length + ", \"apkSha256\": \"" + sha256(apk) + "\"}");
        launch();
        // The installer must read back exactly the served bytes through the provider URI.
        assertArrayEquals(apk, readInstallerApk());
        awaitStatus("INSTALL APP UPDATE");
        // The download is kept in the provider's folder as NorveLia- followed by latestApkVersion
        // and .apk.
        assertTrue(new File(ApkUpdateProvider.getUpdateDirectory(mApp), "NorveLia-5314.apk").isFile());
    }

    @Test public void providerServesTheDownloadedApkToTheInstaller() throws Exception {
        File apk = new File(ApkUpdateProvider.getUpdateDirectory(mApp), "NorveLia-5314.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.writeString(apk.toPath(), "APK");
        // Goes through the ContentResolver rather than the provider object, so the lookup by
        // authority is exercised as the installer's would be.
        android.net.Uri uri = ApkUpdateProvider.getUri(mApp, apk);
        assertEquals(APK_TYPE, mApp.getContentResolver().getType(uri));
        try (InputStream input = mApp.getContentResolver().openInputStream(uri)) {
            assertEquals("APK", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void gameStartsAndTheLoadingScreenFinishes() throws Exception {
        installed(true);
        launch();
        awaitGame();
    }

    // The rules and error paths that the jobs rest on.

    @Test public void archiveAlreadyMarkedDoneIsNotFetchedAgain() throws Exception {
        byte[] maps = zip("maps/a.att", "A");
        // Pre-writing the marker that a finished maps archive would leave makes the launch skip
        // maps, even though it is served.
        Files.writeString(new File(mRoot, ".archive_maps_" + sha256(maps).substring(0, 12)).toPath(), "2");
        manifest("{\"archives\": [" + archive("maps", maps) + ", " + archive("sound", zip("sound/b.wav", "B"))
                + "]}");
        launch();
        awaitGame();
        // maps never reaches Data, while sound, which has no marker, is installed.
        assertFalse(new File(mData, "maps/a.att").exists());
        assertEquals("B", read(new File(mData, "sound/b.wav")));
    }

    @Test public void archiveEntryLeavingDataIsRefused() throws Exception {
        // The zip's only entry points one level above Data.
        manifest("{\"archives\": [" + archive("evil", zip("../evil.txt", "X")) + "]}");
        launch();
        awaitStatus("Game data download failed:\nInvalid update path: ../evil.txt");
        // Nothing is written at the external root the entry points to, and the first install is
        // not marked done.
        assertFalse(new File(mRoot, "evil.txt").exists());
        assertFalse(new File(mRoot, ".game_data_2").exists());
    }

    @Test public void sizeOrHashMismatchFailsAfterItsRetries() throws Exception {
        // Two archives, then two files, each pair fetched in parallel: one of the wrong size, one
        // with the wrong hash.
        byte[] maps = zip("maps/a.att", "A");
        byte[] sound = zip("sound/b.wav", "B");
        // maps claims a size of 1 byte and sound carries the maps hash instead of its own, so one
        // fails the size check and the other the hash check.
        manifest("{\"archives\": [" + archive("maps", maps).replace("\"size\": " + maps.length, "\"size\": 1")
                + ", " + archive("sound", sound).replace(sha256(sound), sha256(maps)) + "]}");
        long start = System.currentTimeMillis();
        launch();
        // Only the prefix is awaited; the status names one of the two archives.
        awaitStatus("Game data download failed:\nArchive ");
        serve("files/a.att", "A".getBytes(StandardCharsets.UTF_8));
        serve("files/b.att", "forgery".getBytes(StandardCharsets.UTF_8));
        // a.att claims 2 bytes, but 1 is served; b.att is listed with the size and hash of genuine
        // while forgery is served, 7 bytes each, so only the hash tells them apart.
        manifest("{\"files\": [" + file("a.att", "A").replace("\"size\": 1", "\"size\": 2") + ", "
                + file("b.att", "genuine") + "]}");
        launch();
        awaitStatus("Game data download failed:\n");
        assertTrue(status().contains("mismatch"));
        // Each retry loop waits 1.5, 3 and 4.5 s between its four attempts.
        assertTrue(System.currentTimeMillis() - start >= 18000L);
        // Neither launch may leave any of these files in Data.
        for (String path : new String[]{"maps/a.att", "sound/b.wav", "a.att", "b.att"}) {
            assertFalse(path, new File(mData, path).exists());
        }
        assertFalse(new File(mRoot, ".game_data_2").exists());
    }

    @Test public void firstLaunchGivesUpAfterTheManifestRetries() throws Exception {
        long start = System.currentTimeMillis();
        // No manifest is served, so every request for it gets 404.
        launch();
        awaitStatus("Game data download failed:\nCould not reach the update server.");
        // Holds only if the manifest retries wait at least 22.5 s in total before the failure is
        // shown.
        assertTrue(System.currentTimeMillis() - start >= 22500L);
    }

    @Test public void failedUpdateStartsTheGameOnlyWhenNotRequired() throws Exception {
        installed(true);
        // maps/.. is refused as a path, so this update always fails.
        String files = "\"files\": [" + file("maps/..", "") + "]";
        manifest("{\"required\": false, " + files + "}");
        launch();
        awaitGame();
        // Without the required key the same failure stops the launch, so a missing key counts as
        // required.
        manifest("{" + files + "}");
        launch();
        awaitStatus("Update failed:\nInvalid update path: maps/..");
    }

    @Test public void validApkIsReusedAndOtherUpdateFilesPurged() throws Exception {
        installed(true);
        shadowOf(mApp.getPackageManager()).setCanRequestPackageInstalls(true);
        File apks = ApkUpdateProvider.getUpdateDirectory(mApp);
        assertTrue(apks.mkdirs());
        byte[] apk = "APK 5314".getBytes(StandardCharsets.UTF_8);
        // A complete APK for version 5314 whose hash matches apkSha256, stored beside an older
        // one.
        Files.write(new File(apks, "NorveLia-5314.apk").toPath(), apk);
        Files.writeString(new File(apks, "NorveLia-5300.apk").toPath(), "old");
        // The URL serves nothing, so only the kept APK can reach the installer.
        manifest("{\"latestApkVersion\": 5314, \"requiredApkUpdate\": true, \"apkUrl\": \"" + mServer.root()
                + "app.apk\", \"apkSha256\": \"" + sha256(apk) + "\"}");
        // The manifest gives no apkSize, yet the kept file is accepted by its hash.
        launch();
        assertArrayEquals(apk, readInstallerApk());
        // Only the reused APK remains; NorveLia-5300.apk is purged.
        assertArrayEquals(new String[]{"NorveLia-5314.apk"}, apks.list());
    }

    @Test public void appUpdateWithoutGrantOrUrlIsRequiredOrSkipped() throws Exception {
        installed(true);
        // With no install grant and no requiredApkUpdate, the app update is skipped and the game
        // starts.
        manifest("{\"latestApkVersion\": 5314, \"apkUrl\": \"" + mServer.root() + "app.apk\"}");
        launch();
        awaitGame();
        manifest("{\"latestApkVersion\": 5314, \"requiredApkUpdate\": true, \"apkUrl\": \"" + mServer.root()
                + "app.apk\"}");
        // Required but not allowed: the status asks for the grant, and the settings screen for
        // this package's unknown-sources grant is opened.
        launch();
        awaitStatus("Allow Arkada Online to install updates, then restart the game.");
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.norvelia.client", settings.getDataString());
        // Required with no apkUrl stops on a message of its own.
        manifest("{\"latestApkVersion\": 5314, \"requiredApkUpdate\": true}");
        launch();
        awaitStatus("App update is required, but no APK URL is configured.");
    }

    @Test public void minimumAppVersionAboveThisOneStopsTheUpdateCheck() throws Exception {
        installed(true);
        // A floor of 5313 passes and 5314 stops the launch, so as these tests see it this build's
        // version is 5313.
        manifest("{\"minApkVersion\": 5313}");
        launch();
        awaitGame();
        manifest("{\"minApkVersion\": 5314}");
        launch();
        awaitStatus("Please install the latest app version.");
    }

    @Test public void bundledUpdateIsAppliedOncePerInstallTime() throws Exception {
        installed(true);
        launch();
        awaitGame();
        // The bundled update for install time 0 is already marked applied, so its assets,
        // clock_font.png among them, are not copied.
        assertFalse(new File(mData, "images/clock_font.png").exists());
        // A new lastUpdateTime makes the bundled update due again, as a new install would.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .lastUpdateTime = 1234L;
        launch();
        awaitGame();
        assertTrue(new File(mData, "images/clock_font.png").isFile());
        assertTrue(new File(mRoot, ".manual_update_1234").isFile());
        // The earlier install time's marker is removed once the new one is written.
        assertFalse(new File(mRoot, ".manual_update_0").exists());
    }

    // Helpers.

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Destroys the previous activity and runs a new one through setup, from create to resume, on
     * the same storage and server.
     */
    private void launch() {
        if (mController != null) mController.destroy();
        mController = Robolectric.buildActivity(GameBootstrapActivity.class, launcherIntent()).setup();
        mActivity = mController.get();
    }

    /**
     * Lays out what a first launch leaves: Data/ and its marker, and optionally the bundled
     * update's marker for this install time.
     */
    private void installed(boolean bundledUpdateApplied) throws IOException {
        // mkdirs returns false when Data already exists, so this fails unless the storage starts
        // without Data.
        assertTrue(mData.mkdirs());
        Files.writeString(new File(mRoot, ".game_data_2").toPath(), "2");
        if (bundledUpdateApplied) Files.writeString(new File(mRoot, ".manual_update_0").toPath(), "2");
    }

    /**
     * Idles the main looper so the activity's posted screen updates run, then polls every 20 ms
     * until done holds; after 60 s it fails and reports what the status shows.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("Timed out; the screen shows: " + status(), System.currentTimeMillis() < deadline);
            Thread.sleep(20L);
        }
    }

    private void awaitStatus(String start) throws InterruptedException {
        await(() -> status().startsWith(start));
    }

    private void awaitGame() throws InterruptedException {
        // The game counts as started once the activity finishes and the next started intent names
        // MuNativeActivity.
        await(mActivity::isFinishing);
        assertEquals(MuNativeActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Waits for the package installer's intent and reads the APK through its URI, as the installer
     * would.
     */
    private byte[] readInstallerApk() throws Exception {
        // Waits until the next started intent carries the APK type, then takes it.
        await(() -> APK_TYPE.equals(shadowOf(mActivity).peekNextStartedActivity().getType()));
        Intent installer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer can read the provider's file only because the intent grants read access to
        // its URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the intent's URI goes through ApkUpdateProvider.openFile.
        try (InputStream input = mApp.getContentResolver().openInputStream(installer.getData())) {
            return input.readAllBytes();
        }
    }

    private String status() {
        return text(0);
    }

    /**
     * The loading screen: the banner, then the panel of the status row and the progress bar.
     */
    private ViewGroup screen() {
        return (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String text(int index) {
        // Child 1 of the screen is the panel, whose child 0 is the text row: index 0 holds the
        // status and index 1 the percent.
        ViewGroup textRow = (ViewGroup) ((ViewGroup) screen().getChildAt(1)).getChildAt(0);
        return ((TextView) textRow.getChildAt(index)).getText().toString();
    }

    /**
     * Writes bytes at path under the served folder and returns its URL: app.apk becomes root()
     * followed by app.apk.
     */
    private String serve(String path, byte[] bytes) throws IOException {
        File file = new File(mUpdates.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return mServer.root() + path;
    }

    private void manifest(String json) throws IOException {
        serve("manifest.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A manifest archive entry for the zip, which is served as name.zip.
     */
    private String archive(String name, byte[] zip) throws Exception {
        // The URL is served and size and sha256 are the zip's own, so callers break one on purpose
        // by string replacement.
        return "{\"name\": \"" + name + "\", \"url\": \"" + serve(name + ".zip", zip) + "\", \"size\": "
                + zip.length + ", \"sha256\": \"" + sha256(zip) + "\"}";
    }

    /**
     * A manifest file entry whose size and hash are those of the given content.
     */
    private static String file(String path, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // JSONObject.quote escapes backslashes and quotes, so a path such as ./Data\Maps\A.att
        // reaches the app unchanged; the entry has no URL, so the content must be served under
        // files/ at the normalized path.
        return "{\"path\": " + JSONObject.quote(path) + ", \"size\": " + bytes.length + ", \"sha256\": \""
                + sha256(bytes) + "\"}";
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry name is taken as given, ../evil.txt included, since ZipOutputStream does
            // not check it.
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lower-case hex, as HexFormat.of() writes it, so manifest hashes and marker names share
        // one form.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
