/*
 * Hosts the news tabs: a ViewPager fed by NewsPagerAdapter and linked to a TabLayout. It also
 * shows a badge with the number of news notifications, refreshed on every onStart. When started
 * with a non-zero newsItemId extra, it immediately opens NewsNotificationItemActivity for that
 * item. Results carrying the NEWS_COUNTRY_CHOOSE request code are forwarded to the fragment on the
 * first page.
 */
package ru.selbedex.mid.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.NewsPagerAdapter;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.fragment.NewsListFragment;

public class NewsActivity extends BaseActivity {

    private NewsPagerAdapter mNewsPagerAdapter;

    /**
     * Mirrors the fragment's request code so that results can be recognised here and forwarded.
     */
    public final int NEWS_COUNTRY_CHOOSE = NewsListFragment.NEWS_COUNTRY_CHOOSE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_news);
        super.onCreate(savedInstanceState);
        setTitle(R.string.news);
        initViewPager();
        // The extra defaults to 0 when absent, so only a real id opens the item screen.
        Integer newsItemId = getIntent().getIntExtra("newsItemId", 0);
        if (newsItemId != 0)
            startActivityForResult(
                    new Intent(this, NewsNotificationItemActivity.class)
                            .putExtra("newsItemId", newsItemId), 1);

    }


    private void initViewPager() {
        ViewPager viewPager = findViewById(R.id.news_viewpager);
        TabLayout tabLayout = findViewById(R.id.news_tab_layout);
        mNewsPagerAdapter = new NewsPagerAdapter(this.getSupportFragmentManager());

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(mNewsPagerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateBallunNotification();
    }

    public void updateBallunNotification() {
        // Shows the badge with the count, so 3 notifications display "3"; a count of zero or less
        // hides the badge.
        long count = NewsNotification.getNumberOfNewsNotifications();

        if (count > 0) {
            findViewById(R.id.counter).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.counter)).setText(String.valueOf(count));
        } else findViewById(R.id.counter).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The country-choice result is handed to the fragment at page 0; any other request code
        // goes to the default handling.
        if (requestCode == NEWS_COUNTRY_CHOOSE) {
            mNewsPagerAdapter.getItem(0).onActivityResult(requestCode, resultCode, data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
