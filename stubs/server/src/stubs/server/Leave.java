// Server replacement, leave requests: a parent's (or student's) request to the class teacher, kept in the message store
// as a message of type 8; the teacher's decision and comments on it, told to the requester over the push socket.
package stubs.server;

import stubs.server.StubServer.Handler;
import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.list;
import static stubs.server.Store.s;

/**
 * A leave request is a message record of type 8 (Messages) whose content is the app's JSON text (subject, content,
 * url, leavestarttime, leaveendtime). Its record also holds leave_status (0 open, 1 approved, 2 refused, 3 ended)
 * and comments. The routes it shares with other kinds of message answer for leave requests and hand the rest on.
 */
public class Leave {
    static final int TYPE = 8;
    /** The push channel of leave news: {"message_type":19,"value":"<leave request id>"} when its status changes. */
    static final int NEWS = 19;

    private final Store store;

    private Leave(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        Leave l = new Leave(s.store);
        l.share(s, "/api/send_message", req -> "8".equals(req.p("message_type")), l::send);
        l.share(s, "/api/get_hw_nt_list", req -> "8".equals(req.p("message_type")), l::requests);
        l.share(s, "/api/push_queryComment", req -> req.p("type").isEmpty() && l.leave(req.p("message_id")) != null,
                l::comments);
        s.route("/api/push_queryReplyStatus", l::statuses);
        s.route("/api/leave_post_statu", l::decide);
        s.route("/api/theme_comment", l::comment);
    }

    interface Test {
        boolean mine(Req req);
    }

    /** Takes the requests of a route that are leave's and hands the others to the route's earlier handler. */
    private void share(StubServer s, String path, Test mine, Handler h) {
        Handler other = s.handler(path);
        s.route(path, req -> mine.mine(req) ? h.handle(req)
                : other != null ? other.handle(req) : StubServer.error(404, StubServer.status("404", "no such path: " + path)));
    }

    private Map<String, Object> leave(String id) {
        Map<String, Object> m = Messages.find(store, id);
        return m != null && ((Number) m.get("type")).intValue() == TYPE ? m : null;
    }

    private static boolean teacher(Map<String, Object> u) {
        return "1".equals(s(u, "type"));
    }

    /** Whether two users are in one class group. */
    private boolean sameClass(String a, String b) {
        for (Map<String, Object> g : store.groups) {
            if ("GG".equals(s(g, "group_type")) && list(g, "members").contains(a) && list(g, "members").contains(b)) return true;
        }
        return false;
    }

    /** A request to teachers of the sender's class, with a reason or attachments and a time span that ends after it starts. */
    private Resp send(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        String me = s(u, "user_id");
        if (teacher(u)) throw new Refused("1301", "老师不能请假");
        List<String> to = new ArrayList<>();
        for (String id : req.p("receiver_id").split(",")) {
            Map<String, Object> r = store.user(id.trim());
            if (r == null || !teacher(r) || !sameClass(me, id.trim())) throw new Refused("1302", "请选择本班的老师");
            to.add(id.trim());
        }
        Map<String, Object> text = body(req.p("text"));
        String from = s(text, "leavestarttime");
        String till = s(text, "leaveendtime");
        if (!from.matches("\\d{12}") || !till.matches("\\d{12}") || till.compareTo(from) <= 0) {
            throw new Refused("1304", "请假时间有误");
        }
        if (s(text, "content").trim().isEmpty() && !(text.get("url") instanceof List && !((List<?>) text.get("url")).isEmpty())) {
            throw new Refused("1202", "消息不能为空");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("content", req.p("text"));
        fields.put("leave_status", 0);
        fields.put("comments", new ArrayList<>());
        Map<String, Object> m = Messages.send(store, me, TYPE, to, Collections.emptyList(), fields);
        return StubServer.json(theme(m, text));
    }

    /** The JSON object the app sends as a text. */
    private static Map<String, Object> body(String json) throws Refused {
        try {
            return Json.object(json);
        } catch (RuntimeException e) {
            throw new Refused("1303", "内容格式有误");
        }
    }

    /** The stored request as the app's MessageTheme. */
    private static Map<String, Object> theme(Map<String, Object> m, Map<String, Object> text) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", s(m, "id"));
        t.put("message_id", s(m, "id"));
        t.put("message_type", TYPE);
        t.put("text", s(text, "content"));
        t.put("attach_json", text.get("url") instanceof List ? Json.write(text.get("url")) : "");
        t.put("create_at", s(m, "created_at"));
        t.put("sender_id", s(m, "sender_id"));
        t.put("receiver_id", String.join(",", list(m, "user_ids")));
        Map<String, Object> ext = new LinkedHashMap<>();
        ext.put("leavestarttime", s(text, "leavestarttime"));
        ext.put("leaveendtime", s(text, "leaveendtime"));
        t.put("extension_field", Json.write(ext));
        t.put("leave_status", m.get("leave_status"));
        return t;
    }

