/*
 * Builds the About screen: it shows the installed version name, checks the upgrade service once on
 * creation, and wires rows to a feature introduction, version details, a navigation guide and a
 * QR-code web page. The parsed upgrade record is kept in the version field and shared by all three
 * network paths. checkNewVersion fills it when the screen opens. showVersionDetail and
 * showFeatureIntro reuse it when present, or fetch it themselves behind a progress dialog when no
 * successful reply has been stored yet. Replies arrive through Volley listeners, and request
 * failures go to the base activity's error listener.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.parser.UxinVersionParser;
import com.obteria.macyandlarry.api.upgrade.AppUpgradeApi;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.UxinVersion;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.UpdateUtil;
import com.valrivel.common.utils.ToastUtil;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    private TextView versionView;
    private TextView newVersionView;
    /**
     * Last upgrade record parsed from a reply with code 0; it stays null until one arrives, and
     * while it is null the detail and intro rows fetch again.
     */
    private UxinVersion version;

    /**
     * Opens the shared in-app web page screen, passing the QR-code title and the given url as
     * extras.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent(this, UXinPublicWebActivity.class);
        String title = getResources().getString(R.string.uxin_rcode_title);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void initViews() {
        // The back button may be absent from this layout, so it is null-checked; when present it
        // is shown and simply closes the screen.
        ImageButton back = (ImageButton) findViewById(R.id.image_btn_left);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(R.string.about_uxin);

        versionView = (TextView) findViewById(R.id.banbentv);
        // Shows the installed app's version name, not the server's.
        versionView.setText(UpdateUtil.getVersionName(getContext()));

        findViewById(R.id.gongnengjianshao_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeatureIntro();
            }
        });

        findViewById(R.id.xinbangengxin_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionDetail();
            }
        });
        // Read once here; both row listeners below use this captured value, so they do not see a
        // user change made after the screen opens.
        final User user = ProcessUtil.getUser(getContext());
        findViewById(R.id.navigate_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing user leaves "type" out of the bundle; isSetting is always true from
                // this screen.
                Bundle bundle = new Bundle();
                if (user != null) {
                    bundle.putString("type", user.getType());
                }
                bundle.putBoolean("isSetting", true);
                launchActivity(NavigateActivity.class, bundle);
            }
        });

        newVersionView = (TextView) findViewById(R.id.newversion);
        findViewById(R.id.uxin_rcode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no user there is no domain to build the url from, so the tap does nothing.
                if (user != null) {
                    // The page address is the user's API base url followed by the path held in the
                    // string resource.
                    String weixinUrl = user.getDomain().getApi_url() +
                            getResources().getString(R.string.url_uxin_rcode);
                    openWebPage(weixinUrl);
                }
            }
        });
    }

    /**
     * Runs once from onCreate to decide whether the new-version marker is shown; it also primes
     * the version field so later taps can skip the network.
     */
    private void checkNewVersion() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            private void handleResponse(JSONObject response) {
                try {
                    if (response != null) {
                        // optInt returns 0 when "code" is absent, so such a reply takes this
                        // branch too; getJSONObject then throws if "data" is absent, and the catch
                        // below logs it.
                        if (response.optInt("code") == 0) {
                            UxinVersionParser parser = new UxinVersionParser();
                            JSONObject dataJson = response.getJSONObject("data");
                            version = parser.parse(dataJson.toString());

                            UpdateUtil.getCurSetupVersionId(getContext());
                            // The marker follows the server's hasNewVersion flag; on a non-zero
                            // code the marker keeps whatever visibility the layout gave it.
                            if (version.hasNewVersion) {
                                newVersionView.setVisibility(View.VISIBLE);
                            } else {
                                newVersionView.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        AppUpgradeApi.checkUpgrade(getContext(), listener, getErrorListener());
    }

    /**
     * Opens the version detail screen with the cached record, or first fetches the record when no
     * successful check has been stored.
     */
    protected void showVersionDetail() {
        if (version == null) {
            showProgressDialog3(R.string.waiting);
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                private void handleResponse(JSONObject response) {
                    try {
                        // The dialog is dismissed before anything else, so it closes whatever the
                        // reply holds, even if parsing later throws.
                        dismissProgressDialog2();
                        if (response != null && response.optInt("code") == 0) {
                            UxinVersionParser parser = new UxinVersionParser();
                            JSONObject dataJson = response.getJSONObject("data");
                            version = parser.parse(dataJson.toString());
                            // Set to true before the hand-over, so the detail screen always
                            // receives the record as a new version, whatever the server reported.
                            version.hasNewVersion = true;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("uxinVersion", version);
                            launchActivity(VersionUpdateDetailActivity.class, bundle);
                        } else {
                            // On a non-success code, a toast saying the app is already up to date
                            // appears only when the reply carries a non-empty message.
                            if (!TextUtils.isEmpty(response.getString("message"))) {
                                ToastUtil.showShort(AboutActivity.this, "当前已是最新版本");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            AppUpgradeApi.checkUpgrade(getContext(), listener, getErrorListener());
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("uxinVersion", version);
            launchActivity(VersionUpdateDetailActivity.class, bundle);
        }
    }

    /**
     * Same pattern as showVersionDetail, opening CommonWebActivity at the interface base URL plus
     * a path. Both the fetched branch and the cached branch append getIntro_Url.
     */
    protected void showFeatureIntro() {
        if (version == null) {
            showProgressDialog3(R.string.waiting);
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                private void handleResponse(JSONObject response) {
                    try {
                        dismissProgressDialog2();
                        if (response != null) {
                            // A non-zero code only closes the dialog and opens nothing.
                            if (response.optInt("code") == 0) {
                                UxinVersionParser parser = new UxinVersionParser();
                                JSONObject dataJson = response.getJSONObject("data");
                                // Caching the record here lets the next tap on either row skip the
                                // request.
                                version = parser.parse(dataJson.toString());
                                Intent intent = new Intent(AboutActivity.this, CommonWebActivity.class);
                                intent.putExtra("title", "功能介绍");
                                // The page address is the interface base url from Init followed by
                                // the record's intro path.
                                intent.putExtra("url", Init.getInstance().getJIEKOU_BASE_URL() + version.getIntro_Url());
                                startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            AppUpgradeApi.checkUpgrade(getContext(), listener, getErrorListener());
        } else {
            Intent intent = new Intent(this, CommonWebActivity.class);
            intent.putExtra("title", "功能介绍");
            intent.putExtra("url", Init.getInstance().getJIEKOU_BASE_URL() + version.getIntro_Url());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // initViews must run before checkNewVersion, because the reply handler writes to
        // newVersionView, which initViews looks up.
        initViews();
        checkNewVersion();
    }
}
