/*
 * Supplies the rows of a home-screen widget collection from a list of carousel items passed in the
 * service intent. onGetViewFactory builds a ViewFactory, which takes the "items" parcelable list
 * once, when it is constructed. The host then asks the factory for the count and for each row.
 * Each row shows its item's title and carries a fill-in intent that opens MainActivity with the
 * item's linkapp value.
 */
package com.talmelia.appsellapp.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.activities.MainActivity;
import com.talmelia.appsellapp.models.CarouselItem;

import java.util.ArrayList;
import java.util.List;

public class WidgetService extends RemoteViewsService {
    private static final String TAG = "WidgetService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d(TAG, "onGetViewFactory()");
        return new ViewFactory(this.getApplicationContext(), intent);
    }

    private class ViewFactory implements RemoteViewsFactory {
        private List<CarouselItem> items = new ArrayList<>();
        private Context context;
        private Intent intent;

        public ViewFactory(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
            // The list is read only here; onDataSetChanged does not reload it, so the rows stay
            // fixed for this factory's lifetime.
            this.items = intent.getParcelableArrayListExtra("items");

        }

        @Override
        public void onCreate() {
            Log.i(TAG, "onCreate()");
        }
        @Override
        public void onDataSetChanged() {
            Log.i(TAG, "onDataSetChanged()");
        }
        @Override
        public void onDestroy() {
            Log.i(TAG, "onDestroy()");
        }
        @Override
        public int getCount() {
            Log.i(TAG, "getCount() " + items.size());
            return items.size();
        }
        @Override
        public RemoteViews getViewAt(int position) {
            Log.i(TAG, "getViewAt()" + position);
            // Construct a remote views item based on our widget item xml file, and set the text based on the position.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.carousel_slider);
            views.setTextViewText(R.id.slideTitle, items.get(position).getTitle());
            // Next, we set a fill-intent which will be used to fill-in the pending intent template.
            Intent fillInIntent = new Intent(context, MainActivity.class);
            fillInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fillInIntent.putExtra(MainActivity.URL_KEY, items.get(position).getLinkapp());
            // The fill-in intent is merged into the pending-intent template set on the collection,
            // so a tap on each row opens MainActivity with that row's own link under URL_KEY.
            // CLEAR_TOP closes any activities above an existing MainActivity in the task.
            views.setOnClickFillInIntent(R.id.slide, fillInIntent);
            // Return the remote views object.
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            Log.i(TAG, "getLoadingView()");
            // Returning null here gives the default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            Log.i(TAG, "getViewTypeCount()");
            // Every row uses the same carousel_slider layout, hence a single view type.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            Log.i(TAG, "getItemId()");
            // The position doubles as the ID; because the list never changes after construction,
            // reporting stable IDs holds.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds()");
            return true;
        }
    }

}
