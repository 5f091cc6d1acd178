/*
 * Shows the electronic student-card phone screen: onCreate sets the layout, then initViews sets
 * the title text and the base title bar.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;

public class ElecPhoneNumActivity extends BaseActivity{
	
	/**
	 * Holds this activity, assigned in onCreate before any view work.
	 */
	private Context context;

	private void initViews(){
		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(R.string.params_elecardnum));
		
		super.initTitleBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_elecphone_setting);
        context=this;
        TextView elePhoneNum =new TextView(context);
        elePhoneNum.setText("学生证电话号码");
        elePhoneNum.setTextColor(Color.BLACK);

        initViews();
		
	}

}
