/*
 * Shows an image carousel as a custom expanded notification and handles its left, right and
 * dismiss buttons. A start intent carrying the items extra stores the items, title, message, color
 * and sound, then loads each slide image through a Volley queue. A shared countdown is set to the
 * item count and reaches zero on the last image, and only then is the notification posted. The
 * buttons send intents back to this same service with a navigation extra. These move the shared
 * currentItem index and re-post the stored builder, or cancel the notification and stop the
 * service. The builder, RemoteViews and item list stay in fields between these calls, so
 * navigation acts on whatever the last carousel left in them.
 */
package com.talmelia.appsellapp.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.activities.MainActivity;
import com.talmelia.appsellapp.models.CarouselItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CarouselNotifService extends Service {
    /**
     * Counts down the slide images still to load; it is set to the item count for each carousel
     * and decremented once in each image callback.
     */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();
    public static String ITEMS_KEY = "ITEMS";
    public static String TITLE_KEY = "TITLE";
    public static String MESSAGE_KEY = "MESSAGE";
    public static String COLOR_KEY = "COLOR";
    public static String SOUND_KEY = "SOUND";
    static final String NAME = "CarouselNotifService";
    /**
     * Fixed id, so each new carousel and each navigation re-post replaces the same notification,
     * and hideNotification cancels it.
     */
    private final int NOTIFICATION_ID = 4242;
    /**
     * Index of the slide shown; it is -1 until a carousel has all its images, then stays in
     * 0..items.size()-1 through the wrap-around in updateNotification.
     */
    private int currentItem = -1;

    /**
     * Extra key carried by the button intents; its int value is LEFT, RIGHT or DISMISS, and those
     * same values serve as the PendingIntent request codes.
     */
    final String REQUEST_CODE = "NAV";
    final int LEFT = 0;
    final int RIGHT = 1;
    final int DISMISS = 2;

    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mgr;

    private RemoteViews remoteViews;
    private RequestQueue queue;
    private int request;

    private List<CarouselItem> items = new ArrayList<>();
    private String title = "", message = "", color = "";
    private Uri sound;

    @Override
    public void onCreate()
    {
        Log.d(NAME, "Starting Carousel Service in background");
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(NAME, "Making Request To Carousel Service in background");
        // START_STICKY lets the system restart the service with a null intent, which does nothing
        // here.
        if(intent != null) {
            if (intent.hasExtra(ITEMS_KEY)) {

                items = intent.getParcelableArrayListExtra(ITEMS_KEY);
                title = intent.getStringExtra(TITLE_KEY);
                message = intent.getStringExtra(MESSAGE_KEY);
                color = intent.getStringExtra(COLOR_KEY);
                try {
                    // A missing sound extra makes Uri.parse throw; the catch then leaves sound at
                    // whatever an earlier carousel set.
                    sound = Uri.parse(intent.getStringExtra(SOUND_KEY));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                showCarouselNotification();
            }
            else if(intent.hasExtra(REQUEST_CODE)) {
                request = intent.getIntExtra(REQUEST_CODE, -1);
                // Dismiss comes from the delete intent set on the builder; cancelling and then
                // stopSelf end the service, which runs onDestroy.
                if( request == DISMISS) {
                    hideNotification();
                    stopSelf();
                }
                else {
                    updateNotification();
                }
            }
        }
        // Keeps the service alive between button presses so the stored builder, views and index
        // remain available.
        return Service.START_STICKY;
    }

    private void showCarouselNotification() {
        // Back to -1 until the new carousel's images have all loaded.
        currentItem = -1;
        Intent i = new Intent(this, MainActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent  = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent  = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent left = new Intent(getApplicationContext(), CarouselNotifService.class);
        Intent right = new Intent(getApplicationContext(), CarouselNotifService.class);
        Intent dismiss = new Intent(getApplicationContext(), CarouselNotifService.class);

        left.putExtra(REQUEST_CODE, LEFT);
        right.putExtra(REQUEST_CODE, RIGHT);
        dismiss.putExtra(REQUEST_CODE, DISMISS);

        // Intents that differ only in extras match as the same PendingIntent, so the distinct
        // request codes keep the three button intents from replacing one another.
        PendingIntent lPI = PendingIntent.getService(getApplicationContext(), LEFT, left, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent rPI = PendingIntent.getService(getApplicationContext(), RIGHT, right, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent dPI = PendingIntent.getService(getApplicationContext(), DISMISS, dismiss, PendingIntent.FLAG_IMMUTABLE);

        // Example: three items set the count to 3; the third image response decrements it to 0 and
        // posts the notification.
        mSequenceGenerator.set(items.size());

        Uri defaultSoundUri;
        defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(sound != null) {
            defaultSoundUri = sound;
        }
        // Since API 26 a notification is posted only on a channel that exists, and the channel's
        // sound plays.
        String channelId = sound == null ? "APP_CHANNEL_ID" : "APP_CHANNEL_ID_" + sound.getLastPathSegment();
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "The app channel", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        mNotificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getNotificationIcon())
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(dPI)
                .setOngoing(false);

        // An unparseable color string only logs, keeping the accent color set above.
        if(!color.equals("")) {
            try {
                mNotificationBuilder.setColor(Color.parseColor(color));
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Each carousel gets new RemoteViews, so the actions and bitmaps that earlier carousels
        // recorded are not kept.
        remoteViews = new RemoteViews(getPackageName(), R.layout.my_custom_carousel_view);
        remoteViews.setOnClickPendingIntent(R.id.left_button, lPI);
        remoteViews.setOnClickPendingIntent(R.id.right_button, rPI);

        // One queue serves the service; a new carousel cancels the images that an earlier one is
        // still loading, so their answers never reach the new slides.
        if (queue == null) {
            queue = Volley.newRequestQueue(this, new HurlStack());
        } else {
            queue.cancelAll(pending -> true);
        }
        // One request per item, scaled to fit 200 by 200 pixels; position is captured so each
        // callback reads its own item even though responses arrive in any order.
        for (int index = 0; index < items.size(); index++) {
            final int position = index;
            queue.add(new ImageRequest(items.get(index).getUrl(), new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap bitmap) {
                            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.carousel_slider_1);
                            remoteView.setTextViewText(R.id.slideTitle, items.get(position).getTitle());
                            remoteView.setImageViewBitmap(R.id.slideImage, bitmap);

                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra(MainActivity.URL_KEY, items.get(position).getLinkapp());
                            PendingIntent pendingIntent = null;
                            // Each slide has its own request code, apart from the body's 0, so each
                            // keeps its own link.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent  = PendingIntent.getActivity(getApplicationContext(), position + 1, i,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                            }else{
                                pendingIntent  = PendingIntent.getActivity(getApplicationContext(), position + 1, i,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            remoteView.setOnClickPendingIntent(R.id.slide, pendingIntent);
                            // Slides join the flipper in the order their images arrive.
                            remoteViews.addView(R.id.slides_view_flipper, remoteView);
                            int sequenceNumber = mSequenceGenerator.decrementAndGet();
                            if (position == 0) {
                                // The first item's image also becomes the large icon of the
                                // collapsed notification.
                                mNotificationBuilder.setLargeIcon(bitmap);
                            }
                            // Show the notification once every slide image has been loaded
                            if (sequenceNumber == 0) {
                                mNotificationBuilder.setCustomBigContentView(remoteViews);
                                if (mgr == null) {
                                    mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                }
                                currentItem = 0;
                                // Starts the posted carousel at its first child.
                                remoteViews.setDisplayedChild(R.id.slides_view_flipper, currentItem);
                                mgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());

                            }
                        }
                    }, 200, 200, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }));
        }
    }

    private int getNotificationIcon() {
        return R.mipmap.push_icon;
    }

    private void updateNotification() {
        if(mgr == null){
            mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }

        if (request == LEFT ) {
            // Wraps backwards: with three items, 0 goes to 2 and 2 goes to 1; -1 before loading
            // also goes to 2.
            currentItem = (currentItem > 0 ? currentItem : items.size()) - 1;
            try {
                remoteViews.setDisplayedChild(R.id.slides_view_flipper, currentItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(request == RIGHT) {
            // Wraps forwards: with three items, 2 goes back to 0.
            currentItem = currentItem < items.size()-1 ? currentItem+1 : 0;
            try {
                remoteViews.setDisplayedChild(R.id.slides_view_flipper, currentItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The builder still holds the same remoteViews, so building again carries the new
        // displayed child into the re-posted notification.
        if (mNotificationBuilder != null) {
            mgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(NAME, "Stopping Carousel Service in background");
        // Destroying the service also removes its notification and stops its image queue.
        hideNotification();
        if (queue != null) {
            queue.stop();
        }

    }

    private void hideNotification() {
        if (mgr == null){
            mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }
        // Cancels by the fixed id, which also works if the carousel was never posted.
        mgr.cancel(NOTIFICATION_ID);
    }
}
