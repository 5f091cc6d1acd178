// Server replacement, homework: what a teacher sends (type 9), the submissions (themes) with their comments, likes,
// corrections and excellent marks, reminders, and the teaching platform's homework summaries of the 作业 tab.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.Store.list;
import static stubs.server.Store.s;

/**
 * Homework and its submissions are records of the message store (Messages). A homework (type 9) goes to the
 * students the teacher chose and their parents; its "receivers" are those students. A submission (type 109, a
 * theme) goes from the parent to the homework's sender and names the homework (message_id), the student
 * (submitter_id), the parent (parent_id), the time spent, its content, is_marking, is_excellent, comments and likes.
 * A new or changed theme is announced to the other side as 109, a correction as 129, new comments as 110, each with
 * the theme's id; a homework its sender deletes takes its themes along (kept with statu 3, which the app hides), each
 * announced as 111.
 * The seed's "homework" holds what other systems of the platform report: preview and online homework summaries,
 * 拓展提升 resources, the teachers' current lessons, and the comment templates.
 */
public class Homework {
    static final int HOMEWORK = 9, THEME = 109, CORRECTED = 129, COMMENTS = 110, DELETED = 111;

    private final Store store;
    private final Map<String, Object> seed;

    @SuppressWarnings("unchecked")
    private Homework(Store store) {
        this.store = store;
        seed = (Map<String, Object>) store.seed.get("homework");
    }

    /** The message types of homework (offline, 预习, online, 微课) whose lists are answered here; notices and the rest are Notices'. */
    private static final Set<String> OWN_TYPES = Set.of("9", "16", "18", "21");

