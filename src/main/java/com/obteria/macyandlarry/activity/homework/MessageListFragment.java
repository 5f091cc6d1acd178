/*
 * Shows the stored messages of one type as a paged pull-to-refresh list and opens a message's
 * resource when it is tapped. loadMessages starts a MessageLoadTask that reads ten rows from
 * MessageDao, starting at the current list size. The rows are appended on the UI thread and the
 * list scrolls to the first new row. All messages of this type are then marked read and an event
 * is posted. The shared loading flag makes a new load wait until the running one has been merged,
 * and a tap resolves the student's register name before it requests, caches and opens the
 * resource.
 */
package com.obteria.macyandlarry.activity.homework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.MessageListAdapter;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseFragment;
import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.api.resource.ResourceRequest;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.List;

import org.json.JSONObject;

public class MessageListFragment extends BaseFragment implements
        PullToRefreshBase.OnRefreshListener<ListView> {

    private PullToRefreshListView refreshList;

    /**
     * Set by the MessageLoadTask constructor and cleared only after the page is merged; while it
     * is true, loadMessages returns without starting a task.
     */
    private boolean loading = false;
    private MessageListAdapter messageAdapter;
    private ListView listView;
    protected Message currentMessage;
    /**
     * Read from the arguments; type 0 gets no adapter, and appendMessages ignores its rows.
     */
    private int messageType;
    private RelativeLayout contentLayout;
    /**
     * Backs the adapter; its size is the offset of the next page.
     */
    private Group<Message> messages = new Group<>();
    private MessageDao messageDao;
    ImageView emptyImage;
    ImageView experienceImage;
    /**
     * The last resource description received, which openMessage passes to the image viewer.
     */
    private ResDescription resDescription;
    /**
     * When true, onCreateView starts the first load itself instead of waiting for refreshData or
     * loadDataIfVisible.
     */
    boolean firstLoad = false;

    /**
     * Loads one page; execute arguments are type, offset and page size, in that order.
     */
    private class MessageLoadTask extends FixedAsyncTask {

        public Integer offset;

        public MessageLoadTask() {
            loading = true;
        }

        protected List<Message> loadInBackground(Object... args) {
            offset = (Integer) args[1];
            List<Message> result = null;
            // Any query failure is printed and yields null, which onLoaded handles like an empty
            // page.
            try {
                result = messageDao.queryByTypeWithPaging(
                        (Integer) args[0],
                        (Integer) args[1],
                        (Integer) args[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onLoaded(final List<Message> result) {

            // The result changes views and the adapter's list, so the work is posted to the UI
            // thread.
            hostActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Ends the pull animation whether or not rows came back.
                    refreshList.onRefreshComplete();
                    updateEmptyState();
                    if (result == null || result.size() == 0) {
                        offset.intValue();
                    } else {
                        appendMessages(result);

                    }
                    // Cleared last, so the next page's offset is taken only after this page is in
                    // messages.
                    loading = false;
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return loadInBackground(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoaded((List<Message>) result);
        }
    }

    /**
     * firstLoad is not put in the arguments, so getBoolean gives false and the fragment does not
     * load on creation.
     */
    public static MessageListFragment newInstance(int msgType,
                                                  String pageTitle) {
        MessageListFragment messageListFragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putInt("message_type", msgType);
        args.putString("title", pageTitle);
        messageListFragment.setArguments(args);
        return messageListFragment;
    }
    public static MessageListFragment newInstance(int msgType,
                                                  String pageTitle, boolean firstLoad) {
        MessageListFragment messageListFragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putInt("message_type", msgType);
        args.putString("title", pageTitle);
        args.putBoolean("firstLoad", firstLoad);
        messageListFragment.setArguments(args);
        return messageListFragment;
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be built through newInstance.
        messageType = getArguments().getInt("message_type");
        firstLoad = getArguments().getBoolean("firstLoad");
        messageDao = new MessageDao();
    }

    @Override
    public void refreshData() {
        loadMessages(true);
    }

    @Override
    public void loadDataIfVisible() {
        if (userVisible)
            loadMessages(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_xitongtuijian, container,
                false);
        // The layout's header is hidden because the host screen provides its own.
        view.findViewById(R.id.header_layout).setVisibility(View.GONE);
        initViews(view);
        if (firstLoad) {
            loadMessages(true);
        }
        return view;
    }

    /**
     * Returns the "sourceType" field of the content JSON, or "0" when content is empty, the key is
     * missing or parsing fails; for example {"sourceType":"3"} gives "3".
     */
    private String parseSourceType(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                if (object != null && object.has("sourceType")) {
                    return object.optString("sourceType");
                }
            } catch (Exception e) {
                LogUtil.e("parse teacher recommand content error!");
            }
        }
        return "0";
    }

    /**
     * Marks every message of this type read, then posts a string event on the default EventBus for
     * its subscribers; failures are only logged.
     */
    private void reloadMessages() {
        try {
            messageDao.markReadOfTypeWithContext(getContext(), messageType);
            de.greenrobot.event.EventBus.getDefault().post("realod");
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void initViews(View view) {
        emptyImage = (ImageView) view.findViewById(R.id.iv_empty_img);
        experienceImage = (ImageView) view.findViewById(R.id.go_experience_iv);
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_content);
        // Opens the public web page whose URL is the user's CMS base URL followed by the
        // configured path.
        experienceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = ProcessUtil.getUser(getActivity());
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                String titleStr = getActivity().getString(R.string.title_hw_expand);
                bundle.putString("title", titleStr);
                intent.setClass(getActivity(), UXinPublicWebActivity.class);
                String url = user.getDomain().getCms_url()
                        + getString(R.string.stu_empty_tzzy_url);
                bundle.putString("url", url);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        initList(view);
    }

    // =================================适配器点击监听=====================================
    MessageActionListener adapterListener = new MessageActionListener() {

        // A message without detail just closes the progress dialog. The resource request needs the
        // student's register name. When FriendDao has the friend, the request goes out at once;
        // otherwise the profile is loaded first, stored through the LocalProcessor, and the
        // request follows in its callback.
        @Override
        public void onMessageClick(Message message) {
            hostActivity.showProgressDialog3(R.string.waiting);
            final Message msg = message;
            final Message.Detail detail = message.getDetail();
            if (detail == null) {
                hostActivity.dismissProgressDialog2();
                return;
            }
            int sourceType = detail.getSourceType();
            // A source type of 0 in the detail falls back to the one written in the message
            // content.
            if (sourceType == 0) {
                String sourceTypeStr = parseSourceType(message.getContent());

                sourceType = Integer.valueOf(sourceTypeStr);
            }
            final int st = sourceType;
            Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {
                @Override
                public void onResponse(ResDescription response) {
                    hostActivity.dismissProgressDialog2();
                    if (response != null && response.hasContent()) {
                        // The first resource's path becomes the detail's content URL, which
                        // openMessage uses to pick the format and open the file.
                        VcomResourse vcomResourse = response.res_list.get(0);
                        detail.setContent_url(vcomResourse.path);
                        resDescription = response;
                        cacheResource(response);
                        openMessage(msg);
                    } else {
                        hostActivity.showAlertDialog(R.string.tip,
                                getString(R.string.load_res_faiulre_tip),
                                null);
                    }
                }

            };
            Friend friend = new FriendDao().findFriendByName(getContext(),
                    detail.getStudentId());
            if (friend == null) {
                LocalProcessor localProcessor = new LocalProcessor() {
                    // Wraps any insert failure in DBError, the only checked exception save2Local
                    // declares.
                    public void saveFriend(Context context, Friend friend) throws DBError {
                        try {
                            new FriendDao().insertFriend(getContext(), friend);
                        } catch (Exception e) {
                            throw new DBError(e);
                        }
                    }
                    @Override
                    public void save2Local(Context context, Object result) throws DBError {
                        saveFriend(context, (Friend) result);
                    }
                };
                Response.Listener<Friend> listener1 = new Response.Listener<Friend>() {

                    @Override
                    public void onResponse(Friend friend) {
                        ResourceRequest.requestResource(getContext(), st,
                                detail.getRcode(), friend.getRegisterName(),
                                listener, hostActivity.getErrorListener());
                    }

                };
                ContactApi.loadFriendProfile(getContext(),
                        detail.getStudentId(), listener1, hostActivity.getErrorListener(), localProcessor);
            } else {
                ResourceRequest.requestResource(getContext(), st,
                        detail.getRcode(), friend.getRegisterName(), listener,
                        hostActivity.getErrorListener());
            }

            // Set at once, before either asynchronous response arrives.
            currentMessage = msg;
        }

        // Called on every message bind, so it replaces the ListView's long-click listener each
        // time. A long press asks for confirmation, then deletes the row from the database, drops
        // it from messages and redraws.
        private boolean enableLongClickDelete() {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final Message message = (Message) parent.getItemAtPosition(position);
                    AlertDialog alertDialog = new AlertDialog.Builder(hostActivity)
                            .setTitle("是否删除该记录？")
                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The database delete goes first; if it throws, the row
                                        // stays in the list.
                                        messageDao.deleteByMessageId(hostActivity,message.message_id);
                                        messages.remove(message);
                                        messageAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    alertDialog.show();
                    return true;
                }
            });
            return true;
        }

        @Override
        public void onMessageBound(Message message) {
            enableLongClickDelete();
        }
    };

    /**
     * Takes the detail's format in lower case, but a non-empty type from StringUtil.patternType on
     * the content URL overrides it. For example, "PDF" becomes "pdf" unless the URL yields a
     * different type. Checks run in order: image, document or audio/video, gif, html, and anything
     * else shows an unsupported-format toast.
     */
    private void openMessage(Message msg) {

        final Message.Detail detail = msg.getDetail();
        if (detail == null) {
            return;
        }
        try {
            // 判断类型
            String format = "";
            if (!TextUtils.isEmpty(detail.getFormat())) {
                format = detail.getFormat().toLowerCase();
            }
            String urlType = StringUtil.patternType(detail.getContent_url());
            if (!StringUtil.isEmpty(urlType) && !urlType.equals(format)) {
                format = urlType;
            }
            if (AttachmentOpener.isImage(format)) {
                // Images open in the viewer over the whole resource list of the last description,
                // starting at index 0.
                AttachmentOpener.openImageViewer(getContext(), 0,
                        resDescription.res_list, 0);
            } else if (AttachmentOpener.isDocument(format)
                    || AttachmentOpener.isAudioOrVideo(format)) {
                AttachmentOpener.openOrDownloadWithNetCheck(hostActivity,
                        detail.getContent_url());
            } else if (AttachmentOpener.isGif(format)) {
                AttachmentOpener.openGif(hostActivity);
            } else if (AttachmentOpener.isHtml(format)) {
                AttachmentOpener.openRecommendDetail(hostActivity, msg);
            } else {
                hostActivity.showToast("暂不支持的格式");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e);
        }
    }

    private void cacheResource(ResDescription resDescription) {
        UxinApplication app = (UxinApplication) hostActivity
                .getApplicationContext();
        // Stores the description in the application cache under the key "resourses" for other
        // screens to read.
        app.getCache().put("resourses", resDescription);
    }

    /**
     * For example, with 10 rows shown and 10 fetched, the selection moves to index 10, the first
     * new row. After the append, every message of the type is marked read.
     */
    private void appendMessages(List<Message> messageList) {
        try {
            switch (messageType) {
                case 0:
                    break;
                default:
                    int oldSize = messages.size();
                    messages.addAll(messageList);
                    messageAdapter.notifyDataSetChanged();
                    listView.setSelection(oldSize);
                    reloadMessages();
                    break;

            }
            updateEmptyState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmptyState() {
        // The list shows when there are rows; otherwise it is hidden and the empty-image layout is
        // shown.
        if (messages != null && messages.size() != 0) {
            refreshList.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {
            emptyImage.setImageResource(R.drawable.tyimg_tzzy);
            contentLayout.setVisibility(View.VISIBLE);
            refreshList.setVisibility(View.GONE);
        }

    }

    private void initList(View view) {
        try {
            refreshList = (PullToRefreshListView) view
                    .findViewById(R.id.msg_list);
            // Both pull directions are enabled; onRefresh maps the start to a reload and the end
            // to the next page.
            refreshList.setMode(PullToRefreshBase.Mode.BOTH);
            refreshList.setOnRefreshListener(this);

            listView = refreshList.getRefreshableView();
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Both false flags tell the image loader not to pause on scroll or on fling.
            listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
                    false, false));
            // Only non-zero types get an adapter; for type 0, messageAdapter stays null.
            switch (messageType) {
                case 0:
                    break;
                default:
                    messageAdapter = new MessageListAdapter(hostActivity, adapterListener);
                    listView.setAdapter(messageAdapter);
                    messageAdapter.setData(messages);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, with 20 rows and loadFromStart false, the task queries offset 20 with a page
     * size of 10. With true, the list is cleared first and the query starts at offset 0.
     */
    private void loadMessages(boolean loadFromStart) {
        if (loading)
            return;
        if(loadFromStart){
            messages.clear();
        }
        new MessageLoadTask().execute(messageType, messages.size(), 10);
    }



    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Any mode other than the two pull directions returns without loading.
        PullToRefreshBase.Mode refreshMode = refreshView.getCurrentMode();
        boolean loadFromStart = false;
        switch (refreshMode) {
            case PULL_FROM_START:
                loadFromStart = true;
                break;
            case PULL_FROM_END:
                loadFromStart = false;
                break;
            default:
                return;
        }
        loadMessages(loadFromStart);
    }
}
