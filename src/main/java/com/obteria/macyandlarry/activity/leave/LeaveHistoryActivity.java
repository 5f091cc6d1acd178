/*
 * Shows the signed-in user's leave requests in a list and, for a teacher, lets a request that is
 * still open be approved or refused. onResume and reloadData both call load. On an io thread, load
 * fetches up to 50 type-8 messages, their reply statuses in one batched query and each request's
 * comments. Back on the main thread it swaps them into rows and the adapter together, so list
 * positions and rows stay aligned. A tap looks up rows by position and opens askDecision; decide
 * sends the status, then an optional comment, and reloads whatever the outcome. Failures of either
 * background job go through Result, which hides the progress and shows a toast.
 */
package com.obteria.macyandlarry.activity.leave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.leave.api.LeaveMessageApi;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;

import org.json.JSONArray;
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
 * the ones received and approves or refuses those still open, with a comment.
 */
public class LeaveHistoryActivity extends BaseActivity {
    /**
     * The same type is used for the list query and passed as message_type to the writing screen.
     */
    private static final int LEAVE_TYPE = 8;
    /**
     * The only page size ever asked for; load never asks for a further page, so no more than one
     * page of requests is listed.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Any other status counts as pending, including the 0 a Row starts with when no reply matches;
     * it is shown as pending and is the only kind a teacher can decide.
     */
    private static final int STATUS_APPROVED = 1;
    private static final int STATUS_REFUSED = 2;

    /** A request with its status and comments. */
    private static class Row {
        Message leave;
        /**
         * Left at 0 unless a reply with the same message_id is found; when several match, the last
         * one in the reply list wins.
         */
        int status;
        /**
         * describe skips this when it is null, adding no comment lines.
         */
        List<ThemeComment> comments;
    }

