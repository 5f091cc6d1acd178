/*
 * Shows a recommended message's web page and offers a popup menu to forward it, copy or share its
 * link, or save it as a favorite. onCreate reads the serialized Message from the intent and builds
 * contentUrl by appending an areacode query parameter. initTitleBar then loads that URL into the
 * inherited web view. The popup's click listener reads the fields message, detail, contentUrl,
 * imageLoader and favoritesDao, so onCreate must set these before any menu click can arrive.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.obteria.macyandlarry.api.wechat.WeChatShare;
import com.obteria.macyandlarry.database.FavoritesDao;
import com.obteria.macyandlarry.entity.BaseItem;
import com.obteria.macyandlarry.entity.Favorites;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.PopupWindowUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.widget.webview.PBWebView;
import com.valrivel.register.cache.DomainCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecommendDetail extends BaseWebActivity {
    private WebView webView;
    private PopupWindowUtil<BaseItem> actionPopup;
    private List<BaseItem> menuItems;
    private FavoritesDao favoritesDao;
    private ImageLoader imageLoader;
    /**
     * Starts empty and is completed in onCreate. The copy and share actions use whatever value it
     * holds at click time.
     */
    private String contentUrl = "";
    private Message message;
    private Message.Detail detail;

    /**
     * Builds five menu items whose first argument, 0 to 4, is the id the click listener switches
     * on. The popup is shown later, from the more button wired in onCreate.
     */
    private void setupActionMenu(final Button right2Button) {
        actionPopup = new PopupWindowUtil<BaseItem>();
        menuItems = new ArrayList<>();
        menuItems.add(new BaseItem(0, "转发", R.drawable.icon_pp_forward));
        menuItems.add(new BaseItem(1, "复制链接", R.drawable.icon_pp_copy));
        menuItems.add(new BaseItem(2, "分享到微信", R.drawable.icon_pp_wexin));
        menuItems.add(new BaseItem(3, "分享到朋友圈", R.drawable.icon_pp_class));
        menuItems.add(new BaseItem(4, "添加到收藏", R.drawable.icon_pp_favorite));
        actionPopup.setItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Title and cached image path are worked out on every click, even for actions that
                // do not use them. If any step throws, the values not yet set stay empty strings,
                // so title can be filled while the path is still empty.
                String title = "", filePiath = "";
                try {
                    title = detail.getTitle();
                    String imgUrl = detail.getImage_url();
                    File logoFile = imageLoader.getDiskCache().get(imgUrl);
                    filePiath = logoFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Casts the clicked view's tag to Integer, which must match an id given to
                // menuItems. Cases 2 and 3 differ only in the final flag passed to shareWebpage,
                // false then true.
                switch ((Integer) v.getTag()) {
                    case 0:
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("forward_msg", message);
                        // Forwarding passes the whole Message under forward_msg, with message_type
                        // 9, to GroupTreeActivity.
                        bundle.putInt("message_type", 9);
                        openActivity(GroupTreeActivity.class, bundle);
                        break;
                    case 1:
                        showToast("复制成功");
                        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(contentUrl);
                        break;
                    case 2:
                        WeChatShare.getInstance(RecommendDetail.this).shareWebpage(title, contentUrl, filePiath, false);
                        break;
                    case 3:
                        WeChatShare.getInstance(RecommendDetail.this).shareWebpage(title, contentUrl, filePiath, true);
                        break;
                    case 4:
                        addToFavorites(detail);
                        break;
                    default:
                        break;
                }
                // Runs after every choice, including an unknown tag.
                actionPopup.dismiss();
            }
        });
    }

    protected void initTitleBar() {
        ImageButton left = (ImageButton) findViewById(R.id.image_btn_left);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText("推荐内容");
        ImageButton right = (ImageButton) findViewById(R.id.image_btn_right);
        right.setVisibility(View.GONE);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Loads the URL only after onCreate has finished building contentUrl with its areacode
        // parameter.
        webView = pageWebView;
        webView.loadUrl(contentUrl);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_recomand_detail;
    }

    @Override
    protected PBWebView getWebView() {
        return (PBWebView) findViewById(R.id.webview_layout);
    }

    /**
     * Saves the detail as a Favorites row unless a row with the same JSON data already exists, and
     * shows a toast on a null input, on success or on an existing entry. Duplicates are found by
     * comparing the Gson JSON of the detail, so two details count as the same favorite only if
     * they serialize identically.
     */
    protected void addToFavorites(Message.Detail detail) {
        String message_detail_json;
        if (detail == null || message == null) {
            message_detail_json = "收藏失败";
            showToast(message_detail_json);
            return;
        }
        message_detail_json = GsonUtil.toJson(detail);

        if (!favoritesDao.contains(message_detail_json)) {
            Favorites favorites = new Favorites();
            try {
                favorites.setAppType(1);
                favorites.setTitle(detail.getTitle());
                // getBytes with a charset name throws a checked exception, which is one reason
                // this block sits in a try. On any failure nothing is saved and no toast is shown.
                favorites.setIcon(new String(detail.getImage_url().getBytes("UTF-8")));
                favorites.setData(message_detail_json);
                favorites.message_json = GsonUtil.toJson(message);
                // Creation time is the current clock in yyyy-MM-dd HH:mm:ss form, while the
                // original time comes from the message itself.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                String time = df.format(Long.valueOf(System.currentTimeMillis()));
                favorites.setCreateTime(time);
                favorites.setOriginalTime(message.getCreated_at());
                favoritesDao.save(favorites);
                showToast("收藏成功");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            message_detail_json = "已收藏";
            showToast(message_detail_json);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without extras the URL is never built and initTitleBar is not called, so no page loads
        // and the title stays unset. The menu button below is wired either way.
        if (getIntent().getExtras() != null) {
            message = (Message) getIntent().getExtras().getSerializable("forward_msg");
            detail = message.getDetail();
            contentUrl = detail.getContent_url();
            // Picks the separator from whether the URL already has a query. "/page" becomes
            // "/page?areacode=" plus the code, while "/page?id=5" becomes "/page?id=5&areacode="
            // plus the code.
            if (contentUrl.contains("?")) {
                contentUrl += "&areacode=";
            } else {
                contentUrl += "?areacode=";
            }
            contentUrl += DomainCache.getInstance().getDomain(this).getAreaCode();
            initTitleBar();
        }
        Button right2Button = (Button) findViewById(R.id.btn_right2);
        right2Button.setText("");
        right2Button.setVisibility(View.VISIBLE);
        right2Button.setBackgroundResource(R.drawable.ico_more);
        setupActionMenu(right2Button);

        findViewById(R.id.btn_right).setVisibility(View.GONE);

        findViewById(R.id.btn_right2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPopup.showActionWindow(findViewById(R.id.header_layout), getContext(), menuItems);
            }
        });
        // Both are used only from menu clicks, which cannot happen before onCreate returns.
        imageLoader = ImageLoader.getInstance();
        favoritesDao = new FavoritesDao(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the popup along with the activity.
        actionPopup.dismiss();
    }
}
