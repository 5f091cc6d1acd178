/*
 * Builds a signed mall URL and loads it into the web view supplied by getWebView. The URL carries
 * the cached domain's area code, the "ut" and "deviceType" cookie values, a Unix-seconds timestamp
 * and an MD5 token over those values plus a resource key picked by Init.isDebug. loadMallUrl runs
 * only after super.onCreate because it looks up views by id, and pulling down the scroll view
 * reloads the same stored URL.
 */
package com.obteria.macyandlarry.activity;

import android.os.Bundle;
import android.widget.ScrollView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.CookeiUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.Md5Util;
import com.valrivel.common.widget.webview.PBWebView;
import com.valrivel.register.cache.DomainCache;

public class MallCenterActivity extends BaseWebActivity {
    String shopUrl;
    PullToRefreshScrollView refreshView;

    /**
     * 拼接商城url参数
     * areaCode  地区编号
     * timestamp 时间戳
     * ut        获取用户信息ut值
     * devicetype 设备类型
     * <p>
     * token值为：areaCode+ ut+devicetype+timestamp+ 密钥   然后md5结果
     */
    private void loadMallUrl() {
        Domain domain = DomainCache.getInstance().getDomain(getActivityContext());
        String areaCode = domain.getAreaCode();
        String ut = CookeiUtil.getCookieValue("ut");
        String devicetype = CookeiUtil.getCookieValue("deviceType");
        String secret = Init.isDebug ? getString(R.string.mall_center_debug_key): getString(R.string.mall_center_release_key);
        // Milliseconds become whole seconds, for example 12345678 ms gives 12345.
        long timestamp = System.currentTimeMillis() / 1000;
        // The token input follows the javadoc order, and the timestamp signed here is the same one
        // appended to the URL below.
        String token = Md5Util.getMD5(areaCode + ut + devicetype + timestamp + secret);
        // The token is upper-cased before it is appended, and the area code goes out under the
        // parameter name serAreaCode.
        shopUrl = domain.getXyshop_url() + "?serAreaCode=" + areaCode + "&ut=" + ut + "&devicetype=" + devicetype + "&token=" + token.toUpperCase() + "&timestamp=" + timestamp;

        refreshView = (PullToRefreshScrollView) findViewById(R.id.refresh_view);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A refresh reuses the stored URL, so it keeps its original timestamp and token
                // instead of signing a new one.
                loadUrl(shopUrl);
                // Completion is signalled right after loadUrl returns, without waiting for the
                // page to finish loading.
                MallCenterActivity.this.refreshView.onRefreshComplete();
            }
        });
        loadUrl(shopUrl);
    }

    @Override
    protected PBWebView getWebView() {
        return (PBWebView) findViewById(R.id.pb_webview);
    }

    @Override
    protected boolean isRefreshEnabled() {
        // Returns false so the base class does not provide its own refresh; pulling to refresh
        // comes only from refresh_view.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mall_center;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMallUrl();
    }
}
