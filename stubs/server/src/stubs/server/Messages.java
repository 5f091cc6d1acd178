// Server replacement, the message store: what one account sends to users and groups, the chat sync of the
// receiving account, and the uploaded attachments.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.Store.list;
import static stubs.server.Store.s;

/**
 * One store of message records for every kind of message (chat types 1-4, notices, homework, …). A record holds
 * id, type, sender_id, the receivers (user_ids and group_ids), created_at, seq (order of storing) and the content
 * fields of the app's Message JSON (content, audio_path, audio_length, thumb_image_url, source_image_url, …).
 * Storing a message announces it to its receivers over the push socket (Push).
 */
public class Messages {
    /** The fields of a chat send that travel with the message as given. */
    private static final String[] CONTENT = {"audio_path", "audio_length", "thumb_image_url", "source_image_url"};

    private final Store store;

    private Messages(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        Messages m = new Messages(s.store);
        s.route("/api/send_message", m::sendChat);
        s.route("/api/push_single_chat", req -> m.chatSync(req, false));
        s.route("/api/push_group_chat", req -> m.chatSync(req, true));
        s.route("/api/upload", m::upload);
        s.route("/api/upload_english_record", m::englishRecord);
        s.route("/cache", m::file);
        Push.start(s);
        Object seeded = s.store.seed.get("messages");
        if (seeded instanceof List) {
            for (Object o : (List<?>) seeded) {
                Map<String, Object> rec = new LinkedHashMap<>(asMap(o));
                rec.put("seq", s.store.messages.size());
                s.store.messages.add(rec);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    // ---- the store, for every kind of message ----

    /**
     * Stores a message from senderId to the given users and groups and announces it to them; fields are its
     * content as the app's Message JSON names them. Returns the record.
     */
    public static Map<String, Object> send(Store store, String senderId, int type, List<String> userIds,
                                           List<String> groupIds, Map<String, Object> fields) {
        Map<String, Object> m = new LinkedHashMap<>(fields);
        m.put("id", store.newId(""));
        m.put("type", type);
        m.put("sender_id", senderId);
        m.put("user_ids", new ArrayList<>(userIds));
        m.put("group_ids", new ArrayList<>(groupIds));
        m.put("created_at", now());
        m.put("seq", store.messages.size());
        store.messages.add(m);
        Push.announce(store, m);
        return m;
    }

    public static Map<String, Object> find(Store store, String id) {
        return Store.find(store.messages, "id", id);
    }

    /**
     * The users a message reaches: its users and the members of its groups, the sender left out. Of a class group
     * (GG) only those the sender's contact book lists in it: its parents for a teacher, its students for others.
     */
    public static Set<String> receivers(Store store, Map<String, Object> m) {
        Set<String> out = new LinkedHashSet<>(list(m, "user_ids"));
        Map<String, Object> sender = store.user(s(m, "sender_id"));
        String listed = sender != null && "1".equals(s(sender, "type")) ? "2" : "3";
        for (String gid : list(m, "group_ids")) {
            Map<String, Object> g = store.group(gid);
            for (String id : g == null ? List.<String>of() : list(g, "members")) {
                Map<String, Object> u = store.user(id);
                if (!"GG".equals(s(g, "group_type")) || u != null && listed.equals(s(u, "type"))) out.add(id);
            }
        }
        out.remove(s(m, "sender_id"));
        return out;
    }

    /** The messages that reach a user, oldest first. */
    public static List<Map<String, Object>> forUser(Store store, String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.messages) {
            if (receivers(store, m).contains(userId)) out.add(m);
        }
        return out;
    }

    /**
     * A record as the app's Message JSON, seen by one user: a group message names the group as receiver and
     * group_id, a message to one user names that user; is_come is 1 for what the viewer received.
     */
    public static Map<String, Object> json(Map<String, Object> m, String viewerId) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message_id", s(m, "id"));
        out.put("message_type", m.get("type"));
        out.put("sender_id", s(m, "sender_id"));
        List<String> groups = list(m, "group_ids");
        if (groups.size() == 1 && list(m, "user_ids").isEmpty()) {
            out.put("receiver_id", groups.get(0));
            out.put("receiver_type", 2);
            out.put("group_id", groups.get(0));
        } else {
            List<String> users = list(m, "user_ids");
            out.put("receiver_id", users.contains(viewerId) ? viewerId : String.join(",", users));
            out.put("receiver_type", 1);
        }
        out.put("created_at", s(m, "created_at"));
        boolean received = !viewerId.equals(s(m, "sender_id"));
        out.put("is_come", received ? 1 : 0);
        out.put("is_read", received ? 0 : 1);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (!out.containsKey(e.getKey()) && !Set.of("id", "type", "user_ids", "group_ids", "seq").contains(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /**
     * Stores an uploaded file and returns the path it is fetched from on the download host: "/cache?file=" and
     * an id with the extension its content shows (the app's players add the host to a path in /cache).
     */
    public static String upload(Store store, byte[] bytes) {
        String id = store.newId("F") + "." + kind(bytes);
        store.files.put(id, bytes);
        return "/cache?file=" + id;
    }

    private static String kind(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 6), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00ff\u00d8")) return "jpg";
        if (head.startsWith("\u0089PNG")) return "png";
        if (head.startsWith("GIF8")) return "gif";
        if (head.startsWith("#!AMR")) return "amr";
        if (head.startsWith("ID3")) return "mp3";
        return "dat";
    }

    // ---- chat ----

    /** A chat message (text, picture or voice) to one user (receiver_type 1) or a group the sender is in (2). */
    private Resp sendChat(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        String me = s(u, "user_id");
        int type = Integer.parseInt(req.p("message_type").isEmpty() ? "1" : req.p("message_type"));
        // besides chat (1-4), a recommendation (5, 11, 12) is forwarded as it came
        if (type < 1 || type > 4 && type != 5 && type != 11 && type != 12) throw new Refused("1201", "消息类型错误");
        Map<String, Object> fields = new LinkedHashMap<>();
        String text = Contacts.given(req, "text");
        if (text != null) fields.put("content", text);
        for (String k : CONTENT) {
            if (Contacts.given(req, k) != null) fields.put(k, req.p(k));
        }
        if ((type == 1 || type > 4) && (text == null || text.trim().isEmpty())) throw new Refused("1202", "消息不能为空");
        if (type == 2 && fields.get("source_image_url") == null) throw new Refused("1203", "图片不存在");
        if (type == 3 && fields.get("audio_path") == null) throw new Refused("1204", "语音不存在");
        String to = req.p("receiver_id");
        List<String> users = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        if ("2".equals(req.p("receiver_type"))) {
            Map<String, Object> g = store.group(to);
            if (g == null) throw new Refused("1102", "群组不存在");
            if (!list(g, "members").contains(me)) throw new Refused("1103", "您不在该群中");
            groups.add(to);
        } else {
            if (store.user(to) == null || to.equals(me)) throw new Refused("1001", "用户不存在");
            users.add(to);
        }
        return StubServer.json(json(send(store, me, type, users, groups, fields), me));
    }

    /**
     * The chat messages (types 1-4) the caller sent or received, direct or in groups, stored at or after the sync
     * time the app keeps (p2p_message_sync_at / group_message_sync_at, a created_at; "0" at first).
     */
    private Resp chatSync(Req req, boolean group) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        String since = req.p(group ? "group_message_sync_at" : "p2p_message_sync_at");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : store.messages) {
            if (!me.equals(s(m, "sender_id")) && !receivers(store, m).contains(me)) continue;
            int type = ((Number) m.get("type")).intValue();
            if (type < 1 || type > 4 || list(m, "group_ids").isEmpty() != !group) continue;
            if (s(m, "created_at").compareTo(since) >= 0) out.add(json(m, me));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("msgList", out);
        return StubServer.json(r);
    }

    /** An upload need not name its user: the student card's voice (LbsApiClient.uploadPictures) names none. */
    private Resp upload(Req req) throws Refused {
        if (req.files.isEmpty()) throw new Refused("1205", "没有上传文件");
        return StubServer.text(upload(store, req.files.values().iterator().next()));
    }

    /** A web page's spoken-English recording (SchoolApi.uploadEnglishRecord): the stored name, as UploadResultEntity reads it. */
    private Resp englishRecord(Req req) {
        Map<String, Object> r = new LinkedHashMap<>();
        byte[] b = req.files.get("filename");
        if (b == null || b.length == 0) {
            r.put("issuc", 0);
            r.put("msg", "没有上传文件");
        } else {
            r.put("issuc", 1);
            r.put("filename", upload(store, b).substring("/cache?file=".length()));
        }
        return StubServer.json(r);
    }

    private Resp file(Req req) {
        byte[] b = store.files.get(req.p("file"));
        if (b == null) return StubServer.error(404, StubServer.status("404", "文件不存在"));
        return new Resp(200, b, "application/octet-stream");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
