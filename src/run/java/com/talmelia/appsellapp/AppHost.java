package com.talmelia.appsellapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talmelia.appsellapp.activities.MainActivity;
import com.talmelia.appsellapp.activities.SplashActivity;
import com.talmelia.appsellapp.plist.PlistParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and its installer do for the app, under Robolectric: grants the manifest's
 * permissions, forgets the process's parsed settings as a new process would, launches
 * SplashActivity and runs the main looper while the app works.
 */
public final class AppHost {

    private AppHost() {
    }

    /** A fresh app process: permissions granted, no settings parsed yet. */
    public static void newProcess() throws ReflectiveOperationException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        Field instance = PlistParser.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The analytics library (8.4.0) and JobIntentService keep the app's context for the process.
        Field analytics = Class.forName("com.google.android.gms.analytics.internal.zzf").getDeclaredField("zzQn");
        analytics.setAccessible(true);
        analytics.set(null, null);
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Runs the main looper, 100 ms of its clock a step, until done or timeoutMillis of real time. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return true;
    }

    /**
     * Launches SplashActivity (with the link as its URL_KEY extra when not null) and runs until it
     * opens another screen or shows its own close dialog.
     */
    public static ActivityController<SplashActivity> startSplash(String link, long timeoutMillis) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (link != null) {
            intent.putExtra(MainActivity.URL_KEY, link);
        }
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        runUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, timeoutMillis);
        return splash;
    }

    /**
     * Installs the stand-in server's settings and images in the app's files, as SplashActivity's
     * download does, after handing the plist's text to edit (null: as it is).
     */
    public static void installSettings(java.util.function.UnaryOperator<String> edit) throws java.io.IOException {
        File assets = new File(StandInServer.DATA, "assets.example/v1");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String plist = new String(Files.readAllBytes(new File(assets, "app_configurations.plist").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(files, "app_configurations.plist").toPath(),
                (edit == null ? plist : edit.apply(plist)).getBytes(StandardCharsets.UTF_8));
        for (File image : new File(assets, "drawable-mdpi").listFiles()) {
            Files.copy(image.toPath(), new File(files, image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens MainActivity with the link as its URL_KEY (null: none), as SplashActivity does. */
    public static ActivityController<MainActivity> startMain(String link) {
        Intent intent = link == null ? MainActivity.getLaunchIntent(RuntimeEnvironment.getApplication())
                : MainActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), link);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The message of a dialog as it shows it. */
    public static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Opens the activity that the given one started, as the system does. */
    public static <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, started).setup();
    }
}
