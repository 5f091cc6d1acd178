/*
 * Pager adapter that keeps its pages as fragment instances in one list. setResources appends one
 * GifFragment per resource and refreshes the pager. Every page then reports POSITION_NONE, so the
 * pager rebuilds all of its pages from the list.
 */
package com.obteria.macyandlarry.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.fragment.GifFragment;

import java.util.ArrayList;
import java.util.List;

public class ResourceFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Public and only ever appended to; call clearFragments before setResources to replace the
     * pages rather than add to them.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    
    public ResourceFragmentAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity.getSupportFragmentManager());
    } 

    public void clearFragments() {
        fragments.clear();
    }
    
    public void addFragment(Fragment fragment){
        fragments.add(fragment);
    }
    
    public void setResources(List<VcomResourse> resources){
        for(VcomResourse resourse : resources) {
            addFragment(new GifFragment(resourse));
        }
        this.notifyDataSetChanged();
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so after notifyDataSetChanged the pager asks getItem
        // again for each position and shows the current list.
        return POSITION_NONE;
    }
    
    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

}
