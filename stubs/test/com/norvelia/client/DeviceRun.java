package com.norvelia.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone, run under Robolectric: starts the stand-in update server on 127.0.0.1:8187
 * (the port the sample manifest names) over the folder -Dupdates (default: stubs/update-server),
 * points the app at it and launches GameBootstrapActivity as the launcher icon would, -Dlaunches
 * times (default 1) on the same storage, printing what the screen shows and starts.
 * -DinstallAllowed=true grants install-from-this-source first. Run: mvn -q test -Dtest=DeviceRun
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private String mShownStatus;
    private String mShownPercent;

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("installAllowed")) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        File updates = new File(System.getProperty("updates", "stubs/update-server"));
        try (UpdateServer server = new UpdateServer(updates, 8187)) {
            System.setProperty("norvelia.update.root", server.root());
            for (int launch = 1; launch <= Integer.getInteger("launches", 1); launch++) {
                System.out.println("launch " + launch);
                Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                ActivityController<GameBootstrapActivity> controller =
                        Robolectric.buildActivity(GameBootstrapActivity.class, icon).setup();
                watch(controller.get());
                controller.pause().stop().destroy();
            }
        }
        Path root = app.getExternalFilesDir(null).toPath();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).sorted().forEach(file ->
                    System.out.println("file: " + root.relativize(file) + " " + file.toFile().length()));
        }
    }

    /**
     * Drives the main looper until the activity finishes or starts another activity, or its
     * screen has not changed for 30 s, then takes one last look.
     */
    private void watch(GameBootstrapActivity activity) throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup panel = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        ViewGroup textRow = (ViewGroup) panel.getChildAt(0);
        mShownStatus = null;
        mShownPercent = null;
        long quietSince = System.currentTimeMillis();
        boolean started = false;
        while (!activity.isFinishing() && !started
                && System.currentTimeMillis() - quietSince < 30000L) {
            if (show(textRow)) quietSince = System.currentTimeMillis();
            started = report(activity);
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200L);
        shadowOf(Looper.getMainLooper()).idle();
        show(textRow);
        report(activity);
    }

    /**
     * Prints the status and percent when they change; the animated dots are not a change.
     */
    private boolean show(ViewGroup textRow) {
        String status = ((TextView) textRow.getChildAt(0)).getText().toString();
        String percent = ((TextView) textRow.getChildAt(1)).getText().toString();
        String statusBase = status.replaceAll("\\.+$", "");
        boolean changed = false;
        if (!statusBase.equals(mShownStatus)) {
            System.out.println("status: " + status);
            mShownStatus = statusBase;
            changed = true;
        }
        if (!percent.equals(mShownPercent)) {
            System.out.println("progress: " + percent);
            mShownPercent = percent;
            changed = true;
        }
        return changed;
    }

    /**
     * Prints the activities started since the last look, and returns true when one of them is not
     * the permission request. The package installer's APK is read as the installer would.
     */
    private boolean report(GameBootstrapActivity activity) throws Exception {
        // Robolectric hands the started intents back newest first.
        Deque<Intent> intents = new ArrayDeque<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) intents.push(next);
        boolean started = false;
        for (Intent intent : intents) {
            if (PERMISSION_REQUEST.equals(intent.getAction())) {
                for (String name : intent.getStringArrayExtra(
                        "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
                    System.out.println("permission requested: " + name);
                }
                continue;
            }
            started = true;
            String action = intent.getAction() != null
                    ? intent.getAction() : intent.getComponent().getClassName();
            System.out.println("started: " + action + " " + intent.getData() + " " + intent.getType());
            if (Intent.ACTION_VIEW.equals(action)
                    && "application/vnd.android.package-archive".equals(intent.getType())) {
                try (InputStream apk = activity.getContentResolver().openInputStream(intent.getData())) {
                    System.out.println("installer read: " + apk.readAllBytes().length + " bytes");
                }
            }
        }
        return started;
    }
}
