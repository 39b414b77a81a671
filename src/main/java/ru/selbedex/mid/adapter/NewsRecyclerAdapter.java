/*
 * Shows News items as rows inflated from news_cell, each with a title, a formatted date and an
 * optional location line. Row taps go to the NewsClickListener. The adapter keeps the list
 * reference it is given, and reads from it on every count and bind. A non-empty country name set
 * on the adapter is shown in place of each item's own country name.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.News;
import ru.selbedex.mid.helper.Formatter;
import ru.selbedex.mid.ui.fragment.NewsClickListener;

public class NewsRecyclerAdapter extends RecyclerView.Adapter<NewsRecyclerAdapter.NewsViewHolder> {

    private Context mContext;

    private List<News> mItems;
    /**
     * When non-empty, this text goes in every row's location field. setCountryName does not
     * notify, so rows already bound keep their old text until they are bound again.
     */
    private String mCountryName;
    private NewsClickListener mClickListener;

    public NewsRecyclerAdapter(Context context, List<News> items, String countryName, NewsClickListener listener) {
        mContext = context;
        mItems = items;
        mCountryName = countryName;
        mClickListener = listener;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.news_cell, parent, false);
        return new NewsRecyclerAdapter.NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        // The position must be within mItems, because get() runs with no bounds check.
        holder.init(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    protected class NewsViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView date;
        private TextView location;
        private View rootView;

        public NewsViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            location = itemView.findViewById(R.id.location);
            rootView = itemView.findViewById(R.id.root_view);
        }


        public void init(final News item) {
            title.setText(item.getName());
            date.setText(Formatter.formateDate(item.getDate()));

            // The adapter-wide name wins first, then the item's own country name, and an empty one
            // hides the field. Each branch sets visibility explicitly because a recycled holder
            // may still carry the state of an earlier row.
            if (!TextUtils.isEmpty(mCountryName)) {
                location.setVisibility(View.VISIBLE);
                location.setText(mCountryName);
            } else {
                if (item.getCountryName().isEmpty()) {
                    location.setVisibility(View.GONE);
                } else {
                    location.setVisibility(View.VISIBLE);
                    location.setText(item.getCountryName());
                }
            }
            
            // The listener is replaced on every bind, so a recycled holder reports the item it
            // currently shows rather than the one it was created for.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onClick(item);
                }
            });

        }
    }

}
