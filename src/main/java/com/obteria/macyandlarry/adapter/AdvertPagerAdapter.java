/*
 * ViewPager adapter that shows one full-width image per advert item. setItems swaps in a new list
 * and empties the view cache. instantiateItem then builds each page lazily and stores it at its
 * position, loading the image through Universal Image Loader. On a click, the tapped view goes to
 * the listener, and the view's tag holds its advert item.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.listener.OnAdvertClickListener;
import com.obteria.macyandlarry.entity.AdertisingItem;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AdvertPagerAdapter extends PagerAdapter {

    private DisplayImageOptions displayOptions;
    private OnAdvertClickListener listener;
	private List<AdertisingItem> items;
    /**
     * Page views indexed by pager position; slots are null until a page is first built. The list
     * is cleared whenever setItems supplies new data.
     */
    private List<ImageView> images;
	private ImageLoader imageLoader;
	private Context context;
	
	public AdvertPagerAdapter(Context context, OnAdvertClickListener listener){
		this.context = context;
        this.listener = listener;
		LayoutInflater.from(this.context);
		imageLoader = ImageLoader.getInstance();
        displayOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.test_jiaoxuegg);
	}
	
	/**
	 * The list is kept by reference, not copied. Cached views are dropped so that pages are
	 * rebuilt with the new adverts instead of showing the old images.
	 */
	public void setItems(List<AdertisingItem> list){
		this.items = list;
        if (images != null && images.size() != 0) {
            images.clear();
        }
		notifyDataSetChanged();
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View)object);
	}

	@Override
	public int getCount() {
		if(items != null)
			return items.size();
		return 0;
	}

	@Override
	public Object instantiateItem(View container, int position) {
        if (images == null) {
            images = new ArrayList<>();
        }
		ImageView view = null;
		try {
			// A view is built only when the cache has none at this index. The cache is padded
			// with empty slots so that each view is stored at its own position.
			while (images.size() < (position + 1)) {
				images.add(null);
			}
			if (images.get(position) == null) {
				view = new ImageView(context);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				// The tag carries the advert item, so the listener can tell which advert was
				// tapped from the view alone.
				view.setTag(items.get(position));
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                images.set(position, view);

				//点击事件
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        listener.onAdvertClick(view);
					}
				});
				imageLoader.displayImage(items.get(position).getImageUrl(), view, displayOptions);
			} else {
				view = images.get(position);
			}
			((ViewPager) container).addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key object.
		return view == object;
	}

}
