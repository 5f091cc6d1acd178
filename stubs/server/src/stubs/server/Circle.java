// Server replacement, the class circle (班级圈): topics per class with their pictures or video, comments, replies and
// likes, the newest topic for the badge, shares to the circle (red flowers) and the pictures the topics carry.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.find;
import static stubs.server.Store.s;

/**
 * The circle's state: topics (newest last) each with its comments and likes. A member of a
 * class (Accounts.classesOf) reads and writes its topics; the caller is the user of the SSO ticket sent as the "ut"
 * cookie. Times come from one clock that moves on at least a second per record, so "newer than" is exact.
 */
public class Circle {
    /** Topics in one page of bjq_load_topics. */
    static final int PAGE = 10;

    private final StubServer server;
    private final Store store;
    private final List<Map<String, Object>> topics = new ArrayList<>();
    private long lastSecond;

    @SuppressWarnings("unchecked")
    private Circle(StubServer server) {
        this.server = server;
        this.store = server.store;
        Map<String, Object> seed = (Map<String, Object>) store.seed.get("circle");
        for (Object o : seed == null ? new ArrayList<>() : (List<Object>) seed.get("topics")) {
            Map<String, Object> t = (Map<String, Object>) o;
            Map<String, Object> topic = topic(store.user(s(t, "user_id")), s(t, "class_id"), s(t, "content"), s(t, "createtime"));
            for (Object c : (List<Object>) t.getOrDefault("comments", new ArrayList<>())) {
                Map<String, Object> cm = (Map<String, Object>) c;
                comments(topic).add(comment(store.user(s(cm, "user_id")), topic, s(cm, "content"), null, s(t, "createtime")));
            }
            for (Object id : (List<Object>) t.getOrDefault("likes", new ArrayList<>())) {
                likes(topic).add(like(store.user((String) id), s(t, "createtime")));
            }
            topics.add(topic);
        }
    }

    static void register(StubServer s) {
        Circle c = new Circle(s);
        route(s, "/api/bjq_load_topics", c::loadTopics);
        route(s, "/api/bjq_get_newest", c::newest);
        route(s, "/api/bjq_get_newest_status", c::statuses);
        route(s, "/api/bjq_send_topic", c::sendTopic);
        route(s, "/api/bjq_del_topic", c::deleteTopic);
        route(s, "/api/bjq_send_comment", c::sendComment);
        route(s, "/api/bjq_del_comment", c::deleteComment);
        route(s, "/api/bjq_like_topic", c::like);
        route(s, "/api/bjq_attach_upload", c::attachUpload);
        route(s, "/api/bjq_share", c::share);
        Feedback.register(s);
    }

    /** A refusal goes out as a client error whose body holds it, so that every request form reports it. */
    static void route(StubServer s, String path, StubServer.Handler h) {
        s.route(path, req -> {
            try {
                return h.handle(req);
            } catch (Refused e) {
                return new Resp(403, e.resp.body, e.resp.type);
            }
        });
    }

    // ---- reading

