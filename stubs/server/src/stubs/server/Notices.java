// Server replacement, notices: what a teacher sends to many (notices, daily performance, reminders) in the one
// message store (Messages), the notice board with its comments and read state, read reports and statistics,
// the message templates, the school accounts and the teachers' recommended resources.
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
 * A message record of Messages keeps, besides its content: "readers" (who read it), "signed" (who signed it),
 * "deleted_by" (receivers who removed it from their list) and "comments" (the notice board's comments and
 * replies, each {comment_id, user_id, true_name, content, attach_json, create_at, relation_id,
 * relation_user_id, reply_true_name}).
 */
public class Notices {
    private final Store store;

    private Notices(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        Notices n = new Notices(s.store);
        s.route("/api/send_for_unxin", n::send);
        s.route("/api/get_hw_nt_list", n::page);
        s.route("/api/push_queryHomework", n::themes);
        s.route("/api/comment_like", n::comment);
        s.route("/api/hw_del_comment", n::deleteComment);
        s.route("/api/delete_message", n::delete);
        s.route("/api/unread_info", n::unread);
        s.route("/api/remind_theme", n::remind);
        s.route("/api/report_message_read", req -> n.report(req, "readers"));
        s.route("/api/report_message_sign", req -> n.report(req, "signed"));
        s.route("/api/get_message_static", n::statistics);
        s.route("/api/get_message_tpl_groups", n::templateGroups);
        s.route("/api/get_message_tpl_by_id", n::templates);
        s.route("/api/get_resourse", n::resource);
        s.route("/api/get_resourse2", n::resource);
        s.route("/resource/", n::resourcePage);
    }

    // ---- sending ----

    /**
     * A message from a teacher to the given users and the members of the given groups (the app's select_info):
     * text is its content as the app wrote it. The reply is the stored message as the sender sees it.
     */
    private Resp send(Req req) throws Refused {
        Map<String, Object> sender = store.user(req.p("sender_id"));
        if (sender == null) throw new Refused("1005", "用户未登录");
        if (!"1".equals(s(sender, "type"))) throw new Refused("1006", "只有老师可以发送");
        List<String> users = ids(req.p("receiver_user_ids"));
        List<String> groups = ids(req.p("receiver_group_ids"));
        for (String id : users) {
            if (store.user(id) == null) throw new Refused("1001", "用户不存在");
        }
        for (String id : groups) {
            if (store.group(id) == null) throw new Refused("1102", "群组不存在");
        }
        if (users.isEmpty() && groups.isEmpty()) throw new Refused("1007", "请选择联系人");
        if (req.p("text").trim().isEmpty()) throw new Refused("1202", "内容不能为空");
        int type = Integer.parseInt(req.p("message_type").isEmpty() ? "0" : req.p("message_type"));
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("content", req.p("text"));
        Map<String, Object> m = Messages.send(store, s(sender, "user_id"), type, users, groups, fields);
        return StubServer.json(Messages.json(m, s(sender, "user_id")));
    }

    // ---- the notice board ----

