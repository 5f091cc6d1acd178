/*
 * Sends one of two control commands for a student's card to the server and shows the outcome as a
 * toast. onCreate reads the student from the "student" extra before wiring the buttons, and each
 * button click calls sendControl with its own code. The request carries the student's card and
 * user ids, the code, and the signed-in user's mobile. A non-null response produces a toast chosen
 * by the code that was sent, and an error shows the HTTP error text.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.util.Map;

public class DistanceControlActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = DistanceControlActivity.class.getName();
    private Context context;
    /**
     * Set in onCreate from the serializable "student" extra; sendControl reads its card and user
     * ids, so it must be present before any button is tapped.
     */
    private PingAnTongUserTable student;
    /**
     * Sent as the "control" parameter and compared again in the response handler to choose the
     * toast.
     */
    private int FIND_PHONE_CODE = 12; // 找到手机
    private int LOCATE_OFF_CODE = 13; // 手机已关机
	
	private void initViews(){
		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(R.string.params_distancecontrol));
		
		super.initTitleBar();
		
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_locationOff).setOnClickListener(this);
	}
	
	/**
	 * control is final so that the response listener can compare it; it is sent as a decimal
	 * string, so 12 becomes "12".
	 */
	private void sendControl(final int control ){
		// 2.请求参数
		Map<String, String> request_params = new ArrayMap<String, String>();		
		request_params.put("cardId", student.getCardid());
		request_params.put("userId", student.getUserId());
		request_params.put("control", "" + control);
		request_params.put("mobile", ProcessUtil.getUser(getContext()).getMobile());

		Log.e(TAG, "updateToggleStatus==requestparam:" + request_params.get("cardId") + "," + request_params.get("userId") + "," + request_params.get("mobile"));
		
		// 3.响应出错监听
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, HttpErrorHelper.getErrorMessage(context, error), Toast.LENGTH_LONG).show();
			}
		};

		// 4.响应结果监听
		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

			public void handleControlResponse(CodeMessage data) {
				// A null response shows nothing; any non-null response counts as success, without
				// its content being checked.
				if(data!=null){
					if(control== FIND_PHONE_CODE){
						showToast("已找到手机");
					}
					else if(control==LOCATE_OFF_CODE){
						showToast("手机已关机");
					}					
				}
			}

			@Override
			public void onResponse(CodeMessage response) {
				handleControlResponse(response);
			}
		};

		// 5.调用
		LbsApiClient.getInstance().sendCommonRequest(this, request_params, listener, errorListener);	
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_search:
			sendControl(FIND_PHONE_CODE);
			break;
		case R.id.btn_locationOff:
			sendControl(LOCATE_OFF_CODE);
			break;
		default:
			break;
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_distance_control);
        this.context = this;
        student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
		initViews();
	}

}
