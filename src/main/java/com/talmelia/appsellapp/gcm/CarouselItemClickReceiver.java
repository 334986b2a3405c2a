package com.talmelia.appsellapp.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.mamga.carousalnotification.Carousal;
import in.mamga.carousalnotification.CarousalItem;

/**
 * Receives the carousel item that was clicked and opens its link through the item's
 * PendingIntent (MainActivity with the item's linkapp).
 */
public class CarouselItemClickReceiver extends BroadcastReceiver {
    private static final String TAG = "CarouselItemClick";

    @Override
    public void onReceive(Context context, Intent intent) {
        CarousalItem item = intent.getParcelableExtra(Carousal.CAROUSAL_ITEM_CLICKED_KEY);
        if (item == null || item.getPendingIntent() == null) {
            return;
        }
        try {
            item.getPendingIntent().send();
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "Item link canceled: " + item.getId());
        }
    }
}
