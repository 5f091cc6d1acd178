// Stand-in for JCameraView (not served; the camera is a device): no preview. Before the camera is the image file that
// the system property uxin.camera.image names (none: a grey frame). A tap on the shutter delivers that frame as the
// photo; holding it (when recording is allowed) records until it is let go or 10 s pass, then delivers an MP4 of that
// length (its movie header only: nothing is encoded) with the frame as its first frame.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class JCameraView extends FrameLayout {
    private static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    private static final int BUTTON_STATE_ONLY_RECORDER = 0x102;

    private final TextView tipView;
    private final Button shutter;
    private String saveVideoPath;
    private String saveVideoName;
    private int features = 0x103;
    private boolean resumed;
    private ErrorListener errorListener;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private long recordingSince = -1;
    private final Runnable stopRecording = new Runnable() {
        @Override
        public void run() {
            if (recordingSince >= 0) {
                removeCallbacks(this);
                record(SystemClock.uptimeMillis() - recordingSince);
                recordingSince = -1;
            }
        }
    };

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        Button back = new Button(context);
        back.setText("<");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick();
                }
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
        shutter = new Button(context);
        shutter.setText("●");
        shutter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resumed && features != BUTTON_STATE_ONLY_RECORDER && jCameraListener != null) {
                    // The frame is delivered at once, while the library first shows the photo with
                    // cancel and confirm buttons and calls captureSuccess only on confirm.
                    jCameraListener.captureSuccess(frame());
                }
            }
        });
        shutter.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!resumed || features == BUTTON_STATE_ONLY_CAPTURE) {
                    return false;
                }
                recordingSince = SystemClock.uptimeMillis();
                postDelayed(stopRecording, 10000);
                return true;
            }
        });
        shutter.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording.run();
                }
                return false;
            }
        });
        addView(shutter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private Bitmap frame() {
        Bitmap image = BitmapFactory.decodeFile(System.getProperty("uxin.camera.image", ""));
        if (image != null) {
            return image;
        }
        int w = getWidth() > 0 ? getWidth() : 480;
        int h = getHeight() > 0 ? getHeight() : 640;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    private void record(long ms) {
        String name = saveVideoName != null ? saveVideoName : "video_" + System.currentTimeMillis() + ".mp4";
        File dir = new File(saveVideoPath != null ? saveVideoPath : getContext().getCacheDir().getPath());
        File file = new File(dir, name);
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            OutputStream out = new FileOutputStream(file);
            out.write(movie(ms));
            out.close();
        } catch (IOException e) {
            if (errorListener != null) {
                errorListener.onError();
            }
            return;
        }
        if (jCameraListener != null) {
            // A recording of any length is delivered at once, while the library drops recordings
            // that are too short and calls recordSuccess only after playback and confirm.
            jCameraListener.recordSuccess(file.getAbsolutePath(), frame());
        }
    }

    /** ftyp, then moov holding only its mvhd (time scale 1000, that length). */
    private static byte[] movie(long ms) {
        ByteBuffer b = ByteBuffer.allocate(20 + 8 + 108);
        b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
        b.putInt(8 + 108).put("moov".getBytes());
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) ms);
        b.putInt(0x10000).putShort((short) 0x100).putLong(0).putShort((short) 0);
        b.putInt(0x10000).putLong(0).putInt(0).putInt(0x10000).putLong(0).putInt(0).putInt(0x40000000);
        b.putLong(0).putLong(0).putLong(0).putInt(1);
        return b.array();
    }

    public void setSaveVideoPath(String path) {
        this.saveVideoPath = path;
    }

    public void setSaveVideoName(String name) {
        this.saveVideoName = name;
    }

    public void setFeatures(int state) {
        this.features = state;
    }

    /**
     * The library's setMediaQuality sets the recording bit rate.
     */
    public void setMediaQuality(int quality) {
        // nothing is encoded
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener clickListener) {
        this.leftClickListener = clickListener;
    }

    public void onResume() {
        // Only a flag is set here, while the library's onResume opens the camera and starts its
        // preview, and onPause releases it.
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }
}
