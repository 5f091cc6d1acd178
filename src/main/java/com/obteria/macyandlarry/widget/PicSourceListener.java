/*
 * Receives the button choices that PicSourceDialog forwards, one method per button.
 */
package com.obteria.macyandlarry.widget;

public interface PicSourceListener {

    void onPhotoClick();

    void onCancel();

    void onOpenAlbums();

    void onOpenVideo();
}
