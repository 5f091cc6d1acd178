/*
 * An immutable carrier for the listed position, the animation duration, whether the preview is
 * entering, and a callback through which the receiver reports the thumbnail's rectangle. The
 * RegionCallback arguments match DragRelativeLayout.setOriginRegion one for one.
 */
package com.obteria.macyandlarry.widget.videodrag;

/**
 * Posted when a video preview opens from a thumbnail, so the list that shows the thumbnail can report
 * where it is now (the region the preview shrinks back to).
 */
public class VideoDragEvent {

    public interface RegionCallback {
        void onRegionChanged(int left, int top, int right, int bottom, int width, int height);
    }

    public final int position;
    public final long duration;
    public final boolean entering;
    public final RegionCallback callback;

    public VideoDragEvent(int position, long duration, boolean entering, RegionCallback callback) {
        this.position = position;
        this.duration = duration;
        this.entering = entering;
        this.callback = callback;
    }
}
