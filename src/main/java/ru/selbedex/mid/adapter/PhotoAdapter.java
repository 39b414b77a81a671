/*
 * Gives an AdapterView one view per Photo in the list. An item flagged as default gets the
 * photos_item_default layout. Any other item gets the photos_item layout with its bitmap set on
 * the image view.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Photo;

public class PhotoAdapter extends BaseAdapter {
    private ArrayList<Photo> photos;

    public PhotoAdapter(Context context, ArrayList<Photo> photos) {
        this.photos = photos;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private LayoutInflater lInflater;

    @Override
    public int getCount() {
        // Every call reads the list kept by reference, so outside changes show on the next
        // refresh.
        return photos.size();
    }

    @Override
    public Photo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids are not stable once items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        // A new view is inflated on every call and convertView is ignored, so a reused view never
        // shows the wrong layout for its item.
        if (getItem(position).isDefault()) {
            itemView = lInflater.inflate(R.layout.photos_item_default, parent, false);
        } else {
            itemView = lInflater.inflate(R.layout.photos_item, parent, false);
            ((ImageView) itemView.findViewById(R.id.imageView)).setImageBitmap(photos.get(position).getPhoto());
        }
        return itemView;
    }
}
