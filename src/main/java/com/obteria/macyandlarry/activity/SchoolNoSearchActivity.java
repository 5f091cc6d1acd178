/*
 * Shows a school search screen: an empty keyword loads a recommended list, and any other keyword
 * loads paged search results that grow as the user pulls at the list's end. Each search or page
 * load runs as a SchoolSearchTask, which fetches in the background and then updates the list, the
 * tip text and the recommendation header. The field pageIndex holds the next page to request and
 * is set to -1 once the last page has arrived; onRefresh reads it to decide whether another page
 * is fetched. Tapping a school opens a screen chosen by its attention flag and closes this one.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.SchoolNoAdapter;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.business.SchoolNoBusiness;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.HttpResult;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolNoSearchActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    private ListView listView;
    /**
     * Search results gathered across pages; a new search clears it, and each later page is
     * appended to it.
     */
    private List<SnSchool> schools = new ArrayList<SnSchool>();
    protected SchoolNoAdapter adapter;
    private TextView tipView;
    /**
     * Next search page to request, counting from 1; -1 means the last page has already been loaded
     * and no more pages are fetched.
     */
    private Integer pageIndex = 1;
    private String type;
    private PullToRefreshListView pullRefreshList;


    /**
     * Starts a keyword search from page 1, so results from any earlier search are dropped before
     * the task appends the new page.
     */
    private void doSearch(EditText searchEditText) {
        AttachmentOpener.hideSoftInput(getContext(), searchEditText);
        tipView.setVisibility(View.GONE);
        schools.clear();
        pageIndex = 1;
        hideKeyboard(searchEditText);
        // isNewSearch true makes the task scroll back to the top after it fills the list.
        SchoolSearchTask task = new SchoolSearchTask(searchEditText.getText().toString(),true);
        task.execute(new String[0]);
    }

    private void initListView() {
        pullRefreshList = (com.handmark.pulltorefresh.library.PullToRefreshListView) findViewById(R.id.msg_list);
        // Pulling only at the bottom of the list calls onRefresh, which loads the next page.
        pullRefreshList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
        pullRefreshList.setOnRefreshListener(this);
        listView = pullRefreshList.getRefreshableView();
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {
                // While a page is loading, auto-scrolling is turned off so the list does not jump
                // to the bottom during the refresh animation; it is turned back on once loading
                // ends.
                if (pullRefreshList.isRefreshing()) {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                } else {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        };
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Both false flags keep images loading during scroll and fling, while scroll events still
        // reach the listener above.
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, listener));
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks.
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                SnSchool snSchool = (SnSchool) parent.getItemAtPosition(position);
                Intent intent;
                // A school whose attention flag parses to 1 opens its message list; any other
                // value opens its detail screen.
                if(StringUtil.parseInt(snSchool.getIsAttention()) == 1)
                    intent = new Intent(SchoolNoSearchActivity.this, SchoolNoMessageListActivity.class);
                else
                    intent = new Intent(SchoolNoSearchActivity.this, SchoolNoDetailActivity.class);
                intent.putExtra("snschool", snSchool);
                startActivity(intent);
                // Closing the search screen means that pressing Back from the opened screen does
                // not return here.
                finish();
            }
        });

        adapter = new SchoolNoAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initSearchViews() {
        final EditText searchEditText = (EditText) findViewById(R.id.editTextSearch);
        ImageButton clrButton = (ImageButton) findViewById(R.id.btnClrSearch);
        clrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tipView.setVisibility(View.GONE);
                searchEditText.setText("");
                // With the text cleared the keyword is empty, so this task loads the recommended
                // schools rather than search results.
                SchoolSearchTask task = new SchoolSearchTask(searchEditText.getText().toString(),true);
                task.execute(new String[0]);
            }
        });
        Button searchButton = (Button) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSearch(searchEditText);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(searchEditText);
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            }
        });
    }

    public void showKeyboard(EditText et) {
        try {
            InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            m.showSoftInput(et, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard(EditText et) {
        try{
            InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps the keyboard open if the user opened it explicitly; any
            // failure here is ignored.
            m.hideSoftInputFromWindow(et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Only ends the pull-to-refresh animation once the last page has been reached.
     */
    private class LastPageTask extends FixedAsyncTask {

        /**
         * Nothing is fetched; the task exists only so that onResult runs after onRefresh has
         * returned.
         */
        protected HttpResult fetchResult(String... params) {
            return null;
        }

        protected void onResult(HttpResult result) {
            try {
                // Ends the pull-to-refresh animation that onRefresh started when no further page
                // was requested.
                pullRefreshList.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResult((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads recommended schools for an empty keyword, otherwise one page of search results.
     */
    private class SchoolSearchTask extends FixedAsyncTask {
        /**
         * Search text captured when the task is created; empty text selects the recommendation
         * request.
         */
        private String keyword;
        /**
         * True for a search started by the user, false for a page loaded by pulling at the list
         * end.
         */
        private boolean isNewSearch;

        public SchoolSearchTask(String keyword,boolean isNewSearch) {
            this.keyword = keyword;
            this.isNewSearch = isNewSearch;
        }

        protected HttpResult fetchSchools(String... params) {
            try {
                Map<String, Object> data = new HashMap<String, Object>();
                String url = "";
                // An empty or null keyword asks for recommendations, which take only the user id
                // and no page or key.
                if(StringUtil.getNotNullStr(keyword).equals("")) {
                    data.put("userId", Init.getInstance().desUserId(ProcessUtil.getUser(SchoolNoSearchActivity.this).getUserId()));
                    url = new BaseApi().getUrl(SchoolNoSearchActivity.this, R.string.url_schoolno_getRecommendSchoolNo);
                    return HttpRequester.getInstance().request(SchoolNoSearchActivity.this, url, data, AppConstants.DEFAULT_TIMEOUT_MS);
                }
                data.put("userId", Init.getInstance().desUserId(ProcessUtil.getUser(SchoolNoSearchActivity.this).getUserId()));
                // The page number is read when the request is built, so it is the value left by
                // the previous response.
                data.put("page", pageIndex);
                data.put("key", keyword);
                url = new BaseApi().getUrl(SchoolNoSearchActivity.this, R.string.url_schoolno_searchSchoolNo);
                return HttpRequester.getInstance().request(SchoolNoSearchActivity.this, url, data, AppConstants
                        .DEFAULT_TIMEOUT_MS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result here reaches handleResponse, where the call on result throws and is
            // caught, so the screen stays as it was.
            return null;
        }

        protected void handleResponse(HttpResult result) {
            try {
                DialogUtil.getInstance().dismissProgressDialog();
                // The refresh animation is ended before the response is checked, so it stops on
                // success and on failure alike.
                pullRefreshList.onRefreshComplete();
                // A code of 1 means success; any other code shows the response content as a toast.
                if (result.getCode() == 1) {
                    if(StringUtil.getNotNullStr(keyword).equals("")) {
                        JSONObject jsonObject = null;
                        JSONArray jsonArray = null;
                        List<SnSchool> snSchools = new ArrayList<SnSchool>();
                        jsonObject = new JSONObject(result.getContent());
                        jsonArray = new JSONArray(jsonObject.getString("list"));
                        // With no recommendations, the list and the recommendation header are
                        // hidden and the tip explains that nothing is recommended.
                        if (jsonArray.length() <= 0) {
                            tipView.setText(R.string.school_no_norecommandtip);
                            tipView.setVisibility(View.VISIBLE);
                            pullRefreshList.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            TextView tuijianTipView = (TextView) findViewById(R.id.tuijian_tip);
                            tuijianTipView.setVisibility(View.GONE);
                        } else {
                            tipView.setVisibility(View.GONE);
                            TextView tuijianTipView = (TextView) findViewById(R.id.tuijian_tip);
                            tuijianTipView.setVisibility(View.VISIBLE);
                            pullRefreshList.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        snSchools = SchoolNoBusiness.getInstance().parseSchools(jsonArray);
                        // Recommendations replace the adapter data directly and leave schools and
                        // pageIndex unchanged.
                        adapter.setData(snSchools);
                        adapter.notifyDataSetChanged();
                        pullRefreshList.onRefreshComplete();
                        return;
                    }

                    TextView tuijianTipView = (TextView) findViewById(R.id.tuijian_tip);
                    tuijianTipView.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(result.getContent());
                    int isLastPage = jsonObject.optInt("isLastPage");
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("list"));
                    // Only an empty first page counts as no results; an empty later page keeps the
                    // rows already shown.
                    if (pageIndex == 1 && jsonArray.length() <= 0) {
                        pullRefreshList.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        tipView.setVisibility(View.VISIBLE);
                        tipView.setText(R.string.school_no_searchnoresulttip);
                    }else {
                        tipView.setVisibility(View.GONE);
                        pullRefreshList.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        List<SnSchool> snSchools = new ArrayList<SnSchool>();
                        snSchools = SchoolNoBusiness.getInstance().parseSchools(jsonArray);
                        if(schools == null)
                            schools = snSchools;
                        else if (pageIndex != -1) {
                            schools.addAll(snSchools);
                        }
                        adapter.setData(schools);
                        adapter.notifyDataSetChanged();
                        if (isNewSearch)
                            ((ListView) pullRefreshList.getRefreshableView()).smoothScrollToPosition(0);
                    }

                    // -1 marks that the last page has been loaded
                    if (isLastPage == 1 && pageIndex != 1) {
                        // Example: page 1 with isLastPage 0 moves pageIndex to 2; page 2 with
                        // isLastPage 1 shows this toast and sets -1. When page 1 itself is the
                        // last page, pageIndex still becomes 2.
                        Toast.makeText(SchoolNoSearchActivity.this, "已到最后一页", Toast.LENGTH_SHORT).show();
                        pageIndex = -1;
                    } else {
                        pageIndex = pageIndex + 1;
                    }
                } else {
                    Toast.makeText(SchoolNoSearchActivity.this, result.getContent(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSchools((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_school_no_search);
        super.initTitleBar();
        initSearchViews();
        tipView = (TextView) findViewById(R.id.tip);
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(getResources().getString(R.string.xuexiaohao));
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null) {
            type = getIntent().getExtras().getString("type");
        }
        initListView();
        EditText editTextInput = (EditText) findViewById(R.id.editTextSearch);
        final String keyword = editTextInput.getText().toString();
        SchoolSearchTask task = new SchoolSearchTask(keyword,true);
        task.execute(new String[0]);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        EditText editTextInput = (EditText) findViewById(R.id.editTextSearch);
        String keyword = editTextInput.getText().toString();
        // Loads the next page for whatever text is in the box now, as a continuation that keeps
        // the current scroll position.
        if(pageIndex != -1) {
            SchoolSearchTask task = new SchoolSearchTask(keyword, false);
            task.execute(new String[0]);
        }else{
            Toast.makeText(SchoolNoSearchActivity.this, "已到最后一页", Toast.LENGTH_SHORT).show();
            // With no page left to load, this task only ends the refresh animation.
            LastPageTask lastPageTask = new LastPageTask();
            lastPageTask.execute(new String[0]);
        }
    }
}
