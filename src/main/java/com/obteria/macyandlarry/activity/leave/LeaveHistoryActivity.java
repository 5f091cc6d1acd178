package com.obteria.macyandlarry.activity.leave;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.leave.api.LeaveMessageApi;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Leave requests (message type 8): a parent sees the ones sent and writes new ones; a teacher sees
 * the ones received and approves or refuses those still open.
 */
public class LeaveHistoryActivity extends BaseActivity {
    private static final int LEAVE_TYPE = 8;
    private static final int PAGE_SIZE = 50;
    private static final int STATUS_APPROVED = 1;
    private static final int STATUS_REFUSED = 2;

    private final List<Message> leaves = new ArrayList<Message>();
    private final List<Integer> statuses = new ArrayList<Integer>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private boolean isTeacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_leave_history);
        isTeacher = ProcessUtil.getUser(this).isTeacher();
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(title);
        ImageButton back = (ImageButton) findViewById(R.id.image_btn_left);
        back.setVisibility(View.VISIBLE);
        initTitleBar();
        if (!isTeacher) {
            Button write = (Button) findViewById(R.id.btn_right);
            write.setText(R.string.leave_write);
            write.setVisibility(View.VISIBLE);
            write.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LeaveHistoryActivity.this, LeavePublishActivity.class)
                            .putExtra("message_type", LEAVE_TYPE)
                            .putExtra("title", getString(R.string.leave_write)));
                }
            });
        }
        ListView listView = (ListView) findViewById(R.id.lv_leave);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        adapter = new ArrayAdapter<String>(this, R.layout.item_leave, R.id.tv_leave);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isTeacher && statuses.get(position) != STATUS_APPROVED && statuses.get(position) != STATUS_REFUSED) {
                    askDecision(leaves.get(position));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void reloadData() {
        load();
    }

    private <T> void run(Callable<T> call, Observer<T> observer) {
        Observable.fromCallable(call).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private abstract class Result<T> implements Observer<T> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            dismissProgress();
            VolleyError error = e instanceof VolleyError ? (VolleyError) e : new VolleyError(e);
            showToast(new ErrorMessageHelper().getErrorMessage(getContext(), error));
        }
    }

    private void load() {
        showProgress(getString(R.string.waiting));
        run(new Callable<List<Object>>() {
            @Override
            public List<Object> call() throws Exception {
                List<Message> messages = ThemeApi.queryMessageList(getContext(), LEAVE_TYPE, null, PAGE_SIZE, 0, 0,
                        isTeacher ? 0 : 1, null);
                List<Object> rows = new ArrayList<Object>();
                if (messages == null || messages.isEmpty()) {
                    return rows;
                }
                StringBuilder ids = new StringBuilder();
                for (Message message : messages) {
                    ids.append(ids.length() > 0 ? "," : "").append(message.message_id);
                }
                List<LeaveStatus> replies = ThemeApi.queryReplyStatus(getContext(), ids.toString());
                for (Message message : messages) {
                    int status = 0;
                    if (replies != null) {
                        for (LeaveStatus reply : replies) {
                            if (message.message_id != null && message.message_id.equals(reply.message_id)) {
                                status = reply.status;
                            }
                        }
                    }
                    rows.add(message);
                    rows.add(status);
                }
                return rows;
            }
        }, new Result<List<Object>>() {
            @Override
            public void onNext(List<Object> rows) {
                dismissProgress();
                leaves.clear();
                statuses.clear();
                adapter.clear();
                for (int i = 0; i < rows.size(); i += 2) {
                    Message message = (Message) rows.get(i);
                    leaves.add(message);
                    statuses.add((Integer) rows.get(i + 1));
                    adapter.add(describe(message, (Integer) rows.get(i + 1)));
                }
                emptyView.setVisibility(leaves.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** "content\nstart ~ end  status" from the request's JSON body. */
    private String describe(Message message, int status) {
        String text = message.content;
        String period = "";
        try {
            JSONObject body = new JSONObject(message.content);
            text = body.optString("content");
            period = body.optString("leavestarttime") + " ~ " + body.optString("leaveendtime");
        } catch (Exception e) {
            // a plain-text body is shown as it is
        }
        int state = status == STATUS_APPROVED ? R.string.leave_status_approved
                : status == STATUS_REFUSED ? R.string.leave_status_refused : R.string.leave_status_pending;
        return text + "\n" + period + "  " + getString(state);
    }

    private void askDecision(final Message leave) {
        showAlertDialogWithButtons(getString(R.string.leave_decide_title), describe(leave, 0),
                getString(R.string.leave_approve), getString(R.string.leave_refuse),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        decide(leave, STATUS_APPROVED);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        decide(leave, STATUS_REFUSED);
                    }
                }, null);
    }

    private void decide(final Message leave, final int status) {
        showProgress(getString(R.string.waiting));
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return LeaveMessageApi.updateLeaveStatus(leave.message_id, status);
            }
        }, new Result<Boolean>() {
            @Override
            public void onNext(Boolean done) {
                dismissProgress();
                if (!done) {
                    showToast(R.string.send_failure_tip);
                }
                load();
            }
        });
    }
}
