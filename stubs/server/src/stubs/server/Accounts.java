// Server replacement, accounts: the area list and its Domain, account lookup by mobile, sign-in/out, own profile.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static stubs.server.Store.find;
import static stubs.server.Store.s;

public class Accounts {
    private static final String[] HOSTS = {"api_url", "sso_url", "url_json", "cms_url", "tqms_url", "pls_url", "pat_url",
            "lp_url", "lcs_url", "wk_url", "gl_url", "eng_url", "tms_url", "vfs_url", "download_url", "hdxx_url",
            "upload_url", "ub_url", "anls_url", "xyshop_url"};

    private final StubServer server;
    private final Store store;

    private Accounts(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StubServer s) {
        Accounts a = new Accounts(s);
        s.route("/api/get_yx_area_list_release_url", a::areaTree);
        s.route("/api/get_yx_area_list_debug_url", a::areaTree);
        s.route("/api/get_dns_release", a::domains);
        s.route("/api/get_dns_debug", a::domains);
        s.route("/api/check_account", a::checkAccount);
        s.route("/api/login", a::login);
        s.route("/api/logout", a::logout);
        s.route("/api/upload_token", a::uploadToken);
        s.route("/api/sso_auth_info", a::authInfo);
        s.route("/api/get_other_profie", a::otherProfile);
        s.route("/api/modify_profile", a::modifyProfile);
        s.route("/api/set_header", a::modifyProfile);
        s.route("/api/get_teacher_class_relation", a::teacherClasses);
        s.route("/api/tms_querySchoolClass", a::schoolClasses);
        s.route("/api/api_changeTeacherClass", a::changeTeacherClass);
        s.route("/api/api_changeStudentClass", a::changeStudentClass);
    }

    /** Provinces → cities → districts (SelectArea: id, name, area). */
    private Resp areaTree(Req req) {
        return StubServer.json(areasUnder(""));
    }

    private List<Object> areasUnder(String parentId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : store.areas) {
            if (!s(a, "parent_id").equals(parentId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s(a, "id"));
            m.put("name", s(a, "name"));
            List<Object> sub = areasUnder(s(a, "id"));
            if (!sub.isEmpty()) m.put("area", sub);
            out.add(m);
        }
        return out;
    }

