/*
 * Checks that a new FCM token reaches the registration server along two paths.
 * MyFcmListenerService.onNewToken must leave RegistrationJobIntentService as a pending job and run
 * RegistrationWork, tagged with its class name, to an end state. The test then plays the system by
 * calling the job service's onHandleWork itself. setUp marks the active network as validated and
 * collects every local "registrationComplete" broadcast. Results are read from the server's
 * recorded registration bodies, the work state, the "sentTokenToServer" preference and the
 * broadcast count.
 */
package com.talmelia.appsellapp.gcm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new FCM token is registered with the push server (the plist's SNS_URL, played by the
 * stand-in server) by RegistrationJobIntentService and by RegistrationWork.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The exact body expected for token tok-1, compared as a string, so key order and spacing must
     * match.
     */
    private static final String REGISTRATION = "{\"ncrn\":\"ncrn-standin-shop\",\"fcm_token\":\"tok-1\",\"platform\":\"gcm\"}";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        AppHost.installSettings(null);
        // What the device's connectivity service does.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities with both internet and validated set, applied to the active network.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Callbacks registered before this point are called by hand with the new capabilities.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), validated);
        }
        // LocalBroadcastManager delivers only within the process; every matching intent is kept to
        // count them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
    }

    @Test
    public void newTokenIsPostedByTheQueuedServiceAndByTheWork() throws Exception {
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("tok-1");

        // The job is still pending because nothing here runs scheduled jobs.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(RegistrationJobIntentService.JOB_ID);
        assertEquals(RegistrationJobIntentService.class.getName(), job.getService().getClassName());
        AppHost.runUntil(() -> workState() == WorkInfo.State.SUCCEEDED, 10000);
        assertEquals(WorkInfo.State.SUCCEEDED, workState());
        // Only the work has posted so far, so there is exactly one body.
        assertEquals(List.of(REGISTRATION), standIn.server.getRegistrations());

        // The system runs the queued work.
        Robolectric.setupService(RegistrationJobIntentService.class).onHandleWork(new Intent().putExtra("token", "tok-1"));
        // Waits for the job's post as well as its completion broadcast.
        AppHost.runUntil(() -> standIn.server.getRegistrations().size() == 2 && broadcasts.size() == 1, 10000);
        assertEquals(List.of(REGISTRATION, REGISTRATION), standIn.server.getRegistrations());
        // The default is false, so this passes only if true was written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void workFailsWithTheServerDownAndQueuedWorkWithoutATokenSendsNothing() throws Exception {
        // Stopped before the token arrives, so the work's post fails and the work ends FAILED.
        standIn.server.stop();
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("tok-1");
        AppHost.runUntil(() -> workState() == WorkInfo.State.FAILED, 10000);
        assertEquals(WorkInfo.State.FAILED, workState());
        // The queued service stores that the token was not sent.
        Robolectric.setupService(RegistrationJobIntentService.class).onHandleWork(new Intent().putExtra("token", "tok-1"));
        assertTrue(AppHost.runUntil(() -> broadcasts.size() == 1, 10000));
        // The default is true, so this passes only if false was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));

        // Port 0 picks any free port, and start points the JVM's proxies at the new server.
        standIn.server = new StandInServer(StandInServer.DATA).start(0);
        // An Intent without a "token" extra.
        Robolectric.setupService(RegistrationJobIntentService.class).onHandleWork(new Intent());
        // The condition never holds, so this only gives background work time before the checks.
        AppHost.runUntil(() -> false, 1000);
        assertTrue(standIn.server.getRegistrations().isEmpty());
        // Still one: the run without a token sent no broadcast.
        assertEquals(1, broadcasts.size());
    }

    /**
     * Only the first WorkInfo for the tag is used, and null means no work yet; checked exceptions
     * from the future become AssertionError so the method can be called inside runUntil
     * conditions.
     */
    private WorkInfo.State workState() {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(RegistrationWork.class.getName()).get();
            return work.isEmpty() ? null : work.get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
