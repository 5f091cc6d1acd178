/*
 * Lists the people who have not yet handled a homework item or notice, and sends them a reminder
 * from one button. Notice mode, when the message type is 10, asks RemindPresenter for the unread
 * people page by page through pull-from-end, with results coming back through onContactsLoaded.
 * Homework mode builds the list once on a background task from the item's submission status and
 * the local friend database. Setup order matters: readArguments decides the mode and type,
 * initToolbar creates the presenter and the button text, and initList builds the header and
 * adapter and then starts loading. Send progress and its outcome come back through the
 * RemindCallback methods.
 */
package com.obteria.macyandlarry.activity.homework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.homework.item.remind.RemindCallback;
import com.obteria.macyandlarry.business.homework.item.remind.RemindModel;
import com.obteria.macyandlarry.business.homework.item.remind.RemindPresenter;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.CommonType;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.util.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 功能描述：作业一键催交
 */
public class HWRemindActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>,
        RemindCallback {
    private Context context;
    private String title;
    // 作业
    private HWContent content = null;
    // 通告
    private MessageTheme notice;
    private List<CommonType> contacts = new ArrayList<>();
    /**
     * Defaults to 9. A passed notice overrides it with its own message_type.
     */
    private Integer messageType = 9;
    private int sendType = 10;
    private PullToRefreshListView listView;
    /**
     * True only when messageType is 10. This switches loading, the pull mode, the wording and the
     * send path over to the notice flow.
     */
    private boolean isNotice;
    // 未提交人数
    private int pendingCount;
    // 列表适配器
    private ContactAdapter adapter;
    // 处理数据
    private RemindPresenter presenter;
    private Button acceptButton;
    private TextView headerText;

    private void readArguments() {
        if (getIntent().getExtras() != null) {
            title = getIntent().getExtras().getString("title");
            content = (HWContent) getIntent().getExtras().getSerializable("message");
            notice = (MessageTheme) getIntent().getExtras().getSerializable("notice");
            if (notice != null) {
                messageType = notice.message_type;
            }
            // Set only when extras are present. Without extras the activity stays in homework
            // mode, with no content to work on.
            isNotice = messageType == 10;
        }
    }

    private String buildNoticeText(int pendingCount) {
        // For example, messageType 10 with 3 pending gives "未阅读" plus the type title from
        // MessageTypeUtil, then "人数3人，名单如下".
        return (messageType == 10 ? "未阅读" : "未提交")
                + MessageTypeUtil.getTypeTitle(messageType) + "人数" + pendingCount + "人，名单如下";
    }

    private void loadContacts() {
        if (isNotice) {
            if (notice != null) {
                // The header shows the unread count from the notice itself only when it is
                // positive. The first page of names is then requested.
                int noReadNum = notice.getNoReadNum();
                if (noReadNum > 0) {
                    headerText.setText(buildNoticeText(noReadNum));
                }
                reportReadStatus();
            }
        } else {
            // Homework mode reads only local data, so the list is built once on a background task
            // instead of through the presenter.
            UnsubmittedLoader loader = new UnsubmittedLoader();
            loader.execute(new String[0]);
        }
    }

    private void reportReadStatus() {
        if (adapter != null) {
            // Sends the notice id, the number of rows already in the adapter and sendType 10. Each
            // pull from the end repeats this with the larger count.
            presenter.loadUnreadList(notice.id, adapter.getCount(), sendType);
        }
    }

    private void initList() {
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // Only notice mode allows pulling from the end to fetch more names. The homework list is
        // complete in one pass.
        if (isNotice) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(this);
        } else {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        View headerView = View.inflate(this, R.layout.common_listview_header, null);
        headerText = (TextView) headerView.findViewById(R.id.tv_header);
        ListView mListView = listView.getRefreshableView();
        // The header is added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(headerView);
        View footerView = View.inflate(this, R.layout.common_listview_footer, null);
        adapter = new ContactAdapter(this, this.contacts);
        mListView.setFastScrollEnabled(false);
        listView.setAdapter(adapter);
        // Runs last because it writes to headerText and reads the adapter, and both are created
        // just above.
        loadContacts();
    }

    private void initToolbar() {
        TextView titleView = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(title);
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.image_btn_left);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HWRemindActivity.this.finish();
            }
        });
        // The presenter is created here, before initList, because loading in notice mode calls it
        // straight away.
        presenter = new RemindPresenter(new RemindModel(), this);
        acceptButton = (Button) findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReminder();
            }
        });
        // The button text depends on messageType, so readArguments must have run already.
        acceptButton.setText(buildHintText());
    }

    /**
     * 提醒
     */
    private void sendReminder() {
        if (isNotice) {
            // With confirmation turned on, nothing is sent when the unread count is zero or less.
            // Otherwise the user confirms a message naming the count first.
            if (notice.needShowDialog()) {
                final int noReadCount = notice.getNoReadNum();
                if (noReadCount <= 0)
                    return;
                showConfirmDialog(R.string.tip, "将给" + noReadCount + "人发送提醒消息,是否确认?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.remindNotice(notice);
                    }
                });

            } else {
                presenter.remindNotice(notice);
            }
        } else {
            // Homework mode sends straight away, with no confirmation step.
            presenter.remindHomework(content);
        }
    }

    private SpannableString buildHintText() {
        String hint = getResources().getString(R.string.hw_hint_remind);
        if (messageType == 10) {
            hint = getResources().getString(R.string.notice_hint_remind);
        }
        SpannableString hintText = new SpannableString(hint);
        int start = 0;
        // The first six characters use the large style and the rest the small style. The chosen
        // hint string must be at least six characters long, or setSpan fails on the range.
        int middle = 6;
        hintText.setSpan(new TextAppearanceSpan(this, R.style.ZyqBigText), start, middle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintText.setSpan(new TextAppearanceSpan(this, R.style.ZyqSmallText), 6, hint.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return hintText;
    }

    @Override
    public void onSendStart() {
        showProgressDialog("正在发送...");
    }

    @Override
    public void onSendError(VolleyError error) {
        // Also ends any pull-to-refresh in progress, so a failed request does not leave the
        // indicator spinning.
        listView.onRefreshComplete();
        showToast(context.getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(context, error));
    }

    @Override
    public void onContactsLoaded(List<CommonType> contacts) {
        listView.onRefreshComplete();
        // An empty page means there are no more names, so a "load end" toast is shown. Any other
        // page is appended to the adapter.
        if (contacts != null && contacts.size() == 0) {
            showToast(getResources().getString(R.string.hw_load_end));
        } else {
            adapter.addAll(contacts);
        }
    }

    @Override
    public void onSendEnd() {
        dismissProgressDialog();
    }

    @Override
    public void onSendSuccess() {
        String hint = this.getResources().getString(R.string.toast_urging_hw_success);
        if (messageType == 10) {
            hint = this.getResources().getString(R.string.toast_urging_notice_success);
        }
        showToast(hint);
        // The screen closes once the reminder has been sent successfully.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_remind);
        context = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        readArguments();
        initToolbar();
        initList();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        reportReadStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class ContactAdapter extends BaseListAdapter<CommonType> {
        private LayoutInflater inflater;
        private String baseUrl;
        private ImageLoader imageLoader;
        private DisplayImageOptions imageOptions;

        public ContactAdapter(Context context, List<CommonType> list) {
            super(context, list);
            inflater = LayoutInflater.from(context);
            baseUrl = Init.getInstance().getDownLoadBaseUrl();
            imageLoader = ImageLoader.getInstance();
            imageOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.lxr_head);
        }

        @Override
        public View bindView(int position, View view, ViewGroup parent) {
            final CommonType contact = (CommonType) getItem(position);

            if (view == null) {
                view = inflater.inflate(R.layout.item_common_view, null);
            }

            TextView contactName = (TextView) ViewHolder.get(view, R.id.tv_name);
            ImageView imageView = (ImageView) ViewHolder.get(view, R.id.iv_logo);
            final Button phoneBtn = (Button) ViewHolder.get(view, R.id.id_iv_phone);

            // Rows are reused, so visibility, the tag and the click listener are set again on
            // every bind. That way a recycled row never keeps the previous contact's number.
            String phone = contact.getMobile();
            if (!TextUtils.isEmpty(phone)) {
                phoneBtn.setVisibility(View.VISIBLE);
                phoneBtn.setBackgroundResource(R.drawable.lxr_phone);
            } else {
                phoneBtn.setVisibility(View.GONE);
            }
            phoneBtn.setTag(phone);
            phoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent phoneCallIntent = new Intent();
                    phoneCallIntent.setAction(Intent.ACTION_DIAL);
                    // The number is read from the tag at click time. ACTION_DIAL only opens the
                    // dialer with the number filled in and does not place the call.
                    phoneCallIntent.setData(Uri.parse("tel:" + phoneBtn.getTag()));
                    startActivity(phoneCallIntent);
                }
            });

            contactName.setText(contact.getName());
            // Avatars that pass the URL check are loaded relative to the download base URL.
            // Otherwise the default head image is shown.
            if (PictureUtil.isValidPicUrl(contact.getIcon())) {
                imageLoader.displayImage(UriUtils.concatMapUrl(baseUrl, contact.getIcon()), imageView,
                        imageOptions);
            } else {
                imageView.setImageResource(R.drawable.lxr_head);
            }
            return view;
        }
    }

    /**
     * 加载未提交作业学生信息
     */
    private class UnsubmittedLoader extends FixedAsyncTask {
        private FriendDao friendDatabase = new FriendDao();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("正在加载,请稍候...");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Does the database lookups in the background step. The result goes to onPostExecute,
            // which hands it to onUnsubmittedLoaded.
            return collectUnsubmitted((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUnsubmittedLoaded((List<CommonType>) result);
        }

        protected List<CommonType> collectUnsubmitted(String... params) {
            List<CommonType> contacts = new ArrayList<>();
            // 未提交用户userId
            HashSet<String> unsubmittedList = null;
            // The homework's status is preferred and the notice's is the fallback. If neither has
            // contentStatus, the result is an empty list.
            if (content != null && content.contentStatus != null) {
                unsubmittedList = content.getNoSubmitList();
            } else if (notice != null && notice.contentStatus != null) {
                unsubmittedList = notice.getNoSubmitList();
            } else {
                return contacts;
            }
            if (unsubmittedList != null && unsubmittedList.size() > 0) {
                for (String userId : unsubmittedList) {
                    // User ids with no local friend record are skipped silently, so the list can
                    // be shorter than the unsubmitted set.
                    Friend friend = friendDatabase.getFriendByUserId(HWRemindActivity.this, userId);
                    if (friend != null) {
                        // The phone shown belongs to the parent linked through the child's
                        // register name. With no linked parent it is null, and the row hides the
                        // call button.
                        Friend parent = friendDatabase.queryFriendByChildrenAccount(friend.getRegisterName());
                        // The user id is parsed as an int, so a non-numeric id throws
                        // NumberFormatException and stops the task.
                        CommonType contact = new CommonType(Integer.parseInt(friend.getUserId()), friend
                                .getRealName(), parent != null ? parent.getMobile() : null);
                        contact.setIcon(friend.getHeader_image_url());
                        contacts.add(contact);
                    }
                }
            }
            return contacts;
        }

        protected void onUnsubmittedLoaded(List<CommonType> params) {
            dismissProgressDialog();
            if (params != null && params.size() > 0) {
                // The header count here is the number of contacts actually found, not the size of
                // the unsubmitted set.
                headerText.setText(buildNoticeText(params.size()));
            } else {
                // 隐藏标题
                headerText.setVisibility(View.INVISIBLE);
            }
            // Replaces the adapter with one over the loaded list. The contacts field list from
            // initList is no longer shown after this.
            adapter = new ContactAdapter(HWRemindActivity.this, params);
            listView.setAdapter(adapter);
        }
    }
}