    /**
     * Registered after Notices: of the routes the two share, what is about homework or its submissions is answered
     * here and the rest handed on.
     */
    static void register(StubServer s) {
        Homework h = new Homework(s.store);
        s.route("/api/get_preview_hw", h::preview);
        s.route("/api/get_online_hw", h::online);
        s.route("/api/get_tzts", h::extensions);
        s.route("/api/get_corse_info", h::course);
        s.share("/api/get_hw_nt_list", req -> OWN_TYPES.contains(req.p("message_type")), h::messageList);
        s.route("/api/message_status", h::status);
        s.route("/api/send_homework", h::sendHomework);
        s.share("/api/push_queryHomework", req -> "1".equals(req.p("type"))
                || h.isTheme(ids(req.p("message_ids")).stream().findFirst().orElse("")), h::themes);
        s.route("/api/submit_theme", h::submit);
        s.route("/api/edit_theme", h::edit);
        s.share("/api/comment_like", req -> h.isTheme(req.p("message_id")), h::commentOrLike);
        s.share("/api/push_queryComment", req -> h.isTheme(req.p("message_id")),
                req -> StubServer.json(h.themeOf(req.p("message_id")).getOrDefault("comments", new ArrayList<>())));
        s.share("/api/delete_message", h::ownHomework, h::deleteHomework);
        s.share("/api/hw_del_comment", h::onTheme, h::deleteComment);
        s.route("/api/hw_theme_correct", h::correct);
        s.route("/api/hw_theme_excellent", h::excellent);
        s.share("/api/get_message_tpl_by_id",
                req -> Store.find(h.seeded("templates"), "type_id", req.p("type_id")) != null, h::templates);
        s.route("/online/mobile/interface/studentHomeWorkInfo.action", h::onlineInfo);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> seeded(String key) {
        Object v = seed.get(key);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    private Map<String, Object> seededFor(String key, String field, String value) throws Refused {
        Map<String, Object> m = Store.find(seeded(key), field, value);
        if (m == null) throw new Refused("1301", "暂无数据");
        return m;
    }

    // ---- what the platform's other systems report ----

    /** The newest preview homework of the teacher holding the ticket: item.name, finishCount, count. */
    private Resp preview(Req req) throws Refused {
        String userId = store.tickets.get(req.p("ut"));
        if (userId == null) throw new Refused("1005", "用户未登录");
        Map<String, Object> p = seededFor("previews", "user_id", userId);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", p.get("name"));
        Map<String, Object> m = new LinkedHashMap<>(p);
        m.remove("user_id");
        m.remove("name");
        m.put("item", item);
        return StubServer.json(m);
    }

    /** The newest online homework of the teacher: homeworkName, numsubmitted, tnumpublished, avgDuration. */
    private Resp online(Req req) throws Refused {
        Map<String, Object> m = new LinkedHashMap<>(seededFor("online", "username", req.p("username")));
        m.remove("username");
        return StubServer.json(m);
    }

    /** The user's newest 拓展提升 resources, page_size of them: messages[].content. */
    private Resp extensions(Req req) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : seeded("extensions")) {
            if (s(e, "user_id").equals(req.p("user_id")) && out.size() < Math.max(1, num(req.p("page_size")))) {
                out.add(Map.of("content", s(e, "content")));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messages", out);
        return StubServer.json(m);
    }

    /** The lesson the teacher teaches now: value.lessionId, lessionName, subjectCode. */
    private Resp course(Req req) throws Refused {
        Map<String, Object> v = new LinkedHashMap<>(seededFor("courses", "username", req.p("username")));
        v.remove("username");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("value", v);
        return StubServer.json(m);
    }

    // ---- homework and its submissions ----

    /**
     * A page of the messages of one type that the user sent (is_send 1) or received, newest first; with
     * pull_type 2 those created before start_time.
     */
    private Resp messageList(Req req) {
        String user = req.p("user_id");
        boolean sent = "1".equals(req.p("is_send"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : store.messages) {
            if (!req.p("message_type").equals(s(m, "type"))) continue;
            if (sent ? !user.equals(s(m, "sender_id")) : !Messages.receivers(store, m).contains(user)) continue;
            if ("2".equals(req.p("pull_type")) && s(m, "created_at").compareTo(req.p("start_time")) >= 0) continue;
            found.add(m);
        }
        found.sort((a, b) -> s(b, "created_at").compareTo(s(a, "created_at")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : found.subList(0, Math.min(found.size(), Math.max(1, num(req.p("page_size")))))) {
            out.add(Messages.json(m, user));
        }
        return StubServer.json(out);
    }

    /**
     * hw_msgs: for each homework, who submitted (submitter_ids, the students; parent_ids, the parents), the average
     * time spent, and whether it is corrected (all its themes, or those of the students user_id names). With user_id,
     * is_submit says whether those students submitted.
     */
    private Resp status(Req req) {
        Set<String> viewer = new LinkedHashSet<>(ids(req.p("user_id")));
        List<Object> out = new ArrayList<>();
        for (String id : ids(req.p("message_ids"))) {
            Map<String, Object> hw = Messages.find(store, id);
            if (hw == null) continue;
            List<Map<String, Object>> themes = themesOf(id);
            List<String> submitters = new ArrayList<>(), parents = new ArrayList<>();
            int time = 0;
            boolean mine = false, marked = !themes.isEmpty();
            for (Map<String, Object> t : themes) {
                submitters.add(s(t, "submitter_id"));
                parents.add(s(t, "parent_id"));
                time += num(s(t, "cost_time"));
                boolean viewers = viewer.contains(s(t, "submitter_id")) || viewer.contains(s(t, "parent_id"));
                mine |= viewers;
                if (viewer.isEmpty() || viewers) marked &= num(s(t, "is_marking")) == 1;
            }
            Map<String, Object> st = new LinkedHashMap<>();
            st.put("message_id", id);
            st.put("submitter_ids", String.join(",", submitters));
            st.put("parent_ids", String.join(",", parents));
            st.put("avg_time", String.valueOf(themes.isEmpty() ? 0 : time / themes.size()));
            st.put("is_marking", marked && (viewer.isEmpty() || mine) ? "1" : "0");
            st.put("is_submit", mine ? 1 : 0);
            out.add(st);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hw_msgs", out);
        return StubServer.json(m);
    }

    /**
     * Homework from a teacher to users (students, or parents standing for their children): it reaches the students
     * and their parents; text is its content (JSON: content, url, class_info, endTime, …). Answers its message_id,
     * create_at and receivers.
     */
    private Resp sendHomework(Req req) throws Refused {
        Map<String, Object> teacher = store.user(req.p("sender_id"));
        if (teacher == null || !"1".equals(s(teacher, "type"))) throw new Refused("1001", "用户不存在");
        List<String> to = ids(req.p("receiver_user_ids"));
        for (String g : ids(req.p("receiver_group_ids"))) {
            if (store.group(g) != null) to.addAll(list(store.group(g), "members"));
        }
        Map<String, Object> hw = send(store, s(teacher, "user_id"), to, req.p("text"), num(req.p("subject")));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message_id", s(hw, "id"));
        m.put("message_type", HOMEWORK);
        m.put("sender_id", s(hw, "sender_id"));
        m.put("create_at", s(hw, "created_at"));
        m.put("receivers", s(hw, "receivers"));
        return StubServer.json(m);
    }

    /** Stores homework for the students among the users and the children of the parents among them. */
    public static Map<String, Object> send(Store store, String teacherId, List<String> to, String content, int subject)
            throws Refused {
        Set<String> students = new LinkedHashSet<>();
        for (String id : to) {
            Map<String, Object> u = store.user(id);
            if (u != null && "3".equals(s(u, "type"))) students.add(id);
            if (u != null && "2".equals(s(u, "type"))) students.addAll(list(u, "children"));
        }
        if (students.isEmpty()) throw new Refused("1401", "请选择接收作业的学生");
        Set<String> reach = new LinkedHashSet<>(students);
        for (Map<String, Object> u : store.users) {
            for (String child : list(u, "children")) {
                if (students.contains(child)) reach.add(s(u, "user_id"));
            }
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("content", content);
        fields.put("subject", subject);
        fields.put("receivers", String.join(",", students));
        return Messages.send(store, teacherId, HOMEWORK, new ArrayList<>(reach), new ArrayList<>(), fields);
    }

    /**
     * The submissions as MessageTheme (with commentList and likeList): with type 1 those of the homework message_ids
     * names, else the themes it names. The app shows a parent the family's own and the excellent ones.
     */
    private Resp themes(Req req) {
        List<Object> out = new ArrayList<>();
        for (String id : ids(req.p("message_ids"))) {
            if ("1".equals(req.p("type"))) {
                for (Map<String, Object> t : themesOf(id)) out.add(theme(t));
            } else {
                Map<String, Object> t = Messages.find(store, id);
                if (t != null && num(s(t, "type")) == THEME) out.add(theme(t));
            }
        }
        return StubServer.json(out);
    }

    private Map<String, Object> theme(Map<String, Object> t) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> content = contentOf(s(t, "content"));
        m.put("id", s(t, "id"));
        m.put("message_id", s(t, "message_id"));
        m.put("message_type", HOMEWORK);
        m.put("sender_id", s(t, "sender_id"));
        m.put("submitter_id", s(t, "submitter_id"));
        m.put("parent_id", s(t, "parent_id"));
        m.put("class_id", s(t, "class_id"));
        m.put("create_at", s(t, "created_at"));
        m.put("text", s(content, "content"));
        m.put("attach_json", Json.write(content.getOrDefault("url", new ArrayList<>())));
        m.put("cost_time", num(s(t, "cost_time")));
        m.put("is_marking", num(s(t, "is_marking")));
        m.put("is_excellent", num(s(t, "is_excellent")));
        m.put("statu", num(s(t, "statu")));
        m.put("commentList", t.getOrDefault("comments", new ArrayList<>()));
        m.put("likeList", t.getOrDefault("likes", new ArrayList<>()));
        return m;
    }

    private static Map<String, Object> contentOf(String json) {
        try {
            Object o = Json.parse(json);
            if (o instanceof Map) return Json.object(json);
        } catch (RuntimeException e) {
            // plain text
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("content", json);
        return m;
    }

    /**
     * A parent's (or student's) submission of a homework they received: submitter_id the student, parent_id the
     * parent, cost_time in minutes, content (JSON: content, url). A second submission for the student is refused.
     */
    private Resp submit(Req req) throws Refused {
        Map<String, Object> hw = Messages.find(store, req.p("message_id"));
        if (hw == null || num(s(hw, "type")) != HOMEWORK) throw new Refused("1402", "作业不存在");
        String student = ids(req.p("submitter_id")).isEmpty() ? "" : ids(req.p("submitter_id")).get(0);
        if (!ids(s(hw, "receivers")).contains(student)) {
            throw new Refused("1403", "不是该作业的接收人");
        }
        for (Map<String, Object> t : themesOf(s(hw, "id"))) {
            if (student.equals(s(t, "submitter_id"))) throw new Refused("1404", "作业已提交");
        }
        String parent = req.p("parent_id").isEmpty() ? student : req.p("parent_id");
        return StubServer.json(theme(submit(store, s(hw, "id"), student, parent, num(req.p("cost_time")), req.p("content"))));
    }

    /** Stores a submission and announces it to the homework's sender. */
    public static Map<String, Object> submit(Store store, String homeworkId, String student, String parent, int minutes,
                                             String content) {
        Map<String, Object> hw = Messages.find(store, homeworkId);
        Map<String, Object> st = store.user(student);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("message_id", homeworkId);
        fields.put("submitter_id", student);
        fields.put("parent_id", parent);
        fields.put("class_id", st == null ? "" : s(st, "class_id"));
        fields.put("cost_time", minutes);
        fields.put("content", content);
        fields.put("is_marking", 0);
        fields.put("is_excellent", 0);
        fields.put("comments", new ArrayList<>());
        fields.put("likes", new ArrayList<>());
        return Messages.send(store, parent, THEME, List.of(s(hw, "sender_id")), new ArrayList<>(), fields);
    }

    private boolean isTheme(String id) {
        Map<String, Object> t = Messages.find(store, id);
        return t != null && num(s(t, "type")) == THEME;
    }

    /** Whether the comment comment_id names is one on a submission. */
    private boolean onTheme(Req req) {
        for (Map<String, Object> t : store.messages) {
            if (num(s(t, "type")) != THEME) continue;
            for (Object o : asList(t.get("comments"))) {
                if (s(asMap(o), "comment_id").equals(req.p("comment_id"))) return true;
            }
        }
        return false;
    }

    private Map<String, Object> themeOf(String id) throws Refused {
        Map<String, Object> t = Messages.find(store, id);
        if (t == null || num(s(t, "type")) != THEME) throw new Refused("1405", "作业提交不存在");
        return t;
    }

    /** A change of the submission's content and time spent (message_id is the theme's id); not once corrected. */
    private Resp edit(Req req) throws Refused {
        Map<String, Object> t = themeOf(req.p("message_id"));
        if (num(s(t, "is_marking")) == 1) throw new Refused("1406", "作业已批阅，不能修改");
        t.put("content", req.p("content"));
        t.put("cost_time", num(req.p("cost_time")));
        changed(t, THEME, s(t, "parent_id"));
        return StubServer.json(theme(t));
    }

    /** Tells the other side of a theme (its homework's sender, or the submitter's family) that it changed. */
    private void changed(Map<String, Object> t, int type, String actor) {
        Map<String, Object> hw = Messages.find(store, s(t, "message_id"));
        Set<String> to = new LinkedHashSet<>();
        to.add(s(hw, "sender_id"));
        to.add(s(t, "submitter_id"));
        to.add(s(t, "parent_id"));
        to.remove(actor);
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("type", type);
        note.put("id", s(t, "id"));
        for (String id : to) Push.send(store, id, Push.notify(note));
    }

    /** type 2: a comment (content JSON: content, url) or a reply (relation_id); type 1: a like, again a cancel. */
    private Resp commentOrLike(Req req) throws Refused {
        Map<String, Object> t = themeOf(req.p("message_id"));
        Map<String, Object> u = store.user(req.p("user_id"));
        if (u == null) throw new Refused("1001", "用户不存在");
        Map<String, Object> m = new LinkedHashMap<>();
        if ("1".equals(req.p("type"))) {
            List<Object> likes = asList(t.get("likes"));
            for (Object o : likes) {
                if (s(asMap(o), "user_id").equals(s(u, "user_id"))) {
                    likes.remove(o);
                    return StubServer.json(o);
                }
            }
            m.put("digid", store.newId("L"));
            m.put("theme_id", s(t, "id"));
            m.put("user_id", s(u, "user_id"));
            m.put("true_name", s(u, "real_name"));
            m.put("create_at", Messages.now());
            likes.add(m);
        } else {
            Map<String, Object> content = contentOf(req.p("content"));
            if (s(content, "content").trim().isEmpty() && asList(content.get("url")).isEmpty()) {
                throw new Refused("1407", "评论内容不能为空");
            }
            m.put("comment_id", store.newId("C"));
            m.put("theme_id", s(t, "id"));
            m.put("user_id", s(u, "user_id"));
            m.put("true_name", s(u, "real_name"));
            m.put("content", s(content, "content"));
            m.put("attach_json", Json.write(content.getOrDefault("url", new ArrayList<>())));
            m.put("create_at", Messages.now());
            if (Contacts.given(req, "relation_id") != null) {
                Map<String, Object> to = store.user(req.p("relation_user_id"));
                m.put("relation_id", req.p("relation_id"));
                m.put("relation_user_id", req.p("relation_user_id"));
                m.put("reply_true_name", to == null ? "" : s(to, "real_name"));
            }
            asList(t.get("comments")).add(m);
        }
        changed(t, "1".equals(req.p("type")) ? THEME : COMMENTS, s(u, "user_id"));
        return StubServer.json(m);
    }

    /** Deletes a comment and its replies. */
    private Resp deleteComment(Req req) throws Refused {
        for (Map<String, Object> t : store.messages) {
            if (num(s(t, "type")) != THEME) continue;
            boolean found = asList(t.get("comments")).removeIf(o -> s(asMap(o), "comment_id").equals(req.p("comment_id"))
                    || s(asMap(o), "relation_id").equals(req.p("comment_id")));
            if (found) return StubServer.ok("删除成功");
        }
        throw new Refused("1408", "评论不存在");
    }

    /** Whether message_id names a homework that user_id sent. */
    private boolean ownHomework(Req req) {
        Map<String, Object> hw = Messages.find(store, req.p("message_id"));
        return hw != null && num(s(hw, "type")) == HOMEWORK && s(hw, "sender_id").equals(req.p("user_id"));
    }

    /** The sender deletes a homework for everyone: its submissions are deleted with it and their families told. */
    private Resp deleteHomework(Req req) {
        Map<String, Object> hw = Messages.find(store, req.p("message_id"));
        for (Map<String, Object> t : themesOf(s(hw, "id"))) {
            t.put("statu", 3);
            changed(t, DELETED, s(hw, "sender_id"));
        }
        store.messages.remove(hw);
        return StubServer.ok("删除成功");
    }

    /** Marks the named themes (theme_ids) of the homework, or all of them, corrected and tells their families. */
    private Resp correct(Req req) throws Refused {
        List<String> named = ids(req.p("theme_ids"));
        for (Map<String, Object> t : themesOf(req.p("message_id"))) {
            if (!named.isEmpty() && !named.contains(s(t, "id"))) continue;
            t.put("is_marking", 1);
            changed(t, CORRECTED, s(Messages.find(store, s(t, "message_id")), "sender_id"));
        }
        return StubServer.ok("批阅成功");
    }

    private Resp excellent(Req req) throws Refused {
        Map<String, Object> t = themeOf(req.p("theme_id"));
        t.put("is_excellent", num(req.p("is_excellent")) == 1 ? 1 : 0);
        changed(t, THEME, s(Messages.find(store, s(t, "message_id")), "sender_id"));
        return StubServer.ok("操作成功");
    }

    /** The comment templates of a type (type_id). */
    private Resp templates(Req req) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : seeded("templates")) {
            if (s(t, "type_id").equals(req.p("type_id"))) out.add(t);
        }
        return StubServer.json(out);
    }

    /**
     * The online homework (type 18, content: content the name, url the page, batch_id, course, end_time, questions)
     * of the batches named, as the student (username) sees it: STATE 1 once done (finished: account → seconds).
     */
    private Resp onlineInfo(Req req) throws Refused {
        Map<String, Object> student = Accounts.named(store, req.p("username"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : store.messages) {
            Map<String, Object> c = num(s(m, "type")) == 18 ? contentOf(s(m, "content")) : Map.of();
            if (!ids(req.p("batchIds")).contains(s(c, "batch_id"))) continue;
            Map<String, Object> finished = m.get("finished") instanceof Map ? asMap(m.get("finished")) : Map.of();
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("BATCHID", s(c, "batch_id"));
            info.put("STARTTIME", s(m, "created_at"));
            info.put("COURSENAME", s(c, "course"));
            info.put("NAME", s(c, "content"));
            info.put("URL", s(c, "url"));
            info.put("NUMSUBMITTED", finished.size());
            info.put("STATE", finished.containsKey(s(student, "register_name")) ? 1 : 0);
            info.put("MARKFLAG", 0);
            info.put("ENDTIME", s(c, "end_time"));
            info.put("COMMENTSTATE", 0);
            info.put("DURATIONANSWER", String.valueOf(finished.getOrDefault(s(student, "register_name"), "0")));
            info.put("QNUM", s(c, "questions"));
            info.put("TNUMPUBLISHED", ids(s(m, "receivers")).size());
            out.add(info);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("recode", "0");
        r.put("homeworkinfo", out);
        return StubServer.json(r);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** The submissions of a homework, oldest first. */
    private List<Map<String, Object>> themesOf(String homeworkId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.messages) {
            if (num(s(m, "type")) == THEME && homeworkId.equals(s(m, "message_id"))) out.add(m);
        }
        return out;
    }

    static List<String> ids(String commaList) {
        List<String> out = new ArrayList<>();
        for (String id : commaList.split(",")) {
            if (!id.trim().isEmpty()) out.add(id.trim());
        }
        return out;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
