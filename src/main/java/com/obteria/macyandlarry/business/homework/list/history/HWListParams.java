/*
 * Loads one type of homework list. syncRemote pulls a page of messages from the server into the
 * local store. loadPage pages local rows by offset and pulls an older server page when the local
 * store runs short. syncStatus refreshes submit and correction state and then rereads each item
 * from the database. pageTask and statusTask wrap these blocking, VolleyError-throwing calls as
 * Callables for a background runner, and appendPage and replaceItems apply the results to the
 * shown list.
 */
package com.obteria.macyandlarry.business.homework.list.history;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.homework.ThemeApi;
import com.obteria.macyandlarry.business.homework.HomeworkInfoFetcher;
import com.obteria.macyandlarry.business.homework.HomeworkJobFetcher;
import com.obteria.macyandlarry.business.homework.WeiKeHomeworkFetcher;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageNotifier;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.HWContentStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.message.HomeworkMessageApi;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 某类作业列表的数据：服务器同步、本地分页和提交批阅状态
 */
public class HWListParams {
    /**
     * Used as the server request size, the local shortfall check and the end-of-list test: any
     * page shorter than 10 means no more data.
     */
    public static final int PAGE_SIZE = 10;
    /** 向前（更早）翻页 */
    private static final int PULL_OLDER = 2;

    protected Context context;
    private HwContentDao dao = new HwContentDao();

    public HWListParams(Context context, int messageType) {
        this.context = context;
    }

    /**
     * 取服务器上 startTime 之前（为空时最新）的一页消息存入本地
     */
    public void syncRemote(int type, String startTime) throws VolleyError {
        int isSend = ProcessUtil.getUser(context).isTeacher() ? 1 : 0;
        // An empty startTime asks for the newest page with pull type 0; otherwise PULL_OLDER asks
        // for messages older than startTime.
        int pullType = TextUtils.isEmpty(startTime) ? 0 : PULL_OLDER;
        List<Message> list = ThemeApi.queryMessageList(context, type, startTime, PAGE_SIZE, pullType, 1, isSend, null);
        if (list != null && !list.isEmpty()) {
            // New messages are stored through MessageNotifier; a null or empty list stores
            // nothing.
            new MessageNotifier().notifyNewMessages(list, true);
        }
    }

    /**
     * 从 offset 条起取一页；remote 时先同步服务器，本地不足一页时再取更早的一页
     */
    public List<HWContent> loadPage(int type, int offset, boolean remote) throws VolleyError {
        // Only the first page triggers a newest-page sync; later pages rely on what is already
        // stored.
        if (remote && offset == 0) {
            syncRemote(type, null);
        }
        List<HWContent> page = dao.loadHomeworkPage(offset, type);
        // Example: offset 20 with only 4 local rows left, so the row at offset 19, the oldest one
        // shown, supplies create_at for an older server page, and the page is then read again; if
        // nothing is found at offset 19, no older sync happens.
        if (remote && offset > 0 && (page == null || page.size() < PAGE_SIZE)) {
            // 已显示的最后（最早）一条
            List<HWContent> before = dao.loadHomeworkPage(offset - 1, type);
            if (before != null && !before.isEmpty()) {
                syncRemote(type, before.get(0).create_at);
                page = dao.loadHomeworkPage(offset, type);
            }
        }
        // A null DAO result becomes an empty list, which the callers read as the end of the list.
        if (page == null) {
            return new ArrayList<HWContent>();
        }
        return syncStatus(type, page, remote);
    }

