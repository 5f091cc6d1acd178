/*
 * Lists the user's sent notices of one message type from the local message store, ten at a time,
 * and lets the user open or delete them. Each resume clears the list and loads the first page, and
 * each pull at the list's end loads the next page, using the number of rows already shown as the
 * offset. LoadMessagesTask queries in the background and appends the rows to the shared messages
 * list, which is also the list given to the adapter. onCreate must run readIntentExtras before
 * initTitleBar, which also creates the DAOs that every load needs.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.MessageAdapter;
import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SendNoticesLogActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Message type from the intent extras, passed to every query; it stays 0 when the extras are
     * missing.
     */
    int messageType;
    protected static final String logTag = "Get_Message_Static";
    private Message message;
    private ListView listView;
    private FriendDao database = null;
    private MessageAdapter adapter;
    private MessageDao messageDao;
    private String title;
    /**
     * Rows shown in the list; this same list is handed to the adapter, so every change here is
     * followed by notifyDataSetChanged.
     */
    private List<Message> messages = new ArrayList<Message>();
    private PullToRefreshListView pullRefreshList;

    private void loadMessages() {
        try {
            LoadMessagesTask task = new LoadMessagesTask();
            // Arguments are the message type, a page size of 10 and the offset; example: with 20
            // rows shown, rows 20 and on are requested.
            task.execute(messageType, 10, messages.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            messageType = getIntent().getExtras().getInt("message_type");
            title = getIntent().getExtras().getString("title");
        }
    }

    private void initListView() {
        pullRefreshList = (com.handmark.pulltorefresh.library.PullToRefreshListView) findViewById
                (R.id.msg_list);
        pullRefreshList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode
                .PULL_FROM_END);
        pullRefreshList.setOnRefreshListener(this);
        listView = pullRefreshList.getRefreshableView();
        adapter = new MessageAdapter(this, messages, itemListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Message message = (Message) parent.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("notice", message);
                openActivity(NoticeDetailXiActivity.class, bundle);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Message message = (Message) parent.getItemAtPosition(position);
                // Long press asks for confirmation; OK deletes the record from the database and
                // then from the list.
                final AlertDialog alertDialog = new AlertDialog.Builder(SendNoticesLogActivity
                        .this).setTitle("是否删除该记录？").setPositiveButton(R.string
                        .alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If the delete throws, the row is not removed from the list either,
                            // so screen and store stay the same.
                            messageDao.deleteByMessageId(getContext(), message.message_id);
                            messages.remove(message);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
                alertDialog.show();
                // Returning true consumes the long press, so a normal item click does not fire as
                // well.
                return true;
            }
        });
    }

    protected void initTitleBar() {
        // The DAOs are created here, so this must run before any load; onResume comes after
        // onCreate, which meets that.
        messageDao = new MessageDao();
        database = new FriendDao();
        ImageButton imageBtnLeft = (ImageButton) findViewById(R.id.image_btn_left);
        imageBtnLeft.setVisibility(View.VISIBLE);
        imageBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        // Uses the title read from the extras, which is null when no extras were passed.
        titleView.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_log);
        // 设置软键盘隐藏
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        readIntentExtras();
        initTitleBar();
        initListView();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadMessages();
    }

    /**
     * Loads one page of sent messages and appends it to the list.
     */
    private class LoadMessagesTask extends FixedAsyncTask {

        /**
         * Offset of this load, kept so the result handler can tell the first page apart from later
         * ones.
         */
        private Integer offset;

        public LoadMessagesTask() {

        }

        @Override
        protected List<Message> doInBackground(Object[] params) {
            return fetchMessages(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMessagesLoaded((List<Message>) result);
        }

        protected List<Message> fetchMessages(Object... params) {
            try {
                offset = (Integer) params[2];
                return messageDao.queryOutgoingPaged(SendNoticesLogActivity.this, (Integer) params[0], (Integer) params[1], (Integer) params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onMessagesLoaded(List<Message> newMessages) {
            pullRefreshList.onRefreshComplete();
            if (newMessages == null || newMessages.size() == 0) {
                // An empty first page shows the empty-state view; an empty later page leaves the
                // current rows as they are.
                if (offset == 0) {
                    findViewById(R.id.nothing).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                return;
            }
            findViewById(R.id.nothing).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            appendMessages(newMessages);
        }

        private void appendMessages(List<Message> newMessages) {
            int startIndex = messages.size();
            messages.addAll(newMessages);
            adapter.notifyDataSetChanged();
            // Moves the list to the first newly added row; example: with 10 rows already shown,
            // selection goes to index 10.
            listView.setSelection(startIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first makes the next load start at offset 0, so changes made on other screens
        // show after a return here.
        messages.clear();
        adapter.notifyDataSetChanged();
        loadMessages();
    }

    /**
     * Adapter callback for a message tap; it opens the same detail screen as an item click.
     */
    private MessageActionListener itemListener = new MessageActionListener() {

        @Override
        public void onMessageClick(Message m) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("notice", m);
            openActivity(NoticeDetailXiActivity.class, bundle);

        }
    };
}
