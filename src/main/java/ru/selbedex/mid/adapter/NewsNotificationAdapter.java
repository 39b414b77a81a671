/*
 * Shows news notifications in a RecyclerView, each cell with a title and a formatted date. Unread
 * ones are drawn in bold. Clicking an unread cell marks it as read in the shared list and redraws
 * that cell. Every click then passes the notification to the click listener.
 */
package ru.selbedex.mid.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.helper.Formatter;
import ru.selbedex.mid.ui.fragment.NewsNotificationClickListener;

public class NewsNotificationAdapter extends RecyclerView.Adapter<NewsNotificationAdapter.NewsNotificationViewHolder> {

    private Context context;

    private List<NewsNotification> items;

    private LayoutInflater lInflater;
    private NewsNotificationClickListener mClickListener;

    public NewsNotificationAdapter(Context context, List<NewsNotification> items, NewsNotificationClickListener listener) {
        this.items = items;
        this.context = context;
        lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mClickListener = listener;
    }

    @Override
    public NewsNotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = lInflater.inflate(R.layout.news_notification_cell, parent, false);
        return new NewsNotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsNotificationViewHolder holder, int position) {
        // Passes the position as well, since the click handler needs it to update and redraw this
        // cell.
        holder.init(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class NewsNotificationViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private TextView tvDate;
        private View rootView;

        public NewsNotificationViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.title);
            tvDate = itemView.findViewById(R.id.date);
            rootView = itemView.findViewById(R.id.root_view);

        }

        /**
         * Sets every visual state on each bind, because a recycled holder may still show the
         * previous item's text and typeface.
         */
        public void init(NewsNotification item, int position) {
            tvTitle.setText(item.getName());
            tvDate.setText(Formatter.formateDate(item.getDate()));

            // unread notifications are shown in bold
            if (item.getStatus() == NewsNotification.STATUS_NEW) {
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvDate.setTypeface(null, Typeface.BOLD);
            } else {
                // The normal typeface must be set explicitly, or a holder last bound to an unread
                // item would stay bold.
                tvTitle.setTypeface(null, Typeface.NORMAL);
                tvDate.setTypeface(null, Typeface.NORMAL);
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status changes in the list before notifyItemChanged, so the rebind sees
                    // it as read and draws normal type. Items that are already read go straight to
                    // the listener.
                    if (item.getStatus() == NewsNotification.STATUS_NEW) {
                        items.get(position).setStatus(NewsNotification.STATUS_OLD);
                        notifyItemChanged(position);
                    }

                    mClickListener.onClick(item);
                }
            });
        }
    }

}
