/*
 * Stores template groups and their contents with ORMLite DAOs taken once from AppDatabaseHelper in
 * the constructor. Reads return groups in ascending order_num, each with content_list filled by a
 * second query on type_id matching the group's id. Writes save each group and then its contents in
 * one batch. Failures are printed and logged, so listGroupsWithContent returns null and the
 * writers just return.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.TemplateGroup;
import com.obteria.macyandlarry.util.LogUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 描述：模板
 */
public class TemplateRepository {
    private AppDatabaseHelper ormHelper;
    private AppDatabase dbManager;
    private RuntimeExceptionDao<TemplateGroup, ?> templateGroupDao;
    private RuntimeExceptionDao<TemplateContent, ?> templateContentDao;
    private Context context;

    public TemplateRepository(Context context) {
        this.context = context;
        AppDatabaseHelper helper = AppDatabaseHelper.getInstance(context);
        templateGroupDao = helper.getRuntimeExceptionDao(TemplateGroup.class);
        templateContentDao = helper.getRuntimeExceptionDao(TemplateContent.class);
    }

    public List<TemplateGroup> listGroupsWithContent() {
        try {
            // Runs one content query per group, so n groups cost n + 1 queries.
            List<TemplateGroup> templateGroupList = templateGroupDao.queryBuilder().orderBy("order_num", true).query();
            for (TemplateGroup mTemplateGroup : templateGroupList) {
                List<TemplateContent> contentList = listContentByType(mTemplateGroup.id);
                mTemplateGroup.content_list = contentList;
            }
            return templateGroupList;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("删除模版失败");
            return null;
        }
    }

    /**
     * Throws SQLException instead of catching it, so a failure while listGroupsWithContent is
     * filling groups makes that method return null.
     */
    public List<TemplateContent> listContentByType(String typeId) throws SQLException {
        QueryBuilder<TemplateContent, ?> tempQueryBuilder = templateContentDao.queryBuilder();
        tempQueryBuilder.where().eq("type_id", typeId);
        tempQueryBuilder.orderBy("order_num", true);
        List<TemplateContent> contentList = tempQueryBuilder.query();
        return contentList;
    }

    public void saveContents(Collection<TemplateContent> contentList) {
        for (TemplateContent content : contentList) {
            // createOrUpdate updates the row when the content's id already exists and inserts it
            // otherwise.
            templateContentDao.createOrUpdate(content);
        }
    }

    public void saveGroups(final List<TemplateGroup> groups) {
        try {
            // The loop runs through callBatchTasks. A group whose content_list is null makes
            // saveContents throw, which ends the batch and is caught below.
            templateGroupDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() {
                    for (TemplateGroup mTemplateGroup : groups) {
                        //保存分组
                        templateGroupDao.createOrUpdate(mTemplateGroup);
                        //保存内容
                        List<TemplateContent> contentList = mTemplateGroup.content_list;
                        saveContents(contentList);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("插入模版失败");
        }
    }

    public void deleteAll() {
        try {
            // Groups are deleted before contents, so if this delete throws, the contents stay.
            templateGroupDao.deleteBuilder().delete();
            templateContentDao.deleteBuilder().delete();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("删除模版失败");
        }
    }

    public void deleteContentByType(String typeId) {
        try {
            DeleteBuilder<TemplateContent, ?> deleteBuilder = templateContentDao.deleteBuilder();
            // Removes only contents whose type_id matches; group rows are untouched.
            deleteBuilder.where().eq("type_id", typeId);
            deleteBuilder.delete();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("删除模版失败");
        }
    }
}