    /**
     * remote 时先从服务器更新作业的提交、批阅状态；返回本地最新数据
     */
    public List<HWContent> syncStatus(int type, List<HWContent> items, boolean remote) throws VolleyError {
        // An empty list returns at once without any network call.
        if (items.isEmpty()) {
            return items;
        }
        StringBuilder ids = new StringBuilder();
        for (HWContent item : items) {
            // Types 18, 16 and 21 are keyed by batch_id and all other types by message_id; empty
            // ids are skipped, so ids "a", "" and "b" join to "a,b".
            String id = (type == 18 || type == 16 || type == 21) ? item.batch_id : item.message_id;
            if (!TextUtils.isEmpty(id)) {
                ids.append(ids.length() > 0 ? "," : "").append(id);
            }
        }
        List<HWContentStatus.HwMsgsEntity> statusList = null;
        // With remote false or no usable id, no request is made; types 18, 16 and 21 each call
        // their own fetcher, whose result isn't used here, and other types use the status API and
        // keep its entries to attach below.
        if (!remote || ids.length() == 0) {
            // 只重读本地数据
        } else if (type == 18) {
            new HomeworkInfoFetcher().fetchHomeworkInfos(0, ids.toString(), false);
        } else if (type == 16) {
            new HomeworkJobFetcher().fetchHomeworkJobs(0, ids.toString(), false);
        } else if (type == 21) {
            new WeiKeHomeworkFetcher().fetchWeikeHomeworks(0, ids.toString(), false);
        } else {
            HWContentStatus status = HomeworkMessageApi.fetchHomeworkStatus(ids.toString());
            if (status != null && status.hw_msgs != null) {
                statusList = status.hw_msgs;
                dao.syncStatus(statusList);
            }
        }
        List<HWContent> result = new ArrayList<HWContent>();
        for (HWContent item : items) {
            // Each item is reread by message_id so stored changes show; an item without an id, or
            // one missing from the store, is kept as given.
            HWContent fresh = TextUtils.isEmpty(item.message_id) ? null : dao.findByMessageId(item.message_id);
            if (fresh == null) {
                fresh = item;
            }
            // The old contentStatus is carried over so a reread object doesn't lose it; a matching
            // status entry then replaces it, and if message_id appears twice the later entry wins.
            fresh.contentStatus = item.contentStatus;
            if (statusList != null) {
                for (HWContentStatus.HwMsgsEntity entity : statusList) {
                    if (entity.message_id != null && entity.message_id.equals(fresh.message_id)) {
                        fresh.contentStatus = entity;
                    }
                }
            }
            result.add(fresh);
        }
        return result;
    }

    /** 后台任务：从 offset 条起取一页（先同步服务器） */
    public Callable<List<HWContent>> pageTask(final int type, final int offset) {
        return new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() throws Exception {
                return loadPage(type, offset, true);
            }
        };
    }

    /** 后台任务：刷新 items 的状态 */
    public Callable<List<HWContent>> statusTask(final List<HWContent> items, final boolean remote) {
        // Every item is handled with the first item's type; an empty list yields type 0, and
        // syncStatus returns that list unchanged.
        final int type = items.isEmpty() ? 0 : items.get(0).getMessage_type();
        return new Callable<List<HWContent>>() {
            @Override
            public List<HWContent> call() throws Exception {
                return syncStatus(type, items, remote);
            }
        };
    }

    /** 追加一页，返回是否已没有更多 */
    public boolean appendPage(CircleListWapper<HWContent> wrapper, List<HWContent> page) {
        // isEnd is set before appending, so a page of 3 returns true and a full page of 10 returns
        // false.
        wrapper.isEnd = page.size() < PAGE_SIZE;
        wrapper.addOldData(page);
        return wrapper.isEnd;
    }

    /**
     * 把最新状态写入列表中相同 message_id 的项（保持对象不变，界面持有的引用随之更新），返回是否有项更新
     */
    public static boolean replaceItems(List<HWContent> items, List<HWContent> fresh) {
        // Copies the listed fields from each fresh item into every shown item with the same
        // message_id, so views holding the shown objects see the new values, while fields not
        // listed keep their old values. A fresh item that is the same object as a shown one counts
        // as replaced without copying, which happens when syncStatus returned the input object.
        // The cost is one comparison for each pair of fresh and shown items.
        boolean replaced = false;
        for (HWContent f : fresh) {
            for (HWContent item : items) {
                if (f != item && f.message_id != null && f.message_id.equals(item.message_id)) {
                    item.text = f.text;
                    item.attach_json = f.attach_json;
                    item.receivers = f.receivers;
                    item.submit_num = f.submit_num;
                    item.total_num = f.total_num;
                    item.is_submit = f.is_submit;
                    item.is_correct = f.is_correct;
                    item.is_all_correct = f.is_all_correct;
                    item.is_all_post = f.is_all_post;
                    item.is_read = f.is_read;
                    item.cost_time = f.cost_time;
                    item.contentStatus = f.contentStatus;
                    replaced = true;
                } else if (f == item) {
                    replaced = true;
                }
            }
        }
        return replaced;
    }
}