    /**
     * The messages of a type that a user sent (is_send 1) or received, newest first, page_size of them; with
     * start_time, those older than it (pull_type 1: newer). What a receiver is given counts as read.
     */
    private Resp page(Req req) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        String type = req.p("message_type");
        boolean sent = "1".equals(req.p("is_send"));
        String start = req.p("start_time");
        int size = req.p("page_size").isEmpty() ? 10 : Integer.parseInt(req.p("page_size"));
        List<Object> out = new ArrayList<>();
        for (int i = store.messages.size() - 1; i >= 0 && out.size() < size; i--) {
            Map<String, Object> m = store.messages.get(i);
            if (!type.equals(s(m, "type")) || !visible(m, me, sent)) continue;
            if (!start.isEmpty() && ("1".equals(req.p("pull_type")) ? s(m, "created_at").compareTo(start) <= 0
                    : s(m, "created_at").compareTo(start) >= 0)) continue;
            if (!sent) addOnce(m, "readers", me);
            out.add(Messages.json(m, me));
        }
        return data(out);
    }

    private boolean visible(Map<String, Object> m, String userId, boolean sent) {
        if (sent) return userId.equals(s(m, "sender_id"));
        return Messages.receivers(store, m).contains(userId) && !list(m, "deleted_by").contains(userId);
    }

    /** The messages of the given ids as the app's MessageTheme, each with its comments and read state. */
    private Resp themes(Req req) {
        List<Object> out = new ArrayList<>();
        for (String id : ids(req.p("message_ids"))) {
            Map<String, Object> m = Messages.find(store, id);
            if (m != null) out.add(theme(m));
        }
        return data(out);
    }

    private Map<String, Object> theme(Map<String, Object> m) {
        Map<String, Object> t = new LinkedHashMap<>();
        Map<String, Object> content = content(m);
        Set<String> receivers = Messages.receivers(store, m);
        List<String> readers = new ArrayList<>(list(m, "readers"));
        readers.retainAll(receivers);
        t.put("id", s(m, "id"));
        t.put("message_id", s(m, "id"));
        t.put("message_type", m.get("type"));
        t.put("sender_id", s(m, "sender_id"));
        t.put("create_at", s(m, "created_at"));
        t.put("text", content.containsKey("content") ? s(content, "content") : s(m, "content"));
        t.put("attach_json", content.get("url") == null ? "" : Json.write(content.get("url")));
        t.put("receivers", String.join(",", receivers));
        // the app keeps the number of those who read it under this name (MessageThemeDao, getNoReadNum)
        t.put("no_read_num", readers.size());
        t.put("parent_id", String.join(",", readers));
        t.put("is_all_post_read", !receivers.isEmpty() && readers.size() == receivers.size() ? 1 : 0);
        t.put("commentList", comments(m));
        t.put("reply_num", comments(m).size());
        return t;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> comments(Map<String, Object> m) {
        Object c = m.get("comments");
        if (c == null) {
            c = new ArrayList<>();
            m.put("comments", c);
        }
        return (List<Object>) c;
    }

    /** The message's content JSON ({subject, content, url}), or an empty map when it is plain text. */
    static Map<String, Object> content(Map<String, Object> m) {
        String text = s(m, "content").trim();
        if (!text.startsWith("{")) return new LinkedHashMap<>();
        try {
            return Json.object(text);
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    /** A comment (type 2) on a message its sender or a receiver sees; content is {content, url}. */
    private Resp comment(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        Map<String, Object> m = Messages.find(store, req.p("message_id"));
        if (m == null) throw new Refused("1301", "消息不存在");
        String me = s(u, "user_id");
        if (!me.equals(s(m, "sender_id")) && !Messages.receivers(store, m).contains(me)) throw new Refused("1302", "无权评论");
        if (!"2".equals(req.p("type"))) throw new Refused("1303", "不支持的操作");
        Map<String, Object> given = req.p("content").trim().startsWith("{") ? Json.object(req.p("content")) : new LinkedHashMap<>();
        String text = given.isEmpty() ? req.p("content") : s(given, "content");
        if (text.trim().isEmpty()) throw new Refused("1202", "内容不能为空");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("comment_id", store.newId("C"));
        c.put("theme_id", s(m, "id"));
        c.put("user_id", me);
        c.put("true_name", s(u, "real_name"));
        c.put("content", text);
        c.put("attach_json", given.get("url") == null ? "" : Json.write(given.get("url")));
        c.put("create_at", Messages.now());
        String relation = Contacts.given(req, "relation_id");
        if (relation != null) {
            Map<String, Object> to = null;
            for (Object o : comments(m)) {
                if (relation.equals(s(asMap(o), "comment_id"))) to = asMap(o);
            }
            if (to == null) throw new Refused("1304", "评论不存在");
            Map<String, Object> replied = store.user(req.p("relation_user_id"));
            c.put("relation_id", relation);
            c.put("relation_user_id", replied == null ? s(to, "user_id") : s(replied, "user_id"));
            c.put("reply_true_name", s(store.user(s(c, "relation_user_id")), "real_name"));
        }
        comments(m).add(c);
        return StubServer.json(c);
    }

    /** Deletes one's own comment and the replies under it. */
    private Resp deleteComment(Req req) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        String id = req.p("comment_id");
        for (Map<String, Object> m : store.messages) {
            for (Object o : comments(m)) {
                Map<String, Object> c = asMap(o);
                if (!id.equals(s(c, "comment_id"))) continue;
                if (!me.equals(s(c, "user_id"))) throw new Refused("1305", "只能删除自己的评论");
                comments(m).removeIf(x -> id.equals(s(asMap(x), "comment_id")) || id.equals(s(asMap(x), "relation_id")));
                return StubServer.ok("删除成功");
            }
        }
        throw new Refused("1304", "评论不存在");
    }

    /** The sender deletes a message for everyone; a receiver removes it from their own list. */
    private Resp delete(Req req) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        Map<String, Object> m = Messages.find(store, req.p("message_id"));
        if (m == null) throw new Refused("1301", "消息不存在");
        if (me.equals(s(m, "sender_id"))) {
            store.messages.remove(m);
        } else if (Messages.receivers(store, m).contains(me)) {
            addOnce(m, "deleted_by", me);
        } else {
            throw new Refused("1302", "无权删除");
        }
        return StubServer.ok("删除成功");
    }

    // ---- read state ----

    /** The receivers who have not read a message, page by page: {users:[{id, name, mobile, icon}]}. */
    private Resp unread(Req req) throws Refused {
        Map<String, Object> m = Messages.find(store, req.p("message_id"));
        if (m == null) throw new Refused("1301", "消息不存在");
        List<String> unread = new ArrayList<>(Messages.receivers(store, m));
        unread.removeAll(list(m, "readers"));
        int start = req.p("start").isEmpty() ? 0 : Integer.parseInt(req.p("start"));
        int size = req.p("page_size").isEmpty() ? 20 : Integer.parseInt(req.p("page_size"));
        List<Object> users = new ArrayList<>();
        for (int i = start; i < unread.size() && i < start + size; i++) {
            Map<String, Object> u = store.user(unread.get(i));
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", Integer.parseInt(s(u, "user_id")));
            c.put("name", s(u, "real_name"));
            c.put("mobile", s(u, "mobile"));
            c.put("icon", s(u, "header_image_url"));
            users.add(c);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("users", users);
        return StubServer.json(r);
    }

    /** Reminds the receivers who have not read a message: a message-centre message (type 6) to each of them. */
    private Resp remind(Req req) throws Refused {
        Map<String, Object> m = Messages.find(store, req.p("message_id"));
        if (m == null) throw new Refused("1301", "消息不存在");
        if (!req.p("sender_id").equals(s(m, "sender_id"))) throw new Refused("1302", "只有发送人可以提醒");
        List<String> unread = new ArrayList<>(Messages.receivers(store, m));
        unread.removeAll(list(m, "readers"));
        if (unread.isEmpty()) throw new Refused("1306", "全部已读");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("content", req.p("text"));
        Map<String, Object> r = Messages.send(store, s(m, "sender_id"), 6, unread, new ArrayList<>(), fields);
        return StubServer.json(Messages.json(r, s(m, "sender_id")));
    }

    /** A receiver reports a message read (readers) or signed (signed). */
    private Resp report(Req req, String key) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        Map<String, Object> m = Messages.find(store, req.p("message_id"));
        if (m == null) throw new Refused("1301", "消息不存在");
        if (!Messages.receivers(store, m).contains(me)) throw new Refused("1302", "不是该消息的接收人");
        addOnce(m, key, me);
        if (key.equals("signed")) addOnce(m, "readers", me);
        return StubServer.ok("成功");
    }

    /** Each receiver of a sent message with its read and sign state (MessageStaticBean). */
    private Resp statistics(Req req) throws Refused {
        Map<String, Object> m = Messages.find(store, req.p("message_id"));
        if (m == null) throw new Refused("1301", "消息不存在");
        List<Object> out = new ArrayList<>();
        for (String id : Messages.receivers(store, m)) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("receiver_id", id);
            b.put("is_read", list(m, "readers").contains(id));
            b.put("is_signed", list(m, "signed").contains(id));
            out.add(b);
        }
        return data(out);
    }

    // ---- templates (seed "templates": groups, each with its contents) ----

    /** Every template group with its templates (TemplateGroup, content_list), in order. */
    private Resp templateGroups(Req req) {
        List<Object> out = new ArrayList<>();
        for (Object o : seeded("templates")) {
            Map<String, Object> g = asMap(o);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", s(g, "id"));
            r.put("name", s(g, "name"));
            r.put("order_num", g.get("order_num"));
            r.put("content_list", contents(g));
            out.add(r);
        }
        return data(out);
    }

    /** The templates of one group (type_id). */
    private Resp templates(Req req) throws Refused {
        for (Object o : seeded("templates")) {
            if (req.p("type_id").equals(s(asMap(o), "id"))) return data(contents(asMap(o)));
        }
        throw new Refused("1401", "模版分组不存在");
    }

    private static List<Object> contents(Map<String, Object> group) {
        List<Object> out = new ArrayList<>();
        int order = 0;
        for (Object o : (List<?>) group.get("contents")) {
            Map<String, Object> c = new LinkedHashMap<>(asMap(o));
            c.put("type_id", s(group, "id"));
            c.put("order_num", ++order);
            out.add(c);
        }
        return out;
    }

    private List<?> seeded(String key) {
        Object v = store.seed.get(key);
        return v instanceof List ? (List<?>) v : new ArrayList<>();
    }

    // ---- recommended resources (seed "resources": rcode, title, owner, format, files) ----

    /**
     * The description of a resource (by rcode, or ids for type 2) as the resource platform's VCOM XML, its files
     * with the address they are fetched from on this server.
     */
    private Resp resource(Req req) throws Refused {
        String code = req.p("rcode").isEmpty() ? req.p("ids") : req.p("rcode");
        Map<String, Object> r = null;
        for (Object o : seeded("resources")) {
            if (code.equals(s(asMap(o), "rcode"))) r = asMap(o);
        }
        if (r == null) {
            return new Resp(200, "<VCOM><errorCode>1</errorCode><errorMessage>资源不存在</errorMessage></VCOM>", "text/xml; charset=utf-8");
        }
        StringBuilder b = new StringBuilder("<VCOM><errorCode>0</errorCode><RCode>").append(code).append("</RCode><RTitle>")
                .append(s(r, "title")).append("</RTitle><RAuthor>").append(s(r, "owner")).append("</RAuthor><RFormatMark>")
                .append(s(r, "format")).append("</RFormatMark><bodLists>");
        int i = 0;
        for (Object o : (List<?>) r.get("files")) {
            Map<String, Object> f = asMap(o);
            b.append("<bodList><file_id>").append(code).append('-').append(++i).append("</file_id><file_name>")
                    .append(s(f, "file_name")).append("</file_name><file_type>").append(s(r, "format"))
                    .append("</file_type><path>http://").append(req.headers.get("host")).append("/resource/")
                    .append(s(f, "file_name")).append("</path></bodList>");
        }
        return new Resp(200, b.append("</bodLists></VCOM>").toString(), "text/xml; charset=utf-8");
    }

    /** A file of a resource: an html page shows its title and text. */
    private Resp resourcePage(Req req) {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        for (Object o : seeded("resources")) {
            for (Object f : (List<?>) asMap(o).get("files")) {
                if (name.equals(s(asMap(f), "file_name"))) {
                    return new Resp(200, "<html><head><meta charset=\"utf-8\"><title>" + s(asMap(o), "title")
                            + "</title></head><body>" + s(asMap(f), "text") + "</body></html>", "text/html; charset=utf-8");
                }
            }
        }
        return StubServer.error(404, StubServer.status("404", "文件不存在"));
    }

    // ---- helpers ----

    private static void addOnce(Map<String, Object> m, String key, String id) {
        if (!list(m, key).contains(id)) list(m, key).add(id);
    }

    private static Resp data(Object list) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("data", list);
        return StubServer.json(r);
    }

    static List<String> ids(String commaList) {
        List<String> out = new ArrayList<>();
        for (String id : commaList.split(",")) {
            if (!id.trim().isEmpty() && !out.contains(id.trim())) out.add(id.trim());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }
}
