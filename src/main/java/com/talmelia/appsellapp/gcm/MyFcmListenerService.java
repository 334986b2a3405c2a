/*
 * Receives push messages, turns their data payload into a notification, and handles token refresh.
 * onMessageReceived drops ping messages, reads the payload fields, resolves an optional bundled
 * sound into the pushSound field and logs a receive event to analytics. It then routes to one of
 * two sendNotification overloads. One builds a library carousel, used when the attachment data
 * parses into at least three complete items and the format is carousel. The other builds a plain
 * notification that may carry a downloaded big picture. onNewToken hands each new token both to a
 * job intent service and to a one-time WorkManager job for server registration.
 */
package com.talmelia.appsellapp.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.activities.MainActivity;
import com.talmelia.appsellapp.analytics.TalmeliaAnalytics;
import com.talmelia.appsellapp.models.AnalyticsObj;
import com.talmelia.appsellapp.models.CarouselItem;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.mamga.carousalnotification.Carousal;
import in.mamga.carousalnotification.CarousalItem;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends com.google.firebase.messaging.FirebaseMessagingService {
    public static final String DEFAULT_SERVER_URL = "https://push.vendor.example";
    private static final String TAG = "MyGcmListenerService";
    private AtomicInteger mSequenceGenerator = new AtomicInteger();
    private Notification notification;
    private Uri pushSound;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map data = message.getData();
        // Any value for the ping key, even an empty one, ends handling with no notification and no
        // analytics event.
        String isPing = (String) data.get("ping");
        if (isPing != null) {
            return;
        }
        String title = (String) data.get("title");
        String messageContent = (String) data.get("message");
        String linkapp = (String) data.get("linkapp");
        String collapse_key = (String) data.get("collapse_key");
        String sound = (String) data.get("sound");
        String mediaUrl = (String) data.get("attachment_url");
        String mediaFormat = (String) data.get("attachment_format");
        // Null unless the attachment data is a JSON array of at least three complete items.
        ArrayList<CarouselItem> carouselData = filterAttachmentData((String) data.get("attachment_data"));
        String pushIcon = (String) data.get("push_icon");
        // Icon and color default to empty so the later equals checks never see null; the icon is
        // only logged.
        if (pushIcon == null) {
            pushIcon = "";
        }
        String pushColor = (String) data.get("push_color");
        if (pushColor == null) {
            pushColor = "";
        }
        // pushSound is a field, so it changes only when a message names a sound that resolves to a
        // raw resource; otherwise the earlier value stays.
        if (sound != null) {
            int resourceId = getResourceIdBySoundData(sound);
            // getIdentifier returns 0 when no resource matches, so only a found sound builds an
            // android.resource URI from the package name and id.
            if (resourceId > 0) {
                pushSound = Uri.parse("android.resource://" + getPackageName() + "/" + resourceId);
            }
        }
        Log.d(TAG, "Linkapp: " + linkapp);
        Log.d(TAG, "mediaUrl: " + mediaUrl);
        Log.d(TAG, "mediaFormat: " + mediaFormat);
        Log.d(TAG, "pushIcon: " + pushIcon);
        Log.d(TAG, "pushColor: " + pushColor);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        TalmeliaApplication application = (TalmeliaApplication) getApplication();
        // The notification id sent to analytics is derived from the linkapp URL.
        AnalyticsObj analyticsObj = AnalyticsObj.getInstanceFromUrl(linkapp);
        TalmeliaAnalytics.sendNotificationReceiveEvent(application.getDefaultTracker(), analyticsObj.getNotificationId());

        // Both conditions are needed: carousel data with another format, or a carousel format with
        // invalid data, falls through to the plain notification.
        if (carouselData != null && "carousel".equals(mediaFormat)) {
            sendNotification(title, messageContent, linkapp, carouselData, pushIcon, pushColor);
        } else {
            sendNotification(title, messageContent, linkapp, mediaUrl, mediaFormat, pushIcon, pushColor);
        }
    }

    /**
     * Logs the arrival of each incoming message.
     */
    @Override
    public void handleIntent(Intent intent) {
        // Calling super keeps the normal dispatch that leads to onMessageReceived.
        super.handleIntent(intent);
        Log.d(TAG, "message arrive");
    }

    /**
     * Create and show a simple notification containing the received Carousel.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, final String linkapp, ArrayList<CarouselItem> items, String pushIcon, String pushColor) {

        // A resolved bundled sound takes precedence over the system default notification sound.
        Uri defaultSoundUri = pushSound == null
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : pushSound;

        // The carousel library builder starts from the application context and
        // CarouselItemClickReceiver, then gets the same title and text for the collapsed and
        // expanded views.
        Carousal carousal = Carousal.with(getApplicationContext(), CarouselItemClickReceiver.class)
                .beginTransaction()
                .setContentTitle(title)
                .setContentText(message)
                .setBigContentTitle(title)
                .setBigContentText(message)
                .setSmallIconResource(getNotificationIcon())
                .setColor(getResources().getColor(R.color.colorAccent))
                .setSound(defaultSoundUri);
        // An unparseable color only logs, keeping the accent color.
        if (!pushColor.equals("")) {
            try {
                carousal.setColor(Color.parseColor(pushColor));
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        for (CarouselItem item : items) {
            String itemLinkapp = item.getLinkapp();
            // An item with an empty link opens the message's own linkapp instead.
            if (itemLinkapp.equals("")) {
                itemLinkapp = linkapp;
            }
            CarousalItem carousalItem = new CarousalItem(itemLinkapp, item.getTitle(), null, item.getUrl());
            // Each item gets its own PendingIntent that opens MainActivity with the chosen link.
            carousalItem.setPendingIntent(getPendingIntentForCarouselItem(itemLinkapp));
            carousal.addCarousalItem(carousalItem);
        }
        // buildCarousal is called once, after every item has been added.
        carousal.buildCarousal();
    }

    /**
     * Creates a PendingIntent that opens MainActivity with the given 'linkapp'.
     *
     * @param linkapp, the data provided will be used for specifying the Uri for current Carousel Item
     * @return the created {@link PendingIntent}
     */
    private PendingIntent getPendingIntentForCarouselItem(final String linkapp) {

        Intent detailsIntent = new Intent(this, MainActivity.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All item PendingIntents share request code 0, and Intent matching ignores extras but not
        // the action. The per-link action therefore keeps items with different links from
        // overwriting each other under FLAG_UPDATE_CURRENT, while items with the same link share
        // one.
        detailsIntent.setAction(linkapp + "_action");
        detailsIntent.putExtra(MainActivity.URL_KEY, linkapp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(this, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            return PendingIntent.getActivity(this, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, final String linkapp, final String mediaUrl, final String mediaFormat, String pushIcon, String pushColor) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.URL_KEY, linkapp);
        PendingIntent pendingIntent = null;
        // From Android 12 (API S) a PendingIntent must state its mutability, so that branch adds
        // FLAG_MUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent  =  PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent  =  PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri defaultSoundUri;
        defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(pushSound != null) {
            defaultSoundUri = pushSound;
        }

        // Created with an empty channel id, which setChannelId replaces once the channel has been
        // created.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "")
            .setSmallIcon(getNotificationIcon())
            .setColor(getResources().getColor(R.color.colorAccent))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent);

        // Since API 26 the channel's sound plays, and a channel keeps the sound it was made with.
        String channelId = pushSound == null ? "APP_CHANNEL_ID" : "APP_CHANNEL_ID_" + pushSound.getLastPathSegment();
        String channelName = "The app channel";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);
        notificationBuilder.setChannelId(channelId);

        if(!pushColor.equals("")) {
            try {
                notificationBuilder.setColor(Color.parseColor(pushColor));
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Rich push needs both a URL and a format; only the image format downloads anything, and
        // other formats get the big-text style.
        boolean isRichPush = (mediaUrl != null && mediaFormat != null);
        if (isRichPush) {
            Log.d(TAG, "rich push");
            if (mediaFormat.equals("image")) {
                // A fresh queue for each message, stopped from whichever callback runs, so it does
                // not outlive its single request.
                final RequestQueue queue = Volley.newRequestQueue(this, new HurlStack());
                // Width and height of 0 ask Volley for no scaling, so the picture loads at full
                // size.
                queue.add(new ImageRequest(mediaUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                queue.stop();
                                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(notificationBuilder);
                                bigPictureStyle.bigPicture(response);
                                // A null large icon in the expanded big-picture view keeps the
                                // image from showing twice, while the collapsed view still shows
                                // it as the large icon.
                                bigPictureStyle.bigLargeIcon(null);
                                notificationBuilder.setStyle(bigPictureStyle);
                                notificationBuilder.setLargeIcon(response);
                                // Every plain notification uses id 0, so each one replaces the
                                // previous one from this method.
                                notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
                                Log.d(TAG, "rich push notify");
                            }
                        }, 0, 0, null, null,
                        new Response.ErrorListener() {
                            // If the image fails to load, the message is shown as big text.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                queue.stop();
                                error.printStackTrace();
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                                notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
                            }
                        }));
            } else {
                // Non-image formats ignore the media URL.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
            }
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
        }
    }

    private int getNotificationIcon() {
        return R.mipmap.push_icon;
    }

    private int getResourceIdBySoundData(String data)
    {
        // Example: "My Tone.MP3" becomes "mytone.mp3" and then "mytone"; a name without .mp3 is
        // looked up as it stands.
        String resourceName = data.toLowerCase().replace(" ", "");
        if (resourceName.contains(".mp3")) {
            resourceName = resourceName.substring(0, resourceName.lastIndexOf("."));
        }
        return getResources().getIdentifier(resourceName, "raw", getPackageName());
    }

    /**
     * Returns null rather than a partial list on any problem: missing data, invalid JSON, fewer
     * than three entries, a non-object entry, or an entry lacking url, title or linkapp. Example:
     * a valid two-element array returns null, so the message falls back to the plain notification.
     */
    private ArrayList<CarouselItem> filterAttachmentData(String data) {
        ArrayList<CarouselItem> attachmentDataList = new ArrayList<>();
        if (data == null) {
            return null;
        }

        JSONArray arr = null;
        try {
            arr = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (arr.length() < 3) {
            return null;
        }
        for (int j = 0; j < arr.length(); j++) {
            try {
                JSONObject obj = arr.getJSONObject(j);
                if (obj.has("url") && obj.has("title") && obj.has("linkapp")) {
                    CarouselItem carouselItemObj = new CarouselItem(obj.getString("url"), obj.getString("title"), obj.getString("linkapp"));
                    attachmentDataList.add(carouselItemObj);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return attachmentDataList;
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The token travels as an extra on an intent enqueued through
        // RegistrationJobIntentService.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("token", token);
        RegistrationJobIntentService.enqueueWork(this, intent);

        // The worker receives the default server URL and the token as input data.
        Data inputData = new Data.Builder()
                .putString("server_url", DEFAULT_SERVER_URL)
                .putString("token", token)
                .build();
        Constraints constraints = new Constraints.Builder()
                //The below constraint ensures work should be executed only when there is an active network connection
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        //Using OneTimeWorkRequest since this work has to be done only once
        OneTimeWorkRequest myWorkRequest =
                new OneTimeWorkRequest.Builder(RegistrationWork.class)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                    //Setting the retry policy in the case of any failure
                    //it exponentially increases with a min of 100000 milliseconds(as in below syntax)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 100000,
                            TimeUnit.MILLISECONDS)
                        .build();

        // Registration therefore runs through both the job service and WorkManager for each new
        // token; enqueue returns at once and the work waits for a connected network.
        WorkManager.getInstance(this).enqueue(myWorkRequest);
    }
}
