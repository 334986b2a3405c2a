/*
 * Robolectric tests cover the carousel notification from CarouselNotifService, the widget rows
 * from WidgetService and the MyCustomCarouselComponent view. The items helper builds carousel
 * items, each with an image URL under IMAGES, a title "Item i" and a link "tabi". The carousel
 * helper adds the title, message, colour and sound extras. start creates the service with a first
 * command. Button taps and the delete intent are replayed by applying the notification's
 * RemoteViews, clicking, and handing the resulting service intent to startCommand through deliver.
 * Notification 4242 is polled with AppHost.runUntil because it appears only after the images have
 * loaded.
 */
package com.talmelia.appsellapp.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talmelia.appsellapp.AppHost;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.StandIn;
import com.talmelia.appsellapp.activities.MainActivity;
import com.talmelia.appsellapp.customcomponents.MyCustomCarouselComponent;
import com.talmelia.appsellapp.models.CarouselItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The carousel notification service, the widget rows and the carousel view.
 */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
    /**
     * The image URLs for carousel items are built from this base plus a file name.
     */
    private static final String IMAGES = "http://assets.example/v1/drawable-mdpi/";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void carouselServicePostsTheSlidesMovesWithWrapAroundAndDismisses() throws Exception {
        ServiceController<CarouselNotifService> service = start(items("logo.png", "cart.png", "back.png"));
        // Posting depends on all three images loading, so the test waits up to 10000 ms.
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(4242) != null, 10000));
        Notification shown = shadowOf(notifications).getNotification(4242);
        // The COLOR_KEY extra #3949AB becomes an opaque colour, with 0xFF as the alpha byte.
        assertEquals(0xFF3949AB, shown.color);
        // There is one flipper child per item, and the first is displayed.
        assertEquals(3, flipper(shown).getChildCount());
        assertEquals(0, flipper(shown).getDisplayedChild());
        // Posted on a channel that exists, with controls that Android 12 and later accept.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertTrue(shown.deleteIntent.isImmutable());
        // Each slide opens its own item's link; the body opens MainActivity without one.
        Set<String> links = new HashSet<>();
        // Each slide click starts an activity; collecting the URL_KEY values in a set checks that
        // tab0, tab1 and tab2 each appear, whatever the order.
        for (int i = 0; i < 3; i++) {
            flipper(shown).getChildAt(i).findViewById(R.id.slide).performClick();
            links.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(MainActivity.URL_KEY));
        }
        assertEquals(Set.of("tab0", "tab1", "tab2"), links);
        assertNull(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(MainActivity.URL_KEY));

        // tap always applies the first posted notification, so the slide position must be kept by
        // the service; left from slide 0 wraps round to 2.
        tap(service, shown, R.id.left_button);
        assertEquals(2, flipper(shadowOf(notifications).getNotification(4242)).getDisplayedChild());
        // Right from slide 2 wraps round to 0.
        tap(service, shown, R.id.right_button);
        assertEquals(0, flipper(shadowOf(notifications).getNotification(4242)).getDisplayedChild());

        // Swiped away: the notification's delete intent.
        shown.deleteIntent.send();
        // The delete intent reaches the service, which cancels the notification and stops itself.
        deliver(service);
        assertNull(shadowOf(notifications).getNotification(4242));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aNewCarouselKeepsNothingOfTheLastOne() throws Exception {
        ServiceController<CarouselNotifService> service = start(items("logo.png", "cart.png", "back.png"));
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(4242) != null, 10000));
        Notification first = shadowOf(notifications).getNotification(4242);
        int firstSize = parcelSize(first.bigContentView);
        // A second command, with startId 2 and the same images in a new order, replaces the
        // carousel.
        service.withIntent(carousel(items("back.png", "logo.png", "cart.png"))).startCommand(0, 2);
        // The test waits until a new Notification object is posted, not merely until one exists.
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(4242) != first, 10000));

        Notification second = shadowOf(notifications).getNotification(4242);
        assertEquals(3, flipper(second).getChildCount());
        // If the second carousel's RemoteViews carried the first one's slides as well, it would be
        // roughly twice the first size, so 1.5 times that size is the limit.
        assertTrue(parcelSize(second.bigContentView) < firstSize * 3 / 2);
    }

    @Test
    public void anImageThatFailsToLoadPostsNothing() throws Exception {
        start(items("logo.png", "missing.png", "back.png"));
        // The condition is never true, so this waits the full 2000 ms before checking that nothing
        // was posted.
        AppHost.runUntil(() -> false, 2000);
        assertNull(shadowOf(notifications).getNotification(4242));
    }

    @Test
    public void widgetFactoryGivesARowPerItemThatOpensItsLink() throws Exception {
        // The widget service reads its items from the "items" extra.
        Intent intent = new Intent(app, WidgetService.class).putParcelableArrayListExtra("items", items("logo.png", "cart.png"));
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        // onCreate runs before getCount and getViewAt, as the widget host would call them.
        factory.onCreate();

        assertEquals(2, factory.getCount());
        View row = factory.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Item 1", ((TextView) row.findViewById(R.id.slideTitle)).getText().toString());
        // The row's fill-in intent must target MainActivity and carry that item's link, tab1 for
        // row 1.
        Intent fillIn = fillInIntent(factory.getViewAt(1));
        assertEquals(MainActivity.class.getName(), fillIn.getComponent().getClassName());
        assertEquals("tab1", fillIn.getStringExtra(MainActivity.URL_KEY));
    }

    @Test
    public void carouselViewButtonsFlipTheSlides() {
        MyCustomCarouselComponent carousel = new MyCustomCarouselComponent(app);
        ViewFlipper slides = carousel.findViewById(R.id.slides_view_flipper);
        for (int i = 0; i < 3; i++) {
            slides.addView(new TextView(app));
        }
        // With three slides, right goes from 0 to 1, and two lefts go from 1 to 0 and then wrap
        // round to 2.
        carousel.findViewById(R.id.right_button).performClick();
        assertEquals(1, slides.getDisplayedChild());
        carousel.findViewById(R.id.left_button).performClick();
        carousel.findViewById(R.id.left_button).performClick();
        assertEquals(2, slides.getDisplayedChild());
    }

    /** The fill-in intent that a row hands to the widget's click template. */
    private static Intent fillInIntent(RemoteViews row) throws ReflectiveOperationException {
        // RemoteViews keeps its actions in the private field mActions, so this reflection depends
        // on the field names in the framework classes that Robolectric loads.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(row)) {
            for (Field field : action.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                // The first field of any action holding a RemoteResponse gives the row's fill-in
                // intent, read from mFillIntent.
                if (field.get(action) instanceof RemoteViews.RemoteResponse) {
                    Field intent = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
                    intent.setAccessible(true);
                    return (Intent) intent.get(field.get(action));
                }
            }
        }
        // A row with no such response gives null.
        return null;
    }

    private ServiceController<CarouselNotifService> start(ArrayList<CarouselItem> items) {
        // The first command uses startId 1; later commands use 2.
        return Robolectric.buildService(CarouselNotifService.class, carousel(items)).create().startCommand(0, 1);
    }

    private Intent carousel(ArrayList<CarouselItem> items) {
        // The sound extra names the chime raw resource by an android.resource URI.
        return new Intent(app, CarouselNotifService.class).putParcelableArrayListExtra(CarouselNotifService.ITEMS_KEY, items)
                .putExtra(CarouselNotifService.TITLE_KEY, "Picks").putExtra(CarouselNotifService.MESSAGE_KEY, "For you")
                .putExtra(CarouselNotifService.COLOR_KEY, "#3949AB").putExtra(CarouselNotifService.SOUND_KEY, "android.resource://com.talmelia.appsellapp/raw/chime");
    }

    /** A tap on a button of the notification's slides, delivered to the running service. */
    private void tap(ServiceController<CarouselNotifService> service, Notification shown, int button) {
        shown.bigContentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        // deliver replays the service intent that the click started.
        deliver(service);
    }

    /** The system hands the service the intent that was last sent to it. */
    private void deliver(ServiceController<CarouselNotifService> service) {
        // getNextStartedService removes the queued intent, so each call delivers the next one.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    }

    private static int parcelSize(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        // dataSize is the number of bytes the RemoteViews wrote, and recycle returns the Parcel to
        // the pool.
        views.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    private ViewFlipper flipper(Notification shown) {
        // Each call inflates a fresh view tree, so it shows the state of the RemoteViews of the
        // notification that was passed in.
        return shown.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.slides_view_flipper);
    }

    private static ArrayList<CarouselItem> items(String... images) {
        ArrayList<CarouselItem> items = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            // Index i sets the title and link, so items("logo.png", "cart.png") gives Item 0 with
            // tab0 and Item 1 with tab1.
            items.add(new CarouselItem(IMAGES + images[i], "Item " + i, "tab" + i));
        }
        return items;
    }
}
