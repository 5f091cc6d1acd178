// Server replacement, the push socket (the Domain's lp_url): the WebSocket that the app's MsgPushService keeps open.
package stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.server.Store.s;

/**
 * The push connection: the app connects to lp_url + ":80/notification/listenWebSocket" (the Domain's lp_url ends
 * in a path, so that suffix stays on this server's port), logs in with {"type":"login","value":{"user_name",…}}
 * and is told {"type":"notify","message_type":t,"value":"<message id>"} of each message that reaches its user
 * (feedback, type 20, carries itself: Feedback.pushValue); its heartbeat {"type":"ping"} is answered with a "ping".
 * On login the newest message of each type the user has (and the newest published recommendation) is announced,
 * so the app fetches what came while it was away.
 */
public class Push extends WebSocketServer {
    private static final Map<Store, Push> RUNNING = new ConcurrentHashMap<>();

    private final Store store;
    /** Open connections that logged in → user id. */
    private final Map<WebSocket, String> users = new ConcurrentHashMap<>();

    private Push(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
    }

    static void start(StubServer s) {
        Push p = new Push(s.store, freePort());
        p.start();
        RUNNING.put(s.store, p);
    }

    static void stop(StubServer s) {
        Push p = RUNNING.remove(s.store);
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
            if (e.getValue().equals(userId) && e.getKey().isOpen()) {
                e.getKey().send(Json.write(payload));
                sent = true;
            }
        }
        return sent;
    }

    /** Tells each receiver of a stored message that it is there. */
    public static void announce(Store store, Map<String, Object> message) {
        for (String id : Messages.receivers(store, message)) send(store, id, notify(message));
    }

    static Map<String, Object> notify(Map<String, Object> message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "notify");
        m.put("message_type", message.get("type"));
        m.put("value", Integer.valueOf(20).equals(message.get("type")) ? Feedback.pushValue(message) : s(message, "id"));
        return m;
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
                conn.send(Json.write(reply("un", s(u, "register_name"))));
                Map<Object, Map<String, Object>> newest = new LinkedHashMap<>();
                for (Map<String, Object> m : Messages.forUser(store, s(u, "user_id"))) newest.put(m.get("type"), m);
                for (Map<String, Object> m : Feedback.published(store)) newest.put(m.get("type"), m);
                for (Map<String, Object> m : newest.values()) conn.send(Json.write(notify(m)));
            }
        } else if ("ping".equals(type)) {
            conn.send(Json.write(reply("ping", "")));
        }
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
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) users.remove(conn);
    }

    @Override
    public void onStart() {
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
