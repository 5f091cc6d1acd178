/*
 * Shows the cached resource list as a pager of fragments. onCreate sets up the back button and
 * title through notifyFragmentsStateNotSaved, then builds a ResourceFragmentAdapter and attaches
 * it to the pager. loadResources then reads the "resourses" cache entry and passes its res_list to
 * showResources, or shows a warning toast when the entry is absent or empty. showResources needs
 * both adapter and viewPager, so initViewPager must run before loadResources.
 */
package com.obteria.macyandlarry.activity.messages;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.adapter.ResourceFragmentAdapter;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.VcomResourse;

import java.util.List;

public class GifActivity extends BaseFragmentActivity {

    private ViewPager        viewPager;
    private ResourceFragmentAdapter adapter;

    private void showResources(List<VcomResourse> resources) {
        // Drops the fragments and page views left from an earlier list before the adapter receives
        // the new one, then jumps back to the first page.
        adapter.clearFragments();
        viewPager.removeAllViews();
        adapter.setResources(resources);
        viewPager.setCurrentItem(0);
    }

    /**
     * Despite its name, this only shows the back button, makes it finish the activity, and sets
     * the title text.
     */
    private void notifyFragmentsStateNotSaved() {
        ImageButton btn_return = (ImageButton) findViewById(R.id.image_btn_left);
        btn_return.setVisibility(View.VISIBLE);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GifActivity.this.finish();
            }
        });
        TextView title_text = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title_text.setText("查看图片");
    }

    private void loadResources() {
        UxinApplication application = (UxinApplication) getApplicationContext();
        Object obj = application.getCache().get("resourses");
        if (obj != null) {
            ResDescription description = (ResDescription) obj;
            if (description != null && description.hasContent()) {
                showResources(description.res_list);
                // Returning here skips the no-resource warning, which is reached only when the
                // cache entry is missing or has no content.
                return;
            }
        }
        this.showToastResource(R.string.warning_no_resource);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new ResourceFragmentAdapter(this);
        // The support ViewPager raises a limit below 1 to its default of 1, so one neighbour page
        // on each side is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gif);
        notifyFragmentsStateNotSaved();
        initViewPager();
        loadResources();
    }
}
