package com.talmelia.appsellapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.models.DataObj;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DataObj> dataObjs;

    public CategoryAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
    }

    public void setDataObjs(List<DataObj> dataObjs) {
        this.dataObjs = dataObjs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataObjs == null ? 0 : dataObjs.size();
    }

    @Override
    public Object getItem(int position) {
        return dataObjs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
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
            view = inflater.inflate(R.layout.item_menu_list, parent, false);

            viewHolder.data = view.findViewById(R.id.dataText_MenuListAdapter);
            viewHolder.lineView = view.findViewById(R.id.lineView_MenuListAdapter);

            // We attach viewHolder as a tag to a view
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
            view = convertView;
        }

        viewHolder.data.setText(dataObjs.get(position).getName());

        return view;
    }

    class ViewHolder {
        TextView data;
        View lineView;
    }
}
