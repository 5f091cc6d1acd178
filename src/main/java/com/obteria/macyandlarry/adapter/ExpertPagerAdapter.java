/*
 * Builds one NewestFragment page per entry of a category-to-messages map, and titles each page
 * with the category's getTitle. categories and pages are parallel lists: index i of each comes
 * from the same map entry, so getPageTitle and getItem always agree. setPages appends to both
 * lists, and clearPages empties both, before notifying the pager.
 */
package com.obteria.macyandlarry.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obteria.macyandlarry.entity.Categorys;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.fragment.NewestFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 专家推荐：每个分类一页
 */
public class ExpertPagerAdapter extends FragmentStatePagerAdapter {
    private List<Categorys> categories = new ArrayList<Categorys>();
    private List<Fragment> pages = new ArrayList<Fragment>();

    public ExpertPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
    }

    public void clearPages() {
        categories.clear();
        pages.clear();
        notifyDataSetChanged();
    }

    /** 按 Map 的顺序建页 */
    public void setPages(Map<Categorys, List<Message>> categoryMessages) {
        // setPages appends and does not clear first. Calling it twice without clearPages shows
        // both sets of pages.
        for (Map.Entry<Categorys, List<Message>> entry : categoryMessages.entrySet()) {
            // A null message list becomes an empty one, so every category still gets a page.
            List<Message> messages = entry.getValue() == null ? new ArrayList<Message>() : entry.getValue();
            categories.add(entry.getKey());
            // pages.size() is read before the add, so it is the new page's index: the third entry
            // gets 2.
            pages.add(new NewestFragment(entry.getKey(), messages, pages.size()));
        }
        notifyDataSetChanged();
    }

    /** 清空后重建时不复用旧页 */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getTitle();
    }
}
