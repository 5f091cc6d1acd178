// Server replacement, feedback and public messages: the daily-performance feedback a teacher sends to parents
// (send_for_unxin, message type 20) and the expert recommendations published to everyone (push_publish_msg, type 5).
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static stubs.server.Store.s;

/**
 * Its own small message list (feedback by receiver, the seed's "expert" recommendations), apart from the chat
 * messages. What reaches a user goes out on the push link as the app's push handler reads it: {@link #push}.
 */
public class Feedback {
    private static final Map<Store, Feedback> BY_STORE = Collections.synchronizedMap(new WeakHashMap<>());

    private final Store store;
    /** Feedback messages, one per receiver, oldest first. */
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    /** Published recommendations (type 5), oldest first. */
    private final List<Map<String, Object>> published = new ArrayList<>();
    /** Message ids reported read. */
    private final Set<String> read = new LinkedHashSet<>();

    @SuppressWarnings("unchecked")
    private Feedback(Store store) {
        this.store = store;
        Map<String, Object> seed = (Map<String, Object>) store.seed.getOrDefault("feedback", new LinkedHashMap<>());
        for (Object o : (List<Object>) seed.getOrDefault("messages", new ArrayList<>())) {
            Map<String, Object> f = (Map<String, Object>) o;
            Map<String, Object> text = new LinkedHashMap<>();
            text.put("subject", s(f, "subject"));
            text.put("content", s(f, "content"));
            feedback.add(message(s(f, "sender_id"), s(f, "receiver_id"), Json.write(text), s(f, "created_at")));
        }
        for (Object o : (List<Object>) seed.getOrDefault("expert", new ArrayList<>())) {
            Map<String, Object> e = (Map<String, Object>) o;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("message_id", s(e, "id"));
            m.put("message_type", 5);
            m.put("content", Json.write(e.get("details")));
            m.put("created_at", s(e, "created_at"));
            published.add(m);
        }
    }

    static void register(StubServer s) {
        Feedback f = new Feedback(s.store);
        BY_STORE.put(s.store, f);
        Circle.route(s, "/api/send_for_unxin", f::send);
        Circle.route(s, "/api/push_publish_msg", f::publicMessages);
        Circle.route(s, "/api/message_read", f::read);
    }

    /** Feedback (message_type 20, its text the app's JSON) from a teacher to each receiver; the reply is the message. */
    private Resp send(Req req) throws Refused {
        Map<String, Object> sender = store.user(req.p("sender_id"));
        if (sender == null || !"1".equals(s(sender, "type"))) throw new Refused("1005", "只有老师可以发送反馈");
        List<Map<String, Object>> to = new ArrayList<>();
        for (String id : req.p("receiver_user_ids").split(",")) {
            Map<String, Object> u = store.user(id.trim());
            if (u == null) throw new Refused("1001", "用户不存在");
            to.add(u);
        }
        if (req.p("text").isEmpty()) throw new Refused("1006", "内容不能为空");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Map<String, Object> m = null;
        for (Map<String, Object> u : to) {
            m = message(s(sender, "user_id"), s(u, "user_id"), req.p("text"), time);
            feedback.add(m);
        }
        return StubServer.json(m);
    }

    private Map<String, Object> message(String senderId, String receiverId, String text, String time) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message_id", store.newId(""));
        m.put("sender_id", senderId);
        m.put("receiver_id", receiverId);
        m.put("message_type", 20);
        m.put("content", text);
        m.put("created_at", time);
        return m;
    }

    /** A read receipt: the message id is kept as read (the app reports feedback under the id it gave it). */
    private Resp read(Req req) throws Refused {
        if (req.p("message_id").isEmpty()) throw new Refused("1007", "缺少消息");
        read.add(req.p("message_id"));
        return StubServer.ok("已读");
    }

    /** The public messages published after the user's public_message_sync_at: {"msgList":[…]}. */
    private Resp publicMessages(Req req) throws Refused {
        if (store.user(req.p("user_id")) == null) throw new Refused("1005", "用户未登录");
        String after = req.p("public_message_sync_at");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : published) {
            if (after.isEmpty() || after.equals("0") || after.equals("null") || s(m, "created_at").compareTo(after) > 0) out.add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("msgList", out);
        return StubServer.json(r);
    }

    /**
     * What the push link tells a user of the newest message of that type for them, as the app's push handler reads
     * it: type 20 carries the feedback itself (value: [{id, message_text, created_at, sender_id}]), type 5 only
     * names the newest recommendation (the app then fetches push_publish_msg). Null when there is none.
     */
    public static Map<String, Object> push(Store store, String userId, int type) {
        Feedback f = BY_STORE.get(store);
        Map<String, Object> newest = null;
        for (Map<String, Object> m : type == 20 ? f.feedback : f.published) {
            if (type != 20 || s(m, "receiver_id").equals(userId)) newest = m;
        }
        if (newest == null) return null;
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", s(newest, "message_id"));
        v.put("message_text", s(newest, "content"));
        v.put("created_at", s(newest, "created_at"));
        v.put("sender_id", s(newest, "sender_id"));
        List<Object> value = new ArrayList<>();
        value.add(v);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "notify");
        p.put("message_type", type);
        p.put("value", type == 20 ? Json.write(value) : s(newest, "message_id"));
        return p;
    }
}
