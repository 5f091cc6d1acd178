/*
 * Shows a portrait-only pager of guide pages with a circle page indicator. The number of pages
 * comes from one of two string resources, chosen by whether the current user is a teacher. The
 * "isSetting" and "type" extras are passed on to GuidePagerAdapter. When there are no extras or no
 * user, the page list stays empty. onCreate also starts loading ad info through AdInfoManager.
 */
package com.obteria.macyandlarry.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.GuidePagerAdapter;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.business.AdInfoManager;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class NavigateActivity extends BaseFragmentActivity {

    private GuidePagerAdapter adapter;
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private boolean isSetting;
    private String type;
    private List<Integer> pages = new ArrayList<Integer>();

    /**
     * Converts dp to pixels with the screen density, truncating toward zero; at density 1.5, 3 dp
     * gives 4.5, which becomes 4.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.act_navigate);
        // Despite its name, this method sets up the pager, its adapter and the indicator.
        notifyFragmentsStateNotSaved();
        AdInfoManager.getInstance().loadAdInfo(null);
    }

    private void notifyFragmentsStateNotSaved() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Pages load only when extras are present; otherwise isSetting stays false, type stays
        // null and the pager gets no pages.
        if (getIntent().getExtras() != null) {
            isSetting = getIntent().getExtras().getBoolean("isSetting", false);
            type = getIntent().getExtras().getString("type");
            loadPageNumbers();
        }

        adapter = new GuidePagerAdapter(this, isSetting, type);
        // ViewPager treats limits below 1 as 1, so the neighbouring pages are still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setFillColor(getResources().getColor(R.color.dot_pressed));
        indicator.setPageColor(getResources().getColor(com.valrivel.common.R.color.transparent));
        // Clears the adapter's pages and the pager's child views before handing over the new list.
        adapter.clearPages();
        viewPager.removeAllViews();
        adapter.setPages(pages);
    }

    /**
     * 加载引导页面的番号
     */
    private void loadPageNumbers() {
        User user = ProcessUtil.getUser(getApplicationContext());
        if (user != null) {
            if (user.isTeacher()) {
                // The resource must be a plain integer string, or Integer.valueOf throws
                // NumberFormatException; a value of "4" gives pages 0, 1, 2 and 3.
                int numm = Integer.valueOf(getString(R.string.navigate_page_teacher_num));
                for (int i = 0; i < numm; i++) {
                    pages.add(i);
                }
            } else {
                int numm = Integer.valueOf(getString(R.string.navigate_page_student_num));
                for (int i = 0; i < numm; i++) {
                    pages.add(i);
                }
            }
        }
    }

    private boolean isTeacherRole() {
        // True only when the "type" extra equals Init's teacher role string.
        return Init.getInstance().getRoleTeacher().equals(type);
    }
}
