/*
 * Shows a set of images, read from the application-wide cache, in a swipeable pager. onCreate
 * inflates the layout, wires the back button and title, finds the pager and then loads the cached
 * resources. When the cache holds a ResDescription with content, an ImagePagerAdapter over its
 * res_list is attached and the first page is shown. Otherwise the pager is left without an adapter
 * and nothing is shown.
 */
package com.obteria.macyandlarry.activity.messages;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.ImagePagerAdapter;
import com.obteria.macyandlarry.entity.ResDescription;

public class GalleryActivity extends BaseActivity {

    private ViewPager viewPager;
    private ImagePagerAdapter adapter;

    protected void initTitleBar(){
        ImageButton btn_return = (ImageButton) findViewById(R.id.image_btn_left);
        btn_return.setVisibility(View.VISIBLE);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryActivity.this.finish();
            }
        });
        // The title id comes from a different module's R class than the button id, but both are
        // looked up in the layout set in onCreate.
        TextView title_text = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title_text.setText("查看图片");
    }

    private void initViewPager() {
        viewPager = (ViewPager)findViewById(R.id.pic_pager);
    }

    private void loadResources() {
        UxinApplication application = (UxinApplication) getApplicationContext();
        // A lookup under any other key spelling returns null, which leaves the pager empty.
        Object obj = application.getCache().get("resourses");
        if (obj != null) {
            ResDescription description = (ResDescription) obj;
            if (description != null && description.hasContent()) {
                adapter = new ImagePagerAdapter(this.getContext(), description.res_list);
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery);
        initTitleBar();
        initViewPager();
        // Must run after initViewPager, because loadResources dereferences viewPager.
        loadResources();
    }
}
