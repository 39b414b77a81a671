/*
 * Supplies a two-page fragment pager with the news list and the emergency notifications. Both
 * fragments live in one fixed array built with the adapter, and their page titles come from string
 * resources.
 */
package ru.selbedex.mid.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.ui.fragment.NewsListFragment;
import ru.selbedex.mid.ui.fragment.NewsNotificationFragment;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Created once, so getItem returns the shown instances: page 0 the news list, page 1 the
     * emergency notifications.
     */
    private final Fragment[] mFragments = {
            new NewsListFragment(),
            new NewsNotificationFragment()
    };

    public NewsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // getCount bounds the positions the pager asks for; any other index throws
        // ArrayIndexOutOfBoundsException.
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every position other than 0 gets the emergency title, so a third page in mFragments
        // would also need its own case here.
        return MyApp.getStringFromRes(position == 0 ? R.string.news : R.string.emergency_information);
    }
}
