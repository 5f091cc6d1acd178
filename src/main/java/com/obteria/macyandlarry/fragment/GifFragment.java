/*
 * Viewer for one attachment image. The type derived from the path decides whether Glide plays it
 * as an animated GIF or Universal Image Loader shows it as a still picture with a progress
 * spinner. The resource arrives through the constructor and is also copied into the arguments, and
 * onCreateView restores it from there when the field is empty. Only one of the layout's two
 * ImageViews is made visible.
 */
package com.obteria.macyandlarry.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * gif图片显示
 */
@SuppressLint({"ValidFragment", "InflateParams"})
public class GifFragment extends Fragment {

	private View rootView;
	private ImageView gifView, picView;
	private ImageLoader imageLoader;
	private VcomResourse resource;
	private DisplayImageOptions displayOptions;

	// Every construction, including recreation by the system, sets up the shared loader and its
	// display options, because the still-image branch needs both.
	public GifFragment() {
		super();
		imageLoader = ImageLoader.getInstance();
		displayOptions = ImgOptionBuilder.getSourseImgOptions();
	}

	// The resource is kept in the arguments too, so a fragment that the system recreates through
	// the empty constructor gets it back in onCreateView.
	public GifFragment(VcomResourse resource) {
		this();
		this.resource = resource;
		Bundle args = new Bundle();
		args.putSerializable("resource", resource);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// After recreation the field is null, and the copy stored in the arguments by the
		// one-argument constructor brings the resource back.
		if (resource == null) {
			resource = (VcomResourse) getArguments().getSerializable("resource");
		}
		rootView = inflater.inflate(R.layout.item_gif, null);
		// Any path whose type AttachmentOpener.isGif does not accept falls to the still-image
		// branch.
		String type = StringUtil.patternType(resource.path);

		if (AttachmentOpener.isGif(type)) {
			gifView = (ImageView) rootView.findViewById(R.id.gif_view);
			gifView.setVisibility(View.VISIBLE);
			// DiskCacheStrategy.SOURCE caches the original GIF data, so reopening the same path
			// can skip the download.
			Glide.with(getActivity()).load(resource.path).asGif()
					.placeholder(R.drawable.download_image_icon).
					diskCacheStrategy(DiskCacheStrategy.SOURCE).into(gifView);
		} else {
			picView = (ImageView) rootView.findViewById(R.id.pic_view);
			picView.setVisibility(View.VISIBLE);
			final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
			// The spinner is shown only while loading; both failure and success hide it, so a
			// failed load never leaves it spinning.
			imageLoader.displayImage(resource.path, picView, displayOptions, new SimpleImageLoadingListener() {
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
		}

		LogUtil.i("GifFragment 初始化");
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

}
