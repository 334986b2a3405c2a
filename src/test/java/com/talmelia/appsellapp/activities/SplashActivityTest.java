/*
 * Checks SplashActivity's start sequence: the connectivity check, version lookup and asset
 * download from the test server, registration of the messaging token, and the notification
 * permission request. Each test starts a server on one of three data folders: the full data, an
 * empty folder, or one holding only the version file. This lets each branch of the download be
 * reached. The outcome is read from the next started activity, the latest dialog, the server's
 * request log, or the files and preferences left behind. tearDown resets static shadow state so it
 * does not carry into the next test.
 */
package com.talmelia.appsellapp.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.assets.AssetsVersionManager;
import com.talmelia.appsellapp.gcm.RegistrationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ShadowFirebaseMessaging;
import standin.ShadowGoogleApiAvailability;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with the stand-in server playing assets.example.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Path, under the assets host, of the version data that the splash asks for first.
     */
    private static final String VERSION = "lastversion/android/com.talmelia.appsellapp";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that start no server, which tearDown checks.
     */
    private StandInServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
    }

    @After
    public void tearDown() {
        // The Play services result is static shadow state, so it is reset here; otherwise it would
        // leak into later tests.
        ShadowGoogleApiAvailability.setResult(ConnectionResult.SUCCESS);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void firstStartDownloadsSettingsAndImagesThenOpensMainWithTheLink() throws Exception {
        server = new StandInServer(StandInServer.DATA).start(0);
        // Waits up to 30 s for the start sequence. The link given is passed on to MainActivity
        // unchanged.
        SplashActivity splash = AppHost.startSplash("tab1?paths=1/3", 30000).get();

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("tab1?paths=1/3", main.getStringExtra(MainActivity.URL_KEY));
        List<String> files = Arrays.asList(app.getFilesDir().list());
        // The plist and each image it names are saved in the app's files directory.
        for (String name : new String[]{"app_configurations.plist", "footer.png", "back.png", "close.png", "menu.png",
                "cart.png", "logo.png", "search.png", "tab_home_on.png", "tab_links_off.png", "social_instagram.png"}) {
            assertTrue(name, files.contains(name));
        }
        // Images are requested per density folder under the version's path.
        assertTrue(server.getRequests().contains("GET https://assets.example/v1/drawable-mdpi/tab_menu_on.png"));
        // The version data is saved only after the download, so this shows that the install
        // finished.
        assertEquals("1.0", new AssetsVersionManager(app).getInstalledVersionData().getVersionName());
    }

    @Test
    public void offlineShowsNoConnectionAndOkCloses() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself as offline, so nothing is fetched.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = AppHost.startSplash(null, 5000).get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No connection", AppHost.dialogText(dialog));
        // OK finishes the splash within 2 s without opening MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(splash::isFinishing, 2000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void versionDataFailingWithNothingInstalledShowsNoVersionData() throws Exception {
        // An empty data folder, so the version request fails and there is no install to fall back
        // on.
        server = new StandInServer(folder.newFolder()).start(0);
        assertEquals("No version data", closeDialogText());
    }

    @Test
    public void downloadFailingWithNothingInstalledShowsNoVersionFiles() throws Exception {
        // The version data is served but no asset file is, so the download fails.
        server = new StandInServer(versionOnly()).start(0);
        assertEquals("No version files", closeDialogText());
    }

    @Test
    public void downloadFailingGoesOnWithAnOlderInstall() throws Exception {
        // An older install recorded beforehand gives the failed download something to fall back
        // on.
        new AssetsVersionManager(app).saveVersionData(new AssetsVersionManager.VersionData("0.9", "old", "http://assets.example/v0"));
        server = new StandInServer(versionOnly()).start(0);
        SplashActivity splash = AppHost.startSplash(null, 30000).get();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The older version stays installed.
        assertEquals("0.9", new AssetsVersionManager(app).getInstalledVersionData().getVersionName());
    }

    @Test
    public void sameVersionInstalledOpensMainWithoutDownload() throws Exception {
        // The installed version name matches the server's, so only the version data is fetched.
        new AssetsVersionManager(app).saveVersionData(new AssetsVersionManager.VersionData("1.0", "2026-12-01T10:00:00Z", "http://assets.example/v1"));
        server = new StandInServer(StandInServer.DATA).start(0);
        SplashActivity splash = AppHost.startSplash(null, 30000).get();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The only request is the version check; no asset is downloaded.
        assertEquals(Arrays.asList("GET https://assets.example/" + VERSION), server.getRequests());
    }

    @Test
    public void firstStartRegistersTheMessagingToken() throws Exception {
        // Registered before the start, so no broadcast is missed.
        List<Boolean> storedAtBroadcast = registrationBroadcasts();
        server = new StandInServer(StandInServer.DATA).start(0);
        AppHost.startSplash(null, 30000);
        // The splash starts RegistrationIntentService. runStartedServices runs the queued services
        // and returns their class names.
        assertEquals(List.of(RegistrationIntentService.class.getName()), AppHost.runStartedServices());

        assertTrue(AppHost.runUntil(() -> !server.getRegistrations().isEmpty(), 10000));
        assertTrue(server.getRequests().contains("POST http://push.example/platformapp/register"));
        // The body sends the shop's ncrn, the current messaging token, and "gcm" as the platform.
        assertEquals("{\"ncrn\":\"ncrn-standin-shop\",\"fcm_token\":\"" + FirebaseMessaging.getInstance().getToken().getResult()
                + "\",\"platform\":\"gcm\"}", server.getRegistrations().get(0));
        // Stored once the server has answered, before the broadcast.
        assertTrue(AppHost.runUntil(() -> !storedAtBroadcast.isEmpty(), 10000));
        // One broadcast arrives, and it sees sentTokenToServer already true, so the flag is
        // written before the broadcast goes out.
        assertEquals(List.of(true), storedAtBroadcast);
    }

    @Test
    public void aRegistrationThatFailsIsStoredAsNotSent() throws Exception {
        List<Boolean> storedAtBroadcast = registrationBroadcasts();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        server = new StandInServer(StandInServer.DATA).start(0);
        AppHost.startSplash(null, 30000);
        // The push server does not answer.
        server.stop();
        server = null;
        AppHost.runStartedServices();
        assertTrue(AppHost.runUntil(() -> !storedAtBroadcast.isEmpty(), 10000));
        // Lets 500 ms more pass, so that a late write to the preference would show.
        AppHost.runUntil(() -> false, 500);
        // The default passed is true, so false proves that the service wrote false.
        assertFalse(preferences.getBoolean("sentTokenToServer", true));

        // No token can be had, as offline.
        ShadowFirebaseMessaging.setFailure(new IOException("SERVICE_NOT_AVAILABLE"));
        // Set to true first, so the second run must change it for the check to mean anything.
        preferences.edit().putBoolean("sentTokenToServer", true).apply();
        // Runs the service directly, since the splash is not started again.
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        assertTrue(AppHost.runUntil(() -> storedAtBroadcast.size() == 2, 10000));
        // Both the failed request and the failed token lookup leave the flag false when they
        // broadcast.
        assertEquals(List.of(false, false), storedAtBroadcast);
    }

    @Test
    public void withoutPlayServicesTheirDialogShowsAndNoRegistrationStarts() throws Exception {
        // SERVICE_INVALID makes the availability check fail, so the splash shows Play services'
        // own dialog.
        ShadowGoogleApiAvailability.setResult(ConnectionResult.SERVICE_INVALID);
        server = new StandInServer(StandInServer.DATA).start(0);
        AppHost.startSplash(null, 30000);

        Dialog playServices = ShadowDialog.getShownDialogs().get(0);
        assertTrue(AppHost.dialogText(playServices).contains("Google Play services"));
        // Drains every started service intent; none of them may be the registration service.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void notificationPermissionIsAskedForAfterTheRationaleWhereDue() throws Exception {
        // Permission is denied, and the app is offline so the splash stops early at its connection
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = AppHost.startSplash(null, 5000).get();
        // With no rationale due, the permission is requested at once.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Now a rationale is due, so the second start shows its dialog instead of asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        splash = AppHost.startSplash(null, 5000).get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        // Dialogs shown earlier in the test are still in the list. So the dialogs titled with
        // runtime_perm_title are filtered out, and the last of them is taken, which is the second
        // start's.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.findViewById(androidx.appcompat.R.id.alertTitle) != null
                        && ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()
                        .equals(app.getString(R.string.runtime_perm_title))).reduce((first, last) -> last).get();
        // Accepting the rationale leads to the request once the main looper has run.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** What sentTokenToServer holds at each "registrationComplete" broadcast. */
    private List<Boolean> registrationBroadcasts() {
        List<Boolean> stored = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the flag at the moment each broadcast arrives, as false when it is
                // unset.
                stored.add(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
            }
        }, new IntentFilter(SplashActivity.REGISTRATION_COMPLETE));
        return stored;
    }

    private File versionOnly() throws Exception {
        File data = folder.newFolder();
        // Uses the same relative path as in the full data folder, so the server serves the version
        // data where it normally does.
        File version = new File(data, "assets.example/" + VERSION);
        version.getParentFile().mkdirs();
        // Only the version file is copied, so the assets it names are missing and their downloads
        // fail.
        Files.copy(new File(StandInServer.DATA, "assets.example/" + VERSION).toPath(), version.toPath());
        return data;
    }

    private String closeDialogText() throws InterruptedException {
        SplashActivity splash = AppHost.startSplash(null, 30000).get();
        // Failing cases must stop on a dialog without opening MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return AppHost.dialogText(dialog);
    }
}
