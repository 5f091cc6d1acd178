/*
 * Turns a list of CategorysCF values into ViewPager pages, one per entry in list order. An entry
 * equal to ONLINE_FOLDER gives an OnlineFolderFragment titled cf_tab_online, and any other value
 * gives a CloudFolderFragment titled cf_tab_local. setData and clearData replace the list and
 * notify the pager, and getItemPosition always answers POSITION_NONE, so every page is dropped and
 * rebuilt through getItem after each change.
 */
package com.obteria.macyandlarry.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.cloudfolder.CloudFolderFragment;
import com.obteria.macyandlarry.activity.cloudfolder.OnlineFolderFragment;
import com.obteria.macyandlarry.entity.CategorysCF;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of 授课文件: the phone's files and the cloud's resources.
 */
public class CloudFolderPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentActivity activity;
    /**
     * setData copies the caller's entries in, so later edits to the caller's list reach the pager
     * only through another setData.
     */
    private final List<CategorysCF> categories = new ArrayList<CategorysCF>();

    public CloudFolderPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    public void clearData() {
        categories.clear();
        notifyDataSetChanged();
    }

    public void setData(List<CategorysCF> data) {
        categories.clear();
        categories.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment. For example, data [ONLINE_FOLDER, other] gives an
        // online page at 0 and a local page at 1.
        return categories.get(position) == CategorysCF.ONLINE_FOLDER ? new OnlineFolderFragment() : new CloudFolderFragment();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(categories.get(position) == CategorysCF.ONLINE_FOLDER
                ? R.string.cf_tab_online : R.string.cf_tab_local);
    }
}
