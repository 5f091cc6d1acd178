/*
 * Shows a bottom popup of share targets and sends the configured content through WeChatShare. The
 * caller fills content with a setContent overload: the title, icon and web url ones set up a page
 * share, while the single-url one switches mShareType to SHARE_IMG. showActionWindow, which needs
 * an Activity context, inflates the grid, dims the activity window to half opacity and restores it
 * when the popup is dismissed. Tapping ToFriend or ToFriendCircle shares a page directly or, for
 * images, downloads the file with Glide first, and each tap closes the popup.
 */
package com.obteria.macyandlarry.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.ShareItemAdapter;
import com.obteria.macyandlarry.api.wechat.WeChatShare;
import com.obteria.macyandlarry.config.ShareListConfig;
import com.obteria.macyandlarry.entity.UxinShareItem;
import com.obteria.macyandlarry.widget.FixedGridView;

import java.io.File;

public class UxinSharePopWindow {

    private View mView;
    private Context ctx;
    private PopupWindow pw;
    private String mTitle;
    private String mIconUrl;
    private String mWebUrl;
    private String mDescription;
    private String mImgUrl;
    /**
     * Defaults to a page share; only setContent(String) changes it, and the other overloads leave
     * it as it is.
     */
    private int mShareType = SHARE_WEB;

    public static final int SHARE_IMG = 1;
    public static final int SHARE_WEB = 2;

    public UxinSharePopWindow(Context context) {
        this.ctx = context;
    }

    public void setContent(String title, String smallPhotoUrl, String webUrl) {
        this.mTitle = title;
        this.mIconUrl = smallPhotoUrl;
        this.mWebUrl = webUrl;
    }

    public void setContent(String title, String smallPhotoUrl, String webUrl, String description) {
        this.mTitle = title;
        this.mIconUrl = smallPhotoUrl;
        this.mWebUrl = webUrl;
        this.mDescription = description;
    }

    /**
     * Image mode needs no title or page url; sharePic reads only mImgUrl.
     */
    public void setContent(String photoUrl) {
        this.mImgUrl = photoUrl;
        this.mShareType = SHARE_IMG;
    }

    /**
     * The annotation covers Activity.isDestroyed, which exists from API 17 on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showActionWindow(View view, final Context ctx) {
        // A non-Activity context makes this cast throw ClassCastException; a finishing or
        // destroyed activity returns before anything is shown, so no popup is attached to it.
        Activity activity = (Activity) ctx;
        if (activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        // backgroundAlpha reads this field, so it has to point at the activity being dimmed.
        this.ctx = ctx;
        pw = new PopupWindow();
        mView = LayoutInflater.from(ctx).inflate(
                R.layout.window_share_list, null);
        pw.setContentView(mView);
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setFocusable(true);
        pw.setTouchable(true);
        pw.setAnimationStyle(R.style.Animation);
        pw.setBackgroundDrawable(new ColorDrawable(
                0));
        // Restoring alpha 1 in the dismiss listener undoes the 0.5 dimming whichever way the popup
        // is closed.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        initView(ctx);
        backgroundAlpha(0.5f);
        pw.showAtLocation(
                view,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Changes the alpha of the whole activity window, so values under 1 make the screen behind the
     * popup translucent.
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = ((Activity) ctx).getWindow().getAttributes();
        lp.alpha = bgAlpha;
        ((Activity) ctx).getWindow().setAttributes(lp);
    }

    private void initView(Context ctx) {
        FixedGridView gvShareList = (FixedGridView) mView.findViewById(R.id.gv_share_list);
        gvShareList.setSelector(new ColorDrawable(
                0));
        final ShareItemAdapter shareListAdapter = new ShareItemAdapter(ctx);
        shareListAdapter.setData(ShareListConfig.getInstance().getShareItems());
        gvShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are fetched from the adapter by position, so the click maps to the same
                // UxinShareItem the grid shows.
                UxinShareItem item = (UxinShareItem) shareListAdapter.getItem(position);
                // ToFriend passes false and ToFriendCircle passes true as the target flag; in page
                // mode a false return from WeChatShare shows a failure toast.
                switch (item.type) {
                    case ToFriend:
                        if (mShareType == SHARE_IMG) {
                            sharePic(ctx, false);
                        } else if (mShareType == SHARE_WEB) {
                            boolean success = WeChatShare.getInstance(ctx).shareWebpageWithHeader(mTitle, mDescription,
                                    mWebUrl, mIconUrl, false);
                            if (!success) {
                                Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case ToFriendCircle:
                        if (mShareType == SHARE_IMG) {
                            sharePic(ctx, true);
                        } else if (mShareType == SHARE_WEB) {
                            boolean success = WeChatShare.getInstance(ctx).shareWebpageWithHeader(mTitle, mDescription,
                                    mWebUrl, mIconUrl, true);
                            if (!success) {
                                Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
                // Dismissing here also triggers the alpha restore; item types other than the two
                // cases just close the popup.
                if (pw != null) {
                    pw.dismiss();
                }
            }
        });
        gvShareList.setAdapter(shareListAdapter);
    }

    private void sharePic(final Context context, final boolean isToWXFriend) {
        // An empty or null image url shows a toast and never starts a download.
        if (TextUtils.isEmpty(mImgUrl)) {
            Toast.makeText(context, "分享图片路径无效", Toast.LENGTH_SHORT).show();
            return;
        }
        Glide.with(context)
                .load(mImgUrl)
                .downloadOnly(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                        try {
                            boolean success;
                            Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                            // Bitmaps over 500 * 1024 = 512000 bytes are compressed first; e.g. a
                            // 400x400 ARGB_8888 bitmap takes 640000 bytes and is compressed, while
                            // smaller ones are shared from the downloaded file path.
                            if (bitmap.getByteCount() > 500 * 1024) {
                                Bitmap result = PictureUtil.compressBitmap(bitmap, 512L);
                                success = WeChatShare.getInstance(context).shareBitmap(result, isToWXFriend);
                            } else {
                                success = WeChatShare.getInstance(context).shareImageFile(resource.getAbsolutePath(), isToWXFriend);
                            }
                            if (!success) {
                                Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any exception, including a null bitmap from a file that does not
                            // decode, is only logged, so the user sees no toast.
                            LogUtil.e(e.getMessage());
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // A failed download shows a toast and shares nothing.
                        Toast.makeText(context, "获取图片失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
