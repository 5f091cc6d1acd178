// Server replacement, registration: phone codes, education and student cards (seed key "register"), the
// area/school/class pickers, new teacher, student and parent accounts (password: the mobile's last six digits),
// and the SSO account list of a mobile.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import static stubs.server.Store.find;
import static stubs.server.Store.list;
import static stubs.server.Store.s;

public class Register {
    /** The app's R.string.des_key: sendPhoneVerifyCode sends the mobile 3DES-encrypted (hex) with it. */
    private static final String DES_KEY = "3DES_KEY_PLACEHOLDER_24B";

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** Education cards (code, password, username; user_id of the account that holds it). */
    private final List<Map<String, Object>> eduCards = new ArrayList<>();
    /** Smart student cards (sn, card_id, type, card_type, mobile; student_id once registered). */
    private final List<Map<String, Object>> studentCards;
    /** Mobiles whose phone code has been checked. */
    private final Set<String> verified = new HashSet<>();
    /** The new education card each mobile's phone code was checked with (registerTeacher names no card). */
    private final Map<String, Map<String, Object>> newCardOf = new HashMap<>();

    @SuppressWarnings("unchecked")
    private Register(StubServer server, Path seed) throws IOException {
        store = server.store;
        studentCards = store.cards;
        Map<String, Object> reg = (Map<String, Object>) Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).get("register");
        if (reg != null) {
            for (Object o : (List<Object>) reg.get("edu_cards")) eduCards.add((Map<String, Object>) o);
            for (Object o : (List<Object>) reg.get("student_cards")) studentCards.add((Map<String, Object>) o);
        }
    }

    static void register(StubServer s, Path seed) throws IOException {
        Register r = new Register(s, seed);
        s.route("/api/registe_sendPhoneVerifyCode", r::sendCode);
        s.route("/api/regeist_snvalid", r::snValid);
        s.route("/api/regeist_checkcardandmobile", r::checkCardAndMobile);
        s.route("/api/registe_registeCheckEDU", r::checkEdu);
        s.route("/api/registe_queryArea", r::areas);
        s.route("/api/registe_querySchool", r::schools);
        s.route("/api/registe_querySchoolClass", r::grades);
        s.route("/api/registe_teacherRegisteForEDUCard", r::registerTeacher);
        s.route("/api/registe_registeForElectronicCard", r::registerCard);
        s.route("/api/registe_orderEDU", r::orderEdu);
        s.route("/sso/interface/queryLoginUser.jsp", r::loginUsers);
    }

    // ---- phone codes

    /** A new six-digit code for the (encrypted) mobile; the SMS is the server's console, never the reply. */
    private Resp sendCode(Req req) throws Refused {
        String mobile = decrypt(req.p("mobile"));
        if (!mobile.matches("1\\d{10}")) throw new Refused("2001", "手机号码格式不正确");
        store.phoneCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        System.out.println("stubs/server: SMS to " + mobile + ": 验证码 " + store.phoneCodes.get(mobile));
        return StubServer.ok("验证码已发送");
    }

    private void checkCode(String mobile, String code) throws Refused {
        if (code.isEmpty() || !code.equals(store.phoneCodes.get(mobile))) throw new Refused("2002", "验证码错误");
        verified.add(mobile);
    }

    private void verified(String mobile) throws Refused {
        if (!verified.contains(mobile)) throw new Refused("2003", "手机号未验证");
    }

    private static String decrypt(String hex) throws Refused {
        try {
            byte[] key = new byte[24];
            byte[] raw = DES_KEY.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(raw, 0, key, 0, Math.min(raw.length, key.length));
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
            byte[] in = new byte[hex.length() / 2];
            for (int i = 0; i < in.length; i++) in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            return new String(c.doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refused("2001", "手机号码格式不正确");
        }
    }

    // ---- cards

    /** A student card by sn, card id or its own mobile: ErrorBean form when unknown or taken. */
    private Resp snValid(Req req) {
        Map<String, Object> card = card(req.p("sn_pat_code"));
        if (card == null) return cardError(20003, "学生卡不存在");
        if (!s(card, "student_id").isEmpty()) return cardError(20004, "学生卡已被注册");
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"card_id", "sn", "type", "card_type"}) m.put(k, s(card, k));
        return StubServer.json(m);
    }

    /** The card's own mobile must be the one given for it. */
    private Resp checkCardAndMobile(Req req) {
        Map<String, Object> card = card(req.p("card_no"));
        if (card == null) return cardError(20003, "学生卡不存在");
        if (!s(card, "mobile").equals(req.p("student_mobile"))) return cardError(20005, "学生卡与手机号不匹配");
        return StubServer.ok("学生卡与手机号匹配");
    }

    private Map<String, Object> card(String key) {
        for (Map<String, Object> c : studentCards) {
            if (!key.isEmpty() && (key.equals(s(c, "sn")) || key.equals(s(c, "card_id")) || key.equals(s(c, "mobile")))) return c;
        }
        return null;
    }

    private static Resp cardError(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("error_msg", msg);
        return StubServer.json(m);
    }

    /**
     * The education card and the phone code: a card no account holds yet is a new registration (isNewReg 1);
     * one that an account holds answers that account's role and data for activation.
     */
    private Resp checkEdu(Req req) throws Refused {
        Map<String, Object> card = find(eduCards, "code", req.p("edu_code"));
        if (card == null || !s(card, "password").equals(req.p("edu_pwd"))) throw new Refused("2004", "教育卡号或密码错误");
        checkCode(req.p("mobile"), req.p("sms_verify_code"));
        Map<String, Object> holder = store.user(s(card, "user_id"));
        Map<String, Object> m = new LinkedHashMap<>();
        if (holder == null) {
            newCardOf.put(req.p("mobile"), card);
            m.put("isNewReg", "1");
            m.put("username", s(card, "username"));
            return StubServer.json(m);
        }
        m.put("isNewReg", "0");
        m.put("username", s(holder, "register_name"));
        Map<String, Object> school = find(store.schools, "school_id", Accounts.schoolId(store, holder));
        if ("1".equals(s(holder, "type"))) {
            m.put("forRole", "t");
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("groupCode", s(school, "school_id"));
            group.put("groupName", s(school, "name"));
            Map<String, Object> area = new LinkedHashMap<>();
            area.put("areaId", s(school, "area_id"));
            group.put("areaId", Json.write(area));
            Map<String, Object> teacher = new LinkedHashMap<>();
            teacher.put("groupOfUser", Json.write(group));
            teacher.put("studyStageCodes", List.of(s(school, "stage")));
            teacher.put("subjects", List.of(s(holder, "subject").split(",")));
            m.put("teacher", Json.write(teacher));
        } else {
            m.put("forRole", "s");
            Map<String, Object> student = new LinkedHashMap<>();
            student.put("schoolId", s(school, "school_id"));
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("groupName", s(school, "name"));
            student.put("school", Json.write(group));
            List<Map<String, Object>> parents = parentsOf(holder);
            for (int i = 1; i <= 3; i++) {
                Map<String, Object> p = new LinkedHashMap<>();
                if (i <= parents.size()) p.put("contactNumber", s(parents.get(i - 1), "mobile"));
                student.put("parent" + i, p.isEmpty() ? "" : Json.write(p));
            }
            m.put("student", Json.write(student));
        }
        return StubServer.json(m);
    }

    // ---- pickers

    /** The areas under fid (City/Area); a district has none below it and is its own last level (isNode 1). */
    private Resp areas(Req req) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : store.areas) {
            if (s(a, "parent_id").equals(req.p("fid"))) out.add(area(a));
        }
        Map<String, Object> self = find(store.areas, "id", req.p("fid"));
        if (out.isEmpty() && self != null) out.add(area(self));
        return StubServer.json(out);
    }

    private Map<String, Object> area(Map<String, Object> a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("areaId", s(a, "id"));
        m.put("areaCode", s(a, "id"));
        m.put("areaname", s(a, "name"));
        m.put("isNode", find(store.areas, "parent_id", s(a, "id")) == null ? "1" : "0");
        return m;
    }

    /** The schools of an area (or of the districts under it) at one study stage. */
    private Resp schools(Req req) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> sc : store.schools) {
            if (within(s(sc, "area_id"), req.p("area_id")) && s(sc, "stage").equals(req.p("study_stage_code"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("schoolId", s(sc, "school_id"));
                m.put("schoolName", s(sc, "name"));
                m.put("stage", s(sc, "stage"));
                out.add(m);
            }
        }
        return StubServer.json(out);
    }

    private boolean within(String areaId, String ancestor) {
        for (Map<String, Object> a = find(store.areas, "id", areaId); a != null; a = find(store.areas, "id", s(a, "parent_id"))) {
            if (s(a, "id").equals(ancestor)) return true;
        }
        return false;
    }

    /** The school's grades, each with its classes (GradeInfo); the grade's name is its classes' name up to "(". */
    private Resp grades(Req req) {
        Map<String, Map<String, Object>> grades = new LinkedHashMap<>();
        for (Map<String, Object> c : store.classes) {
            if (!s(c, "school_id").equals(req.p("school_id"))) continue;
            Map<String, Object> g = grades.computeIfAbsent(s(c, "grade_id"), id -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("gradeCode", id);
                m.put("gradeName", s(c, "name").split("\\(")[0]);
                m.put("shoolClasses", new ArrayList<>());
                return m;
            });
            Map<String, Object> ci = new LinkedHashMap<>();
            ci.put("schoolId", s(c, "school_id"));
            ci.put("gradeCode", s(c, "grade_id"));
            ci.put("classCode", s(c, "class_code"));
            ci.put("classId", s(c, "class_id"));
            ci.put("className", s(c, "name"));
            Register.<List<Object>>cast(g.get("shoolClasses")).add(ci);
        }
        return StubServer.json(new ArrayList<>(grades.values()));
    }

    // ---- new accounts

    /** A teacher of the chosen school with the chosen subjects ("0003,0012") and stages. */
    private Resp registerTeacher(Req req) throws Refused {
        String mobile = req.p("mobile");
        verified(mobile);
        if (find(store.schools, "school_id", req.p("school_id")) == null) throw new Refused("2005", "学校不存在");
        if (req.p("teacher_name").trim().isEmpty()) throw new Refused("2006", "请输入姓名");
        for (Map<String, Object> u : store.users) {
            if ("1".equals(s(u, "type")) && mobile.equals(s(u, "mobile"))) throw new Refused("2007", "该手机号已注册教师账号");
        }
        List<String> subjects = new ArrayList<>();
        for (String code : req.p("subjects").split(",")) {
            if (!code.trim().isEmpty()) subjects.add(String.valueOf(Integer.parseInt(code.trim())));
        }
        Map<String, Object> t = newUser("1", store.newId("js"), req.p("teacher_name"), mobile);
        t.put("school_id", req.p("school_id"));
        t.put("class_ids", new ArrayList<String>());
        t.put("subject", String.join(",", subjects));
        t.put("study_stage", req.p("study_stage"));
        Map<String, Object> card = newCardOf.remove(mobile);
        if (card != null) card.put("user_id", s(t, "user_id"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("teacher_account", s(t, "register_name"));
        return StubServer.json(m);
    }

    /**
     * A student with a smart card, in a class: the student account (the education card's, or a new one), the
     * card bound to it, and a parent account for each parent mobile (an existing parent of that mobile gets the
     * child). The first parent's phone code is checked.
     */
    private Resp registerCard(Req req) throws Refused {
        String parent1 = req.p("parent1");
        checkCode(parent1, req.p("smsVerifyCode"));
        Map<String, Object> card = card(req.p("sn_code"));
        if (card == null || !s(card, "student_id").isEmpty()) throw new Refused("2008", "学生卡不存在或已被注册");
        Map<String, Object> cls = null;
        for (Map<String, Object> c : store.classes) {
            if (s(c, "school_id").equals(req.p("school_id")) && s(c, "grade_id").equals(req.p("grade_id"))
                    && s(c, "class_code").equals(req.p("class_code"))) cls = c;
        }
        if (cls == null) throw new Refused("2009", "班级不存在");
        if (req.p("student_name").trim().isEmpty()) throw new Refused("2006", "请输入姓名");
        Map<String, Object> student = store.userByName(req.p("student_account"));
        if (student == null) {
            String name = req.p("student_account").isEmpty() ? store.newId("xs") : req.p("student_account");
            student = newUser("3", name, req.p("student_name"), req.p("student_mobile"));
            Map<String, Object> edu = find(eduCards, "username", name);
            if (edu != null) edu.put("user_id", s(student, "user_id"));
        }
        student.put("school_id", s(cls, "school_id"));
        student.put("class_id", s(cls, "class_id"));
        joinClassGroup(cls, student);
        card.put("student_id", s(student, "user_id"));
        int n = parentsOf(student).size();
        for (String mobile : new String[]{parent1, req.p("parent2"), req.p("parent3")}) {
            if (mobile.isEmpty()) continue;
            Map<String, Object> parent = null;
            for (Map<String, Object> u : store.users) {
                if ("2".equals(s(u, "type")) && mobile.equals(s(u, "mobile"))) parent = u;
            }
            if (parent == null) {
                n++;
                parent = newUser("2", s(student, "register_name") + "_jz" + (n == 1 ? "" : n), s(student, "real_name") + "的家长", mobile);
            }
            if (!list(parent, "children").contains(s(student, "user_id"))) list(parent, "children").add(s(student, "user_id"));
            joinClassGroup(cls, parent);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("student_account", s(student, "register_name"));
        return StubServer.json(m);
    }

    private Map<String, Object> newUser(String type, String name, String realName, String mobile) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("user_id", store.newId(""));
        u.put("register_name", name);
        u.put("password", mobile.length() >= 6 ? mobile.substring(mobile.length() - 6) : mobile);
        u.put("type", type);
        u.put("real_name", realName);
        u.put("nick_name", "");
        u.put("gender", "");
        u.put("mobile", mobile);
        u.put("sign", "");
        store.users.add(u);
        return u;
    }

    private List<Map<String, Object>> parentsOf(Map<String, Object> student) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : store.users) {
            if (list(u, "children").contains(s(student, "user_id"))) out.add(u);
        }
        return out;
    }

    private void joinClassGroup(Map<String, Object> cls, Map<String, Object> u) {
        Map<String, Object> g = find(store.groups, "class_id", s(cls, "class_id"));
        if (g != null && !list(g, "members").contains(s(u, "user_id"))) list(g, "members").add(s(u, "user_id"));
    }

    /** The education-card service ordered for the account: recorded on it. */
    private Resp orderEdu(Req req) throws Refused {
        Map<String, Object> u = store.userByName(req.p("username"));
        if (u == null) u = store.userByName(req.p("eduCardUsername"));
        if (u == null) throw new Refused("1001", "用户不存在");
        u.put("edu_order", req.p("forRole") + ":" + req.p("eduCardUsername"));
        return StubServer.ok("订购成功");
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    /** The accounts of a mobile, as the SSO lists them. */
    private Resp loginUsers(Req req) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> u : store.users) {
            if (!req.p("q").isEmpty() && req.p("q").equals(s(u, "mobile"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("user_name", s(u, "register_name"));
                m.put("real_name", s(u, "real_name"));
                m.put("user_type", s(u, "type"));
                out.add(m);
            }
        }
        return StubServer.json(out);
    }
}
