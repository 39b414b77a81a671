/*
 * Feeds a filterable ListView of countries in one of two modes chosen by type. In type 1, a
 * country that is downloaded and not new shows a download icon and no checkbox. Every other
 * country shows a checkbox tied to its selected flag, and user changes adjust the counter kept in
 * InformationCountryActivity. In any other type, each row is a new CountryCellLayout given this
 * adapter and the country. The filter searches items for word-start matches and swaps the shown
 * list, filteredItems.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.extentions.CountryCellLayout;
import ru.selbedex.mid.ui.information.InformationCountryActivity;

public class CountryAdapter extends BaseAdapter implements Filterable {

    /**
     * Full list, never changed by filtering; public, so it can be read or replaced from outside.
     */
    public List<Country> items;
    /**
     * The list shown; it starts as the same instance as items and is replaced by publishResults.
     */
    public List<Country> filteredItems;
    Context context;
    LayoutInflater lInflater;
    int type;
    /**
     * Overwritten on every getView in the non-checkbox mode, so it holds the country drawn last.
     */
    Country item;

    public CountryAdapter(Context context, List<Country> objects, int type) {
        items = objects;
        this.filteredItems = objects;
        this.context = context;
        this.type = type;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return filteredItems.size();
    }

    public Country getItem(int position) {
        return filteredItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Only this mode reuses convertView; the other mode inflates a new cell on every call.
        if (type == 1) {
            if (view == null) {
                view = lInflater.inflate(R.layout.country_adapter, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.text = view.findViewById(R.id.text1);
                viewHolder.checkbox = view.findViewById(R.id.checkBox);
                viewHolder.imageDownload = view.findViewById(R.id.imageDownload);
                viewHolder.imageNew = view.findViewById(R.id.imageNew);
                // Attached once per inflated row; it finds the current country through the
                // checkbox tag, so it keeps working after the row is rebound.
                viewHolder.checkbox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (buttonView.getVisibility() == View.VISIBLE) {
                                    Country element = (Country) viewHolder.checkbox.getTag();
                                    // Binding sets the box to the country's own state; only a change counts.
                                    if (element.isSelected() == isChecked) return;
                                    // Only reached when the box is visible and its state differs
                                    // from the country's flag.
                                    element.setSelected(buttonView.isChecked());
                                } else {
                                    // Not a change of the selection: the counter stays.
                                    buttonView.setChecked(false);
                                    return;
                                }
                                // The counter follows the user's changes.
                                if (context instanceof InformationCountryActivity) {
                                    if (isChecked) {
                                        InformationCountryActivity.checkedInc();
                                    } else {
                                        InformationCountryActivity.checkedDec();
                                    }
                                }
                            }
                        });
                view.setTag(viewHolder);
                // The tag is set before setChecked further down, so the listener already sees this
                // row's country when binding fires it.
                viewHolder.checkbox.setTag(filteredItems.get(position));
            } else {
                ((ViewHolder) view.getTag()).checkbox.setTag(filteredItems.get(position));
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.text.setText(filteredItems.get(position).getName());

            // For example, a downloaded country that is also new still gets the checkbox; only
            // downloaded and not new gives the icon, and the two branches set clickable, focusable
            // and enabled in opposite ways.
            if (filteredItems.get(position).isDownload() && !filteredItems.get(position).isNew()) {
                view.setClickable(true);
                view.setFocusable(true);
                view.setEnabled(true);
                viewHolder.checkbox.setVisibility(View.GONE);
                viewHolder.imageDownload.setVisibility(View.VISIBLE);
            } else {
                view.setClickable(false);
                view.setFocusable(false);
                view.setEnabled(false);
                viewHolder.checkbox.setVisibility(View.VISIBLE);
                viewHolder.imageDownload.setVisibility(View.GONE);
            }
            // Checked once the box shows or hides for this country, not for the row's previous one.
            viewHolder.checkbox.setChecked(filteredItems.get(position)
                    .isSelected());
            // The "new" marker is always hidden in this mode.
            viewHolder.imageNew.setVisibility(View.GONE);
            return view;
        } else {
            item = getItem(position);
            CountryCellLayout cell = (CountryCellLayout) lInflater.inflate(R.layout.country_download_adapter, null);
            // The cell gets a reference to this adapter along with the country and its position.
            cell.setAdapter(this);
            cell.setCountry(item, position);
            return cell;
        }
    }

    static class ViewHolder {
        protected TextView text;
        protected CheckBox checkbox;
        protected ImageView imageDownload;
        protected ImageView imageNew;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // As for cities, a null or empty query brings back the full list.
                if (constraint != null && constraint.length() != 0) {
                    List<Country> tempList = new ArrayList<>();
                    // keep countries having a word that starts with the query
                    for (Country country : items) {
                        // Same word-start rule: "land" matches "new land" but "and" does not; the
                        // query is quoted, so regex characters match literally.
                        if (Pattern.compile(".*\\b" + Pattern.quote(constraint.toString().toLowerCase()) + ".*", Pattern.DOTALL).matcher(country.getName().toLowerCase()).matches()) {
                            tempList.add(country);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    filterResults.values = items;
                    filterResults.count = items.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast covers both cases in performFiltering: the new filtered list or the
                // full list items.
                filteredItems = (List<Country>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
