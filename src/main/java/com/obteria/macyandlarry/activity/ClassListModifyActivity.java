/*
 * Lists the user's school classes in a swipe-to-delete list and lets the user add or remove
 * classes. Each onResume loads classes from the cached SSO auth info, or fetches them from the
 * server through UserSessionManager when nothing is cached. A swipe delete sends a "D" request
 * through ClassModifyController, which reports back through the ClassModifyCallback methods
 * implemented here. Adding opens SelectClassActivity for a result, and a positive selection clears
 * the cached auth info and fetches again. schoolId is set in loadClasses and read later by the add
 * button and the delete request.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.ClassInfoAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.ContactsSyncManager;
import com.obteria.macyandlarry.business.classmodify.ClassModifyCallback;
import com.obteria.macyandlarry.business.classmodify.ClassModifyController;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.register.activity.SelectClassActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles swipe-menu taps and the controller's loading, error and success callbacks.
 */
public class ClassListModifyActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener,ClassModifyCallback {
    private SwipeMenuListView swipeListView;
    private ClassInfoAdapter classAdapter;
    private Context context;
    /**
     * Filled by loadClasses on each resume, before the add button or a delete can use it.
     */
    private String schoolId;
    /**
     * Replaced wholly by the cache or a server response. deleteClass indexes into it by the tapped
     * position, so it must match what the adapter shows.
     */
    private List<SSOClassInfo> classes = new ArrayList<SSOClassInfo>();
    private ClassModifyController classController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_class_modify);
        context = this;
        initView();
    }

    private void initView(){
        TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(R.string.class_modify);
        initTitleBar();
        TextView addBt = (TextView) findViewById(R.id.save_btn_right);
        addBt.setVisibility(View.VISIBLE);
        addBt.setText(R.string.add);
        addBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectClassActivity.class);
                intent.putExtra("school_id", schoolId);
                intent.putExtra("isFromSetting", true);
                // Request code 0 is the one onActivityResult checks.
                startActivityForResult(intent, 0);
            }
        });
        swipeListView = (SwipeMenuListView) findViewById(R.id.swipe_listview);
        classAdapter = new ClassInfoAdapter(context, classes);
        swipeListView.setAdapter(classAdapter);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // The delete button is the only menu item, so it always arrives as index 0. For
                // example, 90dp at density 2.0 becomes 180px.
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        swipeListView.setMenuCreator(creator);
        swipeListView.setOnMenuItemClickListener(this);
        // Passes this activity as the callback, so controller results reach onSuccess, onError and
        // the loading methods below.
        classController = new ClassModifyController(null,this);
    }

    private void loadClasses(){
        User user = ProcessUtil.getUser(context);
        schoolId = user.getSchool_id();
        SSOAuthInfo authInfo = CacheManager.getAuthorInfo();
        // Cached auth info avoids a network call, and only a missing cache triggers fetchClasses.
        if(authInfo!=null){
            classes = authInfo.schoolClasses;
            classAdapter.setClassList(classes);
        } else {
            fetchClasses();
        }
    }

    private int dpToPx(int dp) {
        // Converts density-independent pixels to pixels for the current screen and truncates to
        // int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private void fetchClasses(){
        showLoading();
        UserSessionManager userSession = new UserSessionManager(context);
        userSession.fetchSchoolClasses(new Response.Listener<List<SSOClassInfo>>() {

            @Override
            public void onResponse(List<SSOClassInfo> response) {
                hideLoading();
                // The server list replaces the field and is given to the adapter, keeping the
                // positions used by deleteClass consistent.
                classes = response;
                classAdapter.setClassList(classes);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                // Errors go through the same message lookup and toast that the controller's error
                // callback uses.
                onError(error);
            }
        });
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
            // Index 0 is the single delete item created in the menu creator.
            case 0:
                deleteClass(position);
                break;
        }
    }

    private void deleteClass(int position){
        SSOClassInfo classInfo = classes.get(position);
        // "D" is the operation code sent with the class's grade, class code and id. The list is
        // fetched again right away, and onSuccess fetches once more when the controller reports
        // success.
        classController.modifyClass(context,"D",schoolId,classInfo.gradeCode,classInfo.classCode,classInfo.classId);
        fetchClasses();
    }

    @Override
    public void showLoading() {
        DialogUtil.getInstance().showProgressDialog(ClassListModifyActivity.this,getString(R.string.setting_load_submit));
    }

    @Override
    public void onError(VolleyError error) {
        ErrorMessageHelper errorMsgHelper = new ErrorMessageHelper();
        showToast(errorMsgHelper.getErrorMessage(context,error));
    }

    @Override
    public void onSuccess(Object object) {
        fetchClasses();
    }

    @Override
    public void showError(String message) {
        showToast(message);
    }

    @Override
    public void hideLoading() {
        DialogUtil.getInstance().dismissProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the add button are handled, and a null result intent is ignored.
        if (requestCode == 0 && data != null) {
            Bundle bundle = data.getExtras();
            boolean selected = bundle.getBoolean("selected", false);
            if (selected) {
                // The flag is set and the cache cleared, so the next loadClasses fetches from the
                // server instead of showing stale cached classes.
                PreferencesUtils.putBoolean(getContext(), ContactsSyncManager.KEY_SELECTED, true);
                CacheManager.clearAuthorInfo();
                fetchClasses();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a class just added is picked up here once the
        // cache has been cleared.
        loadClasses();
    }
}
