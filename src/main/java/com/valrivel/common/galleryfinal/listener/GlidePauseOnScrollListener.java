/*
 * Accepts and ignores both pause flags; CoreConfig.Builder, its only taker, discards it.
 */
package com.valrivel.common.galleryfinal.listener;

/**
 * Would pause Glide while the gallery's grid scrolls; the pick runs in the system picker, which has
 * no grid of ours.
 */
public class GlidePauseOnScrollListener {

    public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
    }
}
