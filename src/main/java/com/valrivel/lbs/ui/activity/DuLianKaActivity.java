/*
 * Shows the card's stored contact number from CardInfoStore and opens DuLianKaEditActivity when
 * that row is tapped. initViews runs in both onCreate and onResume, so the number is read from the
 * store again after returning from the edit screen, and on first start it runs twice. Any
 * exception during setup is only printed.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.lbs.support.store.CardInfoStore;

public class DuLianKaActivity extends BaseActivity {

	private void initViews() {
		try {
			super.initTitleBar();
			((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(R.string.dulianka_set));
			((TextView) findViewById(R.id.duliankahao)).setText(CardInfoStore.getInstance().getMobile(this));
			findViewById(R.id.duliankahao_rl).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DuLianKaActivity.this, DuLianKaEditActivity.class);
					startActivity(intent);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dulianka);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initViews();
	}

}
