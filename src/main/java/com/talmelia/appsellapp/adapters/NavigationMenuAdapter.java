package com.talmelia.appsellapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.models.SideMenu;

public class NavigationMenuAdapter extends BaseAdapter {

    private Context context;
    private SideMenu menu;

    public NavigationMenuAdapter(Context context, SideMenu menu)
    {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return menu.getListObjects().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;

        // A ViewHolder keeps references to childrens of list row layout in an extra
        // java object to which we can attach this references to a view as a tag.
        // This way we don't need to call expensive findViewById() for each child on every
        // getView() call. But we have to call findViewById() only when ViewHolder is newly
        // constructed (position > number of visible rows).
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            view = ((Activity)context).getLayoutInflater().inflate(R.layout.item_list_navigation_drawer, parent, false);

            viewHolder.titleText = view.findViewById(R.id.rowTitle_NavigationMenuAdapter);
            viewHolder.lineView = view.findViewById(R.id.lineView_NavigationMenuAdapter);

            // We attach viewHolder as a tag to a view
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
            view = convertView;
        }

        viewHolder.titleText.setText(menu.getListObjects().get(position).getTitle());
        viewHolder.titleText.setTextColor(menu.getListObjects().get(position).getColor());

        viewHolder.lineView.setBackgroundColor(menu.getSeparatorColor());

        if (position == getCount() - 1)
        {
            viewHolder.lineView.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.lineView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private class ViewHolder{
        TextView titleText;
        View lineView;
    }
}
