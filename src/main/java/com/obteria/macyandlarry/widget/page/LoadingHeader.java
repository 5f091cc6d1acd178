/*
 * Wraps the profile header row inflated for the top of the list: it exposes the view, sets the
 * name and class texts, attaches a click listener to the avatar, and loads the avatar image
 * through ImageLoader with default-drawable options.
 */
package com.obteria.macyandlarry.widget.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LoadingHeader {
    protected View headerView;
    private TextView userNameView;
    private TextView classView;
    private ImageView headerImage;
    private View.OnClickListener clickListener;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public LoadingHeader(Context context) {
        headerView = LayoutInflater.from(context).inflate(R.layout.header, null);

        userNameView = (TextView) headerView.findViewById(R.id.tv_user_name);

        classView = (TextView) headerView.findViewById(R.id.tv_class);

        headerImage = (ImageView) headerView.findViewById(R.id.iv_my_header);

        imageLoader = ImageLoader.getInstance();

        displayOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.bjq_default_header);


    }


    public View getView() {
        return headerView;
    }

    /**
     * Only the avatar image reacts to clicks; the name and class texts do not.
     */
    public void setHeaderClickListener(View.OnClickListener onClickListener) {
        clickListener = onClickListener;
        headerImage.setOnClickListener(clickListener);
    }

    /**
     * Hands the URL to ImageLoader, which fills the avatar using the default-drawable options.
     */
    public void loadHeaderImage(String url) {
        imageLoader.displayImage(url, headerImage, displayOptions);
    }

    /**
     * The key is not used; only the value is shown.
     */
    public void setUserName(String key, String value) {
        userNameView.setText(value);
    }

    public void setClassName(String key, String value) {
        classView.setText(value);
    }

}
