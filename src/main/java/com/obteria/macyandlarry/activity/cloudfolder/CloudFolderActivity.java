/*
 * Shows the cloud folder categories as tabbed pages in a ViewPager. onCreate first sets up the
 * title bar and tab strip, then builds the pager and adapter and starts an AsyncTask. That task
 * fills the shared categories list from categoryTypes. Its onPostExecute hands the list to the
 * adapter, binds the tab strip and selects initialPage. initViews must run before
 * notifyFragmentsStateNotSaved because showCategories uses tabStrip.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.CloudFolderPagerAdapter;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.entity.CategorysCF;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.obteria.macyandlarry.widget.indicator.PagerSlidingTabStrip;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CloudFolderActivity extends BaseFragmentActivity {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private Context activityContext;

    private WifiHostBiz wifiHostBiz;
    /**
     * Index 0 selects the first entry of categoryTypes, LOCAL_FOLDER.
     */
    private int initialPage = 0;//页面初始页
    private List<CategorysCF> categories = new ArrayList<CategorysCF>();
    private CloudFolderPagerAdapter pagerAdapter;
    /**
     * Array order sets tab order: LOCAL_FOLDER is tab 0 and ONLINE_FOLDER is tab 1.
     */
    public static CategorysCF[] categoryTypes = {
            CategorysCF.LOCAL_FOLDER,
            CategorysCF.ONLINE_FOLDER
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_folder);
        activityContext = this;

        //初始化控件
        initViews();

        notifyFragmentsStateNotSaved();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected class LoadCategoriesTask extends AsyncTask<Void, Void, List<CategorysCF>> {

        @Override
        protected List<CategorysCF> doInBackground(Void... params) {
            // Refills the activity's own list on a worker thread and returns that same list
            // object, so onPostExecute receives the field itself.
            categories.clear();
            for (CategorysCF category : categoryTypes) {
                categories.add(category);
            }
            return categories;
        }

        protected void showCategories(List<CategorysCF> data) {
            // Clearing the adapter and the pager's child views before setData drops pages from any
            // earlier load.
            pagerAdapter.clearData();
            viewPager.removeAllViews();
            pagerAdapter.setData(data);
            // Bound after setData so the strip builds its tabs from the new page count.
            tabStrip.setViewPager(viewPager);
            viewPager.setCurrentItem(initialPage);
        }


        @Override
        protected void onPostExecute(List<CategorysCF> result) {
            // Runs on the main thread, where the view changes in showCategories must happen.
            showCategories(result);
        }

    }

    /**
     * 初始化ViewPager并加载分类
     */
    private void notifyFragmentsStateNotSaved() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new CloudFolderPagerAdapter(CloudFolderActivity.this);
        // ViewPager raises limits below 1 to 1, so one neighbouring page is still kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        loadCategories();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Any failing lookup is printed and the rest is skipped, which can leave tabStrip null.
        try {
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("授课文件");
            findViewById(R.id.image_btn_left).setVisibility(View.VISIBLE);
            findViewById(R.id.image_btn_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });
            tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab_indicator);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadCategories() {
        new LoadCategoriesTask().execute();
    }

    private void closeActivity() {
        finish();
    }

}
