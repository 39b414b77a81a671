/*
 * Lists countries by name and narrows them as the user types. The constructor keeps the full list
 * in countryList and points filteredItems at that same list. Every count, item and row read goes
 * through filteredItems. The Filter from getFilter matches against countryList on a worker thread.
 * Its publishResults then swaps the result into filteredItems and redraws, so countryList itself
 * is never changed.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountrySimple;

public class CountrySimpleAdapter extends BaseAdapter implements Filterable {

    private Context context;

    private List<CountrySimple> countryList;
    /**
     * The rows actually shown. This is the same list reference as countryList until a filter
     * result is published.
     */
    private List<CountrySimple> filteredItems;

    LayoutInflater lInflater;

    public CountrySimpleAdapter(Context context, List<CountrySimple> countryList) {
        this.countryList = countryList;
        this.filteredItems = countryList;

        this.context = context;
        this.lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return filteredItems.size();
    }

    // элемент по позиции
    @Override
    public CountrySimple getItem(int position) {
        return filteredItems.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Uses the country's own id, not its position, so an item keeps its id when filtering
        // moves it to another row.
        return getItem(position).getId();
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountrySimple country = getItem(position);

        View row = lInflater.inflate(R.layout.country_simple_adapter, parent, false);

        TextView tv = row.findViewById(R.id.text1);
        tv.setText(country.getName());

        // Converts 12 dp to pixels for the top and bottom padding. At density 2.0 this gives 24
        // px.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 12.0f);
        tv.setPadding(0, padding, 0, padding);


        return row;
    }


    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. It only reads countryList and only writes
        // filteredItems.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                // A null or empty query skips matching and brings back the full list.
                if (constraint != null && constraint.length() != 0) {
                    String query = constraint.toString();
                    // создаём коллекцию для заполнения отфильтрованными данными
                    List<CountrySimple> filteredList = new ArrayList<>();
                    //заполняем список
                    for (CountrySimple countrySimple : countryList) {
                        // the typed text is matched literally at the start of a word
                        Pattern pattern = Pattern.compile(".*\\b" + Pattern.quote(query.toLowerCase()) + ".*", Pattern.DOTALL);
                        // Both sides are lower-cased and the whole name must match, so the quoted
                        // query has to start right after a word boundary. For example, "zea"
                        // matches "New Zealand", while "land" does not, because it sits inside a
                        // word.
                        Matcher matcher = pattern.matcher(countrySimple.getName().toLowerCase());
                        if (matcher.matches())
                            filteredList.add(countrySimple);
                    }
                    //присваиваем отфильтрованные данные
                    results.values = filteredList;
                    results.count = filteredList.size();
                } else {
                    results.values = countryList;
                    results.count = countryList.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //Обновляем адаптер
                filteredItems = (ArrayList<CountrySimple>) results.values;
                // Makes the attached list read getCount and getItem again, now from the new
                // filteredItems.
                notifyDataSetChanged();
            }
        };
    }
}
