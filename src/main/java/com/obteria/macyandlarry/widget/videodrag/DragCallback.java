/*
 * Every hook has an empty body, so subclasses override only the stages they react to.
 * DragRelativeLayout calls them as entering, then dragging, then either a drag cancel or an exit.
 */
package com.obteria.macyandlarry.widget.videodrag;

/**
 * Stages of DragRelativeLayout's enter, drag and exit animations; override the ones needed.
 */
public abstract class DragCallback {
    public void onEnterStart() {
    }

    public void onEnterEnd() {
    }

    public void onDragStart(boolean scrolledToTop) {
    }

    public void onDragCancel() {
    }

    public void onExitStart(boolean fromTop) {
    }

    public void onExitEnd() {
    }

    public void onBackgroundFade(boolean fromTop) {
    }
}
