/*
 * Callback that receives the News item the user tapped.
 */
package ru.selbedex.mid.ui.fragment;

import ru.selbedex.mid.db.model.news.News;

public interface NewsClickListener {
    void onClick(News news);
}
