package com.talmelia.appsellapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.talmelia.appsellapp.TalmeliaApplication;
import com.talmelia.appsellapp.R;
import com.talmelia.appsellapp.models.SocialObj;

import java.util.List;

public class SocialListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SocialObj> socialObjs;
    Context context;

    public SocialListAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setSocialObjs(List<SocialObj> socialObjs) {
        this.socialObjs = socialObjs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return socialObjs == null ? 0 : socialObjs.size();
    }

    @Override
    public Object getItem(int position) {
        return socialObjs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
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
            view = inflater.inflate(R.layout.item_list_social, parent, false);

            viewHolder.imageView = view.findViewById(R.id.imageView_SocialListAdapter);

            // We attach viewHolder as a tag to a view
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
            view = convertView;
        }

        String image = socialObjs.get(position).getButtonImage();

        TalmeliaApplication.getAssetsManager().setImageViewImage(viewHolder.imageView, image, context);

        final View finalView = view;
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //emulate click on the row
                if (parent != null && parent instanceof ListView) {
                    AdapterView.OnItemClickListener onItemClickListener = ((ListView) parent).getOnItemClickListener();
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(((ListView) parent), finalView, position, position);
                }
            }
        });

        return view;
    }

    private int getResourceIdByImageString(String imageName)
    {
        return context.getResources().getIdentifier(imageName.split("\\.")[0], "drawable", context.getPackageName());
    }

    class ViewHolder {
        ImageView imageView;
    }
}
