/*
 * Reads and writes homework rows (HWContent) in the local ORMLite-backed AppDatabase. It counts
 * rows by read, submit and draft state, loads pages by message type, updates the is_read,
 * is_correct, is_submit and is_all_correct flags, and keeps draft rows in the same table, marked
 * by statu == AppConfig.DRAFT_STATUS. Most methods fetch
 * AppDatabase.getInstance(UxinApplication.getContext()) on each call; isOverLimit, trimByType and
 * deleteByType use the dbManager field instead. SQL and runtime errors are caught and printed, and
 * the methods then return 0, false, null or "", so callers cannot tell a failure from an empty
 * result. Column names are string literals and must match the columns HWContent maps to.
 */
package com.obteria.macyandlarry.database;

import android.text.TextUtils;

import com.ecom.jiaxiaoxinshi.R;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.business.homework.IdListCounter;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.HWContentStatus;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.utils.DateUtil;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.StringUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * 作业内容 dao
 *
 */
public class HwContentDao {


    /**
     * Database handle resolved once in the constructor; only isOverLimit, trimByType and
     * deleteByType read it.
     */
    private AppDatabase dbManager;

    /**
     * Row limit for loadUncorrectedPage, loadCorrectedPage and loadPendingPage; loadHomeworkPage
     * reads its limit from a string resource instead.
     */
    private int pageSize = 10;

    /**
     * Captured at construction; getLatestByType and loadHomeworkPage declare a local user of the
     * same name that shadows this field.
     */
    private User user;

    /**
     * Every new instance re-resolves the database singleton and the current user from the
     * application context; markAsUnread builds such a second instance.
     */
    public HwContentDao(){
        dbManager = AppDatabase.getInstance(UxinApplication.getContext());
        user = ProcessUtil.getUser(UxinApplication.getContext());
    }

