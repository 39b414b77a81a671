/*
 * Shows a list of IItem entries, each as a name with an optional icon and an optional second line.
 * A row is inflated anew for each position. changeData replaces the whole list, after which the
 * attached view redraws from the new one.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.IItem;

public class ItemsAdapter extends BaseAdapter {

    Context context;
    List<IItem> items;
    LayoutInflater lInflater;

    public ItemsAdapter(Context context, List<IItem> items) {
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
    public IItem getItem(int position) {
        return items.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps in the new list reference and asks the attached view to redraw from it.
     */
    public void changeData(ArrayList<IItem> items){
        this.items = items;
        this.notifyDataSetChanged();
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IItem item = getItem(position);

        View view = lInflater.inflate(R.layout.items_adapter, parent, false);

        TextView text1 = view.findViewById(R.id.text1);
        text1.setText(item.getName());

        ImageView imageView = view.findViewById(R.id.iconView);
        // An icon id of zero or below means the item has no icon, so the image view is removed
        // from the layout.
        if (item.getIconId() > 0)
            imageView.setImageResource(item.getIconId());
        else
            imageView.setVisibility(View.GONE);

        TextView subtext = view.findViewById(R.id.subtext);
        // A null or empty subtext removes the second line. Otherwise the text is set and the line
        // made visible.
        if (TextUtils.isEmpty(item.getSubText()))
            subtext.setVisibility(View.GONE);
        else {
            subtext.setText(item.getSubText());
            subtext.setVisibility(View.VISIBLE);
        }

        return view;
    }

}
