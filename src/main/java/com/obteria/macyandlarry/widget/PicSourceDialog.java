/*
 * Transparent dialog with picture-source buttons; each button forwards its click to a
 * PicSourceListener and then closes the dialog. type chooses between two layouts. A title set
 * before the dialog is created replaces the layout's own title text.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;

public class PicSourceDialog extends Dialog implements android.view.View.OnClickListener {

    private PicSourceListener listener;

    private int type = 0;//1-layout_picswitch_dialog_second,其他-layout_picswitch_dialog

    private String title = "";

    public PicSourceDialog(Context context, PicSourceListener listener) {
        super(context, R.style.Transparent);
        this.listener = listener;
    }

    public PicSourceDialog(Context context, PicSourceListener listener, int type) {
        super(context, R.style.Transparent);
        this.listener = listener;
        this.type = type;
    }

    public void setDialogTitle(String title){
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.bt_photo:
                listener.onPhotoClick();
                break;
            case R.id.bt_pics:
                listener.onOpenAlbums();
                break;
            case R.id.bt_video:
                listener.onOpenVideo();
                break;
            case R.id.bt_cancel:
                listener.onCancel();
                break;
            default:
                return;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (type){
            case 1:setContentView(R.layout.layout_picswitch_dialog_second);
                break;
            default:setContentView(R.layout.layout_picswitch_dialog);
                break;
        }
        // The photo, album and video buttons are used without null checks, so both layouts must
        // contain them; the cancel button and the title may be absent.
        TextView btnPhoto = (TextView) findViewById(R.id.bt_photo);
        TextView btnpics = (TextView) findViewById(R.id.bt_pics);
        TextView btnvideo = (TextView) findViewById(R.id.bt_video);
        TextView btncancel = (TextView) findViewById(R.id.bt_cancel);
        // The title id comes from the com.valrivel.qrcode R class, not from this app's R.
        TextView tvTitle = (TextView)findViewById(com.valrivel.qrcode.R.id.title);
        btnPhoto.setOnClickListener(this);
        btnpics.setOnClickListener(this);
        btnvideo.setOnClickListener(this);
        if (btncancel != null) {
            btncancel.setOnClickListener(this);
        }
        if(tvTitle != null){
            // An empty title keeps the layout's text; setDialogTitle takes effect only if it is
            // called before onCreate runs.
            if (!title.isEmpty()){
                tvTitle.setText(title);
            }
        }
    }
}
