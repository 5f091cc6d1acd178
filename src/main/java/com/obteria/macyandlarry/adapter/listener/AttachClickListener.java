/*
 * Callbacks for taps on each kind of message attachment, plus delete, share and confirm. Each
 * callback gets the clicked view as is and does nothing by default.
 */
package com.obteria.macyandlarry.adapter.listener;

import android.view.View;

/**
 * 消息附件及操作的点击事件；各页面只重写用到的方法
 */
public abstract class AttachClickListener {

    public void onImageClick(View view) {
    }

    public void onVoiceClick(View view) {
    }

    public void onAudioClick(View view) {
    }

    public void onVideoClick(View view) {
    }

    public void onFileClick(View view) {
    }

    public void onDocumentClick(View view) {
    }

    public void onLinkClick(View view) {
    }

    public void onOtherClick(View view) {
    }

    public void onDeleteClick(View view) {
    }

    /** 长按消息：分享、转发等 */
    public void onShareClick(View view) {
    }

    /** 签收确认 */
    public void onConfirmClick(View view) {
    }
}
