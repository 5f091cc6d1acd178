// Server replacement, "我的" and settings: file upload (the avatar), the app's upgrade check against the seed's
// release records and the release package download, and the family numbers of a student card (seed "lbs" cards).
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.s;

public class Settings {
    private final Store store;
    private final List<Map<String, Object>> releases = new ArrayList<>();
    /** Student account → its card number and family numbers ({order, parent_mobile, remark}). */
    private final Map<String, String> cardNos = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> familyNumbers = new HashMap<>();

    @SuppressWarnings("unchecked")
    private Settings(StubServer server, Path seed) throws IOException {
        store = server.store;
        Map<String, Object> all = Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        Object r = all.get("app_releases");
        if (r != null) {
            for (Object o : (List<Object>) r) releases.add((Map<String, Object>) o);
        }
        Map<String, Object> lbs = (Map<String, Object>) all.get("lbs");
        for (Object o : lbs == null ? new ArrayList<>() : (List<Object>) lbs.get("cards")) {
            Map<String, Object> card = (Map<String, Object>) o;
            Map<String, Object> student = store.user(s(card, "student_id"));
            if (student == null) continue;
            List<Map<String, Object>> numbers = new ArrayList<>();
            List<Object> family = card.get("family") == null ? new ArrayList<>() : (List<Object>) card.get("family");
            for (int i = 0; i < family.size(); i++) {
                if (!String.valueOf(family.get(i)).isEmpty()) numbers.add(familyNumber(i + 1, String.valueOf(family.get(i)), ""));
            }
            cardNos.put(s(student, "register_name"), s(card, "card_id"));
            familyNumbers.put(s(student, "register_name"), numbers);
        }
    }

    static void register(StubServer s, Path seed) throws IOException {
        Settings st = new Settings(s, seed);
        s.route("/api/upload", st::upload);
        s.route("/api/v1/app/thirdparty/upgrade/check/name", st::checkUpgrade);
        for (Map<String, Object> r : st.releases) s.route(packagePath(r), req -> st.appPackage(r));
        s.route("/api/get_family_codes", st::familyCodes);
        s.route("/api/save_family_info", st::saveFamilyInfo);
    }

    private static Map<String, Object> familyNumber(int order, String mobile, String remark) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("order", order);
        m.put("parent_mobile", mobile);
        m.put("remark", remark);
        return m;
    }

    /** The family numbers of a student's card (FamilyCodeAllResult). */
    private Resp familyCodes(Req req) throws Refused {
        Map<String, Object> m = StubServer.status("1", "");
        m.put("data", card(req.p("student_name")));
        return StubServer.json(m);
    }

    /** The given numbers ([{id, mobile, remark}], id the slot) replace the card's family numbers. */
    @SuppressWarnings("unchecked")
    private Resp saveFamilyInfo(Req req) throws Refused {
        List<Map<String, Object>> numbers = card(req.p("student_name"));
        if (!req.p("card_no").equals(cardNos.get(req.p("student_name")))) throw new Refused("2002", "学生卡号不符");
        List<Map<String, Object>> given = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(req.p("parents").isEmpty() ? "[]" : req.p("parents"))) {
            Map<String, Object> p = (Map<String, Object>) o;
            given.add(familyNumber(Integer.parseInt(s(p, "id")), s(p, "mobile"), s(p, "remark")));
        }
        numbers.clear();
        numbers.addAll(given);
        return StubServer.ok("保存成功");
    }

    private List<Map<String, Object>> card(String studentAccount) throws Refused {
        Accounts.named(store, studentAccount);
        List<Map<String, Object>> numbers = familyNumbers.get(studentAccount);
        if (numbers == null) throw new Refused("2001", "未绑定学生卡");
        return numbers;
    }

    /**
     * Stores the uploaded file under a new name with the file's extension; the answer is the path it is fetched from
     * on the download host (Media serves /cache/).
     */
    private Resp upload(Req req) throws Refused {
        Accounts.caller(store, req);
        if (req.files.isEmpty()) throw new Refused("1205", "没有上传文件");
        String name = req.fileNames.values().iterator().next();
        String id = store.newId("F") + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        store.files.put(id, req.files.values().iterator().next());
        return StubServer.text("/cache/" + id);
    }

    /** The newest release of the named app when it is newer than cur_version (code 0), else code 1. */
    private Resp checkUpgrade(Req req) {
        Map<String, Object> q = Json.object(req.body.isEmpty() ? "{}" : req.body);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = q.get("data") instanceof Map ? (Map<String, Object>) q.get("data") : new HashMap<>();
        Map<String, Object> newest = null;
        for (Map<String, Object> r : releases) {
            if (s(r, "name").equals(s(data, "name")) && (newest == null || compare(s(r, "version_no"), s(newest, "version_no")) > 0)) {
                newest = r;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        if (newest == null || compare(s(newest, "version_no"), s(data, "cur_version")) <= 0) {
            m.put("code", 1);
            m.put("message", "当前已是最新版本");
            return StubServer.json(m);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("hasNewVersion", true);
        v.put("next_version", s(newest, "version_no"));
        v.put("version_id", newest.get("version_id"));
        v.put("download_url", packagePath(newest));
        v.put("release_url", s(newest, "release_url"));
        v.put("intro_url", s(newest, "intro_url"));
        v.put("is_force_update_switch", Boolean.TRUE.equals(newest.get("force")));
        m.put("code", 0);
        m.put("message", "");
        m.put("data", v);
        return StubServer.json(m);
    }

    private static String packagePath(Map<String, Object> release) {
        return "/download/" + s(release, "name") + "_" + s(release, "version_no") + ".apk";
    }

    /** The release's package: package_size bytes made from its name (no real package can be had). */
    private Resp appPackage(Map<String, Object> r) {
        StringBuilder b = new StringBuilder();
        while (b.length() < ((Number) r.get("package_size")).intValue()) b.append(s(r, "name")).append(' ').append(s(r, "version_no")).append('\n');
        b.setLength(((Number) r.get("package_size")).intValue());
        return new Resp(200, b.toString(), "application/vnd.android.package-archive");
    }

    /** Compares "V1.0.3"-style versions number by number. */
    private static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
