/*
 * Confirms a successful activation, lists the login users found for the account's mobile number,
 * and offers a Next button that routes to the city selection screen. onCreate registers the
 * activity in ActivityStack and creates the list adapter, then starts LoadUserTask, whose
 * background query fills that adapter once the JSON array arrives.
 */
package com.valrivel.register.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CommonType;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.HttpUtilUseVolley;
import com.valrivel.http.HttpResult;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.register.adapter.SuccessListAdapter;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.DomainCache;

import org.json.JSONArray;

@Route(path = "/register/SuccessActUserActivity")
public class SuccessActUserActivity extends BaseActivity implements ClickBindable {

  protected CommonType commonType;
  private SuccessListAdapter listAdapter;
  /**
   * Must run before LoadUserTask is started, because showResult writes into the listAdapter
   * created here.
   */
  private void initViews() {
    initTitleBar();
    bindEvents();//注册下一步click event
    ListView listView = (ListView)findViewById(R.id.list_view);
    listAdapter = new SuccessListAdapter(this);
    listView.setAdapter(listAdapter);

  }

  @Override
  public void bindEvents() {
    Button button = (Button) findViewById(R.id.btn_right);
    button.setText(this.getString(R.string.next));
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        RouteNavigator.navigate("/register/SelectCityActivity");
      }
    });
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityStack.getInstance().addActivity(this);
    setContentView(R.layout.act_register_successact);
    ((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerchenggongjihuotip);
    initViews();
    new LoadUserTask().execute(new String[0]);//初始化用户
  }

  /**
   * Shows a progress dialog before running, performs queryUser in the background, then on the main
   * thread closes the dialog and either fills the list or shows a toast.
   */
  private class LoadUserTask extends FixedAsyncTask {
    protected HttpResult queryUser(String... params) {
      // An HttpResult is returned even when the request throws, and success is set true only after
      // sendGet returns a body.
      HttpResult hr = new HttpResult();
      try {
        // Built from the cached domain's SSO base with the account mobile as q. The current time
        // as timestamp makes each request URL unique, and rtnAll=1 is sent with it.
        String postUrl = DomainCache.getInstance().getDomain(getContext()).getSso_url() + "/sso/interface/queryLoginUser.jsp?q=" + AccountCache.getInstance().getAccountInfo(getContext()).getMobile() + "&loginUsertype=student&timestamp=" + System.currentTimeMillis()
            + "&rtnAll=1";
        String body = HttpUtilUseVolley.sendGet(getContext(), postUrl);
        hr.setSuccess(true);
        hr.setBody(body);
        return hr;

      } catch (Exception e) {
        e.printStackTrace();
      }
      return hr;
    }

    @Override
    protected Object doInBackground(Object[] params){
      // queryUser does not read params; onCreate passes an empty array.
      return queryUser((String[])params);
    }

    @Override protected void onPostExecute(Object result) {
      showResult((HttpResult)result);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
      DialogUtil.getInstance()
          .showProgressDialog(getContext(), getContext().getResources().getString(R.string.loadingtip));
    }

    protected void showResult(HttpResult hr) {
      try {
        DialogUtil.getInstance().dismissProgressDialog();
        if (hr.isSuccess()) {
          // The body must be a JSON array. Anything else throws, is printed, and leaves the list
          // unchanged.
          JSONArray jTe = new JSONArray(hr.getBody());
          listAdapter.setItems(jTe);
          listAdapter.notifyDataSetChanged();
        } else {
          // The toast shows the body text.
          Toast.makeText(getContext(), hr.getBody(), Toast.LENGTH_SHORT).show();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
