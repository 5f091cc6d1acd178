// Server replacement, student cards (平安通): a child's card and its positions and day tracks from the seed's "lbs"
// cards, the card's settings (stored, returned on the next read) and the commands and messages sent to it.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.find;
import static stubs.server.Store.list;
import static stubs.server.Store.s;

public class Lbs {
    private final Store store;
    private final List<Map<String, Object>> cards;

    @SuppressWarnings("unchecked")
    private Lbs(StubServer server, Path seed) throws IOException {
        store = server.store;
        cards = store.cards;
        Map<String, Object> lbs = (Map<String, Object>) Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).get("lbs");
        if (lbs != null) {
            for (Object c : (List<Object>) lbs.get("cards")) cards.add((Map<String, Object>) c);
        }
    }

    /** A refusal in the card server's form: ErrorBean {error_code, error_msg}, which ApiRequest hands on as an error. */
    private static class CardError extends Exception {
        final int code;

        CardError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface CardHandler {
        Resp handle(Req req) throws Exception;
    }

    private static void route(StubServer s, String path, CardHandler h) {
        s.route(path, req -> {
            try {
                return h.handle(req);
            } catch (CardError e) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("error_code", e.code);
                m.put("error_msg", e.getMessage());
                return StubServer.json(m);
            }
        });
    }

    static void register(StubServer s, Path seed) throws IOException {
        Lbs l = new Lbs(s, seed);
        s.route("/api/student_detail_info", l::studentDetail);
        s.route("/api/get_family_info", l::familyInfo);
        s.route("/api/get_student_info", l::studentInfo);
        s.route("/api/replace_student_info", l::replaceStudentInfo);
        route(s, "/lbs/locInfo", l::latest);
        route(s, "/lbs/latestLocInfo", l::latest);
        route(s, "/lbs/tracks", l::tracks);
        route(s, "/lbs/historyTracks", l::tracks);
        route(s, "/lbs/circleAreas", l::areas);
        route(s, "/lbs/circleAreas/delete", l::deleteArea);
        route(s, "/lbs/clock", req -> l.read(req, "clock"));
        route(s, "/lbs/clock/save", req -> l.saveList(req, "clock"));
        route(s, "/lbs/importantThings", l::importantThings);
        route(s, "/lbs/importantThings/save", l::saveImportantThing);
        route(s, "/lbs/schoolTimeForbid", req -> l.read(req, "school_time"));
        route(s, "/lbs/schoolTimeForbid/save", req -> l.saveList(req, "school_time"));
        route(s, "/lbs/locationInterval", l::saveInterval);
        route(s, "/lbs/commonRequest", l::command);
        route(s, "/lbs/familyNumbers", l::familyNumbers);
        route(s, "/lbs/bindStudentMobile", l::bindFamilyNumbers);
        route(s, "/lbs/whiteList", l::whiteList);
        route(s, "/lbs/submitWhiteList", l::submitWhiteList);
        route(s, "/lbs/muteRules", req -> l.rules(req, "mute_rules"));
        route(s, "/lbs/silentRules", req -> l.rules(req, "silent_rules"));
        route(s, "/lbs/submitMuteRules", req -> l.submitRules(req, "mute_rules"));
        route(s, "/lbs/submitSilentRules", req -> l.submitRules(req, "silent_rules"));
        route(s, "/lbs/studentNum", l::studentNum);
        route(s, "/lbs/replaceCard", l::replaceCard);
        route(s, "/lbs/monitorState", l::monitorState);
        route(s, "/lbs/updateMonitorState", l::updateMonitorState);
        route(s, "/lbs/submitFeedback", req -> l.message(req, "content"));
        route(s, "/lbs/submitVoice", req -> l.message(req, "voiceUrl"));
    }

    // ---- the child and the card, as the account pages read them ----

    /** The child a parent account (or the student himself) is queried for, with the card (StudentInfo). */
    private Resp studentDetail(Req req) throws Exception {
        Map<String, Object> q = Json.object(req.p("data").isEmpty() ? "{}" : req.p("data"));
        Map<String, Object> u = Accounts.named(store, s(q, "parentAccount"));
        List<Map<String, Object>> children = children(u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", children.size());
        if (!children.isEmpty()) {
            Map<String, Object> c = children.get(0);
            Map<String, Object> card = cardOf(s(c, "user_id"));
            Map<String, Object> school = find(store.schools, "school_id", s(c, "school_id"));
            Map<String, Object> cls = find(store.classes, "class_id", s(c, "class_id"));
            m.put("studentAccount", s(c, "register_name"));
            m.put("studentNumber", s(c, "register_name"));
            m.put("realName", s(c, "real_name"));
            m.put("gradeCode", cls == null ? "" : s(cls, "grade_id"));
            m.put("studyStageCode", school == null ? "" : s(school, "stage"));
            m.put("patCard", card == null ? "" : s(card, "card_id"));
            m.put("cardType", card == null ? "0" : s(card, "card_type"));
            m.put("concatNumber", card == null ? "" : s(card, "mobile"));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", m);
        return StubServer.json(out);
    }

    /** The card of a student account: type, number and the card's own mobile. */
    private Resp familyInfo(Req req) throws Exception {
        Map<String, Object> card = cardOf(s(Accounts.named(store, req.p("student_account")), "user_id"));
        if (card == null) throw new Refused("2001", "未绑定学生卡");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("card_type", s(card, "card_type"));
        m.put("card_no", s(card, "card_id"));
        m.put("mobile", s(card, "mobile"));
        return StubServer.json(m);
    }

    private Resp studentInfo(Req req) throws Exception {
        Map<String, Object> c = Accounts.named(store, req.p("student_account"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("student_account", s(c, "register_name"));
        m.put("live_in_school", c.containsKey("live_in_school") ? s(c, "live_in_school") : "0");
        return StubServer.json(m);
    }

    private Resp replaceStudentInfo(Req req) throws Exception {
        Map<String, Object> c = Accounts.named(store, req.p("student_account"));
        if ("liveInSchool".equals(req.p("replace_type"))) c.put("live_in_school", req.p("live_in_school"));
        return StubServer.ok("修改成功");
    }

    // ---- positions ----

    /** The newest point of the card's newest day. */
    private Resp latest(Req req) throws Exception {
        Map<String, Map<String, Object>> days = days(card(req));
        List<String> dates = new ArrayList<>(days.keySet());
        Collections.sort(dates);
        for (int i = dates.size() - 1; i >= 0; i--) {
            List<Object> points = points(days.get(dates.get(i)));
            if (!points.isEmpty()) return StubServer.json(points.get(points.size() - 1));
        }
        throw new CardError(20001, "location info null");
    }

    private Resp tracks(Req req) throws Exception {
        Map<String, Object> day = days(card(req)).get(req.p("date"));
        List<Object> points = day == null ? new ArrayList<>() : points(day);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", points.size());
        m.put("points", points);
        return StubServer.json(m);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> days(Map<String, Object> card) {
        Map<String, Object> t = (Map<String, Object>) card.get("tracks");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (t != null) {
            for (Map.Entry<String, Object> e : t.entrySet()) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("date", e.getKey());
                d.put("points", e.getValue());
                out.put(e.getKey(), d);
            }
        }
        return out;
    }

    /** Seeded points carry the time of day; the reply gives the full time. */
    @SuppressWarnings("unchecked")
    private static List<Object> points(Map<String, Object> day) {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) day.get("points")) {
            Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) o);
            p.put("time", s(day, "date") + " " + s(p, "time"));
            out.add(p);
        }
        return out;
    }

    // ---- settings stored per card ----

    private Resp areas(Req req) throws Exception {
        List<Object> areas = objects(card(req), "areas");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", areas.size());
        m.put("bounds", areas);
        return StubServer.json(m);
    }

    @SuppressWarnings("unchecked")
    private Resp deleteArea(Req req) throws Exception {
        boolean gone = objects(card(req), "areas").removeIf(a -> s((Map<String, Object>) a, "id").equals(req.p("id")));
        return result(gone);
    }

    /** A list setting (clock, school time) as {data:[...]}. */
    private Resp read(Req req, String key) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", objects(card(req), key));
        return StubServer.json(m);
    }

    /** A list setting replaced by the JSON array of "data". */
    private Resp saveList(Req req, String key) throws Exception {
        Map<String, Object> card = card(req);
        card.put(key, jsonArray(req));
        return codeMessage("设置成功");
    }

    private Resp importantThings(Req req) throws Exception {
        List<Object> things = objects(card(req), "important_things");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", things.size());
        m.put("data", things);
        return StubServer.json(m);
    }

    /** An event stored at its index (a new index adds one, a known one replaces it). */
    @SuppressWarnings("unchecked")
    private Resp saveImportantThing(Req req) throws Exception {
        List<Object> things = objects(card(req), "important_things");
        Map<String, Object> t = new LinkedHashMap<>();
        for (String k : new String[]{"index", "year", "month", "day", "hour", "minute", "second"}) {
            t.put(k, Integer.parseInt(req.p(k).isEmpty() ? "0" : req.p(k)));
        }
        t.put("title", req.p("title"));
        t.put("content", req.p("content"));
        things.removeIf(o -> s((Map<String, Object>) o, "index").equals(s(t, "index")));
        things.add(t);
        things.sort((a, b) -> Integer.compare(((Number) ((Map<String, Object>) a).get("index")).intValue(),
                ((Number) ((Map<String, Object>) b).get("index")).intValue()));
        return codeMessage("设置成功");
    }

    private Resp saveInterval(Req req) throws Exception {
        int seconds = Integer.parseInt(req.p("interval"));
        if (seconds <= 0) throw new CardError(10005, "bad interval");
        card(req).put("interval", seconds);
        return codeMessage("设置成功");
    }

    /** A command for the card (control 12 find the phone, 13 power off), kept in the card's command list. */
    private Resp command(Req req) throws Exception {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("control", req.p("control"));
        c.put("mobile", req.p("mobile"));
        c.put("time", now());
        objects(card(req), "commands").add(c);
        return codeMessage("指令已发送");
    }

    /** The three family numbers (type 0-2) that are set. */
    private Resp familyNumbers(Req req) throws Exception {
        List<String> numbers = list(card(req), "family");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).isEmpty()) continue;
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("type", i);
            n.put("mobile", numbers.get(i));
            out.add(n);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", out);
        return StubServer.json(m);
    }

    /** parentNContactNumber replaces number N when parentNContactNumberOld is the one stored. */
    private Resp bindFamilyNumbers(Req req) throws Exception {
        List<String> numbers = list(card(req), "family");
        while (numbers.size() < 3) numbers.add("");
        for (int i = 0; i < 3; i++) {
            String now = req.p("parent" + (i + 1) + "ContactNumber");
            if (now.isEmpty()) continue;
            if (!req.p("parent" + (i + 1) + "ContactNumberOld").equals(numbers.get(i))) {
                return StubServer.json(StubServer.status("0", "原号码不符"));
            }
            if (numbers.contains(now)) return StubServer.json(StubServer.status("0", "该号码已存在"));
            numbers.set(i, now);
        }
        return StubServer.ok("亲情号码修改成功");
    }

    private Resp whiteList(Req req) throws Exception {
        List<Object> out = new ArrayList<>();
        for (String n : list(card(req), "white_list")) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("mobile", n);
            out.add(w);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", out);
        return StubServer.json(m);
    }

    /** The whole list, "n1,n2,…", at most five numbers. */
    private Resp submitWhiteList(Req req) throws Exception {
        List<String> numbers = new ArrayList<>();
        for (String n : req.p("data").split(",")) {
            if (!n.trim().isEmpty()) numbers.add(n.trim());
        }
        if (numbers.size() > 5) return result(false);
        List<String> stored = list(card(req), "white_list");
        stored.clear();
        stored.addAll(numbers);
        return result(true);
    }

    private Resp rules(Req req, String key) throws Exception {
        Map<String, Object> card = card(req);
        List<Object> rules = objects(card, key);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("card_version", s(card, "card_version"));
        m.put("count", rules.size());
        m.put("data", rules);
        return StubServer.json(m);
    }

    private Resp submitRules(Req req, String key) throws Exception {
        Map<String, Object> card = card(req);
        card.put(key, jsonArray(req));
        return result(true);
    }

    private Resp studentNum(Req req) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mobile", s(card(req), "mobile"));
        return StubServer.json(m);
    }

    /** The card's own mobile (studentContactNumber) or a new card for the student (card). */
    private Resp replaceCard(Req req) throws Exception {
        Map<String, Object> card = find(cards, "card_id", req.p("oldCardCode"));
        Map<String, Object> student = store.userByName(req.p("student_account"));
        if (card == null || student == null || !s(card, "student_id").equals(s(student, "user_id"))) {
            return StubServer.json(StubServer.status("0", "学生卡不存在"));
        }
        owned(card, req.p("user_id"));
        if ("studentContactNumber".equals(req.p("replaceType"))) {
            card.put("mobile", req.p("contactNumber"));
        } else {
            if (req.p("cardCode").isEmpty() || find(cards, "card_id", req.p("cardCode")) != null) {
                return StubServer.json(StubServer.status("0", "该学生卡已被绑定"));
            }
            card.put("card_id", req.p("cardCode"));
        }
        return StubServer.ok("修改成功");
    }

    private Resp monitorState(Req req) throws Exception {
        Map<String, Object> card = card(req);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mode", card.containsKey("monitor") ? ((Number) card.get("monitor")).intValue() : 0);
        return StubServer.json(m);
    }

    private Resp updateMonitorState(Req req) throws Exception {
        card(req).put("monitor", "1".equals(req.p("mode")) ? 1 : 0);
        return result(true);
    }

    /** A message to the card (text or an uploaded voice), kept in the card's message list. */
    private Resp message(Req req, String field) throws Exception {
        if (req.p(field).trim().isEmpty()) return result(false);
        // a voice is a file uploaded before (Messages.upload), named by its path or URL
        if ("voiceUrl".equals(field) && !store.files.containsKey(req.p(field).replaceFirst(".*/cache\\?file=", ""))) return result(false);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put(field, req.p(field));
        msg.put("mobile", req.p("mobile"));
        msg.put("time", now());
        objects(card(req), "messages").add(msg);
        return result(true);
    }

    // ---- helpers ----

    /** The card of cardId, which must be a card of a child of userId (or of userId himself). */
    private Map<String, Object> card(Req req) throws CardError {
        Map<String, Object> card = find(cards, "card_id", req.p("cardId"));
        if (card == null) throw new CardError(10001, "card not found");
        owned(card, req.p("userId"));
        return card;
    }

    private void owned(Map<String, Object> card, String userId) throws CardError {
        Map<String, Object> u = store.user(userId);
        if (u == null) throw new CardError(10002, "user not found");
        for (Map<String, Object> c : children(u)) {
            if (s(c, "user_id").equals(s(card, "student_id"))) return;
        }
        throw new CardError(10003, "not your card");
    }

    private List<Map<String, Object>> children(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        if ("3".equals(s(u, "type"))) out.add(u);
        for (String id : list(u, "children")) {
            Map<String, Object> c = store.user(id);
            if (c != null) out.add(c);
        }
        return out;
    }

    private Map<String, Object> cardOf(String studentId) {
        return find(cards, "student_id", studentId);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> objects(Map<String, Object> card, String key) {
        return (List<Object>) card.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static List<Object> jsonArray(Req req) throws CardError {
        try {
            Object data = Json.parse(req.p("data"));
            if (data instanceof List) return new ArrayList<>((List<?>) data);
        } catch (RuntimeException e) {
            // falls through to the refusal
        }
        throw new CardError(10004, "bad data");
    }

    private static Resp codeMessage(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "1");
        m.put("message", message);
        return StubServer.json(m);
    }

    private static Resp result(boolean succeed) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("succeed", succeed);
        return StubServer.json(m);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
