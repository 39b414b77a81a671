package ru.selbedex.mid.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.ui.fragment.InfoFragment;
import ru.selbedex.mid.ui.fragment.MapFragment;

public class InstitutionPagerAdapter extends FragmentStatePagerAdapter {

    private List<Institution> mInstitutions;

    private Fragment[] mFragments;

    public InstitutionPagerAdapter(FragmentManager fm, List<Institution> institutions) {
        super(fm);

        this.mInstitutions = institutions;
        // Both pages are created once here, and getItem always returns these same instances: page
        // 0 is the info list and page 1 is the map. instantiateItem puts in their place the pages
        // the pager restored after a recreation, so notifyFragments reaches the pages shown.
        mFragments = new Fragment[]{
                new InfoFragment(),
                new MapFragment()
        };
    }

    /**
     * Sends the same institution list to both pages. The map page gets null and 6.0f as its other
     * arguments.
     */
    public void notifyFragments(String title) {
        InfoFragment infoFragment = (InfoFragment) mFragments[0];
        infoFragment.update(mInstitutions, title);

        MapFragment mapFragment = (MapFragment) mFragments[1];
        mapFragment.update(mInstitutions, null, 6.0f);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mFragments[position] = (Fragment) super.instantiateItem(container, position);
        return mFragments[position];
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the map page title.
        if (position == 0) {
            return MyApp.getStringFromRes(R.string.by_list);

        } else {
            return MyApp.getStringFromRes(R.string.on_map);
        }
    }

}
