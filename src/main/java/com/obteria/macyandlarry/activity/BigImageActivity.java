/*
 * Shows one image full screen in a zoomable PhotoView, with an optional delete button. The
 * message, a send-topic flag and an optional local file path arrive as intent extras. onCreate
 * builds the title bar, derives the base url from the current user's domain and calls loadImage.
 * loadImage picks the image address and toggles a progress bar through Universal Image Loader
 * callbacks. Confirming deletion finishes with RESULT_OK and an isDelete flag for the caller.
 */
package com.obteria.macyandlarry.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrivel.common.R;
import com.valrivel.common.galleryfinal.widget.zoonview.PhotoView;

public class BigImageActivity extends BaseActivity implements View.OnClickListener {

    private PhotoView sourceImageView;

    /**
     * Ends with "/" so relative server paths can be appended directly.
     */
    private String baseUrl;

    /**
     * When true, the right title button becomes a delete button.
     */
    private boolean isSendTopic;

    /**
     * A local file path that, when non-empty, is used as the image address in place of the message
     * url.
     */
    private String absolutePath;

    /**
     * Removed from the image view's queue in onDestroy when set.
     */
    private Runnable pendingTask;

    private Message message;

    private void loadImage(Message message, PhotoView source) {
        String sourceUrl = message.source_image_url;
        // Nothing is loaded when neither the message url nor the local path is available.
        if (TextUtils.isEmpty(sourceUrl) && TextUtils.isEmpty(absolutePath)) {
            return;
        }
        if (!TextUtils.isEmpty(absolutePath)) {
            // A local image gets a white backdrop.
            source.setBackgroundColor(getResources().getColor(R.color.white));
        }
        String url = TextUtils.isEmpty(absolutePath) ? (sourceUrl.startsWith("/cache") ? Init.getInstance()
                        .getDownLoadBaseUrl()
                : (sourceUrl.startsWith("/storage") || sourceUrl.startsWith("/mnt/sdcard")) ? "file://"
                        : baseUrl) + sourceUrl : absolutePath;
        // The spinner is shown when loading starts and hidden on completion, failure or
        // cancellation.
        final ProgressBar loading = (ProgressBar) findViewById(com.ecom.jiaxiaoxinshi.R.id.loading);
        ImageLoader.getInstance().displayImage(url, source, ImgOptionBuilder.getSourseImgOptions(), new SimpleImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loading.setVisibility(View.GONE);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loading.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showDeleteConfirm() {
        // Passed to the dialog, but it does nothing on dismiss.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        };
        showAlertDialog("提示", "要删除这张照片吗?", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                BigImageActivity.this.dismissAlertDialog();
                // The activity deletes nothing itself; it only reports isDelete=true and closes,
                // leaving the removal to the caller.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isDelete", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling just closes the dialog and keeps the image.
                BigImageActivity.this.dismissAlertDialog();
            }
        }, listener);
    }

    @Override
    public void onClick(View v) {
        // The back button and, when shown, the delete button share this listener.
        switch (v.getId()) {
        case com.ecom.jiaxiaoxinshi.R.id.image_btn_left:
            finish();
            break;
        case com.ecom.jiaxiaoxinshi.R.id.image_btn_right:
            showDeleteConfirm();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ecom.jiaxiaoxinshi.R.layout.act_big_image);
        if (getIntent().getExtras() != null) {
            // Without extras, isSendTopic stays false and absolutePath null, so no delete button
            // is shown and only the message url can supply the image.
            message = (Message) getIntent().getExtras().get("msg");
            isSendTopic = getIntent().getExtras().getBoolean("is_send_topic");
            absolutePath = getIntent().getExtras().getString("absolute_path");
        }
        ImageButton back = (ImageButton) findViewById(com.ecom.jiaxiaoxinshi.R.id.image_btn_left);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        if (isSendTopic) {
            ImageButton delete = (ImageButton) findViewById(com.ecom.jiaxiaoxinshi.R.id.image_btn_right);
            delete.setVisibility(View.VISIBLE);
            delete.setBackgroundResource(com.ecom.jiaxiaoxinshi.R.drawable.ico_picture_delete);
            delete.setOnClickListener(this);
        }
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(getResources().getString(com.ecom.jiaxiaoxinshi.R.string.source_image));
        sourceImageView = (PhotoView) findViewById(com.ecom.jiaxiaoxinshi.R.id.sourse_image);
        // Needs a logged-in user with a domain; its hdxx url plus "/" becomes the prefix for
        // relative image paths.
        baseUrl = ProcessUtil.getUser(this).getDomain().getHdxx_url() + "/";
        loadImage(message, sourceImageView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sourceImageView != null && pendingTask != null) {
            sourceImageView.removeCallbacks(pendingTask);
        }
    }
}
