/*
 * Shows a bottom sheet of media actions (small video, photo, album, record, cancel), forwards each
 * tap to an OnItemListener, then closes. showActionWindow inflates a new layout and PopupWindow on
 * every call, applies the visibility flags set earlier, wires the buttons to onClick and dims the
 * host Activity window to half alpha. Dismissing the popup restores full alpha. setListener,
 * setRecordHidden and setSmallVideoMode take effect only if called before showActionWindow.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ecom.jiaxiaoxinshi.R;

public class BottomPopWindow implements View.OnClickListener {
    /**
     * Cast to Activity in backgroundAlpha, and replaced by the context passed to showActionWindow.
     */
    private Context ctx;
    private PopupWindow pw;
    private View mView;
    public Button btn_photo;
    public Button btn_small_video;
    public Button btn_selet_albums;
    public Button btn_record;
    public Button btn_cancel;
    private boolean hideRecordMode = false;
    private boolean smallVideoMode = false;
    /**
     * Called in onClick without a null check, so it has to be set through the two-argument
     * constructor or setListener before any button is tapped.
     */
    private OnItemListener mListener;


    public BottomPopWindow(Context context, OnItemListener listener) {
        mListener = listener;
    }

    public BottomPopWindow(Context context) {
        this.ctx = context;
    }

    /**
     * 初始化布局
     *
     * @param context
     */
    private void initView(Context context) {
        btn_small_video = (Button) mView.findViewById(R.id.btn_small_video);
        btn_photo = (Button) mView.findViewById(R.id.btn_photo);
        btn_selet_albums = (Button) mView.findViewById(R.id.btn_selet_albums);
        btn_record = (Button) mView.findViewById(R.id.btn_record);
        btn_cancel = (Button) mView.findViewById(R.id.btn_cancel);
    }

    /**
     * 设置窗口背景透明度
     *
     * @param f
     */
    public void backgroundAlpha(float f) {
        // Alpha 0.5 dims everything behind the popup; 1 restores it.
        WindowManager.LayoutParams lp = ((Activity) ctx).getWindow().getAttributes();
        lp.alpha = f;
        ((Activity) ctx).getWindow().setAttributes(lp);
    }

    /**
     * popwindow点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_small_video:
                mListener.openSmallVideo();
                break;
            case R.id.btn_photo:
                mListener.openCamera();
                break;
            case R.id.btn_selet_albums:
                mListener.openAlbums();
                break;
            case R.id.btn_record:
                mListener.openRecord();
                break;
            case R.id.btn_cancel:
                mListener.cancelPopup();
                break;
        }
        // Runs after every callback, cancel included, and fires the dismiss listener that resets
        // the background alpha.
        pw.dismiss();
    }

    public void setListener(OnItemListener listener) {
        this.mListener = listener;
    }

    public void setRecordHidden(boolean hidden) {
        hideRecordMode = hidden;
    }

    public void setSmallVideoMode(boolean smallVideoMode) {
        this.smallVideoMode = smallVideoMode;
    }

    /**
     * 设置底部弹出
     *
     * @param v
     */
    public void showActionWindow(View v, Context ctx) {
        this.ctx = ctx;
        // A new PopupWindow and view are made on each call, so nothing carries over from an
        // earlier popup and pw refers to the latest one.
        pw = new PopupWindow();
        mView = LayoutInflater.from(ctx).inflate(R.layout.bottom_popwindow, null);
        pw.setContentView(mView);
        // 设置宽高
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        pw.setFocusable(true);
        pw.setTouchable(true);
        pw.setAnimationStyle(R.style.Animation);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        // 设置弹出窗体的背景
        pw.setBackgroundDrawable(dw);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //添加pop窗口关闭事件
                backgroundAlpha(1f);
            }
        });
        //实例化控件
        initView(ctx);

        // The buttons are looked up in initView above, which has to follow inflation; buttons set
        // to GONE keep their click wiring below but cannot be tapped.
        if (this.hideRecordMode) {
            mView.findViewById(R.id.btn_record).setVisibility(View.GONE);
            mView.findViewById(R.id.vline_record).setVisibility(View.GONE);
        }

        // Small-video mode shows the small-video button and its divider and hides the photo
        // button, so photo and video are not offered together.
        if (this.smallVideoMode) {
            mView.findViewById(R.id.btn_small_video).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.view_small_video_line).setVisibility(View.VISIBLE);
            //  图片，视频不能同时
            mView.findViewById(R.id.btn_photo).setVisibility(View.GONE);
            mView.findViewById(R.id.view_photo_line).setVisibility(View.GONE);
        }

        //设置pop监听
        btn_small_video.setOnClickListener(this);
        btn_photo.setOnClickListener(this);
        btn_selet_albums.setOnClickListener(this);
        btn_record.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // Dims before showing; the matching reset happens in onDismiss.
        backgroundAlpha(0.5f);
        pw.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public interface OnItemListener {
        void openCamera();

        void openAlbums();

        void openRecord();

        void openSmallVideo();

        void cancelPopup();
    }
}
