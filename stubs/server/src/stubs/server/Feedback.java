// Server replacement, public messages: the expert recommendations published to everyone (push_publish_msg, type 5)
// and the read receipts of feedback (message_read). The daily-performance feedback a teacher sends to parents
// (send_for_unxin, message type 20) and its templates are the notices' (Notices).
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

import static stubs.server.Store.s;

/**
 * Feedback is a message of the store (Messages.send), announced on the push link. The seed's "feedback" holds the
 * message templates and the "expert" publications, the same for everyone: the push link names the newest at sign-in
 * (Push) and the app then fetches what was published after its sync time.
 */
public class Feedback {
    private final Store store;
    /** Message ids reported read. */
    private final Set<String> read = new LinkedHashSet<>();

    private Feedback(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        Feedback f = new Feedback(s.store);
        Circle.route(s, "/api/push_publish_msg", f::publicMessages);
        Circle.route(s, "/api/message_read", f::read);
    }

    /** A read receipt: the message id is kept as read (the app reports feedback under the id it gave it). */
    private Resp read(Req req) throws Refused {
        if (req.p("message_id").isEmpty()) throw new Refused("1007", "缺少消息");
        read.add(req.p("message_id"));
        return StubServer.ok("已读");
    }

    /** The recommendations published after the user's public_message_sync_at: {"msgList":[…]}. */
    private Resp publicMessages(Req req) throws Refused {
        if (store.user(req.p("user_id")) == null) throw new Refused("1005", "用户未登录");
        String after = req.p("public_message_sync_at");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : published(store)) {
            if (after.isEmpty() || after.equals("0") || after.equals("null") || s(m, "created_at").compareTo(after) > 0) {
                out.add(Messages.json(m, ""));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("msgList", out);
        return StubServer.json(r);
    }

    /** The seed's recommendations as message records (type 5, their details as content), oldest first. */
    static List<Map<String, Object>> published(Store store) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : seed(store, "expert")) {
            Map<String, Object> e = asMap(o);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s(e, "id"));
            m.put("type", 5);
            m.put("sender_id", "");
            m.put("created_at", s(e, "created_at"));
            m.put("content", Json.write(e.get("details")));
            out.add(m);
        }
        return out;
    }

    /** A list under the seed's "feedback". */
    @SuppressWarnings("unchecked")
    private static List<Object> seed(Store store, String key) {
        Map<String, Object> f = (Map<String, Object>) store.seed.getOrDefault("feedback", new LinkedHashMap<>());
        return (List<Object>) f.getOrDefault(key, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }
}