    /**
     * A page of a class's topics, newest first (method getUser: the caller's own). bDate: only those newer than it
     * (a refresh), aDate: only those older (the next page); has_more when more than a page is left.
     */
    private Resp loadTopics(Req req) throws Refused {
        Map<String, Object> u = member(req, req.p("classId"));
        String newer = date(req.p("bDate")), older = date(req.p("aDate"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (int i = topics.size() - 1; i >= 0; i--) {
            Map<String, Object> t = topics.get(i);
            if (!s(t, "classid").equals(req.p("classId"))) continue;
            if ("getUser".equals(req.p("method")) && !s(t, "username").equals(s(u, "register_name"))) continue;
            if (newer != null && s(t, "createtime").compareTo(newer) <= 0) continue;
            if (older != null && s(t, "createtime").compareTo(older) >= 0) continue;
            found.add(t);
        }
        List<Object> items = new ArrayList<>();
        String updated = "";
        for (Map<String, Object> t : found.subList(0, Math.min(PAGE, found.size()))) {
            items.add(view(t));
            updated = max(updated, lastActivity(t));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", items);
        m.put("has_more", found.size() > PAGE);
        m.put("maxUpdateTime", updated);
        return StubServer.json(m);
    }

    /** The class's newest topic, if it is newer than aDate (the newest the app holds); else data null. */
    private Resp newest(Req req) throws Refused {
        member(req, req.p("classId"));
        String after = date(req.p("aDate"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", null);
        for (int i = topics.size() - 1; i >= 0; i--) {
            Map<String, Object> t = topics.get(i);
            if (!s(t, "classid").equals(req.p("classId"))) continue;
            if (after == null || s(t, "createtime").compareTo(after) > 0) m.put("data", view(t));
            break;
        }
        return StubServer.json(m);
    }

    /** Of the topics named in ids, those with a comment or like newer than aDate: all their comments and likes. */
    private Resp statuses(Req req) throws Refused {
        caller(req);
        String after = date(req.p("aDate"));
        List<Object> out = new ArrayList<>();
        for (String id : req.p("ids").split(",")) {
            Map<String, Object> t = find(topics, "id", id);
            if (t == null || after != null && lastActivity(t).compareTo(after) <= 0) continue;
            Map<String, Object> st = new LinkedHashMap<>();
            st.put("id", id);
            st.put("commList", flatComments(t));
            st.put("plList", likes(t));
            out.add(st);
        }
        return StubServer.json(out);
    }

    // ---- writing

    /** A topic in each chosen class: text with uploaded pictures (source 0) or a video (source 22, dataJson). */
    private Resp sendTopic(Req req) throws Refused {
        Map<String, Object> u = caller(req);
        List<String> classIds = indexed(req, "says.classidList[", "]");
        List<Object> attachs = new ArrayList<>();
        for (String id : indexed(req, "says.cattList[", "].id")) {
            if (!store.files.containsKey(id)) throw refused("图片未上传");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", id);
            a.put("thumb", fileUrl(id));
            attachs.add(a);
        }
        String content = req.p("says.content");
        String dataJson = "22".equals(req.p("says.source")) ? req.p("says.dataJson") : "";
        if (classIds.isEmpty()) throw refused("请选择班级");
        if (content.isEmpty() && attachs.isEmpty() && dataJson.isEmpty()) throw refused("请勿发送空白文本");
        for (String classId : classIds) member(u, classId);
        for (String classId : classIds) {
            Map<String, Object> t = topic(u, classId, content, now());
            t.put("cattList", attachs);
            if (!dataJson.isEmpty()) t.put("dataJson", dataJson);
            topics.add(t);
        }
        return done("发表成功");
    }

    /** A share to the circle (MessageApi.shareToBjq, e.g. a red flower): the text and pictures as a topic per class. */
    private Resp share(Req req) throws Refused {
        Map<String, Object> u = Accounts.named(store, req.p("username"));
        List<String> classIds = new ArrayList<>();
        for (String id : req.p("classidList").split(",")) {
            if (!id.trim().isEmpty() && !classIds.contains(id.trim())) classIds.add(id.trim());
        }
        if (classIds.isEmpty()) throw refused("请选择班级");
        for (String classId : classIds) member(u, classId);
        for (String classId : classIds) topics.add(topic(u, classId, req.p("says.content"), now()));
        return done("分享成功");
    }

    /** Only its author deletes a topic; its comments and likes go with it. */
    private Resp deleteTopic(Req req) throws Refused {
        Map<String, Object> u = caller(req);
        Map<String, Object> t = find(topics, "id", req.p("says.id"));
        if (t == null) throw refused("动态已删除");
        if (!s(t, "username").equals(s(u, "register_name")) || !req.p("says.username").equals(s(u, "register_name"))) {
            throw refused("只能删除自己的动态");
        }
        topics.remove(t);
        return done("删除成功");
    }

    /** A comment on a topic of the caller's class, or (pid) a reply to one of its comments. */
    private Resp sendComment(Req req) throws Refused {
        Map<String, Object> u = caller(req);
        Map<String, Object> t = find(topics, "id", req.p("comments.resourceid"));
        if (t == null) throw refused("动态已删除");
        member(u, s(t, "classid"));
        String content = req.p("comments.content").trim();
        if (content.isEmpty()) throw refused("评论内容不能为空");
        String pid = date(req.p("comments.pid"));
        Map<String, Object> reply = pid == null ? null : find(comments(t), "id", pid);
        if (pid != null && reply == null) throw refused("评论已删除");
        Map<String, Object> c = comment(u, t, content, reply, now());
        comments(t).add(c);
        return StubServer.json(c);
    }

    /** Only its author deletes a comment; a comment's replies go with it. */
    private Resp deleteComment(Req req) throws Refused {
        Map<String, Object> u = caller(req);
        Map<String, Object> t = find(topics, "id", req.p("comments.resourceid"));
        Map<String, Object> c = t == null ? null : find(comments(t), "id", req.p("comments.id"));
        if (c == null) throw refused("评论已删除");
        if (!s(c, "username").equals(s(u, "register_name"))) throw refused("只能删除自己的评论");
        comments(t).removeIf(x -> x == c || s(c, "id").equals(s(x, "pid")));
        return done("删除成功");
    }

    /** A like, or when the caller has liked the topic already, its cancel: an error that carries the removed like. */
    private Resp like(Req req) throws Refused {
        Map<String, Object> u = caller(req);
        Map<String, Object> t = find(topics, "id", req.p("says.id"));
        if (t == null) throw refused("动态已删除");
        member(u, s(t, "classid"));
        Map<String, Object> mine = find(likes(t), "username", s(u, "register_name"));
        if (mine == null) {
            Map<String, Object> l = like(u, now());
            likes(t).add(l);
            return StubServer.json(l);
        }
        likes(t).remove(mine);
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", "2");
        err.put("message", "取消点赞成功");
        m.put("error", err);
        m.put("data", mine);
        return StubServer.json(m);
    }

    /** A topic's picture: stored with the uploads (Messages), its id as map.msgId. */
    private Resp attachUpload(Req req) throws Refused {
        if (!req.files.containsKey("file")) throw refused("文件不存在");
        String path = Messages.upload(store, req.files.get("file"));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("msgId", path.substring(path.indexOf('=') + 1));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("map", map);
        return StubServer.json(m);
    }

    // ---- records and views

    private String fileUrl(String id) {
        return server.base() + "/cache?file=" + id;
    }

    private Map<String, Object> topic(Map<String, Object> u, String classId, String content, String time) {
        Map<String, Object> c = find(store.classes, "class_id", classId);
        Map<String, Object> school = c == null ? null : find(store.schools, "school_id", s(c, "school_id"));
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", store.newId(""));
        t.put("username", s(u, "register_name"));
        t.put("truename", s(u, "real_name"));
        t.put("photourl", s(u, "header_image_url"));
        t.put("classid", classId);
        t.put("classname", c == null ? "" : s(c, "name"));
        t.put("schoolid", c == null ? "" : s(c, "school_id"));
        t.put("schoolname", school == null ? "" : s(school, "name"));
        t.put("content", content);
        t.put("createtime", time);
        t.put("cattList", new ArrayList<>());
        t.put("comments", new ArrayList<Map<String, Object>>());
        t.put("likes", new ArrayList<Map<String, Object>>());
        return t;
    }

    private Map<String, Object> comment(Map<String, Object> u, Map<String, Object> t, String content,
                                        Map<String, Object> reply, String time) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", store.newId(""));
        c.put("content", content);
        c.put("username", s(u, "register_name"));
        c.put("truename", s(u, "real_name"));
        c.put("photourl", s(u, "header_image_url"));
        if (reply != null) {
            // replies stay one level deep: a reply to a reply hangs under the same comment
            c.put("pid", s(reply, "pid").isEmpty() ? s(reply, "id") : s(reply, "pid"));
            c.put("reusername", s(reply, "username"));
            c.put("retruename", s(reply, "truename"));
        }
        c.put("resourceid", s(t, "id"));
        c.put("classid", s(t, "classid"));
        c.put("classname", s(t, "classname"));
        c.put("source", "0");
        c.put("createtime", time);
        return c;
    }

    private Map<String, Object> like(Map<String, Object> u, String time) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("id", store.newId(""));
        l.put("username", s(u, "register_name"));
        l.put("truename", s(u, "real_name"));
        l.put("createtime", time);
        return l;
    }

    /** A topic as the app reads it: comments as a tree one level deep (commList, childList) and the likes. */
    private Map<String, Object> view(Map<String, Object> t) {
        Map<String, Object> v = new LinkedHashMap<>(t);
        v.remove("comments");
        v.remove("likes");
        List<Object> tree = new ArrayList<>();
        for (Map<String, Object> c : comments(t)) {
            if (!s(c, "pid").isEmpty()) continue;
            Map<String, Object> top = new LinkedHashMap<>(c);
            List<Object> children = new ArrayList<>();
            for (Map<String, Object> r : comments(t)) {
                if (s(c, "id").equals(s(r, "pid"))) children.add(r);
            }
            top.put("childList", children);
            tree.add(top);
        }
        v.put("commList", tree);
        v.put("plList", likes(t));
        v.put("replynum", comments(t).size());
        v.put("likenum", likes(t).size());
        return v;
    }

    /** Each comment followed by its replies, as the app keeps them. */
    private List<Object> flatComments(Map<String, Object> t) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : comments(t)) {
            if (!s(c, "pid").isEmpty()) continue;
            out.add(c);
            for (Map<String, Object> r : comments(t)) {
                if (s(c, "id").equals(s(r, "pid"))) out.add(r);
            }
        }
        return out;
    }

    private String lastActivity(Map<String, Object> t) {
        String last = "";
        for (Map<String, Object> c : comments(t)) last = max(last, s(c, "createtime"));
        for (Map<String, Object> l : likes(t)) last = max(last, s(l, "createtime"));
        return last;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> comments(Map<String, Object> t) {
        return (List<Map<String, Object>>) t.get("comments");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> likes(Map<String, Object> t) {
        return (List<Map<String, Object>>) t.get("likes");
    }

    // ---- callers, checks, helpers

    /** The user of the SSO ticket in the "ut" cookie. */
    private Map<String, Object> caller(Req req) throws Refused {
        String cookies = req.headers.getOrDefault("cookie", "");
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("ut") && store.tickets.containsKey(kv[1])) {
                return store.user(store.tickets.get(kv[1]));
            }
        }
        throw refused("登录授权已失效，请重新登录");
    }

    private Map<String, Object> member(Req req, String classId) throws Refused {
        return member(caller(req), classId);
    }

    private Map<String, Object> member(Map<String, Object> u, String classId) throws Refused {
        for (Map<String, Object> c : Accounts.classesOf(store, u)) {
            if (s(c, "class_id").equals(classId)) return u;
        }
        throw refused("不是该班级成员");
    }

    /** say.xxx[0], say.xxx[1], … in index order. */
    private static List<String> indexed(Req req, String prefix, String suffix) {
        List<String> out = new ArrayList<>();
        for (int i = 0; req.params.containsKey(prefix + i + suffix); i++) out.add(req.p(prefix + i + suffix));
        return out;
    }

    /** A date parameter; the app sends a missing one as "" or "null". */
    private static String date(String v) {
        return v.isEmpty() || v.equals("null") ? null : v;
    }

    private static String max(String a, String b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    private String now() {
        long sec = Math.max(System.currentTimeMillis() / 1000, lastSecond + 1);
        lastSecond = sec;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000));
    }

    private static Resp done(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("message", message);
        return StubServer.json(m);
    }

    private static Refused refused(String message) {
        return new Refused("1", message);
    }
}
