/*
 * Web page fragment whose address is given before display. setUrl stores the address. This class's
 * onCreateView inflates the layout and binds the PBWebView, and onViewCreated then loads any
 * non-empty url through loadPlainUrl. The visibility, load-start and load-finish callbacks from
 * BaseWebFragment do nothing here.
 */
package com.obteria.macyandlarry.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseWebFragment;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.widget.webview.PBWebView;

public class SyncLearnWebFragment extends BaseWebFragment {
    private String url;

    @Override
    protected PBWebView createWebView(View v) {
        PBWebView webView = (PBWebView) v.findViewById(R.id.pb_webview);
        return webView;
    }

    @Override
    public void onVisibleChanged(boolean visible) {

    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadFinish() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sync_learn_web;
    }

    /**
     * Takes effect only if called before onViewCreated; a url set later must be loaded through
     * loadUrl2.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void loadUrl2(String url){
        loadPlainUrl(url);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against the container without attaching, so the container's layout params apply
        // and the FragmentManager adds the view itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // Stores the view in the inherited webView field and binds it before onViewCreated loads a
        // url into it.
        webView = createWebView(rootView);
        bindWebView(webView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(!StringUtil.isEmpty(url))
            loadUrl2(url);
    }

}
