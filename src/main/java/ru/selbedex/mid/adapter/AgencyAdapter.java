/*
 * Feeds a ListView from a list of agencies, where each item is drawn as one of two kinds of row.
 * Items whose type equals the activity's SUBTITLE_TYPE become header rows that show only the name.
 * All others become AgencyCell views filled through setAgency. Row ids are simply positions, and
 * the adapter keeps the caller's list itself rather than a copy.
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
import ru.selbedex.mid.db.model.news.Agency;
import ru.selbedex.mid.extentions.AgencyCell;
import ru.selbedex.mid.ui.news.NewsAgencyActivity;

public class AgencyAdapter extends BaseAdapter {

    List<Agency> items;
    Context context;
    LayoutInflater lInflater;

    public AgencyAdapter(Context context, List<Agency> objects) {
        items = objects;
        this.context = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Agency getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored and a fresh row is inflated on every call, so a header view is never
     * reused as a cell or the other way round.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Agency item = getItem(position);

        // section header row
        if (item.getType() == NewsAgencyActivity.SUBTITLE_TYPE) {
            View layout = lInflater.inflate(R.layout.news_agency_header_cell, null);
            TextView textView = layout.findViewById(R.id.textView);
            textView.setText(item.getName());
            return layout;
        }

        // The cast relies on the root of news_agency_cell being an AgencyCell; any other root
        // throws ClassCastException here.
        AgencyCell cell = (AgencyCell) lInflater.inflate(R.layout.news_agency_cell, null);
        cell.setAgency(item);

        return cell;
    }
}
