/*
 * Checks the analytics hits that app starts record, and checks that the Facebook SDK starts only
 * when the manifest carries an app id. Hits are read from the analytics library's own SQLite store
 * once its writes have settled. The Facebook case edits the package meta-data that Robolectric
 * serves, then calls onCreate again.
 */
package com.talmelia.appsellapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics events and the Facebook SDK's start.
 */
@RunWith(RobolectricTestRunner.class)
public class TalmeliaApplicationTest {
    private final TalmeliaApplication app = (TalmeliaApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.installSettings(null);
    }

    /**
     * The hits that the analytics library has recorded to send, as their parameter strings, read
     * once its store is made and its writes have settled (reading sooner disturbs them).
     */
    public static List<String> gaHits() throws InterruptedException {
        List<String> hits = new ArrayList<>();
        File store = RuntimeEnvironment.getApplication().getDatabasePath("google_analytics_v4.db");
        // Waits up to 10 s for the database file. A runUntil on a condition that never holds then
        // just lets 1.5 s pass. If the file never appears, the list is returned empty.
        if (AppHost.runUntil(store::exists, 10000) && !AppHost.runUntil(() -> false, 1500)) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2", null)) {
                while (cursor.moveToNext()) {
                    // Wrapping each hit in "&" lets a check such as "&el=91&" match a whole
                    // parameter even at the start or end of the string, and not a longer value
                    // such as 910.
                    hits.add("&" + cursor.getString(0) + "&");
                }
            }
            db.close();
        }
        return hits;
    }

    @Test
    public void installEventOnTheFirstRunOnlyAndOpenEventsCarryTheNotificationId() throws Exception {
        AppHost.startMain(null);
        AppHost.startMain("tab0?url=http://shop.example/&notification_id=91");
        List<String> hits = gaHits();
        // The first start records only the install event. The second, opened from a link, records
        // only the open event, with the link's notification_id as its label.
        assertEquals(2, hits.size());
        assertTrue(hits.get(0).contains("&ec=install&") && hits.get(0).contains("&ea=new&"));
        assertTrue(hits.get(1).contains("&ea=open&") && hits.get(1).contains("&el=91&"));
        // A later start without a link records nothing more, since the install event is sent once.
        AppHost.startMain(null);
        assertEquals(2, gaHits().size());
    }

    @Test
    public void facebookStartsOnlyWithAnAppIdInTheManifest() throws Exception {
        // Without the meta-data key, the getter returns the empty string and the SDK is left
        // uninitialised.
        app.onCreate();
        assertFalse(FacebookSdk.isInitialized());
        assertEquals("", app.getFacebookAppId());

        // Puts the id into the package info that Robolectric hands out, so the next onCreate reads
        // it as if it came from the manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.facebook.sdk.ApplicationId", "1234567");
        app.onCreate();
        assertEquals("1234567", app.getFacebookAppId());
        assertTrue(FacebookSdk.isInitialized());
    }
}
