/*
 * Feeds a filterable ListView of cities. It keeps the full list and the list currently shown,
 * which start as the same instance. getFilter builds a Filter that matches the query against the
 * full list and then swaps in the result as the shown list before refreshing. Rows reuse recycled
 * views through a small holder.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.City;

public class CityAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Full list; the filter always searches this one, so narrowing a query never loses cities.
     */
    private List<City> mCityList;
    /**
     * The list that getCount, getItem and getView read; it is replaced whenever the filter
     * publishes results.
     */
    private List<City> mFilteredCityList;

    public CityAdapter(Context context, List<City> cityList) {
        this.mContext = context;
        this.mCityList = cityList;
        this.mFilteredCityList = cityList;

        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mFilteredCityList.size();
    }

    @Override
    public City getItem(int i) {
        return mFilteredCityList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the city's own id, so a city keeps the same id whatever position it has after
        // filtering.
        return getItem(i).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityHolder holder;
        City city = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_city_list_item, parent, false);
            holder = new CityHolder();
            holder.city = convertView.findViewById(R.id.item_text);
            convertView.setTag(holder);
        } else {
            holder = (CityHolder) convertView.getTag();
        }

        holder.city.setText(city.getName());
        // Turns 12 dp into pixels: at density 2.0 this is 24 px above and below the text.
        int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        holder.city.setPadding(0, padding, 0, padding);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query restores the full list.
                if (constraint != null && constraint.length() != 0) {
                    List<City> tempList = new ArrayList<>();
                    // keep cities having a word that starts with the query
                    for (City city : mCityList) {
                        // Both sides are lowercased, and the \b ties the quoted query to the start
                        // of a word: "york" matches "new york" but "ork" does not. Pattern.quote
                        // makes characters such as "." or "(" in the query literal.
                        if (Pattern.compile(".*\\b" + Pattern.quote(constraint.toString().toLowerCase()) + ".*", Pattern.DOTALL).matcher(city.getName().toLowerCase()).matches()) {
                            tempList.add(city);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    filterResults.values = mCityList;
                    filterResults.count = mCityList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced and every row is redrawn.
                mFilteredCityList = (ArrayList<City>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Caches the row's TextView in the view's tag so findViewById runs only once for each inflated
     * row.
     */
    private static class CityHolder {
        TextView city;
    }
}
