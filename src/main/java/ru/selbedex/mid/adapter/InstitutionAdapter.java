/*
 * Shows institutions as rows with a name and a distance text, inflating a fresh row for each
 * position. Both texts go through changeTextView, which hides the view rather than showing a blank
 * or a literal "null".
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Institution;

public class InstitutionAdapter extends BaseAdapter {

    private List<Institution> institutions;
    Context context;

    public InstitutionAdapter(Context context, List<Institution> institutions) {
        this.institutions = institutions;
        this.context = context;

    }

    // кол-во элементов
    @Override
    public int getCount() {
        return institutions.size();
    }

    // элемент по позиции
    @Override
    public Institution getItem(int position) {
        return institutions.get(position);
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Institution inst = getItem(position);

        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.institution_item, parent, false);

        TextView title = row.findViewById(R.id.text_title);
        changeTextView(title, inst.getName());
        TextView distance = row.findViewById(R.id.text_distance);
        changeTextView(distance, inst.getDistanceString());

        return row;
    }

    /**
     * Hides the view when the text is empty or reads "null" in any letter case. Every row is
     * inflated anew, so a view hidden here never carries over to another position.
     */
    private void changeTextView(TextView view, String text) {
        if (text.isEmpty() || text.equalsIgnoreCase("null"))
            view.setVisibility(View.GONE);
        else
            view.setText(text);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }
}
