/*
 * Lists the user's favorites in one ListView with two modes: local favorites read from a DAO by a
 * background task (mode 0), and online favorites fetched from the server page by page (mode 1).
 * switchMode swaps the adapter and scroll listener for the active mode and reuses cached lists, so
 * it reloads only when the cache for that mode is null or empty. A tap on a local item opens it
 * from its stored message JSON. A tap on an online item first requests its resource description,
 * then opens it by format. A long press confirms and deletes the item, and only teacher accounts
 * get the tabs that reach online mode.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.LocalFavoritesAdapter;
import com.obteria.macyandlarry.adapter.OnlineFavoritesAdapter;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.resource.ResourceRequest;
import com.obteria.macyandlarry.api.favorite.FavoriteApi;
import com.obteria.macyandlarry.database.FavoritesDao;
import com.obteria.macyandlarry.entity.CommonResponseResult;
import com.obteria.macyandlarry.entity.FavoriteOnline;
import com.obteria.macyandlarry.entity.Favorites;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends BaseActivity {

 private android.content.Context context = null;
 private android.widget.ListView listView = null;
 private LocalFavoritesAdapter localAdapter;
 private FavoritesDao favoritesDao;
 private OnlineFavoritesAdapter onlineAdapter;
 private List<Favorites> localFavorites;
 private List<Favorites> cachedLocalFavorites;
 private List<FavoriteOnline> onlineFavorites = new ArrayList<FavoriteOnline>();
 private List<FavoriteOnline> cachedOnlineFavorites;
 /**
  * 0 means local mode and 1 means online mode; the click and long-click listeners branch on this
  * value.
  */
 private int currentMode = 0;
 /**
  * Next online page to request, starting at 1; it advances only after a page with data arrives,
  * and switchMode resets it when the online cache is empty.
  */
 private int pageIndex = 1;
 private static int pageSize = 10;
 /**
  * Set once a page returns fewer than pageSize items; loadNextPage then stops making requests.
  */
 private boolean noMoreOnline = false;
 private Message currentMessage = new Message();
 /**
  * Shared by the loading paths; loadNextPage also treats a showing dialog as "request in flight".
  */
 private ProgressDialog progressDialog = null;
 private AlertDialog dialog = null;
 private android.widget.TextView emptyView;

 /**
  * Shows a progress dialog, runs loadFavorites off the UI thread, then applies the result on the
  * UI thread. Results pass through the activity fields rather than the returned value, which is
  * always null.
  */
 protected class LoadFavoritesTask extends FixedAsyncTask {

  private Context context;
  private int type;


  public LoadFavoritesTask(Context ctx, int flag) {
   this.context = ctx;
   this.type = flag;
  }


  @Override
  protected void onPreExecute() {
   progressDialog = showProgressDialog("缓冲提示", "正在加载数据，请稍后...");
  }


  protected java.util.List<Object> loadFavorites(String... params) {
   if (type == 0) {
    localFavorites = favoritesDao.getAllFavorites();
   } else if (type == 1) {
    // TODO 测试数据
    List<FavoriteOnline> favs = new ArrayList<FavoriteOnline>();
    for (int i = 0; i < 10; i++) {
     FavoriteOnline fav = new FavoriteOnline();
     fav.setResTitle("测试标题");
     fav.setResForm("ppt");
     favs.add(fav);
    }
    onlineFavorites = favs;
   }
   return null;
  };


  /**
   * The data argument is ignored; it reads the fields written in the background. Because
   * cachedLocalFavorites takes the same list reference, a later switch back to mode 0 reuses this
   * list without another query, as long as the list is not empty.
   */
  protected void applyResult(List<Object> data) {
   cachedLocalFavorites = localFavorites;
   if (type == 0) {
    localAdapter.setItems(localFavorites);
    if (localAdapter.getCount() == 0) {
     setEmptyVisible(true);
    }
   } else if (type == 1) {
    onlineAdapter.setItems(onlineFavorites);
    if (onlineAdapter.getCount() == 0) {
     setEmptyVisible(true);
    }
   }
   if (progressDialog != null)
    progressDialog.dismiss();
  };


  @Override
  protected Object doInBackground(Object[] arg0) {
   return loadFavorites((String[]) arg0);
  }


  @Override
  protected void onPostExecute(Object result) {
   applyResult((List<Object>) result);
  }
 }

 protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

  public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
   // Closes any delete-confirmation dialog still open from a long press before handling the tap.
   if (dialog != null && dialog.isShowing()) {
    dialog.dismiss();
    dialog = null;
   }

   if (currentMode == 0) {
    Favorites fav = (Favorites) localAdapter.getItem(position);
    // Only local favorites whose app type is 1 open; any other tap is ignored.
    if (fav.getAppType() != 1) {
     return;
    }
    openLocalFavorite(fav);
   } else if (currentMode == 1) {
    progressDialog = showWaitingDialog(R.string.waiting);
    Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {

     @Override
     public void onResponse(ResDescription description) {
      handleDescription(description);
     }


     // The format was set before the request went out; only the content URL is filled in here.
     // Both are needed by openMessage to pick and launch a viewer.
     private void handleDescription(ResDescription description) {
      dismissLoadingDialog();
      if (description == null || !description.hasContent()) {
       showAlertDialog(R.string.tip, getString(R.string.load_res_faiulre_tip), null);
       return;
      }
      // Only the first resource's path is used, even when the description lists several.
      VcomResourse resource = description.res_list.get(0);
      Message.Detail detail = currentMessage.getDetail();
      detail.setContent_url(resource.path);

      // 将资源描述放入缓存，便于继续打开
      cacheResourceDescription(description);
      currentMessage.setDetail(detail);
      openMessage(currentMessage);
     }
    };

    FavoriteOnline fav = (FavoriteOnline) onlineAdapter.getItem(position);
    if (fav == null || currentMessage == null) {
     progressDialog.dismiss();
     showMessage(R.string.load_res_faiulre_tip);
    } else {
     // A fresh Detail drops the URL of any item opened earlier, so a stale link cannot be reused
     // for this format.
     currentMessage.setDetail(new Message.Detail());
     currentMessage.getDetail().setFormat(fav.getResForm());
     ResourceRequest.requestResourceForSelf(getContext(), fav.getResId(), listener, getErrorListener());
    }
   }
  }
 };

 protected AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

  // Returning true consumes the long press, so the item click listener does not also fire for the
  // same gesture.
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long arg3) {
   if (currentMode == 0) {
    final Favorites fav = (Favorites) localAdapter.getItem(position);
    dialog = new android.app.AlertDialog.Builder(FavoritesActivity.this).setTitle("是否删除该条收藏？").setPositiveButton(
      R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

       @Override
       public void onClick(DialogInterface dialog, int which) {
        try {
         // The DAO removal runs first; if it throws, the in-memory list and view stay unchanged
         // and the error is only printed.
         favoritesDao.remove(fav);
         localFavorites.remove(fav);
         localAdapter.notifyDataSetChanged();
        } catch (Exception e) {
         e.printStackTrace();
        }
       }
      }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

     @Override
     public void onClick(DialogInterface dialog, int which) {
     }
    }).create();
    dialog.show();
    return true;
   } else if (currentMode == 1) {
    final FavoriteOnline fav = (FavoriteOnline) onlineAdapter.getItem(position);
    dialog = new android.app.AlertDialog.Builder(FavoritesActivity.this).setTitle("是否删除该条收藏？").setPositiveButton(
      R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

       @Override
       public void onClick(DialogInterface dialog, int which) {
        try {
         // The item is removed from the list only after the server confirms the deletion (see
         // deleteOnlineFavorite).
         deleteOnlineFavorite(fav.getId(), fav);
        } catch (Exception e) {
         e.printStackTrace();
        }
       }
      }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

     @Override
     public void onClick(DialogInterface dialog, int which) {
     }
    }).create();
    dialog.show();
    return true;
   }
   return true;
  }
 };

 /**
  * Chooses a viewer by the detail's format. Documents and audio/video open or download from the
  * content URL, images and GIFs go to openGif, and HTML opens the whole message as a recommend
  * detail. Any other format shows a toast. Exceptions are logged, not rethrown.
  */
 private void openMessage(Message msg) {
  try {
   String format = msg.getDetail().getFormat();

   if (AttachmentOpener.isDocument(format) || AttachmentOpener.isAudioOrVideo(format)) {
    AttachmentOpener.openOrDownloadWithNetCheck(this, msg.getDetail().getContent_url());
   } else if (AttachmentOpener.isImage(format) || AttachmentOpener.isGif(format)) {
    AttachmentOpener.openGif(this);
   } else if (AttachmentOpener.isHtml(format)) {
    AttachmentOpener.openRecommendDetail(this, msg);
   } else {
    showToast("暂不支持的格式");
   }

  } catch (Exception e) {
   e.printStackTrace();
   LogUtil.e(e);
  }
 }

 /**
  * Stores the description in the application cache under a fixed key, so each opened online item
  * replaces the previous entry.
  */
 private void cacheResourceDescription(ResDescription description) {
  ((UxinApplication) getApplicationContext()).getCache().put("resourses", description);
 }

 private void deleteOnlineFavorite(String id, final FavoriteOnline favorite) {
  Response.Listener<CommonResponseResult> listener = new Response.Listener<CommonResponseResult>() {

   @Override
   public void onResponse(CommonResponseResult result) {
    handleResult(result);
   }


   // A success value of "1" removes the item locally and shows the empty view when the list
   // drains. The server's message is toasted whether or not the deletion succeeded, and a null
   // result does nothing.
   private void handleResult(CommonResponseResult result) {
    if (result != null) {

     LogUtil.i("fav del result: " + result.getMsg());
     if (result.getSuccess().equals("1")) {
      onlineFavorites.remove(favorite);
      onlineAdapter.notifyDataSetChanged();

      if (onlineFavorites.size() == 0) {
       setEmptyVisible(true);
      }
     }

     showToast(result.getMsg());
    }
   }
  };
  FavoriteApi.deleteFavorite(context, id, listener, getErrorListener());
 }

 private void initViews() {
  TextView title = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
     title.setVisibility(View.GONE);
  ImageButton back = (ImageButton) this.findViewById(R.id.image_btn_left);
  if (back != null) {
   back.setVisibility(View.VISIBLE);
   back.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
     FavoritesActivity.this.finish();
    }
   });
  }

  // The online tab is reachable only for teacher accounts; for others the options layout is not
  // made visible here, and the screen stays in local mode from onCreate.
  if (Init.getInstance().getRoleTeacher().equals(ProcessUtil.getUser(context).getType())) {
   // 教师端显示选项
   LinearLayout fileOptionsLayout = (LinearLayout) findViewById(R.id.ll_favorites_options);
   fileOptionsLayout.setVisibility(View.VISIBLE);

   final TextView localTab = (TextView) findViewById(R.id.tv_local_fav);
   final TextView onlineTab = (TextView) findViewById(R.id.tv_online_fav);

   // 初始显示本地课件
   localTab.setSelected(true);
   localTab.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
     // The isSelected guard keeps a tap on the already active tab from re-running switchMode.
     if (!localTab.isSelected()) {
      localTab.setSelected(true);
      onlineTab.setSelected(false);
      switchMode(0);
     }
    }
   });
   onlineTab.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
     if (!onlineTab.isSelected()) {
      onlineTab.setSelected(true);
      localTab.setSelected(false);
      switchMode(1);
     }
    }
   });
  }
  TextView title2 = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
     title2.setText(R.string.my_collection);
     TextView title3 = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
     title3.setVisibility(View.VISIBLE);
  listView = (android.widget.ListView) findViewById(R.id.list_view);
  listView.setOnItemClickListener(this.itemClickListener);
  listView.setOnItemLongClickListener(this.itemLongClickListener);
  emptyView = (TextView) findViewById(R.id.nothing);
 }

 private void setEmptyVisible(boolean visible) {
  // INVISIBLE rather than GONE keeps the empty view's layout space reserved while it is hidden.
  emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.act_favorite_manager);

  // Must be set before initViews, which passes context to ProcessUtil.getUser for the role check.
  context = this;

  // initViews has to run before switchMode, because switchMode uses listView and emptyView.
  initViews();

  // 加载本地数据
  switchMode(0);
 }

 @Override
 public void onStart() {
  super.onStart();
 }

 @Override
 public void onStop() {
  super.onStop();
 }


 /**
  * 在线收藏分页加载结果
  */
 private Response.Listener<List<FavoriteOnline>> onlineLoadListener = new Response.Listener<List<FavoriteOnline>>() {

  @Override
  public void onResponse(List<FavoriteOnline> data) {
   handleOnlineFavorites(data);
  }


  private void handleOnlineFavorites(List<FavoriteOnline> data) {
   if (progressDialog != null) {
    progressDialog.dismiss();
   }

   // Keeps the same list reference as the cache, so later pages and deletions show up when the
   // user switches back to this mode.
   cachedOnlineFavorites = onlineFavorites;

   // An empty or null page returns without advancing pageIndex or setting noMoreOnline, so the
   // next idle scroll asks for the same page again.
   if (data == null || data.size() == 0) {
    if (onlineAdapter.getCount() == 0) {
     // 当没有数据在线数据可供加载
     setEmptyVisible(true);
    }
    return;
   }
   // With pageSize 10, a page of 7 items marks the end, and later scrolls stop requesting; a page
   // of exactly 10 leaves paging open.
   if (data.size() < pageSize) {
    noMoreOnline = true;
   }

   // The first page replaces any earlier contents instead of appending to them.
   if (pageIndex == 1) {
    onlineFavorites.clear();
   }
   
   onlineFavorites.addAll(data);
   onlineAdapter.setItems(onlineFavorites);
   if (onlineAdapter.getCount() == 0) {
    // 当没有数据在线数据可供加载
    setEmptyVisible(true);
   }
   pageIndex++;
  }
 };

 /**
  * Called on every idle scroll in online mode. The two guards make it a no-op once the end is
  * reached or while a request's dialog is still showing.
  */
 private void loadNextPage() {
  if (noMoreOnline) {
   if (progressDialog != null && progressDialog.isShowing()) {
    progressDialog.dismiss();
    progressDialog = null;
   }
   LogUtil.i("online favorite no more!");
   return;
  }

  if (progressDialog != null && progressDialog.isShowing()) {
   LogUtil.v("loading data now...");
   return;
  }

  progressDialog = showProgressDialog("缓冲提示", "正在加载数据，请稍后...");
  String userName = ProcessUtil.getUser(context).getRegisterName();
  LogUtil.i("load data page: " + pageIndex);
  FavoriteApi.loadFavorites(context, userName, 1, pageIndex, pageSize, 1, onlineLoadListener, getErrorListener());
 }

 private void switchMode(int mode) {
  LogUtil.i("load data type: " + mode);
  currentMode = mode;

  // 每次切换先隐藏缺省图
  setEmptyVisible(false);
  // Adapter and DAO are created on the first switch to local mode and reused afterwards.
  if (mode == 0) {
   if (localAdapter == null) localAdapter = new LocalFavoritesAdapter(context);
   if ((favoritesDao == null)) favoritesDao = new FavoritesDao(context);
   listView.setAdapter(localAdapter);
   // Removes the paging scroll listener so scrolling the local list never triggers online
   // requests.
   listView.setOnScrollListener(null);

   // 本地收藏缓存为空时才重新加载
   if (cachedLocalFavorites == null || cachedLocalFavorites.isEmpty()) {
    new LoadFavoritesTask(context, mode).execute(new String[0]);
   } else {
    localAdapter.setItems(cachedLocalFavorites);
   }
  } else if (mode == 1) {
   if (onlineAdapter == null) onlineAdapter = new OnlineFavoritesAdapter(context);
   listView.setAdapter(onlineAdapter);
   // 滚动停止时加载下一页
   listView.setOnScrollListener(new AbsListView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
     LogUtil.i("scrollState=" + scrollState);
     if (scrollState == SCROLL_STATE_IDLE) {
      loadNextPage();
     }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
   });

   // 在线收藏缓存为空时才从第一页重新加载
   if (cachedOnlineFavorites == null || cachedOnlineFavorites.isEmpty()) {
    // Resets paging so the load starts again from the first page.
    noMoreOnline = false;
    pageIndex = 1;
    loadNextPage();
   } else {
    onlineAdapter.setItems(cachedOnlineFavorites);
   }
  }
 }

 @SuppressWarnings("serial")
 protected void openLocalFavorite(Favorites f) {
  try {
   TypeToken<Message> msgType = new TypeToken<Message>() {};
   Message msg = GsonUtil.fromJson(f.message_json, msgType);
   AttachmentOpener.openRecommendDetail(getContext(), msg);
  } catch (Exception e) {
   e.printStackTrace();
  }
 }
}
