/*
 * Backs a view pager with two parallel lists, the pages and their tab titles, both filled by
 * addFragment. getItem, getPageTitle and getCount read those lists at the same position, so every
 * page must be added before the pager asks for it.
 */
package com.ixvovio.productivitytimer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pages of MainActivity's view pager in the order they are added, with the title each
 * tab shows.
 */
public class SectionsPageAdapter extends FragmentPagerAdapter {

    /**
     * Kept in step with fragmentTitleList: index i in both lists is page i, in the order
     * addFragment was called.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentTitleList = new ArrayList<>();

    public SectionsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position past the last added page throws IndexOutOfBoundsException from the list.
        return fragmentTitleList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
