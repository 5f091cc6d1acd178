/*
 * Full-screen video preview that grows out of a thumbnail's on-screen rectangle, loops the video,
 * and shrinks back to that rectangle when closed. Callers use startFromView, which expects a
 * result and shows a delete button, or launchFromView, which expects none. onCreate reads the
 * delete flag before initViews, which resolves the paths, loads the cover, hands the thumbnail
 * region to the DragRelativeLayout and starts its enter animation. The drag callback then drives
 * the rest: playback starts when the enter animation ends, and finish runs when the exit animation
 * ends. onPause, onRestart and onResume stop the player, reload the path and seek back to the
 * saved position.
 */
package com.obteria.macyandlarry.activity.messages;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.widget.videodrag.DragCallback;
import com.obteria.macyandlarry.widget.videodrag.DragRelativeLayout;
import com.obteria.macyandlarry.widget.videodrag.VideoDragEvent;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that startFromView passes to startActivityForResult; the caller matches it to
     * receive RESULT_DELETED.
     */
    public static final int REQUEST_VIDEO_PREVIEW = 100;
    public static final int RESULT_DELETED = 101;

    RelativeLayout rootLayout;
    RelativeLayout deleteLayout;
    DragRelativeLayout dragLayout;
    VideoView videoView;
    RelativeLayout imageBgLayout;
    ImageView coverImage;
    ProgressBar loadingBar;

    String videoUrl = "";
    String coverUrl = "";

    boolean showDelete = false;

    /**
     * Playback position saved in onPause. -1 means there is nothing to restore, so onResume does
     * not seek.
     */
    private int resumePosition = -1;

    private String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (url.startsWith("/cache")) {
            url = "" + Init.getInstance().getDownLoadBaseUrl() + url;
        } else if (url.startsWith("/storage") || url.startsWith("/mnt/sdcard")) {
            url = "file://" + url;
        }
        return url;
    }

    /**
     * Opens the preview for a result so a delete can be reported back. The context must be an
     * Activity because of the casts. The system transition is switched off because
     * DragRelativeLayout animates from the thumbnail itself.
     */
    public static void startFromView(Context context, String coverUrl, String videoUrl, View thumbView) {
        Intent localIntent = new Intent(context, VideoPreviewActivity.class);
        Rect rect = new Rect();
        thumbView.getGlobalVisibleRect(rect);
        localIntent.putExtra("video_url", videoUrl);
        // Six ints: the visible rectangle in screen coordinates (left, top, right, bottom), then
        // the view's full width and height, which differ from the rectangle when the thumbnail is
        // partly clipped.
        localIntent.putExtra("region",
                new int[]{rect.left, rect.top, rect.right, rect.bottom, thumbView.getWidth(),
                        thumbView.getHeight()});
        localIntent.putExtra("coverUrl", coverUrl);
        localIntent.putExtra("showDelete", true);
        ((Activity) context).startActivityForResult(localIntent, REQUEST_VIDEO_PREVIEW);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        deleteLayout = (RelativeLayout) findViewById(R.id.rl_delete);
        dragLayout = (DragRelativeLayout) findViewById(R.id.rl_drag);
        videoView = (VideoView) findViewById(io.vov.vitamio.R.id.videoView);
        imageBgLayout = (RelativeLayout) findViewById(R.id.rl_img_bg);
        coverImage = (ImageView) findViewById(R.id.iv_bg);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);

        findViewById(io.vov.vitamio.R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);

        Intent intent = getIntent();

        // Neither startFromView nor launchFromView puts "position" or "index", so when launched
        // through them both read as 0 and the enter animation always runs.
        int[] startBounds = intent.getIntArrayExtra("region");
        final int position = intent.getIntExtra("position", 0);
        final int index = intent.getIntExtra("index", 0);

        coverUrl = intent.getStringExtra("coverUrl");
        // Only the video URL is stored resolved. The cover keeps its raw form and is resolved just
        // when it is loaded.
        videoUrl = resolveUrl(intent.getStringExtra("video_url"));

        // showDelete must already be read from the intent (onCreate does this before initViews),
        // or the delete button stays hidden.
        if (showDelete) {
            deleteLayout.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(coverUrl)) {
            Glide.with(this).load(resolveUrl(coverUrl)).asBitmap().into(coverImage);
        }

        if (startBounds != null) {
            dragLayout.setOriginRegion(startBounds[0], startBounds[1], startBounds[2], startBounds[3], startBounds[4],
                    startBounds[5]);
        }

        if (index == 0) {
            dragLayout.startEnterAnimation();
            // Announces the preview on the EventBus with the animation duration. A subscriber can
            // reply through the callback with the thumbnail's current region, for example after
            // the list behind has scrolled, so the exit animation shrinks toward the right place.
            de.greenrobot.event.EventBus.getDefault().post(new VideoDragEvent(position, dragLayout.getDuration(), index == 0,
                    new VideoDragEvent.RegionCallback() {

                @Override
                public void onRegionChanged(int left, int top,
                              int right, int bottom, int width, int height) {
                    dragLayout.setOriginRegion(left, top, right, bottom, width, height);
                }
            }));
        }
        dragLayout.setDragCallback(new DragCallback() {

            @Override
            public void onEnterStart() {
                super.onEnterStart();
            }

            @Override
            public void onDragStart(boolean scrolledToTop) {
                super.onDragStart(scrolledToTop);
            }

            // The activity closes only here, after the shrink animation has finished, so back
            // presses and touches end up in finish by this path.
            @Override
            public void onExitEnd() {
                super.onExitEnd();

                finish();
            }

            @Override
            public void onExitStart(boolean fromTop) {
                super.onExitStart(fromTop);
                // When the exit is not from the top, the cover image is shown in place of the
                // video, so the shrinking view shows a still frame rather than a live surface.
                if (!fromTop) {
                    imageBgLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                    videoView.setVisibility(View.INVISIBLE);

                }
            }

            @Override
            public void onEnterEnd() {
                super.onEnterEnd();
                startPlayback();
            }

            @Override
            public void onBackgroundFade(boolean fromTop) {
                super.onBackgroundFade(fromTop);
                // Fades the dim backdrop from semi-transparent black to fully transparent over 400
                // ms. ArgbEvaluator is needed because plain int interpolation of packed colours
                // would pass through unrelated colours.
                ValueAnimator bgAnim = ObjectAnimator.ofInt(rootLayout, "backgroundColor", 0x88000000,
                        0x00000000);
                bgAnim.setDuration(400);
                bgAnim.setEvaluator(new ArgbEvaluator());
                bgAnim.start();
            }

            @Override
            public void onDragCancel() {
                super.onDragCancel();
            }

        });

        dragLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the drag layout starts the exit animation. Returning false leaves
                // the event unconsumed.
                dragLayout.startExitAnimation();
                return false;
            }
        });
    }


    /**
     * Same extras as startFromView but without showDelete and started without expecting a result,
     * so no delete button is shown and RESULT_DELETED is never delivered.
     */
    public static void launchFromView(Context context, String coverUrl, String videoUrl, View thumbView) {
        Intent localIntent = new Intent(context, VideoPreviewActivity.class);
        Rect rect = new Rect();
        thumbView.getGlobalVisibleRect(rect);
        localIntent.putExtra("video_url", videoUrl);
        localIntent.putExtra("region",
                new int[]{rect.left, rect.top, rect.right, rect.bottom, thumbView.getWidth(),
                        thumbView.getHeight()});
        localIntent.putExtra("coverUrl", coverUrl);
        context.startActivity(localIntent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * Called only from onEnterEnd. The black background hides the empty surface until the first
     * frame renders. Then the info listener clears it and hides the cover layer, so the cover
     * stays visible while the video buffers.
     */
    private void startPlayback() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        boolean handled = false;
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.setBackgroundColor(0);
                            imageBgLayout.setVisibility(View.INVISIBLE);
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        });

        // Restarting on completion makes the preview loop indefinitely.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });

        videoView.setBackgroundColor(0xff000000);
        videoView.setVideoPath(videoUrl);
        videoView.start();
    }

    @Override
    public void finish() {
        super.finish();
        // Disables the system close animation, matching the zero transition used on launch. The
        // null check matters because onDestroy clears videoView.
        overridePendingTransition(0, 0);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close at once. It runs the shrink animation, and onExitEnd calls finish.
        dragLayout.startExitAnimation();
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            // The back icon closes immediately, skipping the exit animation.
            case io.vov.vitamio.R.id.iv_back:
                finish();
                break;
            case R.id.iv_delete:
                // Asks for confirmation first. Only a positive answer sets RESULT_DELETED, which
                // reaches the caller of startFromView under REQUEST_VIDEO_PREVIEW.
                showAlertDialog("提示", "要删除这段视频吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_DELETED);
                        finish();
                    }
                }, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDelete = getIntent().getBooleanExtra("showDelete", false);
        setContentView(R.layout.act_video_preview);

        initViews();
    }

    @Override
    protected void onDestroy() {
        videoView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is read before stopPlayback, because stopping releases the player and the
        // position would be lost.
        resumePosition = videoView.getCurrentPosition();

        videoView.stopPlayback();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only after onStop, when the player was stopped in onPause, so the path
        // must be set again. onResume, which follows, then seeks to the saved position.
        super.onRestart();

        if (!TextUtils.isEmpty(videoUrl)) {
            videoView.setVideoPath(videoUrl);
            videoView.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to -1 after seeking stops a later resume from jumping back to an old position.
        // On the first resume after onCreate the value is still -1, so nothing happens.
        if (resumePosition >= 0) {
            videoView.seekTo(resumePosition);
            resumePosition = -1;
        }
    }

}
