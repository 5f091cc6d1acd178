// Server replacement, the push socket (the Domain's lp_url): the WebSocket that the app's MsgPushService keeps open.
package stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.server.Store.s;

/**
 * The push connection: the app connects to lp_url + ":80/notification/listenWebSocket" (the Domain's lp_url ends
 * in a path, so that suffix stays on this server's port), logs in with {"type":"login","value":{"user_name",…}}
 * and is told {"type":"notify","message_type":t,"value":"<message id>"} of each message that reaches its user;
 * its heartbeat {"type":"ping"} is answered with a "ping", and it answers the server's probe {"type":"server_ping"}
 * in kind. On login what the user has (and, to a parent, the published recommendations, Feedback) that the app
 * was not told of yet is announced in one notify a type (of a type the app fetches itself, the newest), so the app
 * gets what came while it was away; the login's answer {"type":"un"} comes after them, so an app that has it has
 * been handed all of them.
 */
public class Push extends WebSocketServer {
    private static final Map<Store, Push> RUNNING = new ConcurrentHashMap<>();

    private final Store store;
    /** Open connections that logged in → user id. */
    private final Map<WebSocket, String> users = new ConcurrentHashMap<>();
    /** What each user's app has sent, by type (login, ping, server_ping), in order. */
    private final Map<String, List<String>> heard = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> delivered = new ConcurrentHashMap<>();
    /** Connections that stay open but carry nothing more from this side (a link gone silent). */
    private final Set<WebSocket> muted = ConcurrentHashMap.newKeySet();
    /**
     * Java-WebSocket's server can leave a connection's frames queued, unsent: a send on another thread (the worker
     * answering the app's login) asks for a write while the selector thread ends an earlier one, and that thread then
     * sets the connection back to reading only. What is still queued is asked for again every 20 ms until it is sent.
     */
    private final Timer flusher = new Timer("push-flusher", true);

    private Push(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
    }

