// Server replacement, school accounts (学校号): the accounts of the seed's "school_accounts", who follows them,
// the recommended ones, search, follow and unfollow, what they published and their web pages.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static stubs.server.Store.list;
import static stubs.server.Store.s;

/**
 * An account: schoolId, schoolName, schoolDes, schoolLogo, recommended (shown on the search page while it is not
 * followed) and followers (user ids). What an account publishes is a message of type 17 in Messages from the
 * account's schoolId to its followers, with school_id; the push tells them. The app's school-account calls answer
 * {code, message, data} (HttpRequester); the user comes as userId, encrypted as the app's Init.desUserId does.
 */
public class SchoolAccounts {
    /** The app's key for the user id it sends (Init.DES_KEY). */
    private static final String DES_KEY = "3DES_KEY_PLACEHOLDER_24B";
    private static final int PAGE = 10;

    private final Store store;
    private final List<Map<String, Object>> accounts = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private SchoolAccounts(Store store) {
        this.store = store;
        Object seeded = store.seed.get("school_accounts");
        if (seeded instanceof List) {
            for (Object o : (List<Object>) seeded) accounts.add(new LinkedHashMap<>((Map<String, Object>) o));
        }
    }

    static void register(StubServer s) {
        SchoolAccounts a = new SchoolAccounts(s.store);
        s.route("/api/schoolno_getAllAttentionSchoolNo", a::followed);
        s.route("/api/schoolno_getRecommendSchoolNo", a::recommended);
        s.route("/api/schoolno_searchSchoolNo", a::search);
        s.route("/api/schoolno_updateAttention", a::follow);
        s.route("/api/schoolno_detail", req -> a.page(req, false));
        s.route("/api/schoolno_showSchoolNoHistoryInfo", req -> a.page(req, true));
        s.route("/publicNo/getLatestPublicNoMessages", a::messages);
    }

    /** The accounts the user follows (a plain array). */
    private Resp followed(Req req) throws Refused {
        String me = caller(req);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : accounts) {
            if (list(a, "followers").contains(me)) out.add(json(a, me));
        }
        return answer(out);
    }

    /** The recommended accounts the user does not follow yet: {list}. */
    private Resp recommended(Req req) throws Refused {
        String me = caller(req);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : accounts) {
            if (Boolean.TRUE.equals(a.get("recommended")) && !list(a, "followers").contains(me)) out.add(json(a, me));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("list", out);
        return answer(d);
    }

    /** The accounts whose name holds the key, PAGE a page from page 1: {list, isLastPage}. */
    private Resp search(Req req) throws Refused {
        String me = caller(req);
        int page = Math.max(1, Integer.parseInt(req.p("page").isEmpty() ? "1" : req.p("page")));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : accounts) {
            if (s(a, "schoolName").contains(req.p("key").trim())) found.add(a);
        }
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < found.size() && i < page * PAGE; i++) out.add(json(found.get(i), me));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("list", out);
        d.put("isLastPage", page * PAGE >= found.size() ? 1 : 0);
        return answer(d);
    }

    /** Follows (flag 1) or unfollows (flag 0) an account: {state, message}, state 0 when nothing changed. */
    private Resp follow(Req req) throws Refused {
        String me = caller(req);
        Map<String, Object> a = account(req.p("schoolId"));
        boolean on = "1".equals(req.p("flag"));
        List<String> followers = list(a, "followers");
        Map<String, Object> d = new LinkedHashMap<>();
        if (on == followers.contains(me)) {
            d.put("state", 0);
            d.put("message", on ? "已关注该学校号" : "未关注该学校号");
        } else {
            if (on) followers.add(me);
            else followers.remove(me);
            d.put("state", 1);
            d.put("message", on ? "关注成功" : "已取消关注");
        }
        return answer(d);
    }

    /** The account's description page, or the list of its messages (history). */
    private Resp page(Req req, boolean history) throws Refused {
        caller(req);
        Map<String, Object> a = account(req.p("schoolId"));
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(s(a, "schoolName")).append("</title></head><body><h3>").append(s(a, "schoolName")).append("</h3>");
        if (history) {
            for (Map<String, Object> m : store.messages) {
                if (!"17".equals(s(m, "type")) || !s(a, "schoolId").equals(s(m, "school_id"))) continue;
                b.append("<p>").append(s(m, "created_at")).append(' ').append(s(m, "content")).append("</p>");
            }
        } else {
            b.append("<p>").append(s(a, "schoolDes")).append("</p>");
        }
        return new Resp(200, b.append("</body></html>").toString(), "text/html; charset=utf-8");
    }

    /**
     * What the accounts published to a user (messages of type 17 in Messages, from the account's id, with its
     * school_id) after public_no_message_sync_at, all when it is empty: {"messages":[{id, schoolId, createTime,
     * content}]}.
     */
    private Resp messages(Req req) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        String since = req.p("public_no_message_sync_at");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : Messages.forUser(store, me)) {
            if (!"17".equals(s(m, "type"))) continue;
            if (!since.isEmpty() && !since.equals("null") && s(m, "created_at").compareTo(since) <= 0) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", s(m, "id"));
            r.put("schoolId", s(m, "school_id"));
            r.put("createTime", s(m, "created_at"));
            r.put("content", s(m, "content"));
            out.add(r);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("messages", out);
        return StubServer.json(r);
    }

    private Map<String, Object> json(Map<String, Object> a, String userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"schoolId", "schoolName", "schoolDes", "schoolLogo"}) m.put(k, s(a, k));
        m.put("isAttention", list(a, "followers").contains(userId) ? 1 : 0);
        return m;
    }

    private Map<String, Object> account(String id) throws Refused {
        for (Map<String, Object> a : accounts) {
            if (s(a, "schoolId").equals(id)) return a;
        }
        throw new Refused("1501", "学校号不存在");
    }

    private static Resp answer(Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 1);
        r.put("message", "");
        r.put("data", data);
        return StubServer.json(r);
    }

    /** The user of userId, which the app sends 3DES-encrypted (upper-case hex). */
    private String caller(Req req) throws Refused {
        String hex = req.p("userId");
        try {
            byte[] in = new byte[hex.length() / 2];
            for (int i = 0; i < in.length; i++) in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
            String id = new String(c.doFinal(in), StandardCharsets.UTF_8);
            if (store.user(id) != null) return id;
        } catch (Exception e) {
            // not the app's encrypted id
        }
        throw new Refused("1005", "用户未登录");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }
}
