package com.obteria.macyandlarry.database;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.entity.SnSendmessagelog;
import com.obteria.macyandlarry.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolMessageLogDao {

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside the quoted literal. For example, a'b
        // becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the number of rows inserted. If any insert returns 0 it stops and returns 0, but
     * rows inserted before that stay in the table. On an exception it returns the count reached so
     * far.
     */
    public int insertLogs(Context context, Group<SnSendmessagelog> list) {
        int num = 0;
        try {
            for (SnSendmessagelog log : list){
                if (AppDatabase.getInstance(context).insert(SnSendmessagelog.class,log) == 0){
                    num = 0;
                    break;
                }else{
                    num++;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return num;
    }
    public void clearAll(Context context) {
        // An empty schoolId means no where clause, so every log row is deleted.
        clearBySchool(context,"");
    }
    public void clearBySchool(Context context,String schoolId) {
        String buildSql = "delete from snSendmessagelog ";
        // schoolId must not be null, because equals is called on it.
        if(!schoolId.equals("")){
            buildSql += " where schoolId='"+escapeSql(schoolId)+"'";
        }
        AppDatabase.getInstance(context).sqlExecSQL(buildSql);
    }

    public long countUnread(Context context) {
        long unreadNum = 0;
        try {
            // Counts only logs whose school is in snSchool. The count is read as a String from the
            // first row; no rows gives "0" and errors give 0.
            String buildSql = "select count(*) as count from snSendmessagelog where  isRead=0";
            // 只统计拥有的学校数量
            buildSql += " and schoolId in(select schoolId from snSchool)";
            List<ArrayMap> list = AppDatabase.getInstance(context).sqlQueryObjectList(buildSql);
            unreadNum = StringUtil.parseLong(list != null && list.size() >0 ? (String) list.get(0).get("count") : "0");
        }catch (Exception e){
            e.printStackTrace();
        }
        return unreadNum;
    }

    public void markReadBySchool(Context context,String schoolId) {
        String buildSql = "update snSendmessagelog set isRead=1";
        // There is no empty check here, so "" marks only rows whose schoolId is empty.
        buildSql += " where schoolId='"+escapeSql(schoolId)+"'";
        AppDatabase.getInstance(context).sqlExecSQL(buildSql);
    }

    public int countUnreadBySchool(Context context,String schoolId) {
        int unreadNum = 0;
        try {
            String buildSql = "select count(*) as count from snSendmessagelog";
            buildSql += " where schoolId='"+escapeSql(schoolId)+"'";
            buildSql += " and isRead=0";
            List<ArrayMap> list = AppDatabase.getInstance(context).sqlQueryObjectList(buildSql);
            unreadNum = StringUtil.parseInt(list != null && list.size() >0 ? (String) list.get(0).get("count") : "0");
        }catch (Exception e){
            e.printStackTrace();
        }
        return unreadNum;
    }

    public List queryAllLogs(Context context) {
        List<SnSendmessagelog> list = null;
        try {
            QueryBuilder<SnSendmessagelog, ?> qb = (QueryBuilder<SnSendmessagelog, ?>) AppDatabase.getInstance(context).getQueryBuilder(SnSendmessagelog.class);
            // Newest first, by id descending. Returns null on error.
            qb.orderBy("id",false);
            list = AppDatabase.getInstance(context).queryList(SnSendmessagelog.class,qb);
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Uses the first entry of the JSON array stored in the latest log's content. If that school is
     * in snSchool, the title is prefixed with its name and a full-width colon, giving "<school
     * name>：<title>". Returns "" when there is no log, the array is empty, there is no title, or
     * parsing fails.
     */
    public String getLatestTitle(Context context) {
        String title = "";
        SnSendmessagelog latestLog = null;
        try {
            latestLog = getLatestLog(context,"");
            if (latestLog != null ) {

                JSONArray photoRetJson = new JSONArray(latestLog.getContent());
                if (photoRetJson.length() > 0) {
                    JSONObject photoObj = photoRetJson.getJSONObject(0);
                    QueryBuilder<SnSchool, ?> qb = (QueryBuilder<SnSchool, ?>) AppDatabase.getInstance(context).getQueryBuilder(SnSchool.class);
                    qb.where().eq("schoolId",photoObj.getString("schoolId"));
                    SnSchool schoolDb = (SnSchool) AppDatabase.getInstance(context).queryObject(SnSchool.class, qb);

                    if(photoObj.has("title")){
                        if(schoolDb == null){
                            return photoObj.optString("title");
                        }
                        return schoolDb.getSchoolName()+"："+photoObj.optString("title");
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    public String getLatestTitleOfSchool(Context context,String schoolId) {
        String title = "";
        SnSendmessagelog latestLog = null;
        try {
            latestLog = getLatestLog(context,schoolId);
            if (latestLog != null ) {
                JSONArray photoRetJson = new JSONArray(latestLog.getContent());
                if (photoRetJson.length() > 0) {
                    JSONObject photoObj = photoRetJson.getJSONObject(0);
                    if(photoObj.has("title")){
                        return photoObj.optString("title");
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * With "" it returns the newest log, by createTime, among schools in snSchool. Otherwise it
     * returns the newest log for that school. Returns null when nothing matches or the query
     * fails.
     */
    public SnSendmessagelog getLatestLog(Context context,String schoolId) {
        SnSendmessagelog latestLog = null;
        List<SnSendmessagelog> list = null;
        try {
            String buildSql = "select * from snSendmessagelog";
            if(!schoolId.equals("")){
                buildSql +=" where  schoolId='"+escapeSql(schoolId)+"' order by createTime desc limit 1";
            }else{
                buildSql +=" where  schoolId in(select schoolId from snSchool) " + " order by createTime desc limit 1";
            }
            list = AppDatabase.getInstance(context).sqlQueryObjectList(buildSql, SnSendmessagelog.class);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (list != null && list.size() > 0 ) {
            latestLog = list.get(0);
        }
        return latestLog;
    }


}
