/*
 * Lists the safe areas stored for one card, taken from the "cardid" intent extra, and lets the
 * user edit or delete them. On create it asks LbsApiClient for the card's circle areas. The
 * LocalProcessor replaces that card's CircleAreaTable rows with the server result, and
 * loadListener converts the same result into table objects for the adapter. If a request fails,
 * errorListener shows the error and falls back to the rows already in the database. A delete's
 * success handler removes selectedArea from areaList, the adapter and the database, so
 * selectedArea must be set before each delete request.
 */
package com.valrivel.lbs.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.datafactory.bean.CircleAreaBean;
import com.valrivel.lbs.datafactory.bean.CircleAreaListBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.table.CircleAreaTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.date.DateUtil2;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.adapter.CustomAreaAdapter;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomAreaListActivity  extends Activity implements PullToRefreshBase.OnPullEventListener{

    private static final String TAG = "CustomAreaListActivity";

    /**
     * Card whose areas are shown; set in onCreate from the "cardid" extra, used as the card_id
     * filter in both database queries and as the cardId parameter of the list and deleteArea
     * requests.
     */
    private String cardId = null;
	
	/**
	 * Request code for the add screen; onActivityResult reloads the list only for this code.
	 */
	private final static int REQUEST_REFRESH = 100;
    /**
     * Request code for the edit screen; onActivityResult does nothing with its results.
     */
    private final static int REQUEST_EDIT_AREA = 101;

    /**
     * Rows shown by the adapter, in reverse of the order they were received; each load replaces
     * the whole list and hands the new one to the adapter.
     */
    private LinkedList<CircleAreaTable> areaList;


    private PullToRefreshListView pullToRefreshListView;
    protected AbsListView listView;
    private CustomAreaAdapter adapter;

    /**
     * Area targeted by the pending delete request; deleteListener reads it when the response
     * arrives, so it must stay set until then.
     */
    private CircleAreaTable selectedArea;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

    private LocalProcessor<CircleAreaListBean> localProcessor = new LocalProcessor<CircleAreaListBean>() {

        @Override
        public void save2Local(Context context, CircleAreaListBean data) {
            saveAreas(context, data);
        }

        // Replaces this card's cached rows with the server result: it deletes every stored
        // CircleAreaTable with the card's id, then inserts one row per bound, with the literal
        // "time" as its time value. A null result or a count of zero leaves the cache as it was,
        // so an empty server list never clears stored areas.
        public void saveAreas(Context context, CircleAreaListBean data) {
            if(data != null && data.getCount() > 0) {
                DatabaseHelper db = DatabaseHelper.getInstance(CustomAreaListActivity.this);
                QueryBuilder<CircleAreaTable, Integer> queryBuilder = db.getQueryBuilder(CircleAreaTable.class);
                queryBuilder.orderBy("id", true);
                try {
                    queryBuilder.where().eq("card_id", cardId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                List<CircleAreaTable> areas = db.queryList(CircleAreaTable.class, queryBuilder);

                if(areas != null && areas.size() > 0) {
                    for(CircleAreaTable area : areas) {
                        db.delete(CircleAreaTable.class,area);
                    }
                }


                for(CircleAreaBean  area : data.getBounds()) {
                    CircleAreaTable table = new CircleAreaTable(cardId,area.getId(),area.getName(),
                            area.getDesc(),area.getLat(),area.getLon(),area.getRadius(),"time");
                    db.insert(CircleAreaTable.class,table);
                }
            }
        }
    };

    /**
     * Reads this card's cached rows ordered by ascending id and puts each one at the front, so the
     * result is in descending id order; for example ids 1, 2, 3 come back as 3, 2, 1. A null query
     * result gives an empty list, never null.
     */
    private LinkedList<CircleAreaTable> loadAreasFromDb() {
        LinkedList<CircleAreaTable> areas = new LinkedList<>();
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        QueryBuilder<CircleAreaTable, Integer> queryBuilder = db.getQueryBuilder(CircleAreaTable.class);
        queryBuilder.orderBy("id", true);
        try {
            queryBuilder.where().eq("card_id", cardId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<CircleAreaTable> result = db.queryList(CircleAreaTable.class, queryBuilder);

        if(result != null) {
            for (CircleAreaTable area : result) {
                areas.addFirst(area);
            }
        }

        return areas;
    }


    /**
     * Turns the server beans into table objects for display, also adding each at the front, so the
     * server order is reversed; a null or empty input gives an empty LinkedList rather than null.
     */
    private LinkedList<CircleAreaTable> convertToTables(List<CircleAreaBean> src) {
        LinkedList<CircleAreaTable> result = new LinkedList<>();
        if(src != null && src.size() > 0) {
            for(CircleAreaBean bean : src) {
                result.addFirst(new CircleAreaTable(cardId,bean.getId(),bean.getName(),
                        bean.getDesc(),bean.getLat(),bean.getLon(),bean.getRadius(),"time"));
            }
        }
        return result;
    }

    /**
     * Asks for the circle areas of cardId; a success reaches localProcessor to cache it and
     * loadListener to display it, and a failure reaches errorListener.
     */
    private void requestAreaList() {
        Map<String, String> request_params = new ArrayMap<String, String>();
        request_params.put("cardId", cardId);
        LbsApiClient.getInstance().getCircleAreas(this, request_params,localProcessor,loadListener,errorListener);
    }


    /**
     * Replaces areaList with the converted server list and redraws the list view.
     */
    private void showAreas(List<CircleAreaBean> data) {
            areaList = convertToTables(data);
            adapter.setAreas(areaList);
            adapter.notifyDataSetChanged();
    }


    /**
     * The cast holds because loadAreasFromDb, its only caller here, returns a LinkedList.
     */
    private void showCachedAreas(List<CircleAreaTable> data) {
        areaList = (LinkedList<CircleAreaTable>) data;
        adapter.setAreas(areaList);
        adapter.notifyDataSetChanged();
    }


    private Response.Listener<CircleAreaListBean> loadListener = new Response.Listener<CircleAreaListBean>() {

        public void handleLoadResponse(CircleAreaListBean data) {
            Log.d(TAG, "response: " + data.getCount());

            showAreas(data.getBounds());
        }

        @Override
        public void onResponse(CircleAreaListBean arg0) {
            handleLoadResponse(arg0);
        }
    };


    /**
     * Starts a delete request for the given area, identified by cardId and the area's server id,
     * and records the area in selectedArea for deleteListener.
     */
    public void deleteArea(CircleAreaTable area) {
        Log.d(TAG, "deleteItem: " + area.getArea_name() + area.getId());
        selectedArea = area;
        Map<String, String> request_params = new ArrayMap<String, String>();
        request_params.put("cardId", cardId);
        request_params.put("id", Integer.toString(area.getServer_id()));
        LbsApiClient.getInstance().saveClock(this, request_params, deleteListener, errorListener);
    }


    private Response.Listener<ResultBean> deleteListener = new Response.Listener<ResultBean>() {

        public void handleDeleteResponse(ResultBean data) {
            Log.d(TAG, "response: " + data.isSucceed());
            // If the server reports failure, neither the on-screen list nor the cache changes.
            if(data.isSucceed()) {
                areaList.remove(selectedArea);
                adapter.setAreas(areaList);
                adapter.notifyDataSetChanged();

                // The cached row is found by server_id rather than by local id, so the delete
                // matches the row that saveAreas wrote for that server area.
                DatabaseHelper db = DatabaseHelper.getInstance(CustomAreaListActivity.this);
                QueryBuilder<CircleAreaTable, Integer> queryBuilder = db.getQueryBuilder(CircleAreaTable.class);

                try {
                    queryBuilder.where().eq("server_id", Integer.toString(selectedArea.getServer_id()));
                    db.delete(CircleAreaTable.class,db.queryObject(CircleAreaTable.class, queryBuilder));
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onResponse(ResultBean arg0) {
            handleDeleteResponse(arg0);
        }
    };

    /**
     * Shared by the list and delete requests: either failure shows the error text and then reloads
     * the list from the local cache, so a failed delete also redisplays the cached rows.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
			Toast.makeText(CustomAreaListActivity.this, HttpErrorHelper.getErrorMessage(CustomAreaListActivity.this, error), Toast.LENGTH_LONG).show();
            showCachedAreas(loadAreasFromDb());//加载本地数据
           Log.d(TAG , "cur_items size: " + areaList.size());
        }


    };




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the add screen with RESULT_OK and need_update set to true sends a new
		// server request; any other result leaves the list as it is.
		if (REQUEST_REFRESH == requestCode) {
			if (resultCode == RESULT_OK) {
				boolean isUpdate = data.getExtras().getBoolean("need_update");
				if (isUpdate) {
					requestAreaList();//需要更新时重新加载
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_area_list);//包含pullToRefreshListView
					
		Intent data = getIntent();
		// The extra key is the lowercase "cardid", the same key used when the card id is passed on
		// to the next screen.
		cardId = data.getStringExtra("cardid");

		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(R.string.safearea));
		ImageButton leftBack = (ImageButton)findViewById(R.id.image_btn_left);	
		if(leftBack != null) {
			leftBack.setVisibility(View.VISIBLE);
			leftBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
			});
		}

		((Button)findViewById(R.id.btn_right)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            Intent intent = new Intent();
	            intent.putExtra("cardid", cardId);
	    	    startActivityForResult(intent, REQUEST_REFRESH);
            }
        });
        
        // The request is sent before the adapter is created; its listeners use adapter, so they
        // rely on the response arriving after onCreate has finished.
        requestAreaList();

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.noti_settings_history_listview);
        // With mode DISABLED no pull gesture starts a refresh, although the pull listener is still
        // registered below.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);


        pullToRefreshListView.setOnPullEventListener(this);

        listView = pullToRefreshListView.getRefreshableView();

        // areaList may still be null at this point; each later load hands the adapter a fresh list
        // through setAreas.
        adapter = new CustomAreaAdapter(this, areaList);


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // 列表头部占一行
                final int index = position - 1;
                // The dialog's first entry opens the edit screen with the area's name, centre and
                // radius; any other entry deletes the area. Because of the header row, a tap at
                // position 1 picks areaList.get(0).
                new AlertDialog.Builder(CustomAreaListActivity.this,AlertDialog.THEME_HOLO_LIGHT)
                        .setItems(R.array.area_dialoglist,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            Intent intent = new Intent();
                                            intent.putExtra("name",areaList.get(index).getArea_name());
                                            intent.putExtra("lat",areaList.get(index).getCenter_lat());
                                            intent.putExtra("lon",areaList.get(index).getCenter_lon());
                                            intent.putExtra("radius",areaList.get(index).getRadius());
                                            startActivityForResult(intent, REQUEST_EDIT_AREA);
                                            //编辑围栏信息
                                        } else {
                                            // This branch does the same as deleteArea, but takes
                                            // the card id from the row itself instead of from the
                                            // cardId field.
                                            selectedArea = areaList.get(index);
                                            Map<String, String> request_params = new ArrayMap<String, String>();
                                            request_params.put("cardId", areaList.get(index).getCard_id());
                                            request_params.put("id", Integer.toString(areaList.get(index).getServer_id()));

                                            LbsApiClient.getInstance().saveClock(CustomAreaListActivity.this, request_params, deleteListener, errorListener);
                                        }
                                    }
                                }
                        )
                        .show();
            }

        });
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


	/**
	 * Called by the list when the pull state changes; on entering PULL_TO_REFRESH it sets the
	 * pull, release and refreshing labels and stamps the current time as the last-updated label.
	 */
	@Override
	public void onPullEvent(PullToRefreshBase refreshView, PullToRefreshBase.State state,
			PullToRefreshBase.Mode direction) {
		if (state.equals(PullToRefreshBase.State.PULL_TO_REFRESH)) {

            refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
            refreshView.getLoadingLayoutProxy().setReleaseLabel("放开以刷新");
            refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");

            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    DateUtil2.formatDateTime(new Date(System.currentTimeMillis()))
            );
		}		
	}
}
