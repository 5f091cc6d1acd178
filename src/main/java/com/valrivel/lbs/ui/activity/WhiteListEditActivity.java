/*
 * Edits one white-list number, or appends a new one, for the holder and list passed in by the list
 * screen, then submits the whole list to the server. Save checks the mobile field first. A valid
 * number is written into whiteLists at the received index, or appended when the index is -1, and
 * all numbers are sent comma-joined under "data". Only when the server reports success are the
 * rows inserted or updated locally and the screen closed.
 */
package com.valrivel.lbs.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

import java.util.List;
import java.util.Map;

public class WhiteListEditActivity extends BaseActivity {
	private String name;
	private String mobile;
	/**
	 * Position in whiteLists to overwrite, or -1 to append; after an append it is set to the new
	 * entry's position.
	 */
	private int index;
	private PingAnTongUserTable student;
	List<WhiteList> whiteLists;
	private EditText nameEdit;
	private EditText mobileEdit;
	private DatabaseHelper dbHelper;
	
	/**
	 * Comma-joins the numbers, for example "a","b" gives "a,b"; a null or empty list gives "".
	 */
	private String joinNumbers(List<WhiteList> whiteLists) {
		String ret = "";
		
		if (whiteLists != null && whiteLists.size() > 0) {
			for (WhiteList vo : whiteLists) {
				ret += vo.getNumber()+",";
			}
			ret = ret.substring(0, ret.length() - 1);
		}
		
		return ret;
	}
	
	private void initView() {
		nameEdit = (EditText) findViewById(R.id.name);
		nameEdit.setText(name);
		
		mobileEdit = (EditText) findViewById(R.id.mobile);
		mobileEdit.setText(mobile);
		TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		title.setText(getResources().getString(R.string.whitelist_set));
		TextView titletv = (TextView)findViewById(com.valrivel.qrcode.R.id.title);
		String strStudName = student.getCardname();
		titletv.setText(getResources().getString(R.string.whitelist_set)+"("+strStudName+")");
		
		findViewById(R.id.btn_setting_right2).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.btn_setting_right2)).setText(R.string.action_area_save);
		findViewById(R.id.btn_setting_right2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the mobile field is read back; empty input and input rejected by
                    // StringUtil.isMobile both show the same check_number_tip toast.
                    mobile = mobileEdit.getText().toString();
                    if (TextUtils.isEmpty(mobile)) {
                        Toast.makeText(WhiteListEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
                    } else if(StringUtil.isMobile(mobile)){
                        saveWhiteList();
                    } else {
                        Toast.makeText(WhiteListEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}
	
	private void saveWhiteList() {
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// On a network error only the message is shown; the screen stays open and the list
				// keeps the edit in memory.
				String msg = HttpErrorHelper.getErrorMessage(WhiteListEditActivity.this, arg0);
				Toast.makeText(WhiteListEditActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		};
		
		Response.Listener<ResultBean> response = new Response.Listener<ResultBean>() {
			@Override
			public void onResponse(ResultBean response) {
				// On success every entry in the list is inserted or updated locally, not just the
				// edited one; a failed result shows nothing and leaves the screen open.
				if (response.isSucceed()) {
					for (WhiteList vo : whiteLists) {
						dbHelper.insertOrUpdate(WhiteList.class, vo);
					}	
					Toast.makeText(WhiteListEditActivity.this, R.string.whitelist_save_hint,Toast.LENGTH_SHORT).show();
					WhiteListEditActivity.this.finish();
				} 
			}
		};
		// 参数
		Map<String, String> params = new android.support.v4.util.ArrayMap<>();
		// For an edit only the entry at index takes the new number; an index outside the list
		// leaves the list unchanged.
		if (index >= 0) {
			for (int i = 0; i < whiteLists.size(); i++) {
				if (i == index) {
					whiteLists.get(i).setNumber(mobile);
				}
			}
		} else {
			// The new row gets the holder's card id and user id, in the same way the list screen
			// builds rows from server data.
			WhiteList whiteList = new WhiteList();
			whiteList.setNumber(mobile);
			whiteList.setCardid(student.getCardid());
			whiteList.setUserId(student.getUserId());
			
			whiteLists.add(whiteList);
			// Now index points at the appended entry: a list of two grows to three and index
			// becomes 2, so pressing save again overwrites that entry instead of appending
			// another.
			index = whiteLists.size() - 1;
		}
		
		params.put("data", joinNumbers(whiteLists));
	    
	    // 请求
	    LbsApiClient.getInstance().submitWhiteList(this, params, response, error); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.act_whitelist_edit);//新建白名单
		
		super.initTitleBar();
		dbHelper = DatabaseHelper.getInstance(this);
		
		if (getIntent().getExtras()!=null) {
			// getInt returns 0 when "index" is missing, which would edit the first entry; both
			// paths in the list screen put the key.
			index = getIntent().getExtras().getInt("index");
			name = getIntent().getExtras().getString("name");
			mobile = getIntent().getExtras().getString("mobile");
			whiteLists = (List<WhiteList>)getIntent().getSerializableExtra("whitelist");
			student = (PingAnTongUserTable)getIntent().getSerializableExtra("student");
		}
		
		initView();
	}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the student is kept under "stusave"; index, the list and the typed number are not
        // part of the saved state.
        outState.putSerializable("stusave", student);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable)savedInstanceState.getSerializable("stusave");
    }
}
