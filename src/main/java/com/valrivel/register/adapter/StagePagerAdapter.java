/*
 * One SchoolFragment page per StuStage, in the order of the given list. setSchools merges loaded
 * school lists by stage, and clearSchools empties them and also the shared selection. Both then
 * redraw, and getItemPosition forces every page to be rebuilt so each new fragment gets its
 * stage's current list. The chosen school is held in the static SchoolAdapter.selectedSchool,
 * which getSelectedSchool reads.
 */
package com.valrivel.register.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obteria.macyandlarry.fragment.SchoolFragment;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SchoolFragment page per study stage, titled with the stage name.
 */
public class StagePagerAdapter extends FragmentStatePagerAdapter {
    private final List<StuStage> stages;
    /**
     * A stage with no loaded schools has no entry, so getItem passes null as its list.
     */
    private final Map<StuStage, List<School>> schools = new HashMap<StuStage, List<School>>();

    public StagePagerAdapter(FragmentActivity activity, List<StuStage> stages) {
        super(activity.getSupportFragmentManager());
        this.stages = stages;
    }

    public void setSchools(Map<StuStage, List<School>> stageSchools) {
        // Merges rather than replaces: a stage missing from the new map keeps its earlier list.
        schools.putAll(stageSchools);
        notifyDataSetChanged();
    }

    public void clearSchools() {
        schools.clear();
        // Also resets the shared selection, so a school from the old data cannot stay chosen.
        SchoolAdapter.selectedSchool = null;
        notifyDataSetChanged();
    }

    public School getSelectedSchool() {
        return SchoolAdapter.selectedSchool;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a fresh fragment each time, with the list currently held for that stage.
        StuStage stage = stages.get(position);
        return new SchoolFragment(stage, schools.get(stage));
    }

    /**
     * Every page is made again when the schools change, so that it shows them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return stages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return stages.get(position).getName();
    }
}
