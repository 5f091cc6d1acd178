/*
 * Pages through a list of VcomResourse images, one zoomable PhotoView per page loaded from the
 * resource's path with Universal Image Loader. A progress bar is shown while an image loads and
 * hidden on success or on failure. instantiateItem creates and adds each page and destroyItem
 * removes it. The page view is its own key, so isViewFromObject compares the view with that key.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {

	private List<VcomResourse> resources;

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = ImgOptionBuilder.getSourseImgOptions();

	public ImagePagerAdapter(Context context, List<VcomResourse> resources) {
		this.resources = resources;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		// A null list gives zero pages instead of throwing.
		return resources == null ? 0 : resources.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		// Inflated with attachToRoot false because the page is added to the pager by hand below.
		View vi = inflater.inflate(R.layout.item_pager_image, view, false);
		PhotoView picView  = (PhotoView) vi.findViewById(com.valrivel.common.R.id.image);
		final ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.loading);
		// The listener hides the progress bar on both success and failure, so a broken path does
		// not leave it spinning.
		imageLoader.displayImage(resources.get(position).path, picView,displayOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
			}
		});

		((ViewPager) view).addView(vi, 0);
		// The returned view is the key the pager passes back to destroyItem and isViewFromObject.
		return vi;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
}
