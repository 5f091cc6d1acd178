/*
 * Lists the phone numbers on one card holder's white list and lets the user add, edit or delete
 * them. On every resume it fetches the list from the server and replaces the local whitelist table
 * with it. It then reloads the rows from the database through LoadWhiteListTask into the adapter,
 * and on a network error it shows the rows already stored. Adding and editing open
 * WhiteListEditActivity with the current list. Deleting blanks the chosen number, submits the
 * whole comma-joined list, and on success updates the local table and adapter. The whiteLists
 * field holds whatever the last database load returned and is shared by all these paths.
 */
package com.valrivel.lbs.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.bean.WhiteListBean;
import com.valrivel.lbs.datafactory.bean.WhiteListListBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.adapter.WhiteListAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WhiteListActivity extends BaseActivity {
	private PingAnTongUserTable student;
	protected WhiteListAdapter adapter;
	protected ListView listView;
	private DatabaseHelper dbHelper;
	/**
	 * The list last loaded from the database and handed to the adapter; it is null until the first
	 * load finishes, and also null when the query throws.
	 */
	List<WhiteList> whiteLists;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_lbs_whitelist);
		super.initTitleBar();
		dbHelper = DatabaseHelper.getInstance(this);
		
		// 获取数据
  		Intent intent = getIntent();
  		// student is read later without a null check (getCardname, getCardid), so the caller must
  		// supply this extra.
  		if (intent.hasExtra("student")) {
  			student = (PingAnTongUserTable) intent.getSerializableExtra("student");
  		}
		
		super.initTitleBar();
		ImageButton btnRight = (ImageButton) findViewById(R.id.image_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setImageResource(R.drawable.ico_action);
		btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 若白名单已达到5个 不能新建
                    if (adapter.getItems().size() < 5) {
                        Intent intent = new Intent(WhiteListActivity.this, WhiteListEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", -1); // -1时新建
                        bundle.putString("name", "");
                        bundle.putString("mobile", "");
                        // The full list goes to the editor so it can overwrite or append one
                        // number and submit all numbers together.
                        bundle.putSerializable("whitelist", (Serializable)whiteLists);
                        bundle.putSerializable("student", student);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Toast.makeText(WhiteListActivity.this, R.string.whitelist_set_hint,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		
		listView = (ListView) findViewById(R.id.list);
		TextView title = (TextView)findViewById(com.valrivel.qrcode.R.id.title);
		String strStudName = student.getCardname();
		title.setText(getResources().getString(R.string.whitelist_set)+"("+strStudName+")");
		adapter = new WhiteListAdapter(this);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The editor uses position as an index into whiteLists, the same list that
                    // showWhiteLists last gave the adapter.
                    WhiteList whiteList = (WhiteList) adapterView.getItemAtPosition(position);
                    Intent intent = new Intent(WhiteListActivity.this, WhiteListEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", position); // 修改当前选中的
                    bundle.putString("mobile", whiteList.getNumber());
                    bundle.putSerializable("whitelist", (Serializable)whiteLists);
                    bundle.putSerializable("student", student);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A long press asks for confirmation: only the positive button calls deleteWhiteList, and
        // the negative one just closes the dialog.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                WhiteList whiteList = (WhiteList) adapterView.getItemAtPosition(position);
                new AlertDialog.Builder(WhiteListActivity.this)
                        .setTitle("是否删除该记录？")
                        .setPositiveButton(R.string.alert_dialog_del, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteWhiteList(position);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create().show();
                // Returning true consumes the long press, so the normal item click does not open
                // the editor as well.
                return true;
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        student = (PingAnTongUserTable)savedInstanceState.getSerializable("stusave");
    }
    
    @Override
    protected void onResume() {
    	// Loading on every resume makes changes saved in the edit screen appear when the user
    	// comes back.
    	loadWhiteList();
    	super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("stusave", student);
    }
    
    private void loadWhiteList() {
    	// On a network failure the rows already in the local table are shown, followed by the
    	// error text from HttpErrorHelper.
    	Response.ErrorListener error = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError volleyError) {
	            //本地白名单加载
				new LoadWhiteListTask().execute();
				String msg = HttpErrorHelper.getErrorMessage(WhiteListActivity.this, volleyError);
				Toast.makeText(WhiteListActivity.this, msg, Toast.LENGTH_LONG).show();
	        }
	    };

	    Response.Listener<WhiteListListBean> response = new Response.Listener<WhiteListListBean>() {
	        @Override
	        public void onResponse(WhiteListListBean response) {
	        	// An empty server list shows the nothingtv view; the local table is still cleared
	        	// and reloaded below.
	        	if(response.getData().size()<1)
	        		findViewById(R.id.nothingtv).setVisibility(View.VISIBLE);
	        	saveWhiteList(response.getData());
				new LoadWhiteListTask().execute();
	        }
	    };

    	//网络白名单加载
	    LbsApiClient.getInstance().setCardId(student.getCardid());
		LbsApiClient.getInstance().getWhiteList(this, null, response, error);
    }
    
    /**
     * Replaces the local table with the server's numbers. For each entry it looks up a stored row
     * by holder and the 1-based position i + 1, so three entries look up 1, 2 and 3. Only when no
     * row is found does it build a new row with the holder's user id, card id and number, and then
     * it inserts or updates the row.
     */
    private void saveWhiteList(List<WhiteListBean> list) {
    	//清空列表
    	dbHelper.clearTable("whitelist");
    	for (int i = 0; i < list.size(); i++) {
    		WhiteList whiteList = dbHelper.findWhiteList(student, i + 1);
    		if (whiteList == null) {
    			whiteList = new WhiteList();
    			whiteList.setUserId(student.getUserId());
    			whiteList.setCardid(student.getCardid());
    			whiteList.setNumber(list.get(i).getMobile());
    		} 
    		
    		dbHelper.insertOrUpdate(WhiteList.class, whiteList);
		}
    }
    
    /**
     * Clears the table, then writes the given rows back in list order; the delete path calls this
     * once the server accepts.
     */
    private void saveWhiteListLocal(List<WhiteList> list) {
    	//清空列表
    	dbHelper.clearTable("whitelist");
    	for (int i = 0; i < list.size(); i++) {
    		dbHelper.insertOrUpdate(WhiteList.class, list.get(i));
		}
    }
    
    /**
     * Joins the numbers with commas, for example "a","b","c" gives "a,b,c", and a blanked entry
     * leaves an empty slot, as in "a,,c". The trailing comma is cut only inside the check, so a
     * null or empty list returns "".
     */
    private String joinNumbers(List<WhiteList> whiteLists) {
		String ret = "";
		
		if (whiteLists != null && whiteLists.size() > 0) {
			for (WhiteList vo : whiteLists) {
				ret += vo.getNumber() + ",";
			}
			ret = ret.substring(0, ret.length() - 1);
		}
		
		return ret;
	}
    
    /**
     * Blanks the chosen number in place rather than removing it, so the server receives the whole
     * list with an empty slot; deleting position 1 of "a","b","c" sends "a,,c". An error or a
     * failed result reloads the rows from the database.
     */
    private void deleteWhiteList(final int position) {
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {

				new LoadWhiteListTask().execute();
				String msg = HttpErrorHelper.getErrorMessage(WhiteListActivity.this, arg0);
				Toast.makeText(WhiteListActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		};
		
		Response.Listener<ResultBean> response = new Response.Listener<ResultBean>() {
			@Override
			public void onResponse(ResultBean response) {
				if (response.isSucceed()) {					
					// The local table is written while the list still holds the blanked entry;
					// only then is the entry removed from the in-memory list and the adapter
					// refreshed.
					saveWhiteListLocal(whiteLists);
					whiteLists.remove(position);
					adapter.setItems(whiteLists);
					adapter.notifyDataSetChanged();
				} else {
					new LoadWhiteListTask().execute();
				}
			}
		};
		// 参数
		if (whiteLists != null && whiteLists.size() > 0) {
			// Only the entry at position is changed; a position outside the list changes nothing
			// and the list is sent unchanged.
			for (int i = 0; i < whiteLists.size(); i++) {
				if (i == position) {
					whiteLists.get(i).setNumber("");
				}
			}
		}
		String para = joinNumbers(whiteLists);
		Log.d("debug", " para: "+para);
		Map<String, String> params = new android.support.v4.util.ArrayMap<>();
		// The server receives the joined numbers under the single key "data".
		params.put("data", para);
		LbsApiClient.getInstance().setCardId(student.getCardid());
		// 请求
		LbsApiClient.getInstance().submitWhiteList(WhiteListActivity.this, params, response, error); 
    }
    
    /**
     * Reads this holder's rows through DatabaseHelper in doInBackground, and onPostExecute passes
     * the result, which may be null, to showWhiteLists.
     */
    private class LoadWhiteListTask extends FixedAsyncTask<Void, Void, List<WhiteList>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<WhiteList> doInBackground(Void... params) {
			return queryWhiteLists(params);
		}
		
		@Override
		protected void onPostExecute(final List<WhiteList> result) {
			showWhiteLists(result);
		}

		protected List<WhiteList> queryWhiteLists(Void... params) {
			try {
				// Any exception from the query is printed and turned into a null result.
				return dbHelper.getWhiteLists(student);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showWhiteLists(List<WhiteList> data) {
			try {
				// Replacing the field means later add, edit and delete operations all work on this
				// newly loaded list object.
				whiteLists = data;
				adapter.setItems(whiteLists);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
