/*
 * Callback through which a list reports the tapped news notification.
 */
package ru.selbedex.mid.ui.fragment;

import ru.selbedex.mid.db.model.news.NewsNotification;

public interface NewsNotificationClickListener {
    public void onClick(NewsNotification newsNotification);
}
