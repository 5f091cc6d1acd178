/*
 * Builds a tabbed page entirely from JSON passed in the "data" intent extra: a title, a menu row,
 * an optional image banner, and tabs that each carry a page URL shown in one SyncLearnWebFragment.
 * onCreate parses the extra through notifyFragmentsStateNotSaved, which calls initTabs only when
 * at least one tab is present. Tab taps and String events from EventBus both move the selection
 * and load that tab's URL into the same fragment. The activity is registered on EventBus and flags
 * Init.hasCreatedSyncLearn from onCreate to onDestroy, and a close event finishes it only while it
 * is paused.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.adapter.SyncLearnTabAdapter;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.business.event.SyncLearnCloseEvent;
import com.obteria.macyandlarry.entity.SyncLearnTabEntity;
import com.obteria.macyandlarry.fragment.SyncLearnWebFragment;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLearnActivity extends BaseFragmentActivity implements View.OnClickListener
{
    HorizontalListView tabList;
    List<SyncLearnTabEntity> tabEntities;
    SyncLearnTabAdapter tabAdapter;
    SyncLearnWebFragment webFragment;
    /**
     * Index into tabEntities of the highlighted tab. It starts at 0, so the first tab is marked
     * selected when parsed.
     */
    int selectedIndex = 0;
    
    public static final String ACTIVITY_CLASS_NAME =  "com.obteria.macyandlarry.activity.SyncLearnActivity";
    
    String menuClickUrl;
    String imageClickUrl;
    /**
     * Set false in onPause and true in onResume, so close events are ignored while the page is in
     * the foreground.
     */
    boolean resumed = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sync_learn);
        // Must come after setContentView because it looks up views in the layout.
        notifyFragmentsStateNotSaved();

        EventBus.getDefault().register(this);
        Init.getInstance().hasCreatedSyncLearn = true;
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Init.getInstance().hasCreatedSyncLearn = false;
    }
    
    /**
     * The selection handler clears the old tab's flag before setting the new one, so only one tab
     * stays highlighted. A fragment commit is scheduled rather than done at once, so the first
     * tab's URL is handed straight to the fragment instance with setUrl.
     */
    private void initTabs(List<SyncLearnTabEntity> tabs)
    {
        tabList = (HorizontalListView)findViewById(R.id.tab_list);
        tabAdapter = new SyncLearnTabAdapter(this, tabs);
        tabList.setAdapter(tabAdapter);
        
        tabAdapter.setOnTabSelectedListener(new SyncLearnTabAdapter.OnTabSelectedListener(){
            
            @Override
            public void onTabSelected(int position)
            {
                tabEntities.get(selectedIndex).setSelected(false);
                tabEntities.get(position).setSelected(true);
                selectedIndex = position;
                tabAdapter.notifyDataSetChanged();
                webFragment.loadUrl2(tabEntities.get(position).getPageUrl());
            }
            
        });
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        webFragment = new SyncLearnWebFragment();
        transaction.add(R.id.web_container_layout, webFragment);
        transaction.commit();
        webFragment.setUrl(tabs.get(0).getPageUrl());
    }

    @Override
    public void onClick(View v)
    {
        Bundle bundle = new Bundle();
        switch (v.getId())
        {
        case R.id.right_title_tv:
            String url;
            // Adds studentId with "&" when the URL already has a query and with "?" otherwise. For
            // example, "page" becomes "page?studentId=42" and "page?a=1" becomes
            // "page?a=1&studentId=42".
            if(menuClickUrl.contains("?")){
                url = menuClickUrl + ("&studentId="+ProcessUtil.getUser(this).getUserId());
            }else{
                url = menuClickUrl + ("?studentId="+ProcessUtil.getUser(this).getUserId());
            }
            bundle.putString("url", url);
            launchActivity(UXinPublicWebActivity.class, bundle);
            break;

        case R.id.img_area_container:
            bundle.putString("url", imageClickUrl);
            launchActivity(UXinPublicWebActivity.class, bundle);
            break;
        case R.id.image_btn_left:
            finish();
            break;
        default:
            break;
        }
    }
    
    private void notifyFragmentsStateNotSaved()
    {
        ImageButton imageBtnLeft = (ImageButton) findViewById(R.id.image_btn_left);
        imageBtnLeft.setVisibility(View.VISIBLE);
        imageBtnLeft.setOnClickListener(this);
        String dataStr = getIntent().getStringExtra("data");
        // Without the extra, only the back button is set up.
        if(dataStr == null){
            return;
        }
        // Any missing key throws JSONException and stops parsing at that point, so the later
        // sections keep their layout defaults and no tabs are built.
        try
        {
            JSONObject jObject = new JSONObject(dataStr);
            ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(jObject.getString("pageTitle"));
            
            JSONObject menuJsonObject = jObject.getJSONObject("menuArea");
            ((TextView)findViewById(R.id.left_title_tv)).setText(menuJsonObject.getString("leftTitle"));
            TextView textView = (TextView)findViewById(R.id.right_title_tv);
            textView.setText(menuJsonObject.getString("rightTitle"));
            menuClickUrl = menuJsonObject.getString("menuClickUrl");
            // A click handler is attached only when a URL was given, so an empty URL leaves the
            // title inert.
            if(!StringUtil.isEmpty(menuClickUrl)){
                textView.setOnClickListener(this);
            }
            
            JSONObject imageJsonObject = jObject.getJSONObject("ImageArea");
            int isContainer = imageJsonObject.getInt("isContainer");
            RelativeLayout imgAreaLayout = (RelativeLayout)findViewById(R.id.img_area_container);
            // An isContainer value of 1 shows the banner and loads both images; any other value
            // hides it.
            if(isContainer == 1){
                imgAreaLayout.setVisibility(View.VISIBLE);
                imageClickUrl = imageJsonObject.getString("imageClickUrl");
                if(!StringUtil.isEmpty(imageClickUrl)){
                    imgAreaLayout.setOnClickListener(this);
                }

                ImageView big1ImageView = (ImageView)findViewById(R.id.bigImage1_iv);
                ImageView big2ImageView = (ImageView)findViewById(R.id.bigImage2_iv);
                ImageLoader.getInstance().displayImage(imageJsonObject.getString("bigImage1"), big1ImageView, ImgOptionBuilder.getSourseImgOptions());
                ImageLoader.getInstance().displayImage(imageJsonObject.getString("bigImage2"), big2ImageView, ImgOptionBuilder.getSourseImgOptions());
            }else{
                imgAreaLayout.setVisibility(View.GONE);
            }
            
            JSONArray tabArray = jObject.getJSONArray("webPages");
            Gson gson = new Gson();
            // Gson maps each element of webPages to a tab entity; the page URL in each one drives
            // the fragment.
            tabEntities = gson.fromJson(tabArray.toString(), new TypeToken<List<SyncLearnTabEntity>>() {}.getType());
            if(tabEntities != null && tabEntities.size() > 0){
                tabEntities.get(selectedIndex).setSelected(true);
                initTabs(tabEntities);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Uses EventBus's onEvent naming, so it receives events of every type. A String is parsed as a
     * tab index, and the switch is posted to the UI thread because the event may arrive on another
     * thread.
     */
    public void onEvent(Object obj)
    {
        if(obj instanceof SyncLearnCloseEvent && !resumed){
            finish();
        }else if(obj instanceof String){
            final int index = com.valrivel.common.utils.StringUtil.parseInt(obj);
            runOnUiThread(new Runnable(){

                @Override
                public void run()
                {
                    tabEntities.get(selectedIndex).setSelected(false);
                    tabEntities.get(index).setSelected(true);
                    selectedIndex = index;
                    tabAdapter.notifyDataSetChanged();
                    webFragment.loadUrl2(tabEntities.get(index).getPageUrl());
                }
                
            });
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // what a tab's page asked for (video, photo, scan) goes back to that page
        if (webFragment != null) {
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
    }
    
}
