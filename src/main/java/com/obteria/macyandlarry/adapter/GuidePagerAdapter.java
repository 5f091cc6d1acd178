/*
 * Builds guide pages from a list of page numbers. Each page is a SplashFragment made from its
 * number plus the isSetting and type fixed at construction. setPages replaces the list and
 * clearPages empties it, and each then notifies the pager.
 */
package com.obteria.macyandlarry.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.obteria.macyandlarry.fragment.SplashFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One SplashFragment per guide page number.
 */
public class GuidePagerAdapter extends FragmentPagerAdapter {
    private final boolean isSetting;
    private final String type;
    private final List<Integer> pages = new ArrayList<Integer>();

    public GuidePagerAdapter(FragmentActivity activity, boolean isSetting, String type) {
        super(activity.getSupportFragmentManager());
        this.isSetting = isSetting;
        this.type = type;
    }

    public void clearPages() {
        pages.clear();
        notifyDataSetChanged();
    }

    public void setPages(List<Integer> pageNumbers) {
        pages.clear();
        pages.addAll(pageNumbers);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter keeps the fragment it created for a position and reattaches it, so
        // getItem runs only the first time that position is shown.
        return SplashFragment.newInstance(pages.get(position), isSetting, type);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
