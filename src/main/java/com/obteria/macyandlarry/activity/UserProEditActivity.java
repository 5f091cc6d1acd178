/*
 * Edits a single profile field and saves it through UserApi.modifyProfile. The field is chosen by
 * which intent extra is non-null, tested in the order nick_name, realname, sign, verify_state,
 * gender. initView uses that order to pick the title and prefill, and saveField uses the same
 * order to pick the server field name, so the two chains must stay aligned. Saving rejects empty
 * input; on success the cached user is replaced and the screen closes.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.http.listener.LocalProcessor;

/**
 * 个人信息的编辑 昵称，签名，性别，验证
 */
public class UserProEditActivity extends BaseActivity{
	private String nickName;
	private String verifyState;
	private String gender;
	private String realName;
	private String sign;
	/**
	 * Holds the typed value for whichever field is being edited, whatever that field's type.
	 */
	private EditText nameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_profile);
		// Asks for the soft keyboard to be shown when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		if (getIntent().getExtras() != null) {
			realName = getIntent().getExtras().getString("realname");
			nickName = getIntent().getExtras().getString("nick_name");
			gender = getIntent().getExtras().getString("gender");
			verifyState = getIntent().getExtras().getString("verify_state");
			sign = getIntent().getExtras().getString("sign");
		}

		initView();
	}

	private void initView() {
		ImageButton imageBtnLeft = (ImageButton) findViewById(R.id.image_btn_left);
		imageBtnLeft.setVisibility(View.VISIBLE);
		imageBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		nameInput = (EditText) findViewById(R.id.name);
		// Caps input at 24 characters for every field, signature included.
		nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
	
		if (nickName != null) {
			nameInput.setHint(nickName);
			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("更改昵称");
		} else if (realName != null) {
			nameInput.setHint(realName);
			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("更改真实名字");
		} else if (sign != null) {
			// Set as text rather than hint so the current signature can be edited in place. For
			// verify_state and gender nothing is prefilled, and the value is typed as free text.
			nameInput.setText(sign);
			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("更改签名");
		} else if (verifyState != null) {

			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("更改加好友验证状态");
		}else if(gender !=null){
			
			
			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("更改性别");
		}

		findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btn_right)).setText("保 存");
		((Button) findViewById(R.id.btn_right)).setTextSize(14);

		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				       // isEmpty covers null and zero length; input made only of spaces still
				       // passes and is saved.
				       if(TextUtils.isEmpty(nameInput.getText())){
				    	   
				    	   Toast.makeText(UserProEditActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
				    	   
				       }else{
				    	   saveField(nameInput.getText().toString());
				       }
				
			}
		});

	}

	/**
	 * The new text is sent under the edited field's name. On success the cached user is replaced
	 * and the screen closes, and UserInfoActivity re-reads the user in onResume.
	 */
	protected void saveField(String newValue) {
		// Dismissed only in the success listener shown below; error handling comes from
		// getErrorListener.
		showProgressDialog(R.string.waiting);		
		Response.Listener<User> listener = new Response.Listener<User>() {

			@Override
			public void onResponse(User resultUser) {
				dismissProgressDialog();
			
				ProcessUtil.updateUser(getContext(), resultUser);				
				UserProEditActivity.this.finish();
			}
		};

		// save2Local casts the result to User and forwards it to saveLocal, whose body is empty,
		// so no extra local storage happens here.
		LocalProcessor localProcessor = new LocalProcessor() {

			@Override
			public void save2Local(Context context, Object resultObj) {
				User resultUser = (User) resultObj;
				saveLocal(context, resultUser);
			}

			public void saveLocal(Context context, User resultUser) {
			
			}
		};
		
		// Same priority order as initView. An intent carrying only "sign" sends field "sign". When
		// none of the first four keys is set, the value is saved under "sex".
		String field = nickName != null ? "nick_name" : realName != null ? "real_name" : sign != null ? "sign" : verifyState != null ? "verify_when_follow" : "sex";
		// Errors go to the listener from getErrorListener, and the success listener receives the
		// updated User.
		UserApi.modifyProfile(getContext(), field, newValue, listener, getErrorListener(),
				  	localProcessor);

	}
}
