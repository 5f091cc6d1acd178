/*
 * Update prompt panel that inflates its layout into itself and shows a version name, release notes
 * and an update button. The close icon runs the caller's close listener if one is set and
 * otherwise hides the view. The update button calls UpdateListener.onUpdate when a listener is
 * set. Measuring takes the size the parent offers rather than the size of the content.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;

public class UpdateView extends RelativeLayout implements View.OnClickListener {
    Context context;
    ImageView closeImage;
    Button updateButton;
    TextView versionText;
    TextView contentText;

    UpdateListener updateListener;
    OnClickListener closeListener;

    public UpdateView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public UpdateView(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;
        initViews();
    }

    public UpdateView(Context context, AttributeSet atts, int arg1) {
        super(context, atts, arg1);
        this.context = context;
        initViews();
    }

    /**
     * Called from every constructor, so the child views exist once the view is built and the
     * setters below work at once.
     */
    private void initViews() {
        View root = LayoutInflater.from(context).inflate(
                R.layout.update_layout, null);
        addView(root, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));

        closeImage = (ImageView) findViewById(R.id.update_cancle_iv);
        updateButton = (Button) findViewById(R.id.update_btn);
        versionText = (TextView) findViewById(R.id.version_name);
        contentText = (TextView) findViewById(R.id.update_content_tv);

        closeImage.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update_cancle_iv:
                if (closeListener != null) {
                    closeListener.onClick(view);
                } else {
                    // Without a close listener the view hides itself; with one, hiding is left to
                    // the listener.
                    setVisibility(View.GONE);
                }

                break;
            case R.id.update_btn:
                if (updateListener != null) {
                    updateListener.onUpdate();
                }
                break;

        }
    }

    /**
     * Takes the spec size for AT_MOST or EXACTLY and 0 for UNSPECIFIED, e.g. AT_MOST 1080 gives
     * 1080, so the view fills whatever bound its parent offers.
     */
    private int resolveWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return width;
        }
        return 0;
    }

    private int resolveHeight(int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return height;
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured with the incoming specs, but the final size is the
        // spec-derived one from resolveWidth and resolveHeight, replacing what super computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = resolveWidth(widthMeasureSpec);
        int heightSize = resolveHeight(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setOnCloseListener(OnClickListener listener) {
        closeListener = listener;
    }

    public void setOnUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Null or empty strings leave the layout's text unchanged; the two setters below follow the
     * same rule.
     */
    public void setUpdateBtnTxt(String str) {
        if (str != null && !"".equals(str)) {
            updateButton.setText(str);
        }
    }

    public void setUpdateContent(String updateContent) {
        if (updateContent != null && !"".equals(updateContent)) {
            contentText.setText(updateContent);
        }
    }

    public void setVersionName(String versionName) {
        if (versionName != null && !"".equals(versionName)) {
            versionText.setText(versionName);
        }
    }

    /**
     * Single callback for the update button.
     */
    public interface UpdateListener {
        void onUpdate();
    }
}
