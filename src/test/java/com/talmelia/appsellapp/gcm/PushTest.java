/*
 * Drives MyFcmListenerService by handing it RemoteMessages built from key and value pairs, then
 * reads back what was posted through the Robolectric shadow of the NotificationManager. Each test
 * goes through receive, which calls onMessageReceived directly on the service that setUp made for
 * that test. Image and carousel messages carry picture URLs under IMAGE, so those tests wait with
 * AppHost.runUntil before reading a notification, while the plain, short-carousel and ping cases
 * are read at once. Taps are checked through the Intent saved in a PendingIntent or the activity a
 * click starts.
 */
package com.talmelia.appsellapp.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.StandIn;
import com.talmelia.appsellapp.TalmeliaApplicationTest;
import com.talmelia.appsellapp.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as FCM hands them to MyFcmListenerService, images from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The notification_id of 55 is what the receive-event check later matches as "&el=55&".
     */
    private static final String LINK = "tab0?url=http://shop.example/sale&notification_id=55";
    /**
     * Tests append a file name such as logo.png; missing.png is expected to fail to load.
     */
    private static final String IMAGE = "http://assets.example/v1/drawable-mdpi/";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    @Rule
    public StandIn standIn = new StandIn();
    private MyFcmListenerService service;

    /**
     * Each test gets a fresh service from Robolectric.setupService, which creates it and calls
     * onCreate.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.installSettings(null);
        service = Robolectric.setupService(MyFcmListenerService.class);
    }

    @Test
    public void plainMessageShowsBigTextThatOpensTheLinkAndSendsAReceiveEvent() throws Exception {
        // The test expects "Chime.mp3" to resolve to the raw resource chime, and the six-digit
        // "#00897B" to come back fully opaque as 0xFF00897B.
        receive("title", "Sale", "message", "All shoes -20%", "linkapp", LINK, "push_color", "#00897B", "sound", "Chime.mp3");

        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("All shoes -20%", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0xFF00897B, shown.color);
        assertEquals("android.resource://com.talmelia.appsellapp/" + R.raw.chime, sound(shown));
        // getSavedIntent gives the Intent wrapped by the PendingIntent without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(LINK, tap.getStringExtra(MainActivity.URL_KEY));
        // Matching with "&" on both sides pins the whole parameter, so a hit with el=550 would not
        // count.
        assertTrue(TalmeliaApplicationTest.gaHits().stream()
                .anyMatch(hit -> hit.contains("&ea=receive&") && hit.contains("&el=55&")));
    }

    @Test
    public void unknownSoundAndInvalidColourKeepTheDefaults() throws Exception {
        receive("title", "Sale", "message", "Hi", "linkapp", LINK, "push_color", "not-a-colour", "sound", "trumpet");

        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals(app.getResources().getColor(R.color.colorAccent), shown.color);
        // String.valueOf on both sides compares the URIs as text, as sound() does.
        assertEquals(String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), sound(shown));
    }

    @Test
    public void imageMessageShowsTheDownloadedPictureOrElseBigText() throws Exception {
        receive("title", "New", "message", "Look", "linkapp", LINK, "attachment_url", IMAGE + "logo.png", "attachment_format", "image");
        AppHost.runUntil(() -> shadowOf(notifications).getNotification(0) != null, 10000);

        Notification shown = shadowOf(notifications).getNotification(0);
        // EXTRA_TEMPLATE holds the style's class name, which for a nested class uses "$".
        assertEquals("android.app.Notification$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(shown.getLargeIcon());

        // Clearing first means getNotification(0) below can only see the second message's
        // notification.
        notifications.cancelAll();
        receive("title", "New", "message", "Look again", "linkapp", LINK, "attachment_url", IMAGE + "missing.png", "attachment_format", "image");
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(0) != null, 10000));
        // A picture that cannot be fetched is expected to fall back to big text holding the
        // message.
        assertEquals("Look again", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void carouselItemsOpenTheirLinkOrTheMessages() throws Exception {
        // The second item has an empty linkapp; clicking it is expected to open the message's own
        // LINK instead.
        receive("title", "Picks", "message", "For you", "linkapp", LINK, "attachment_format", "carousel", "attachment_data",
                "[" + item("logo.png", "Bags", "tab1?paths=1/3") + "," + item("cart.png", "Hats", "") + "," + item("back.png", "Belts", "tab3") + "]");
        assertTrue(AppHost.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000));

        // The carousel is taken as the first posted notification rather than looked up by id 0.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // Only the first two slides are clicked: "tab1?paths=1/3" from item 0, and LINK for item
        // 1.
        assertEquals(List.of("tab1?paths=1/3", LINK), List.of(clickSlide(shown, 0), clickSlide(shown, 1)));
    }

    @Test
    public void shortOrIncompleteCarouselsShowBigTextAndPingShowsNothing() throws Exception {
        // Two items are too few for a carousel, so the big text "Two" is expected.
        receive("title", "Picks", "message", "Two", "attachment_format", "carousel", "attachment_data",
                "[" + item("logo.png", "Bags", "") + "," + item("cart.png", "Hats", "") + "]");
        assertEquals("Two", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The third item has no linkapp; this replaces notification 0, so the next assertion reads
        // the newer text "Partial".
        receive("title", "Picks", "message", "Partial", "attachment_format", "carousel", "attachment_data",
                "[" + item("logo.png", "Bags", "") + "," + item("cart.png", "Hats", "") + ",{\"url\":\"x\",\"title\":\"y\"}]");
        assertEquals("Partial", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Clearing first makes the emptiness check below depend only on the ping message.
        notifications.cancelAll();
        receive("ping", "1", "title", "Ping", "message", "ignored");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Inflates the expanded view into a throwaway parent and clicks the child at index; children
     * are expected in item order.
     */
    private String clickSlide(Notification shown, int index) throws InterruptedException {
        android.view.ViewGroup slides = (android.view.ViewGroup) shown.bigContentView.apply(app, new FrameLayout(app));
        slides.getChildAt(index).performClick();
        AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        // getNextStartedActivity removes the intent that peek only looked at, so a second
        // clickSlide call sees the next activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra(MainActivity.URL_KEY);
    }

    /** The sound that plays: since API 26, the notification channel's. */
    private String sound(Notification shown) {
        // A channel with no sound gives the text "null".
        return String.valueOf(notifications.getNotificationChannel(shown.getChannelId()).getSound());
    }

    private static String item(String image, String title, String linkapp) {
        return "{\"url\":\"" + IMAGE + image + "\",\"title\":\"" + title + "\",\"linkapp\":\"" + linkapp + "\"}";
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at
     * data[i + 1].
     */
    private void receive(String... data) {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(message));
    }
}
