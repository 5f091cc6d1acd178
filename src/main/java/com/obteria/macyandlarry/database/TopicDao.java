/*
 * Stores topics grouped by class id, together with their comments and likes, in the per-user
 * database, and rebuilds them for display. Loading queries one class's topics newest first, merges
 * each topic's stored comments and likes into its in-memory lists, parses its attachment JSON, and
 * records the latest comment or like time on the page. Saving writes the topics first, then links
 * each comment and like back to its topic before writing them. Trimming keeps a class to its 500
 * newest topics. The database and the current user are captured once, in the constructor.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicAttach;
import com.obteria.macyandlarry.entity.TopicComment;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.TopicLike;
import com.obteria.macyandlarry.entity.TopicStatus;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopicDao {
    private AppDatabase database;
    /**
     * Captured at construction and used for the isOwn filter; a later change of user does not
     * reach an existing instance.
     */
    private User user;
    public TopicDao() {
        Context c = UxinApplication.getContext();
        database = AppDatabase.getInstance(c);
        user = ProcessUtil.getUser(c);
    }

    /**
     * Finds the newest createtime among all comments and likes of the given topics. It takes the
     * top row of each table, sorted by createtime descending, then picks between the two. Times
     * are compared as strings, so they must sort lexically in time order; with comment time "b"
     * and like time "a" it returns "b". Returns null if neither table has a match or a query
     * fails.
     */
    private String getLatestActivityTime(String[] ids) {
        String result = null;
        QueryBuilder<TopicComment, Object> cb = database.queryBuilder(TopicComment.class);
        try {
            cb.where().in("topic_id", (Object[])ids);
            TopicComment comm = cb.selectColumns("createtime").orderBy("createtime",false).queryForFirst();
            QueryBuilder<TopicLike, Object> lb = database.queryBuilder(TopicLike.class);
            lb.where().in("topic_id",(Object[]) ids);
            TopicLike like = lb.selectColumns("createtime").orderBy("createtime",false).queryForFirst();
            // When only one table has a match, its time is used as is.
            if(comm == null || like == null) {
                if(comm != null)
                    result = comm.createtime;
                else if(like != null)
                    result = like.createtime;
            } else {
                String cComm = comm.createtime;
                String cLike = like.createtime;
                // A null time on one side yields the other side's time.
                if(cComm == null || cLike == null) {
                    result = (cComm != null)?cComm: cLike;
                } else {
                    result = (cComm.compareTo(cLike) > 0) ? cComm : cLike;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An empty result makes get(0) throw; the catch turns that into a null return.
     */
    private Topic getTopicById(String id) {
        Topic topic = null;
        QueryBuilder<Topic, Object> qb = database.queryBuilder(Topic.class);
        try {
            qb.where().eq("id",id);
            topic = qb.limit(1).query().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topic;
    }

    /**
     * Comments and likes are removed before the topic, so no child rows keep pointing at a deleted
     * topic id. Returns the topic delete count, or -1 when a query throws.
     */
    public int deleteTopic(Topic topic) {
        int result = -1;
        try {
            DeleteBuilder<TopicComment,?> cb = database.getDao(TopicComment.class).deleteBuilder();
            cb.where().eq("topic_id",topic.id);
            cb.delete();
            DeleteBuilder<TopicLike,?> lb = database.getDao(TopicLike.class).deleteBuilder();
            lb.where().eq("topic_id",topic.id);
            lb.delete();
            DeleteBuilder<Topic,?> tb = database.getDao(Topic.class).deleteBuilder();
            tb.where().eq("id",topic.id);
            result = database.delete(Topic.class, tb);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int deleteComment(TopicComment tc) {
        return database.delete(TopicComment.class, tc);
    }

    public int addLike(TopicLike tl) {
        return database.insert(TopicLike.class, tl);
    }

    /**
     * Loads every topic of the class, newest first; with isOwn set, only those stored under the
     * current user's register name.
     */
    public TopicInfo loadTopics(boolean isOwn, String classId) {
        TopicInfo topicInfo = new TopicInfo();
        QueryBuilder<Topic, Object> qb = database.queryBuilder(Topic.class);
        try {
            Where<Topic, Object> where = qb.where();
            where.eq("classid", classId);
            if(isOwn) {
                where.and().eq("username", user.getRegisterName());
            }
            List<Topic> topics = qb.orderBy("createtime",false).query();
            if(topics != null && topics.size() > 0) {
                for (Topic topic: topics) {
                    // The topic's existing comment and like lists are extended with the rows from
                    // its database relations, so each topic carries both.
                    List<TopicComment> comms = topic.getTotalComment();
                    if(comms == null) comms = new ArrayList<>();
                    comms.addAll(topic.dbComments);
                    topic.setTotalComment(comms);
                    List<TopicLike> likes = topic.plList;
                    if(likes == null) likes = new ArrayList<>();
                    likes.addAll(topic.dbLikes);
                    topic.plList = likes;
                    // A DataParseError leaves the loop before items is set, so the returned
                    // TopicInfo then has no items.
                    Type type = new TypeToken<List<TopicAttach>>(){}.getType();
                    topic.cattList = GsonUtil.fromJson(topic.attachListJson, type);
                }
                topicInfo.items = topics;
                // Must run after items is set, because the id array is built from the items.
                topicInfo.maxUpdateTime = getLatestActivityTime(topicInfo.getIdArray());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        return topicInfo;
    }

    /**
     * Pages through the class 30 topics at a time. The offset is the number of topics already held
     * in topicInfo, so with 30 loaded the next call reads rows 31 to 60; a null topicInfo starts
     * from the first row.
     */
    public TopicInfo loadMoreTopics(boolean isOwn, String classId, TopicInfo topicInfo) {
        TopicInfo newInfo = new TopicInfo();
        QueryBuilder<Topic, Object> qb = database.queryBuilder(Topic.class);
        try {
            Where<Topic, Object> where = qb.where();
            where.eq("classid", classId);
            if(isOwn) {
                where.and().eq("username", user.getRegisterName());
            }
            int offet = (topicInfo != null && topicInfo.items != null) ? topicInfo.items.size():0;
            List<Topic> topics = qb.limit(30).offset(offet).orderBy("createtime",false).query();
            if(topics != null && topics.size() > 0) {
                for (Topic topic: topics) {
                    List<TopicComment> comms = topic.getTotalComment();
                    if(comms == null) comms = new ArrayList<>();
                    comms.addAll(topic.dbComments);
                    topic.setTotalComment(comms);
                    // Unlike loadTopics, this sets the reply and like counts to the sizes of the
                    // merged lists.
                    topic.replynum = comms.size();
                    List<TopicLike> likes = topic.plList;
                    if(likes == null) likes = new ArrayList<>();
                    likes.addAll(topic.dbLikes);
                    topic.plList = likes;
                    topic.likenum = likes.size();
                    Type type = new TypeToken<List<TopicAttach>>(){}.getType();
                    topic.cattList = GsonUtil.fromJson(topic.attachListJson, type);
                }
                newInfo.items = topics;
                newInfo.maxUpdateTime = getLatestActivityTime(newInfo.getIdArray());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        return newInfo;
    }

    /**
     * Builds a subquery of the 500 newest createtime values in the class and deletes the class's
     * topics whose time is not among them. A topic that shares a kept time also survives.
     */
    public void trimTopics(String classId, int leftSize) {
        try {
            QueryBuilder<Topic, Object> qb = database.queryBuilder(Topic.class);
            // keeps only the 500 newest topics of the class
            qb.where().eq("classid",classId);
            qb.selectColumns("createtime").limit(500).orderBy("createtime", false);
            DeleteBuilder<Topic, ?> db = database.getDao(Topic.class).deleteBuilder();
            //where refer to qb
            db.where().notIn("createtime", qb).and().eq("classid",classId);
            database.delete(Topic.class,db);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Topics are written before their comments and likes, which refer to them.
     */
    public void saveTopics(String classId, List<Topic> topicList) {
        if (topicList == null || topicList.size() == 0) return;
        // save topics
        database.insertOrUpdate(Topic.class, topicList);

        // save comments
        // save likes
        for(Topic t:topicList) {
            List<TopicComment> commList = t.getTotalComment();
            if(commList != null) {
                for(TopicComment comm : commList) {
                    // Sets the back-reference so that the saved comment row is linked to this
                    // topic.
                    comm.topic = t;
                }
            }
            database.insertOrUpdate(TopicComment.class, commList);
            if(t.plList != null) {
                for(TopicLike like : t.plList) {
                    like.topic = t;
                }
            }
            database.insertOrUpdate(TopicLike.class, t.plList);
        }
    }

    /**
     * Applies comment and like updates only to topics already stored; statuses whose topic id is
     * not found are skipped.
     */
    public void saveTopicStatuses(List<TopicStatus> statusList) {
        if(statusList ==  null || statusList.size() == 0) return;
        for(TopicStatus ts: statusList) {
            Topic topic = getTopicById(ts.id);
            if(topic == null) continue;
            // save comment
            if(ts.commList != null) {
                for(TopicComment c: ts.commList) {
                    c.topic = topic;
                }
            }
            database.insertOrUpdate(TopicComment.class, ts.commList);

            // save like
            if(ts.plList != null) {
                for (TopicLike l : ts.plList) {
                    l.topic = topic;
                }
            }
            database.insertOrUpdate(TopicLike.class, ts.plList);
        }
    }

    /**
     * Trims the class to 500 topics when it holds more than 500, and returns whether trimming ran.
     */
    public boolean trimTopicsIfFull(String classId) {
        if(isOverLimit(classId)) {
            trimTopics(classId, 500);
            return true;
        } else {
            return false;
        }
    }

    public int addComment(TopicComment comment) {
        return database.insert(TopicComment.class, comment);
    }

    public int deleteLike(TopicLike like) {
        return database.delete(TopicLike.class, like);
    }

    /**
     * True when the class has more than 500 topics; a failed count also yields true.
     */
    public boolean isOverLimit(String classId) {
        QueryBuilder<Topic, Object> qb = database.queryBuilder(Topic.class);
        long count;
        try {
            count = qb.where().eq("classid",classId).countOf();
            if(count > 500L)
                return true;
            else
                return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void deleteTopicsByClass(String classId) {
        DeleteBuilder<Topic, ?> db = database.getDao(Topic.class).deleteBuilder();
        try {
            db.where().eq("classid",classId);
            database.delete(Topic.class, db);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the time from the first page of topics through computeMemoryTime; returns null when
     * the class has no topics.
     */
    public String getLatestUpdateTime(String classId) {
        TopicInfo topicInfo = getTopicInfo(classId);
        if(topicInfo != null && topicInfo.hasContent())
            return topicInfo.computeMemoryTime(true).bDate;
        else
            return null;
    }

    public TopicInfo getTopicInfo(String classId) {
        return loadMoreTopics(false, classId, null);
    }

    /**
     * Returns the newest topic of the class, or null when there is none.
     */
    public Topic getFirstTopic(String classId) {
        TopicInfo topicInfo = getTopicInfo(classId);
        return (topicInfo != null && topicInfo.hasContent())?topicInfo.items.get(0):null;
    }
}