    /**
     * Kept in the same order as the adapter's strings, which is what lets the item click map a
     * position straight to its Row.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    /**
     * Read once in onCreate; it picks the flag passed to the list query, whose name describe
     * shows, and whether taps open the decision dialog.
     */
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
        // Only a non-teacher gets the write button set up and shown.
        if (!isTeacher) {
            Button write = (Button) findViewById(R.id.btn_right);
            write.setText(R.string.leave_write);
            write.setVisibility(View.VISIBLE);
            write.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The writing screen gets type 8 and the same title text as the button.
                    startActivity(new Intent(LeaveHistoryActivity.this, LeavePublishActivity.class)
                            .putExtra("message_type", LEAVE_TYPE)
                            .putExtra("title", getString(R.string.leave_write)));
                }
            });
        }
        ListView listView = (ListView) findViewById(R.id.lv_leave);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        // Each row shows a plain string built by describe; the adapter keeps no link to Row, so
        // rows must be replaced in step with it.
        adapter = new ArrayAdapter<String>(this, R.layout.item_leave, R.id.tv_leave);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Row row = rows.get(position);
                // A teacher can decide only a request that is neither approved nor refused; taps
                // by a parent, or on a decided request, do nothing.
                if (isTeacher && row.status != STATUS_APPROVED && row.status != STATUS_REFUSED) {
                    askDecision(row);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the list after returning from the writing screen or
        // from anywhere else.
        load();
    }

    /** A pushed status change (LeaveStatusTask) reaches the open list. */
    @Override
    protected void reloadData() {
        load();
    }

    /**
     * Runs call on an io thread and delivers its single value or its exception to observer on the
     * main thread, so observers may touch views.
     */
    private <T> void run(Callable<T> call, Observer<T> observer) {
        Observable.fromCallable(call).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * The failure path shared by both background jobs; each caller supplies its own onNext, which
     * must dismiss the progress itself.
     */
    private abstract class Result<T> implements Observer<T> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            dismissProgress();
            // A VolleyError is passed on as it is; any other failure is wrapped so the same helper
            // can turn it into a message.
            VolleyError error = e instanceof VolleyError ? (VolleyError) e : new VolleyError(e);
            showToast(new ErrorMessageHelper().getErrorMessage(getContext(), error));
        }
    }

    private void load() {
        // The progress stays up until onNext or onError hides it.
        showProgress(getString(R.string.waiting));
        run(new Callable<List<Row>>() {
            @Override
            public List<Row> call() throws Exception {
                List<Message> messages = ThemeApi.queryMessageList(getContext(), LEAVE_TYPE, null, PAGE_SIZE, 0, 0,
                        isTeacher ? 0 : 1, null);
                List<Row> loaded = new ArrayList<Row>();
                // With no messages an empty list goes back, so the empty view shows and no status
                // query is made.
                if (messages == null || messages.isEmpty()) {
                    return loaded;
                }
                // Builds a comma-separated id list, e.g. ids 12, 15 and 20 give "12,15,20", so all
                // statuses come back in one request.
                StringBuilder ids = new StringBuilder();
                for (Message message : messages) {
                    ids.append(ids.length() > 0 ? "," : "").append(message.message_id);
                }
                List<LeaveStatus> replies = ThemeApi.queryReplyStatus(getContext(), ids.toString());
                for (Message message : messages) {
                    Row row = new Row();
                    row.leave = message;
                    if (replies != null) {
                        // Every reply is checked against every message, so a message with several
                        // replies takes the status of the last one, and a message with none stays
                        // 0, pending.
                        for (LeaveStatus reply : replies) {
                            if (message.message_id.equals(reply.message_id)) {
                                row.status = reply.status;
                            }
                        }
                    }
                    // One comment request per message, made in sequence on the same io thread, so
                    // the load takes longer as the list grows.
                    row.comments = ThemeApi.queryComments(getContext(), StringUtil.parseInt(message.message_id));
                    loaded.add(row);
                }
                return loaded;
            }
        }, new Result<List<Row>>() {
            @Override
            public void onNext(List<Row> loaded) {
                dismissProgress();
                // Rows and adapter are rebuilt together on the main thread, so position i in the
                // list is always rows.get(i).
                rows.clear();
                rows.addAll(loaded);
                adapter.clear();
                for (Row row : rows) {
                    adapter.add(describe(row));
                }
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The requester's name for a teacher (the receiver's for a parent), the reason with the count of
     * pictures, "start ~ end  status", and one line a comment.
     */
    private String describe(Row row) {
        Message message = row.leave;
        String text = message.content;
        String period = "";
        try {
            // The body is read as JSON with content, url (pictures), leavestarttime and
            // leaveendtime; if parsing throws, text stays the raw content and the period stays
            // empty.
            JSONObject body = new JSONObject(message.content);
            text = body.optString("content");
            JSONArray pictures = body.optJSONArray("url");
            if (pictures != null && pictures.length() > 0) {
                // E.g. three picture URLs add the leave_pictures string formatted with 3.
                text += getString(R.string.leave_pictures, pictures.length());
            }
            // Times are stored in the yyyyMMddHHmm pattern and shown as yyyy-MM-dd HH:mm, start
            // and end joined by " ~ ".
            period = DateUtil.dateFormatConvert(body.optString("leavestarttime"), "yyyyMMddHHmm", "yyyy-MM-dd HH:mm")
                    + " ~ " + DateUtil.dateFormatConvert(body.optString("leaveendtime"), "yyyyMMddHHmm", "yyyy-MM-dd HH:mm");
        } catch (Exception e) {
            // a plain-text body is shown as it is
        }
        // 0, or any status other than 1 or 2, reads as pending.
        int state = row.status == STATUS_APPROVED ? R.string.leave_status_approved
                : row.status == STATUS_REFUSED ? R.string.leave_status_refused : R.string.leave_status_pending;
        // A teacher sees who sent the request and a parent sees who received it; the name comes
        // from FriendDao.
        String name = new FriendDao().getRealName2(this, isTeacher ? message.sender_id : message.receiver_id);
        StringBuilder out = new StringBuilder(name + "\n" + text + "\n" + period + "  " + getString(state));
        if (row.comments != null) {
            for (ThemeComment comment : row.comments) {
                // Each comment becomes its own line, name and content joined by a full-width
                // colon.
                out.append("\n").append(comment.true_name).append("：").append(comment.content);
            }
        }
        return out.toString();
    }

    private void askDecision(final Row row) {
        // The box is read only when a button is pressed, and trimmed, so whitespace alone counts
        // as no comment.
        final EditText comment = new EditText(this);
        comment.setHint(R.string.leave_comment_hint);
        // The dialog repeats the full description, so the reason, period and earlier comments are
        // in view while deciding.
        new AlertDialog.Builder(this).setTitle(R.string.leave_decide_title).setMessage(describe(row)).setView(comment)
                .setPositiveButton(R.string.leave_approve, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        decide(row.leave, STATUS_APPROVED, comment.getText().toString().trim());
                    }
                }).setNegativeButton(R.string.leave_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        decide(row.leave, STATUS_REFUSED, comment.getText().toString().trim());
                    }
                }).show();
    }

    /** The decision, then the comment if one was written. */
    private void decide(final Message leave, final int status, final String text) {
        showProgress(getString(R.string.waiting));
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // If the status update reports failure, no comment is posted and onNext shows the
                // send-failure toast.
                if (!LeaveMessageApi.updateLeaveStatus(leave.message_id, status)) {
                    return false;
                }
                // An empty text, including one that held only spaces, skips the comment request.
                if (text.length() > 0) {
                    ThemeComment comment = new ThemeComment();
                    comment.theme_id = leave.message_id;
                    comment.content = text;
                    // The job returns true once the status went through, whatever this call
                    // returns.
                    LeaveMessageApi.postThemeComment(comment);
                }
                return true;
            }
        }, new Result<Boolean>() {
            @Override
            public void onNext(Boolean done) {
                dismissProgress();
                if (!done) {
                    showToast(R.string.send_failure_tip);
                }
                // Reloads in every case, so the list shows the server's current status whether the
                // update succeeded or not.
                load();
            }
        });
    }
}
