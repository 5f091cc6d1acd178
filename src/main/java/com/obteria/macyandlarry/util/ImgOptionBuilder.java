/*
 * Builds Universal Image Loader display options for the app's image kinds: thumbnails, full-size
 * images, the splash image and header images. Each method returns a new DisplayImageOptions, and
 * the methods differ in their loading, empty-URI and failure images and in how they cache. Every
 * one resets the target view before loading, so a reused view does not keep showing its previous
 * image.
 */
package com.obteria.macyandlarry.util;

import android.graphics.Bitmap;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 构造图片显示配置
 */
public class ImgOptionBuilder {
    /**
     * 创建ImageLoader显示图片时用到的配置项。
     */
    public static DisplayImageOptions getThumbImgOptions() {
        // Gives the same settings as getThumbImgOptions(R.drawable.lxr_head).
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.jongtu) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.lxr_head) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.lxr_head)// 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
                .build(); // 创建配置过得DisplayImageOption对象
        return options;
    }

    /**
     * 创建ImageLoader显示图片时用到的配置项。
     */
    public static DisplayImageOptions getThumbImgOptions(int resourceId) {
        // Only the empty-URI and failure images come from resourceId; the loading image stays
        // fixed, and the library's default scale type and bitmap config apply.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.jongtu) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(resourceId) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(resourceId)// 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
                .build(); // 创建配置过得DisplayImageOption对象
        return options;
    }

    /**
     * 创建ImageLoader显示图片时用到的配置项。 用于显示原图。
     */
    public static DisplayImageOptions getSourseImgOptions() {
        // Full-size images skip the memory cache, are decoded as RGB_565 at two bytes per pixel
        // instead of four for ARGB_8888, and are subsampled by an integer factor to fit the view.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.jongtu) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.download_image_icon) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.download_image_icon)// 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(false)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 图片缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565) // 图片质量
                .resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
                .build(); // 创建配置过得DisplayImageOption对象
        return options;
    }

    /**
     * 创建ImageLoader显示启动图时用到的配置项。
     */
    public static DisplayImageOptions getSplashImgOptions() {
        // No placeholder images are set, and the image is cached neither in memory nor on disk, so
        // each display loads it again from its source.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 图片缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565) // 图片质量
                .resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
                .build(); // 创建配置过得DisplayImageOption对象
        return options;
    }

    /**
     * 创建ImageLoader显示图片时用到的配置项。
     */
    public static DisplayImageOptions getHeaderOptions(int headerId) {
        // headerId serves as the loading, empty-URI and failure image, so the view shows it until
        // the real image arrives or in its place; decoding matches the full-size options, but
        // memory caching is on.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(headerId) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(headerId) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(headerId)// 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 图片缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565) // 图片质量
                .resetViewBeforeLoading(true) // 设置图片在加载前是否重置、复位
                .build(); // 创建配置过得DisplayImageOption对象
        return options;
    }
}
