/*
 * Shows a swipeable, full-screen gallery of the images passed in the launching intent, opening at
 * a requested index and titling each page as "n/total". The adapter builds one PhotoView per image
 * on demand. It decodes inline base64 JPEG data directly, and it loads every other address through
 * Glide after resolveUrl rewrites it into a loadable form. The page listener keeps the shared
 * position field current, and the title, save and selection actions all read it. In select mode
 * each image carries a selection flag that the user can toggle, and the edited list goes back to
 * the caller on back. Otherwise a save button writes the page's rendered bitmap to storage once
 * the write permission is granted.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.permission.RxPermissions;
import com.valrivel.common.widget.viewpager.JazzyViewPager;
import com.valrivel.common.widget.viewpager.JazzyViewPager.TransitionEffect;
import com.valrivel.common.widget.viewpager.OutlineContainer;

import java.io.Serializable;
import java.util.List;

import rx.functions.Action1;

import uk.co.senab.photoview.PhotoView;

/**
 * 功能：单个图片预览和多个图片的预览。通过传入索引图片列表和列表大小来判断。
 */
public class ImageViewPagerActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * 上下文对象
     */
    private Context context;
    /**
     * viewPager
     */
    private JazzyViewPager viewPager;
    /**
     * 当前选择
     */
    private ImageView selectedView;

    /**
     * 标题栏
     */
    private TextView titleView;
    /**
     * 图片列表
     */
    private java.util.List<ImageDetailEntity> imageList;
    /**
     * 保存按钮
     */
    private Button saveButton;

    /**
     * 路径
     */
    private String baseUrl;

    /**
     * 保存的文件名称
     */
    private String getImageFileName(ImageDetailEntity entity)
    {
        // The default name is the current time in milliseconds, which stays in use when entity is
        // null, its url is empty, or the preference lookup throws.
        String fileName = StringUtil.getNotNullStr(System.currentTimeMillis());
        try
        {
            if (entity != null)
            {
                // The image url serves as a preferences key, so saving the same url again reuses
                // the name recorded on its first save rather than minting a new timestamp.
                if (StringUtil.getNotNullStr(entity.url).length() > 0)
                {
                    String savedName = PreferencesUtils.getString(getActivityContext(), entity.url);
                    if (savedName.length() > 0)
                    {
                        fileName = savedName;
                    }
                    else
                    {
                        // First save of this url: a timestamp name is used and recorded under
                        // the url key for later saves.
                        fileName = StringUtil.getNotNullStr(System.currentTimeMillis());
                        PreferencesUtils.putString(getActivityContext(), entity.url, fileName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * 索引位置
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_viewpager);
        this.context = this;
        // This is the base for relative addresses in resolveUrl, taken from the signed-in user's
        // domain with a trailing slash appended.
        baseUrl = ProcessUtil.getUser(this).getDomain().getHdxx_url() + "/";
        if (getIntent().getExtras() != null)
        {
            // select_position picks the starting page (default 0), select_action switches to
            // select mode, and absolute_path makes resolveUrl return every address unchanged.
            this.position = getIntent().getExtras().getInt("select_position", 0);
            this.imageList = (List<ImageDetailEntity>) getIntent().getExtras()
                    .getSerializable("image_data");
            this.selectAction = getIntent().getExtras().getBoolean("select_action", false);
            this.absolutePath = getIntent().getExtras().getBoolean("absolute_path");
        }
        // initViews must run first, because it sets up titleView and selectedView, which
        // updateIndicator uses when the pager reports a page.
        initViews();
        setupViewPager(TransitionEffect.Tablet);
    }

    private boolean absolutePath = false;

    private String resolveUrl(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return url;
        }
        // 绝对路径
        if (absolutePath)
        {
            return url;
        }
        // 是否是本地缓存路径
        else if (url.startsWith("/cache"))
        {
            return Init.getInstance().getDownLoadBaseUrl() + url;
        }
        else if (url.startsWith("/storage") || url.startsWith("/mnt/sdcard"))
        {
            return "file://" + url;
        }
        else if (url.startsWith("http:") || url.startsWith("https:"))
        {
            LogUtil.v("common http/https url.");
            return url;
        }
        else
        {
            return baseUrl + url;
        }
    }

    /**
     * 初始化pageView
     */
    private void setupViewPager(TransitionEffect te)
    {
        // With no list or an empty one, no adapter is attached and the pager stays blank.
        if (imageList == null)
        {
            return;
        }
        if (imageList.size() == 0)
        {
            return;
        }
        viewPager = (JazzyViewPager) findViewById(R.id.jazzy_pager);
        viewPager.setTransitionEffect(te);
        PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(photoPagerAdapter);
        viewPager.setPageMargin(30);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageSelected(int p)
            {
                // position is the shared current index that saveImage and the select toggle act
                // on.
                position = p;
                updateIndicator(position);
            }

        });
        // Passing false jumps straight to the requested image without a scroll animation.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * 初始化组件
     */
    private void initViews()
    {
        findViewById(io.vov.vitamio.R.id.iv_back).setOnClickListener(this);
        selectedView = (ImageView) findViewById(R.id.iv_selected);
        selectedView.setOnClickListener(this);
        // Select mode shows the toggle and hides the save button; the normal mode does the
        // reverse.
        selectedView.setVisibility(selectAction ? View.VISIBLE : View.GONE);
        saveButton = (Button) findViewById(R.id.iv_savetolocal);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(selectAction ? View.GONE : View.VISIBLE);
        titleView = (TextView) findViewById(io.vov.vitamio.R.id.tv_title);
        updateIndicator(this.position);
    }

    /**
     * 设置选择状态
     */
    private void setSelectedState(boolean selected)
    {
        selectedView.setSelected(selected);
    }

    /**
     * 保存选择图片到本地
     */
    private void checkPermissionAndSave()
    {
        // The raw Action1 receives the grant result as Object, and call casts it to Boolean;
        // saving runs only when every requested permission is granted.
        RxPermissions.getInstance(getActivityContext()).request(PermissionConfig.WRITE_STORAGE_PERMISSIONS).subscribe(new Action1()
        {
            private void onPermissionResult(Boolean granted)
            {
                if (granted)
                {
                    LogUtil.d("所有权限允许");
                    saveImage();
                }
                else
                {
                    // Oups permission denied
                    LogUtil.e("部分权限拒绝");
                    showMessage(R.string.permission_store_refuse_for_send);
                }
            }

            @Override
            public void call(Object result)
            {
                onPermissionResult((Boolean) result);
            }
        });

    }

    private void saveImage()
    {
        try
        {
            ImageDetailEntity entity = this.imageList.get(this.position);
            // 此处由于获取的图片都是PhotoView
            PhotoView photoView = (PhotoView) this.viewPager.findViewFromObject(position);
            // The drawing cache captures the view as rendered, so the JPEG holds the displayed
            // image rather than the downloaded source. Any exception along the way is printed and
            // no toast appears.
            photoView.buildDrawingCache(true);
            photoView.buildDrawingCache();
            Bitmap bitmap = photoView.getDrawingCache();
            if (bitmap != null)
            {
                String result = PictureUtil.saveBitmapFile(bitmap,
                        getImageFileName(entity) + ".jpg", true, getActivityContext());
                Toast toast = null;
                // A non-empty result is shown to the user as the saved location; an empty one
                // reports failure.
                if (result.length() > 0)
                {
                    toast = Toast.makeText(getActivityContext(), "图片已成功保存至:" + result, Toast.LENGTH_SHORT);
                }
                else
                {
                    toast = Toast.makeText(getActivityContext(), "保存到本地失败", Toast.LENGTH_SHORT);
                }
                toast.show();

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 更新指示器
     */
    private void updateIndicator(int index)
    {
        // A negative index, a missing list or an index past the end leaves the title and selection
        // state unchanged. For example, index 2 of 5 images shows "3/5".
        if (index < 0)
        {// 如果小于零，不用更新
            return;
        }
        if (imageList == null || imageList.isEmpty())
        {
            return;
        }
        if (index >= this.imageList.size())
        {// 防止超过数组大小了
            return;
        }
        int total = imageList != null ? imageList.size() : 0;
        titleView.setText((index + 1) + "/" + total);
        setSelectedState(this.imageList.get(index).isSeleted);
    }

    /**
     * 选择标记，是否用于图纸选择
     */
    private boolean selectAction = false;

    private void toggleSelected(int index)
    {
        if (imageList == null)
        {
            return;
        }
        if (imageList.size() <= index)
        {
            return;
        }
        // The flag is taken from the view's current state before the view is flipped, so the
        // entity and the checkmark end up with the same new value.
        this.imageList.get(index).isSeleted = !this.selectedView.isSelected();
        setSelectedState(!this.selectedView.isSelected());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case io.vov.vitamio.R.id.iv_back:
            // Only in select mode is the possibly edited list put back on the launching intent and
            // returned with result code 256; otherwise the activity just closes.
            if (selectAction)
            {
                Intent it = getIntent();
                it.putExtra("image_data", (Serializable) this.imageList);
                setResult(256, it);
            }
            finish();
            break;
        case R.id.iv_savetolocal:
            checkPermissionAndSave();
            break;
        case R.id.iv_selected:
            toggleSelected(position);
            break;
        default:
            break;
        }
    }

    /**
     * The pager's adapter creates one page per entry of imageList and removes pages again by
     * position.
     */
    private class PhotoPagerAdapter extends PagerAdapter
    {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The view removed is the one recorded for this position by setObjectForPosition.
            container.removeView(viewPager.findViewFromObject(position));

        }

        @Override
        public int getCount()
        {
            return imageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            PhotoView photoView = new PhotoView(context);
            String address = imageList.get(position).url;

            // Inline base64 JPEG data is decoded to a bitmap directly, bypassing Glide and
            // resolveUrl.
            if (address.startsWith("data:image/jpeg;base64,"))
            {
                photoView.setImageBitmap(PictureUtil.base64ToBitmap(address));
            }
            else
            {
                // GIF types load as animations and all others as static bitmaps. Both paths show
                // the download icon on error and cache the source data on disk.
                String type = StringUtil.patternType(address);
                if (AttachmentOpener.isGif(type))
                {
                    Glide.with(context).load(resolveUrl(address)).asGif().error(R.drawable.download_image_icon)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(photoView);
                }
                else
                {
                    Glide.with(context).load(resolveUrl(address)).asBitmap()
                            .error(R.drawable.download_image_icon).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(photoView);
                }
            }
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Recording the page lets saveImage and destroyItem find it again by position.
            viewPager.setObjectForPosition(photoView, position);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // JazzyViewPager can wrap a page in an OutlineContainer, in which case the page
            // matches when the container's first child is the object.
            if (arg0 instanceof OutlineContainer)
            {
                return ((OutlineContainer) arg0).getChildAt(0) == arg1;
            }
            return arg0 == arg1;
        }

    }
}
