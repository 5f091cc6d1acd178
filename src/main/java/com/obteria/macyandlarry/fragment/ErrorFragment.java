/*
 * Shows the common no-content layout and logs that it was created. The optional message is only
 * kept in a field. The layout is inflated without a parent, so the container's layout params are
 * not applied to it.
 */
package com.obteria.macyandlarry.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.LogUtil;

@SuppressLint("ValidFragment")
public class ErrorFragment extends Fragment {
    private String message;

    /**
     * Empty constructor for framework recreation; message stays null in that case.
     */
    public ErrorFragment(){
        super();
    }

    public ErrorFragment(String message) {
        super();
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.common_no_content, null);
        LogUtil.i("ErrorFragment 初始化");
        return v;
    }
}
