package com.valrivel.common.galleryfinal.loader;

/**
 * Chooses Glide as the gallery's image loader. The pick runs in the system picker, which draws its
 * own thumbnails, so nothing is loaded through it.
 */
public class GlideImageLoader {
}
