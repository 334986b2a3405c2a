/*
 * Stand-in for the in.mamga.carousalnotification library, which no registry serves: only the
 * members that the app calls. Photos are fetched with Volley.
 */
package in.mamga.carousalnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one notification with a slide per item. A click on a slide sends that item, under
 * CAROUSAL_ITEM_CLICKED_KEY, to the receiver class handed to with().
 */
public class Carousal {
    public static final String CAROUSAL_ITEM_CLICKED_KEY = "CAROUSAL_ITEM_CLICKED_KEY";
    public static final int NOTIFICATION_ID = 9001;
    private static final String CHANNEL_ID = "CAROUSAL_CHANNEL_ID";

    private final Context context;
    private final Class<? extends BroadcastReceiver> receiver;
    private final List<CarousalItem> items = new ArrayList<>();
    private final List<Bitmap> photos = new ArrayList<>();
    private NotificationCompat.Builder builder;
    private String bigContentTitle;
    private String bigContentText;
    private int pending;
    private RequestQueue queue;

    private Carousal(Context context, Class<? extends BroadcastReceiver> receiver) {
        this.context = context.getApplicationContext();
        this.receiver = receiver;
    }

    public static Carousal with(Context context, Class<? extends BroadcastReceiver> receiver) {
        return new Carousal(context, receiver);
    }

    public Carousal beginTransaction() {
        items.clear();
        builder = new NotificationCompat.Builder(context, CHANNEL_ID).setAutoCancel(true);
        return this;
    }

    public Carousal setContentTitle(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public Carousal setContentText(String text) {
        builder.setContentText(text);
        return this;
    }

    public Carousal setBigContentTitle(String title) {
        bigContentTitle = title;
        return this;
    }

    public Carousal setBigContentText(String text) {
        bigContentText = text;
        return this;
    }

    public Carousal setSmallIconResource(int resource) {
        builder.setSmallIcon(resource);
        return this;
    }

    public Carousal setColor(int color) {
        builder.setColor(color);
        return this;
    }

    public Carousal setSound(Uri sound) {
        builder.setSound(sound);
        return this;
    }

    public Carousal addCarousalItem(CarousalItem item) {
        items.add(item);
        return this;
    }

    /**
     * Loads every photo, then posts the notification; a photo that fails leaves its slide without
     * one.
     */
    public void buildCarousal() {
        pending = items.size();
        photos.clear();
        queue = Volley.newRequestQueue(context, new HurlStack());
        for (int i = 0; i < items.size(); i++) {
            photos.add(null);
            final int index = i;
            queue.add(new ImageRequest(items.get(i).getPhotoUrl(), bitmap -> {
                photos.set(index, bitmap);
                onPhotoDone();
            }, 0, 0, null, null, error -> onPhotoDone()));
        }
    }

    private void onPhotoDone() {
        if (--pending > 0) {
            return;
        }
        queue.stop();
        RemoteViews slides = new RemoteViews(context.getPackageName(), R.layout.carousal_notification);
        for (int i = 0; i < items.size(); i++) {
            CarousalItem item = items.get(i);
            RemoteViews slide = new RemoteViews(context.getPackageName(), R.layout.carousal_slide);
            slide.setTextViewText(R.id.carousal_title, item.getTitle());
            if (photos.get(i) != null) {
                slide.setImageViewBitmap(R.id.carousal_photo, photos.get(i));
            }
            Intent click = new Intent(context, receiver).putExtra(CAROUSAL_ITEM_CLICKED_KEY, item);
            slide.setOnClickPendingIntent(R.id.carousal_slide, PendingIntent.getBroadcast(context, i, click,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            slides.addView(R.id.carousal_slides, slide);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Carousel", NotificationManager.IMPORTANCE_DEFAULT));
        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(bigContentTitle).bigText(bigContentText))
                .setCustomBigContentView(slides);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
