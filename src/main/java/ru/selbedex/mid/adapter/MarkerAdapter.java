/*
 * Lists map markers by title, with an icon that tells route markers from plain points. A row is
 * inflated for each position, and the position doubles as the id.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import ru.selbedex.mid.R;

public class MarkerAdapter extends BaseAdapter {

    Context context;
    ArrayList<Marker> items;
    LayoutInflater lInflater;

    public MarkerAdapter(Context context, ArrayList<Marker> items) {
        this.items = items;
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return items.size();
    }

    // элемент по позиции
    @Override
    public Marker getItem(int position) {
        return items.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Marker marker = getItem(position);

        View view = lInflater.inflate(R.layout.marker_item_adapter, parent, false);

        TextView tv = view.findViewById(R.id.text1);
        tv.setText(marker.getTitle());

        ImageView imageView = view.findViewById(R.id.iconView);
        // The snippet sets the kind. "route" in any letter case picks the route icon, and anything
        // else, including a null snippet, picks the point icon.
        if(marker.getSnippet() != null && marker.getSnippet().equalsIgnoreCase("route")){

            imageView.setImageResource(R.drawable.map_route_icon);
        } else {
            imageView.setImageResource(R.drawable.map_point_icon);
        }

        return view;
    }

}
