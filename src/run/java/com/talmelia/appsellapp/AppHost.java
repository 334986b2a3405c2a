package com.talmelia.appsellapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ShadowFirebaseMessaging;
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

    /**
     * A fresh app process: permissions granted, no settings parsed yet, and the manifest's
     * InitializationProvider created as Android does at process start (it starts WorkManager), and
     * the stand-in token service handing out its token.
     */
    public static void newProcess() throws ReflectiveOperationException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowFirebaseMessaging.setFailure(null);
        forget(PlistParser.class, "mInstance");
        // The analytics library (8.4.0), JobIntentService, App Startup and WorkManager keep the app's context for the process.
        forget(Class.forName("com.google.android.gms.analytics.internal.zzf"), "zzQn");
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        forget(AppInitializer.class, "sInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        WorkManagerImpl.setDelegate(null);
        // Android names the process after the package; WorkManager schedules work in that process only.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.talmelia.appsellapp.androidx-startup");
    }

    private static void forget(Class<?> type, String staticField) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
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

    /**
     * Runs each of the app's own services that it has started since the last call, as the system
     * does: creates it and hands it the start intent. Returns their class names. Services of other
     * packages (Play services') are not here and are left.
     */
    @SuppressWarnings("unchecked")
    public static List<String> runStartedServices() throws ClassNotFoundException {
        List<String> names = new ArrayList<>();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!RuntimeEnvironment.getApplication().getPackageName().equals(started.getComponent().getPackageName())) {
                continue;
            }
            names.add(started.getComponent().getClassName());
            Robolectric.buildService((Class<? extends Service>) Class.forName(names.get(names.size() - 1)), started)
                    .create().startCommand(0, 1);
        }
        return names;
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