    /**
     * 根据类型查询未读条数
     *
     * @param messageType
     * @return long
     */
    public long countUnread(Integer messageType) {
        // Counts rows with is_read = 0 of the given type, drafts included; a SQLException leaves l
        // at 0, the same as "nothing unread".
        QueryBuilder dao = AppDatabase.getInstance(UxinApplication.getContext()).queryBuilder(HWContent.class);
        long l = 0;
        try {
            dao.where().eq("is_read", 0).and().eq("message_type", messageType);
            l = dao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * 根据类型返回最新的一条数据
     *
     * @param messageType
     * @return
     */
    public HWContent getLatestByType(int messageType) {
        // Drafts are excluded. Any exception, including a null user or user type at the role
        // check, is caught and ends in a null return.
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, ?> where = queryBuilder.where();
            where.eq("message_type", messageType).and().ne("statu", AppConfig.DRAFT_STATUS);
            User user = ProcessUtil.getUser(UxinApplication.getContext());
            // For teachers the rows are first sorted by is_correct ascending, so an uncorrected
            // row (0) wins over a newer corrected one. Example: A (is_correct 1, newest) and B
            // (is_correct 0, older) gives B for a teacher and A for anyone else.
            if(user.getType().equals(Init.getInstance().getRoleTeacher())) {
                queryBuilder.orderBy("is_correct",true).orderBy("create_at", false);
            } else {
                queryBuilder.orderBy("create_at", false);
            }
            // Offset 0 with limit 1 makes the list hold at most one row, the first in the chosen
            // order.
            queryBuilder.offset(0).limit(1);
            List<HWContent> hwContentDaoList = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, queryBuilder);
            if (hwContentDaoList.size() == 0) {
                return null;
            }
            return hwContentDaoList.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the newest rows of message type 9 (up to pageSize, 10) that are not drafts and are
     * either unsubmitted or uncorrected, and joins their message ids with commas; no match gives
     * "".
     */
    public String getPendingMessageIds(){
        List<HWContent> hwContentDaos = loadPendingPage(0, 9);
        return joinMessageIds(hwContentDaos);
    }

    /**
     * 加载一页作业内容数据
     *
     * @param page
     * @return
     */
    public List<HWContent> loadHomeworkPage(int page, int type) {
        // The page size comes from the homework_page_data_num string resource. Integer.valueOf
        // runs outside the try, so a non-numeric value throws NumberFormatException to the caller.
        int page_num = Integer.valueOf(UxinApplication.getContext().getString(R.string.homework_page_data_num));
        List<HWContent> hwContentDaos = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, ?> where = queryBuilder.where();
            where.eq("message_type", type);
            where.and().ne("statu", AppConfig.DRAFT_STATUS);
            User user = ProcessUtil.getUser(UxinApplication.getContext());
            // Both branches apply the same newest-first order, so the user's role does not change
            // the result here.
            if(user.getType().equals(Init.getInstance().getRoleTeacher())) {
                queryBuilder.orderBy("create_at", false);
            } else {
                queryBuilder.orderBy("create_at", false);
            }
            // page is passed straight to offset, so it counts rows, not pages: 20 skips the first
            // 20 rows, and 2 skips only two.
            queryBuilder.offset(page).limit(page_num);
            hwContentDaos = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, queryBuilder);
            // An empty result gives null, not an empty list; an exception also ends in null, since
            // hwContentDaos is never assigned.
            if (hwContentDaos == null || hwContentDaos.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hwContentDaos;
    }

    /**
     * 根据 message_id 更新已读状态
     *
     */
    public void updateReadStatusById(String message_id, int status) {
        // Runs one bulk UPDATE that sets is_read on every row with this message_id, without
        // loading the entities; the affected count is only printed.
        RuntimeExceptionDao instance = AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class);
        UpdateBuilder builder = instance.updateBuilder();
        try {
            builder.updateColumnValue("is_read", status);
            Where where = builder.where();
            where.eq("message_id", message_id);
            builder.setWhere(where);
           int i = AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, builder);
            System.out.println(i);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a fresh HwContentDao to load each theme's row by message_id and writes it back with
     * is_read = 0 through a full-row update. Ids with no row are skipped. An exception, such as a
     * null list, ends the loop and leaves the rows already updated as they are.
     */
    public void markAsUnread(List<MessageTheme> msgList){
        try {
            HwContentDao dao = new HwContentDao();
            HWContent content;
            for (MessageTheme theme : msgList) {
                content = dao.findByMessageId(theme.message_id);
                if(content != null){
                    content.setIs_read(0);
                    dao.updateContent(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据多个 message_id 更新已读状态
     */
    public void updateReadStatusByIds(String[] message_ids, int status) {
        // Same bulk update as updateReadStatusById, but matches message_id with an IN clause over
        // the array, so many rows change in one statement.
        RuntimeExceptionDao instance = AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class);
        UpdateBuilder builder = instance.updateBuilder();
        try {
            builder.updateColumnValue("is_read", status);
            Where where = builder.where();
            where.in("message_id", (Object[])message_ids);
            builder.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * 修改一条消息数据
     *
     * @param data
     * @return
     */
    public boolean updateContent(HWContent data) {
        // Writes the whole entity through AppDatabase.update; true only when the reported count is
        // positive, false on zero rows or on an exception.
        boolean ret = false;
        try {
            int re = AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, data);
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 插入草稿箱内容
     *
     * @param content
     * @param type
     * @return boolean
     */
    public boolean insertContent(HWContent content, int type) {
        // Existing drafts of every type are deleted before the insert. If the insert then fails,
        // those drafts are still gone and false is returned.
        boolean ret = false;
        try {
            deleteDrafts();
            // The type and draft status passed in overwrite whatever the caller set on content.
            content.message_type = type;
            content.statu = AppConfig.DRAFT_STATUS;
            int re = AppDatabase.getInstance(UxinApplication.getContext()).insert(HWContent.class, content);
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 判断此作业的批改情况(按作业ID)
     * @param message_id
     * @return
     */
    public boolean isAllCorrect(String message_id) {
        // A missing row and a row whose is_all_correct is not 1 both give false.
        HWContent content = findByMessageId(message_id);
        if(content != null && content.is_all_correct == 1){
            return true;
        }

        return false;
    }

    /**
     * 查数所有已经发布但未提交的数量
     * @return long
     */
    public long countUnsubmitted() {
        // Counts non-draft rows with is_submit = 0 across all message types.
        long l = 0;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, ?> where = queryBuilder.where();
            where.ne("statu",AppConfig.DRAFT_STATUS).and().eq("is_submit", 0);
            l = queryBuilder.countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * 按massage_id 查询
     *
     * @param hwId
     * @return
     */
    public HWContent findByMessageId(String hwId){
        // Returns null both when no row matches and when the query throws; callers such as
        // markCorrected and syncStatus treat null as "skip".
        HWContent hwContentDao = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            queryBuilder.where().eq("message_id", hwId);
            hwContentDao = (HWContent) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hwContentDao;
    }


    /**
     * 加载一页未批阅作业内容数据
     *
     * @param page
     * @return
     */
    public List<HWContent> loadUncorrectedPage(int page, int type) {
        // No orderBy is set, so the order within a page is whatever the database returns. page is
        // a row offset, as in loadHomeworkPage.
        List<HWContent> hwContentDaos = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, ?> where = queryBuilder.where();
            where.eq("message_type", type);
            where.and().ne("statu",AppConfig.DRAFT_STATUS);
            where.and().eq("is_correct", 0);
            queryBuilder.offset(page).limit(pageSize);
            hwContentDaos = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, queryBuilder);
            // A null list from queryList would throw here; the catch turns that into a null
            // return.
            if (hwContentDaos.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hwContentDaos;
    }


    /**
     * Sets is_read = 1 on every row of the type, drafts included.
     */
    public void markTypeRead(int msgtype){
        RuntimeExceptionDao instance = AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class);
        UpdateBuilder builder = instance.updateBuilder();
        try {
            builder.updateColumnValue("is_read", 1);
            Where where = builder.where();
            where.eq("message_type", msgtype);
            builder.setWhere(where);
            AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据 batch_id 更新已读状态
     *
     * @param batch_id
     * @param status
     */
    public void updateReadStatusByBatch(String batch_id, int status) {
        // Bulk update keyed on batch_id, so all rows of one batch change together; the count is
        // only printed.
        RuntimeExceptionDao instance = AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class);
        UpdateBuilder builder = instance.updateBuilder();
        try {
            builder.updateColumnValue("is_read", status);
            Where where = builder.where();
            where.eq("batch_id", batch_id);
            builder.setWhere(where);
            int i = AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, builder);
            System.out.println(i);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存或发布
     *
     * @param hwcontent
     * @return boolean
     */
    public boolean saveContent(HWContent hwcontent) {
        // Deletes every draft, then serializes the attachment list and select info into their JSON
        // columns so they are stored in the row. statu is left as the caller set it.
        boolean ret = false;
        try {
            deleteDrafts();
            hwcontent.attach_json = GsonUtil.toJson(hwcontent.getAttach_list());
            hwcontent.send_info_json = GsonUtil.toJson(hwcontent.getSelect_info());
            int re = AppDatabase.getInstance(UxinApplication.getContext()).insert(HWContent.class, hwcontent);
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 插入数据，如果有冲突则更新数据
     *
     * @param list
     * @return boolean
     */
    public boolean insertOrUpdateAll(List<HWContent> list) {
        // An empty list returns true without touching the database. A null list throws, which the
        // catch turns into false.
        boolean ret = false;
        try {
            int re = 0;
            if (list.size() > 0) {
               re =  AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class, list);
            } else {
                return true;
            }
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 查询所有已经发布的数量
     * @return long
     */
    public long countSubmitted() {
        long l = 0;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            // This gives: statu != draft AND (is_submit = 0 OR is_submit = 1). Rows with any
            // other is_submit value, or NULL, are not counted.
            Where where = queryBuilder.where();
            where.and(where.ne("statu",AppConfig.DRAFT_STATUS), where.or(
                    where.eq("is_submit", 0),
                    where.eq("is_submit", 1)
            ));

            l = queryBuilder.countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * 按类型取草稿箱数据
     *
     * @return HWContent
     */
    public HWContent findActiveByType(int mesesageType) {
        // Returns the draft row of the given type, not a published row; null when there is none or
        // the query fails.
        HWContent content = null;
        try {
            QueryBuilder<HWContent, ?> dao = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            dao.where().eq("message_type", mesesageType).and().eq("statu", AppConfig.DRAFT_STATUS);
            content = (HWContent) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, dao);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * Looks up a row by batch_id; null when none matches or on error.
     */
    public HWContent findByBatchId(String batchId){
        HWContent hwContentDao = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            queryBuilder.where().eq("batch_id", batchId);
            hwContentDao = (HWContent) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hwContentDao;
    }

    /**
     * Unlike insertContent, message_type is left as the caller set it; only statu is forced to
     * draft before all old drafts are deleted and this one is inserted.
     */
    public boolean insertDraft(HWContent content) {
        boolean ret = false;
        try {
            content.statu = AppConfig.DRAFT_STATUS;
            deleteDrafts();
            int re = AppDatabase.getInstance(UxinApplication.getContext()).insert(HWContent.class, content);
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Behaves the same as insertOrUpdateAll: an empty list gives true, and otherwise the result is
     * true only for a positive count.
     */
    public boolean insertOrUpdateBatch(List<HWContent> list) {
        boolean ret = false;
        try {
            int re = 0;
            if (list.size() > 0) {
                re = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class, list);
            } else {
                return true;
            }
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 从草稿箱取数据
     * @return
     */
    public HWContent findDraft() {
        // Matches draft rows of any message type.
        HWContent content = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            queryBuilder.where().eq("statu", AppConfig.DRAFT_STATUS);
            content = (HWContent) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(HWContent.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * 判断列表是否超过50条
     * @param type
     * @return
     */
    public boolean isOverLimit(int type) {
        // The test is strictly greater than 50, so 50 rows gives false and 51 gives true. A
        // SQLException gives true, so trimIfOverLimit will still try to trim.
        QueryBuilder dao = dbManager.queryBuilder(HWContent.class);
        long count = 0;
        try {
            dao.where().eq("message_type", type);
            count = dao.countOf();
            if (count > 50) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * 根据ID 标记作业已批阅
     * @param message_id
     */
    public boolean markCorrected(String message_id) {
        // is_all_correct is only raised to 1 here, never reset to 0. It becomes 1 when is_all_post
        // == 1 and total_num equals the number of marked themes; the Integer is unboxed and
        // compared as a number, so total 30 with 30 marked gives 1. The row then gets is_correct =
        // 1 and is_read = 0. The method returns true whenever the row exists, whatever update
        // reports.
        try {
            HWContent content = findByMessageId(message_id);
            if(content != null){
                if(content.is_all_post == 1){
                    MessageThemeDao messageThemeDao = new MessageThemeDao();
                    long markedCount = messageThemeDao.countMarkedByMessage(content.message_id);
                    Integer submitListCount = content.getTotal_num();
                    if (submitListCount != null && submitListCount == markedCount) {
                        content.is_all_correct = 1;
                    }
                }
                content.is_correct = 1;
                content.is_read = 0;
                AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, content);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Applies server status entries to local rows. Entries with an empty message_id or no local
     * row are skipped, and rows of message type 18 are left unchanged. An exception, such as a
     * null list, ends the loop and returns false.
     */
    public boolean syncStatus(List<HWContentStatus.HwMsgsEntity> hwMsgsEntityList){
        boolean ret = true;
        try {

            for (HWContentStatus.HwMsgsEntity hwMsgsEntity : hwMsgsEntityList) {
                if(TextUtils.isEmpty(hwMsgsEntity.message_id)){
                    continue;
                }

                HWContent content = findByMessageId(hwMsgsEntity.message_id);
                if(content == null){
                    continue;
                }

                if(content.getMessage_type() == 18){
                    ret = true;
                    continue;
                }


                // submitter_ids is turned into a count by IdListCounter, and that count becomes
                // submit_num below.
                int submitCount = IdListCounter.countIds(hwMsgsEntity.submitter_ids);
                MessageThemeDao messageThemeDao = new MessageThemeDao();
                long markedCount = messageThemeDao.countMarkingByMessage(hwMsgsEntity.message_id, 1);
                // getTotal_num is unboxed into an int here; a null total throws, and the outer
                // catch stops the remaining entries and returns false.
                int total_num = content.getTotal_num();
                // is_all_post is set to 1 only when a positive total is reached or passed by the
                // submitter count (total 25, 25 submitted gives 1); it is never set back to 0.
                if(total_num > 0 && total_num <= submitCount){
                    content.is_all_post = 1;
                }

                content.submit_num = submitCount;
                content.cost_time = StringUtil.parseInt(hwMsgsEntity.avg_time);
                // is_correct is overwritten with the server's is_marking, parsed by
                // StringUtil.parseInt.
                content.is_correct = StringUtil.parseInt(hwMsgsEntity.is_marking);

                // Compares the local count of marked themes with submit_num, not total_num: 0
                // submitted and 0 marked gives is_all_correct = 1.
                if(markedCount >= content.submit_num){
                    content.is_all_correct = 1;
                }else{
                    content.is_all_correct = 0;
                }

                content.is_submit = hwMsgsEntity.is_submit;

                // &= means one failed write makes the result false while the loop goes on with the
                // next entries.
                ret &= updateContent(content);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
    /**
     * 裁剪掉超出50条的数据
     * @param type
     */
    public void trimByType(int type) {
        // Deletes rows of the type whose create_at is not among the newest 50 create_at values of
        // that type.
        try {
            QueryBuilder inner = dbManager.queryBuilder(HWContent.class);
            inner.where().eq("message_type", type);
            // The subquery selects only create_at, newest first, limited to 50. Rows sharing a
            // timestamp with a kept row survive too, so more than 50 may remain. Example: 60 rows
            // with distinct timestamps loses its 10 oldest.
            inner.selectColumns("create_at").limit(50).orderBy("create_at", false);

            DeleteBuilder deleteBuilder = dbManager.getDao(HWContent.class).deleteBuilder();
            // The type filter is repeated on the outer delete so rows of other types are never
            // removed.
            deleteBuilder.where().notIn("create_at", inner).and().eq("message_type", type);

            dbManager.delete(HWContent.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据类型,删除数据
     *
     * @param type
     */
    public void deleteByType(int type) {
        // Deletes every row of the type, drafts included.
        DeleteBuilder deleteBuilder = dbManager.getDao(HWContent.class).deleteBuilder();
        try {
            deleteBuilder.where().eq("message_type", type);
            dbManager.delete(HWContent.class, deleteBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes draft rows of every message type; true only when at least one row was deleted, so
     * false can mean "no draft existed".
     */
    public boolean deleteDrafts() {
        boolean ret = false;
        try {
            DeleteBuilder db = AppDatabase.getInstance(UxinApplication.getContext()).getDao(HWContent.class).deleteBuilder();
            db.where().eq("statu", AppConfig.DRAFT_STATUS);
            int re = AppDatabase.getInstance(UxinApplication.getContext()).delete(HWContent.class, db);
            if (re > 0) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 根据ID 标记作业已批阅 不修改已读状态
     * @param message_id
     */
    public boolean markCorrectedOnly(String message_id) {
        // Same as markCorrected, including the one-way raise of is_all_correct, but is_read is
        // left untouched.
        try {
            HWContent content = findByMessageId(message_id);
            if(content != null){
                 if(content.is_all_post == 1){
                     MessageThemeDao messageThemeDao = new MessageThemeDao();
                     long markedCount = messageThemeDao.countMarkedByMessage(content.message_id);
                     Integer submitListCount = content.getTotal_num();
                     if (submitListCount != null && submitListCount == markedCount) {
                         content.is_all_correct = 1;
                     }
                }

                content.is_correct = 1;
                AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, content);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 作业已交列表 message_id 默认查近7天
     *
     * @param
     * @return
     */
    public String getRecentMessageIds() {
        // Collects message ids of non-draft type 9 rows, newest first, with no row limit.
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, ?> where = queryBuilder.where();
            where.eq("message_type", 9).and().ne("statu", AppConfig.DRAFT_STATUS);
            // The lower bound comes from DateUtil.dateSub(now, -7) and the upper bound is today's
            // date with time 23:59:59. Both are strings, so between only works if create_at is
            // stored in a comparable text form.
            String sDate = DateUtil.dateSub(new Date(), -7);
            String eDate = DateUtil.getDateStrFromDate(new Date(), "yyyy-MM-dd 23:59:59");
            where.and().between("create_at", sDate, eDate);
            queryBuilder.orderBy("create_at", false);
            List<HWContent> dbdatas = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, queryBuilder);
            if (dbdatas.size() == 0) {
                return "";
            }
            return joinMessageIds(dbdatas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sets is_submit = 1 with a full-row update; true whenever the row exists, false when it is
     * missing or on error.
     */
    public boolean markSubmitted(String message_id) {
        try {
            HWContent content = findByMessageId(message_id);
            if(content != null){
                content.is_submit = 1;
                AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, content);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Message ids of the first 10 non-draft type 9 rows with is_correct = 0, in database order.
     */
    public String getUncorrectedIds(){
        List<HWContent> hwContents = loadCorrectedPage(0, 9, 0);
        return joinMessageIds(hwContents);
    }

    /**
     * Same as getUncorrectedIds, but for rows with is_correct = 1.
     */
    public String getCorrectedIds(){
        List<HWContent> hwContents = loadCorrectedPage(0, 9, 1);
        return joinMessageIds(hwContents);
    }

    /**
     * Type, non-draft and is_correct filters with a pageSize limit and no ordering; page is a row
     * offset. An empty result gives null, which joinMessageIds turns into "".
     */
    private List<HWContent> loadCorrectedPage(int page, int type, int isCorrect) {
        List<HWContent> hwContentDaos = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            Where<HWContent, ?> where = queryBuilder.where();
            where.eq("message_type", type);
            where.and().ne("statu",AppConfig.DRAFT_STATUS);
            where.and().eq("is_correct", isCorrect);
            queryBuilder.offset(page).limit(pageSize);
            hwContentDaos = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, queryBuilder);
            if (hwContentDaos.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hwContentDaos;
    }

    private List<HWContent> loadPendingPage(int page, int type) {
        List<HWContent> hwContentDaos = null;
        try {
            QueryBuilder<HWContent, ?> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(HWContent.class);
            // Where.and(a, b, c) takes the three clauses built by the nested calls, and the inner
            // or() becomes one of them. The result is message_type = type AND statu != draft AND
            // (is_submit = 0 OR is_correct = 0).
            Where where = queryBuilder.where();
            where.and(where.eq("message_type", type),
                    where.ne("statu", AppConfig.DRAFT_STATUS),
                    where.or(
                    where.eq("is_submit", 0),
                    where.eq("is_correct", 0)));
            queryBuilder.orderBy("create_at", false);
            queryBuilder.offset(page).limit(pageSize);
            hwContentDaos = AppDatabase.getInstance(UxinApplication.getContext()).queryList(HWContent.class, queryBuilder);
            if (hwContentDaos.size() == 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hwContentDaos;
    }

    /**
     * Joins the ids with commas: rows "a" and "b" build "a,b," and the trailing comma is cut to
     * give "a,b". A null or empty list gives "", and a null id becomes the text "null".
     */
    private String joinMessageIds(List<HWContent> hwContentDaos){
        String ids = "";
        if(hwContentDaos != null){
            for (HWContent hwContentDao : hwContentDaos) {
                ids += hwContentDao.getMessage_id() + ",";
            }
            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
        }

        return ids;
    }

    /**
     * Returns true when a trim was attempted, that is when there are more than 50 rows or the
     * count query failed; it does not report whether any row was deleted.
     */
    public boolean trimIfOverLimit(int type){
        if(isOverLimit(type)){
             trimByType(type);
            return true;
        }
       return false;
    }
}