    static void start(StubServer s) {
        Push p = new Push(s.store, freePort());
        p.start();
        p.flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                p.flushQueued();
            }
        }, 20, 20);
        RUNNING.put(s.store, p);
    }

    static void stop(StubServer s) {
        Push p = RUNNING.remove(s.store);
        if (p != null) p.flusher.cancel();
        try {
            if (p != null) p.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The Domain's lp_url of this server. */
    public static String url(Store store) {
        return "ws://127.0.0.1:" + RUNNING.get(store).getPort() + "/lp";
    }

    /** Sends a payload to every open connection of a user; false when the user has none. */
    public static boolean send(Store store, String userId, Map<String, Object> payload) {
        Push p = RUNNING.get(store);
        boolean sent = false;
        if (p == null) return false;
        for (Map.Entry<WebSocket, String> e : p.users.entrySet()) {
            if (e.getValue().equals(userId) && e.getKey().isOpen() && !p.muted.contains(e.getKey())) {
                e.getKey().send(Json.write(payload));
                sent = true;
            }
        }
        return sent;
    }

    /** Whether a user's app holds a logged-in connection. */
    public static boolean online(Store store, String userId) {
        Push p = RUNNING.get(store);
        return p != null && p.users.containsValue(userId);
    }

    /** The types of what a user's app has sent here, in order. */
    public static List<String> heard(Store store, String userId) {
        Push p = RUNNING.get(store);
        return p == null ? List.of() : p.heard.getOrDefault(userId, List.of());
    }

    /** Asks a user's app whether its connection still stands ({"type":"server_ping"}; it answers in kind). */
    public static boolean probe(Store store, String userId) {
        return send(store, userId, reply("server_ping", ""));
    }

    /** Closes a user's connections from this side, as a restart or a network fault does. */
    public static void drop(Store store, String userId) {
        Push p = RUNNING.get(store);
        if (p == null) return;
        for (Map.Entry<WebSocket, String> e : p.users.entrySet()) {
            if (e.getValue().equals(userId)) e.getKey().close(1001, "服务器关闭连接");
        }
    }

    /** Lets a user's open connections fall silent: they stay open, but nothing is sent or answered on them. */
    public static void mute(Store store, String userId) {
        Push p = RUNNING.get(store);
        if (p == null) return;
        for (Map.Entry<WebSocket, String> e : p.users.entrySet()) {
            if (e.getValue().equals(userId)) p.muted.add(e.getKey());
        }
    }

    /** Tells each receiver of a stored message that it is there. */
    public static void announce(Store store, Map<String, Object> message) {
        Push p = RUNNING.get(store);
        for (String id : Messages.receivers(store, message)) {
            if (send(store, id, notify(message)) && p != null) p.delivered(id).add(s(message, "id"));
        }
    }

    /** The ids of the messages a user's app has been told of (the login names only the others). */
    private Set<String> delivered(String userId) {
        return this.delivered.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * The notify of a message. The app fetches chat (types 1-4) and public messages (5) itself and only raises a
     * flag for homework and notices (9, 10, 16, 18, 21), so for those the value is the id; every other type is
     * stored as pushed, so the value carries the record: [{"id","message_text","created_at","sender_id"}].
     */
    static Map<String, Object> notify(Map<String, Object> message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "notify");
        m.put("message_type", message.get("type"));
        m.put("value", carried(message) ? Json.write(List.of(record(message))) : s(message, "id"));
        return m;
    }

    /**
     * Whether the app takes the message itself from the notify (its MessageListTask / FeedbackMessageTask read
     * value as [{id, message_text, created_at, sender_id}]) rather than fetching it: every type but chat (1-4),
     * the public messages (5), homework and notices (9, 10, 16, 18, 21), the school accounts' (17) and the homework
     * submissions, their corrections, comments and deletions (109, 129, 110, 111).
     */
    private static boolean carried(Map<String, Object> message) {
        int type = ((Number) message.get("type")).intValue();
        return type > 5 && !List.of(9, 10, 16, 17, 18, 21, 109, 129, 110, 111).contains(type);
    }

    private static Map<String, Object> record(Map<String, Object> message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", s(message, "id"));
        r.put("message_text", s(message, "content"));
        r.put("created_at", s(message, "created_at"));
        r.put("sender_id", s(message, "sender_id"));
        return r;
    }

    private static Map<String, Object> reply(String type, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("value", value);
        return m;
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Map<String, Object> msg = Json.object(text);
        String type = s(msg, "type");
        if ("login".equals(type)) {
            synchronized (store) {
                Object value = msg.get("value");
                Map<String, Object> u = value instanceof Map ? store.userByName(s(asMap(value), "user_name")) : null;
                if (u == null) {
                    conn.send(Json.write(reply("error", "用户不存在")));
                    return;
                }
                users.put(conn, s(u, "user_id"));
                List<Map<String, Object>> all = new ArrayList<>(Messages.forUser(store, s(u, "user_id")));
                if ("2".equals(s(u, "type"))) all.addAll(Feedback.published(store));
                Map<Object, List<Object>> untold = new LinkedHashMap<>();
                for (Map<String, Object> m : all) {
                    if (delivered(s(u, "user_id")).add(s(m, "id"))) untold.computeIfAbsent(m.get("type"), t -> new ArrayList<>()).add(m);
                }
                for (List<Object> ofType : untold.values()) {
                    Map<String, Object> n = notify(asMap(ofType.get(ofType.size() - 1)));
                    if (carried(asMap(ofType.get(0)))) {
                        ofType.replaceAll(m -> record(asMap(m)));
                        n.put("value", Json.write(ofType));
                    }
                    conn.send(Json.write(n));
                }
                conn.send(Json.write(reply("un", s(u, "register_name"))));
            }
        } else if ("ping".equals(type) && !muted.contains(conn)) {
            conn.send(Json.write(reply("ping", "")));
        }
        String user = users.get(conn);
        if (user != null) heard.computeIfAbsent(user, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(type);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        users.remove(conn);
        muted.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) users.remove(conn);
    }

    @Override
    public void onStart() {
    }

    private void flushQueued() {
        List<WebSocket> open;
        synchronized (connections()) {
            open = new ArrayList<>(connections());
        }
        for (WebSocket c : open) {
            if (!((WebSocketImpl) c).outQueue.isEmpty()) onWriteDemand(c);
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