    /** The requests the user sent (is_send 1) or received (0), newest first, a page of page_size. */
    private Resp requests(Req req) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        boolean sent = "1".equals(req.p("is_send"));
        int size = req.p("page_size").isEmpty() ? 10 : Integer.parseInt(req.p("page_size"));
        List<Object> out = new ArrayList<>();
        for (int i = store.messages.size() - 1; i >= 0 && out.size() < size; i--) {
            Map<String, Object> m = store.messages.get(i);
            if (((Number) m.get("type")).intValue() != TYPE) continue;
            if (sent ? me.equals(s(m, "sender_id")) : Messages.receivers(store, m).contains(me)) {
                Map<String, Object> j = Messages.json(m, me);
                j.remove("comments");
                out.add(j);
            }
        }
        return StubServer.json(out);
    }

    /** The status of each named leave request: [{message_id, status}]. */
    private Resp statuses(Req req) {
        List<Object> out = new ArrayList<>();
        for (String id : req.p("message_ids").split(",")) {
            Map<String, Object> m = leave(id.trim());
            if (m == null) continue;
            Map<String, Object> st = new LinkedHashMap<>();
            st.put("message_id", s(m, "id"));
            st.put("status", m.get("leave_status"));
            out.add(st);
        }
        return StubServer.json(out);
    }

    /** The decision on a request (type 1 approve, 2 refuse, 3 ended), told to its sender. */
    private Resp decide(Req req) {
        Map<String, Object> m = leave(req.p("message_id"));
        if (m == null) return StubServer.json(StubServer.status("0", "请假条不存在"));
        int status;
        try {
            status = Integer.parseInt(req.p("type"));
        } catch (NumberFormatException e) {
            status = -1;
        }
        if (status < 1 || status > 3) return StubServer.json(StubServer.status("0", "审批类型错误"));
        m.put("leave_status", status);
        Map<String, Object> news = new LinkedHashMap<>();
        news.put("type", "notify");
        news.put("message_type", NEWS);
        news.put("value", s(m, "id"));
        Push.send(store, s(m, "sender_id"), news);
        return StubServer.ok("操作成功");
    }

    /** A comment by the request's sender or one of its receivers: content is {"content","url"}. */
    private Resp comment(Req req) throws Refused {
        Map<String, Object> m = leave(req.p("message_id"));
        if (m == null) throw new Refused("1401", "请假条不存在");
        Map<String, Object> u = store.user(req.p("user_id"));
        if (u == null) throw new Refused("1005", "用户未登录");
        String me = s(u, "user_id");
        if (!me.equals(s(m, "sender_id")) && !Messages.receivers(store, m).contains(me)) throw new Refused("1402", "无权评论");
        Map<String, Object> body = body(req.p("content"));
        if (s(body, "content").trim().isEmpty()) throw new Refused("1403", "评论不能为空");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("comment_id", store.newId("C"));
        c.put("theme_id", s(m, "id"));
        c.put("user_id", me);
        c.put("true_name", s(u, "real_name"));
        c.put("content", s(body, "content"));
        c.put("create_at", Messages.now());
        @SuppressWarnings("unchecked")
        List<Object> comments = (List<Object>) m.computeIfAbsent("comments", k -> new ArrayList<>());
        comments.add(c);
        return StubServer.json(c);
    }

    /** The comments on a leave request, oldest first. */
    private Resp comments(Req req) {
        return StubServer.json(leave(req.p("message_id")).get("comments"));
    }
}