    /** With id: that area's Domain; without: the Domains of all districts. Every host is this server. */
    private Resp domains(Req req) {
        if (req.p("id").isEmpty()) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : store.areas) {
                if (find(store.areas, "parent_id", s(a, "id")) == null) out.add(domain(a));
            }
            return StubServer.json(out);
        }
        Map<String, Object> area = find(store.areas, "id", req.p("id"));
        if (area == null) return StubServer.error(404, StubServer.status("404", "区域不存在: " + req.p("id")));
        return StubServer.json(domain(area));
    }

    private Map<String, Object> domain(Map<String, Object> area) {
        Map<String, Object> d = new LinkedHashMap<>();
        for (String h : HOSTS) d.put(h, server.base());
        // each area's platform answers for its own accounts: its api host names the area
        d.put("api_url", server.base() + "/area/" + s(area, "id"));
        d.put("lp_url", Push.url(store));
        d.put("areaId", s(area, "id"));
        d.put("areaName", s(area, "name"));
        d.put("areaCode", s(area, "id"));
        d.put("SerAvailable", "1");
        return d;
    }

    /** The accounts of the request's area linked to a mobile (or the one account of that name). */
    private Resp checkAccount(Req req) {
        String key = req.p("mobile");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> u : store.users) {
            Map<String, Object> school = find(store.schools, "school_id", schoolId(store, u));
            if (school == null || !s(school, "area_id").equals(req.area)) continue;
            if (!key.isEmpty() && (key.equals(s(u, "mobile")) || key.equalsIgnoreCase(s(u, "register_name")))) {
                found.add(friend(store, u));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users_profile", found);
        return StubServer.json(m);
    }

    /** Password login (md5 password and the sign SHAUtil.generateCode builds) or login by an issued key. */
    private Resp login(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("user_name"));
        String key = req.p("key");
        String password;
        if (!key.isEmpty()) {
            if (!s(u, "user_id").equals(store.tickets.get(key))) throw new Refused("1003", "登录授权已失效，请重新登录");
            password = "";
        } else {
            password = s(u, "password");
            if (!md5(password).equals(req.p("user_password"))) throw new Refused("1002", "密码错误");
        }
        String sign = sha1(req.p("user_name").toLowerCase(Locale.ROOT) + "_" + sha1(md5(password)) + "_2_"
                + req.p("device_identifier") + "_" + req.p("time") + "_");
        if (!sign.equals(req.p("security_sign"))) throw new Refused("1004", "签名校验失败");
        u.put("session_id", UUID.randomUUID().toString());
        return StubServer.json(signedIn(u));
    }

    /** The User with a fresh SSO ticket as yjt_response. */
    private Map<String, Object> signedIn(Map<String, Object> u) {
        Map<String, Object> m = user(store, u);
        m.put("yjt_response", ticket(u));
        return m;
    }

    /** SSOAuthInfo: a new token (also the ut and the key loginByKey accepts), school and classes. */
    private Map<String, Object> ticket(Map<String, Object> u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.tickets.put(token, s(u, "user_id"));
        Map<String, Object> school = find(store.schools, "school_id", schoolId(store, u));
        Map<String, Object> area = school == null ? null : find(store.areas, "id", s(school, "area_id"));
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("authFlg", "0");
        t.put("regFlg", "1");
        t.put("token", token);
        t.put("ut", token);
        t.put("cookie", "ut=" + token);
        t.put("infoAllowUseNeed", "0");
        t.put("stuModifyClassAble", "1");
        t.put("headPhoto", s(u, "header_image_url"));
        t.put("schoolId", schoolId(store, u));
        t.put("schoolName", school == null ? "" : s(school, "name"));
        Map<String, Object> areaInfo = new LinkedHashMap<>();
        areaInfo.put("areaId", area == null ? "" : s(area, "id"));
        areaInfo.put("fid", area == null ? "" : s(area, "parent_id"));
        t.put("areaInfo", areaInfo);
        t.put("schoolClasses", classInfos(u));
        t.put("createdTime", System.currentTimeMillis());
        return t;
    }

    private Resp logout(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("user_name"));
        Iterator<Map.Entry<String, String>> it = store.tickets.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(s(u, "user_id"))) it.remove();
        }
        u.remove("session_id");
        return StubServer.ok("已退出登录");
    }

    private Resp uploadToken(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("user_name"));
        if (!md5(s(u, "password")).equals(req.p("user_password"))) throw new Refused("1002", "密码错误");
        return StubServer.json(signedIn(u));
    }

    /** The SSO ticket of the signed-in user (BaseApi.requestAuthInfo reads it whole). */
    private Resp authInfo(Req req) throws Refused {
        Map<String, Object> u = caller(store, req);
        Map<String, Object> t = ticket(u);
        if (s(u, "session_id").isEmpty()) t.put("authFlg", "1"); // signed out (logout drops the session)
        return StubServer.json(t);
    }

    private Resp otherProfile(Req req) throws Refused {
        Map<String, Object> other = store.user(req.p("other_user_id"));
        if (other == null) throw new Refused("1001", "用户不存在");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("profile", friend(store, other));
        return StubServer.json(m);
    }

    /** modify_profile and set_header: the given fields are stored and the User returned. */
    private Resp modifyProfile(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("user_name"));
        String[][] fields = {{"real_name", "real_name"}, {"nick_name", "nick_name"}, {"verify_when_follow", "verify_state"},
                {"sex", "gender"}, {"sign", "sign"}, {"header_image_url", "header_image_url"}};
        for (String[] f : fields) {
            String v = req.params.get(f[0]);
            if (v != null && !v.equals("null")) u.put(f[1], v);
        }
        Contacts.changed(store, Contacts.contactsOf(store, s(u, "user_id")), s(u, "user_id"));
        return StubServer.json(user(store, u));
    }

    /** ClassItem list: the classes the teacher is in. */
    private Resp teacherClasses(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("user_name"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : classesOf(store, u)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("schoolId", s(c, "school_id"));
            m.put("gradeId", s(c, "grade_id"));
            m.put("classId", s(c, "class_id"));
            out.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", out);
        return StubServer.json(m);
    }

    /** The user's classes as SSOClassInfo. */
    private List<Object> classInfos(Map<String, Object> u) {
        List<Object> classes = new ArrayList<>();
        for (Map<String, Object> c : classesOf(store, u)) {
            Map<String, Object> ci = new LinkedHashMap<>();
            ci.put("classId", s(c, "class_id"));
            ci.put("className", s(c, "name"));
            ci.put("classCode", s(c, "class_code"));
            ci.put("gradeCode", s(c, "grade_id"));
            classes.add(ci);
        }
        return classes;
    }

    /** The classes of userName (the teaching host's query), as SSOClassInfo under data. */
    private Resp schoolClasses(Req req) throws Refused {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", classInfos(named(store, req.p("userName"))));
        return StubServer.json(m);
    }

    /** A teacher joins (command A) or leaves (D) a class of the school, and with it the class group. */
    private Resp changeTeacherClass(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("teacher_account"));
        if (!"1".equals(s(u, "type"))) throw new Refused("1501", "不是教师账号");
        List<String> ids = Store.list(u, "class_ids");
        String id = s(schoolClass(req), "class_id");
        boolean add = "A".equals(req.p("command"));
        if (add == ids.contains(id)) throw new Refused("1502", add ? "已在该班级" : "不在该班级");
        if (add) ids.add(id);
        else ids.remove(id);
        joinClassGroups(u);
        return StubServer.ok("班级修改成功");
    }

    /** A student moves to a class of the school; the student and the parents change class groups. */
    private Resp changeStudentClass(Req req) throws Refused {
        Map<String, Object> u = named(store, req.p("student_account"));
        if (!"3".equals(s(u, "type"))) throw new Refused("1501", "不是学生账号");
        Map<String, Object> c = schoolClass(req);
        u.put("school_id", s(c, "school_id"));
        u.put("class_id", s(c, "class_id"));
        for (Map<String, Object> o : store.users) {
            if (o == u || Store.list(o, "children").contains(s(u, "user_id"))) joinClassGroups(o);
        }
        return StubServer.ok("班级修改成功");
    }

    /** The class of school_id, grade_id and class_id (its code; yjt_group_id, when given, its id). */
    private Map<String, Object> schoolClass(Req req) throws Refused {
        for (Map<String, Object> c : store.classes) {
            if (s(c, "school_id").equals(req.p("school_id")) && s(c, "grade_id").equals(req.p("grade_id"))
                    && s(c, "class_code").equals(req.p("class_id"))
                    && (req.p("yjt_group_id").isEmpty() || s(c, "class_id").equals(req.p("yjt_group_id")))) return c;
        }
        throw new Refused("1503", "班级不存在");
    }

    /** Puts the user in the class groups of its classes and out of the others; their members' books change. */
    private void joinClassGroups(Map<String, Object> u) {
        List<Map<String, Object>> classes = classesOf(store, u);
        String id = s(u, "user_id");
        for (Map<String, Object> g : store.groups) {
            List<String> members = Store.list(g, "members");
            boolean in = classes.contains(find(store.classes, "class_id", s(g, "class_id")));
            if (!"GG".equals(s(g, "group_type")) || in == members.contains(id)) continue;
            Contacts.changed(store, members, id);
            if (in) members.add(id);
            else members.remove(id);
        }
    }

    // ---- views of a user record, shared with Contacts ----

    /** The caller: user_id of the common params, else user_name / parent_name. */
    static Map<String, Object> caller(Store store, Req req) throws Refused {
        Map<String, Object> u = store.user(req.p("user_id"));
        if (u == null) u = store.userByName(req.p("user_name"));
        if (u == null) u = store.userByName(req.p("parent_name"));
        if (u == null) throw new Refused("1005", "用户未登录");
        return u;
    }

    static Map<String, Object> named(Store store, String registerName) throws Refused {
        Map<String, Object> u = store.userByName(registerName);
        if (u == null) throw new Refused("1001", "用户不存在");
        return u;
    }

    /** The User as parser.UserParser reads it (t_user_info column names). */
    static Map<String, Object> user(Store store, Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", s(u, "user_id"));
        m.put("register_name", s(u, "register_name"));
        m.put("real_name", s(u, "real_name"));
        m.put("nick_name", s(u, "nick_name"));
        m.put("gender", s(u, "gender"));
        m.put("school_id", schoolId(store, u));
        m.put("header_image_url", s(u, "header_image_url"));
        m.put("mobile", s(u, "mobile"));
        m.put("sign", s(u, "sign"));
        m.put("verify_State", u.containsKey("verify_state") ? s(u, "verify_state") : "0");
        List<String> linked = new ArrayList<>();
        for (Map<String, Object> o : store.users) {
            if (o != u && !s(u, "mobile").isEmpty() && s(u, "mobile").equals(s(o, "mobile"))) linked.add(s(o, "register_name"));
        }
        m.put("relation_account", String.join(",", linked));
        m.put("permission_level", "0");
        m.put("type", s(u, "type"));
        Map<String, Object> school = find(store.schools, "school_id", schoolId(store, u));
        m.put("area_id", school == null ? "" : s(school, "area_id"));
        for (String k : new String[]{"p2p_message_sync_at", "group_message_sync_at", "public_message_sync_at",
                "school_no_msg_sync_at", "send_record_sync_at"}) {
            m.put(k, u.containsKey(k) ? s(u, k) : "0");
        }
        m.put("session_id", s(u, "session_id"));
        // Parents and students are told to buy at every sign-in, teachers never; a recorded purchase ("paid") is
        // read by the apps' buy state (Apps), not here.
        m.put("notify_buy", "1".equals(s(u, "type")) ? "0" : "1");
        m.put("subject", s(u, "subject"));
        return m;
    }

    /** A contact as convert.FriendParser / parser.FriendParser read it. */
    static Map<String, Object> friend(Store store, Map<String, Object> u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s(u, "user_id"));
        m.put("name", s(u, "register_name"));
        m.put("real_name", s(u, "real_name"));
        m.put("user_type", s(u, "type"));
        m.put("sex", s(u, "gender"));
        m.put("school_id", schoolId(store, u));
        m.put("header_image_url", s(u, "header_image_url"));
        m.put("mobile", s(u, "mobile"));
        m.put("sign", s(u, "sign"));
        m.put("subject", s(u, "subject"));
        List<String> children = new ArrayList<>();
        for (String id : Store.list(u, "children")) {
            Map<String, Object> c = store.user(id);
            if (c != null) children.add(s(c, "register_name"));
        }
        m.put("children_account", String.join(",", children));
        m.put("student_number", "3".equals(s(u, "type")) ? s(u, "register_name") : children.isEmpty() ? "" : children.get(0));
        return m;
    }

    /** A parent's school is the first child's. */
    static String schoolId(Store store, Map<String, Object> u) {
        if (!s(u, "school_id").isEmpty()) return s(u, "school_id");
        for (String id : Store.list(u, "children")) {
            Map<String, Object> c = store.user(id);
            if (c != null) return s(c, "school_id");
        }
        return "";
    }

    /** Teacher: the classes taught; student: own class; parent: the children's classes. */
    static List<Map<String, Object>> classesOf(Store store, Map<String, Object> u) {
        List<String> ids = new ArrayList<>(Store.list(u, "class_ids"));
        if (!s(u, "class_id").isEmpty()) ids.add(s(u, "class_id"));
        for (String child : Store.list(u, "children")) {
            Map<String, Object> c = store.user(child);
            if (c != null && !s(c, "class_id").isEmpty()) ids.add(s(c, "class_id"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> c = find(store.classes, "class_id", id);
            if (c != null && !out.contains(c)) out.add(c);
        }
        return out;
    }

    static String md5(String s) {
        return digest("MD5", s);
    }

    static String sha1(String s) {
        return digest("SHA-1", s);
    }

    private static String digest(String alg, String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
