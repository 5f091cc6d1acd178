// Server replacement, "我的" and settings: the app's upgrade check against the seed's
// release records and the release package download, the family numbers of a student card (Store.cards), and the
// platform's wording of the app's hints (seed key app_hints).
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

import static stubs.server.Store.find;
import static stubs.server.Store.list;
import static stubs.server.Store.s;

public class Settings {
    private final Store store;
    private final List<Map<String, Object>> releases = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private Settings(StubServer server, Path seed) throws IOException {
        store = server.store;
        Map<String, Object> all = Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        Object r = all.get("app_releases");
        if (r != null) {
            for (Object o : (List<Object>) r) releases.add((Map<String, Object>) o);
        }
    }

    static void register(StubServer s, Path seed) throws IOException {
        Settings st = new Settings(s, seed);
        s.route("/api/v1/app/thirdparty/upgrade/check/name", st::checkUpgrade);
        for (Map<String, Object> r : st.releases) s.route(packagePath(r), req -> st.appPackage(r));
        s.route("/api/get_family_codes", st::familyCodes);
        s.route("/api/save_family_info", st::saveFamilyInfo);
        s.route("/api/app_hints", req -> StubServer.json(s.store.seed.get("app_hints")));
    }

    /** The family numbers of a student's card (FamilyCodeAllResult): {order, parent_mobile, remark} of each set slot. */
    private Resp familyCodes(Req req) throws Refused {
        Map<String, Object> card = cardOf(req.p("student_name"), null);
        List<String> family = list(card, "family"), remarks = list(card, "family_remarks");
        List<Object> numbers = new ArrayList<>();
        for (int i = 0; i < family.size(); i++) {
            if (family.get(i).isEmpty()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("order", i + 1);
            m.put("parent_mobile", family.get(i));
            m.put("remark", i < remarks.size() ? remarks.get(i) : "");
            numbers.add(m);
        }
        Map<String, Object> m = StubServer.status("1", "");
        m.put("data", numbers);
        return StubServer.json(m);
    }

    /** The given numbers ([{id, mobile, remark}], id the slot 1-3) replace the family numbers of the student's card. */
    @SuppressWarnings("unchecked")
    private Resp saveFamilyInfo(Req req) throws Refused {
        Map<String, Object> card = cardOf(req.p("student_name"), req.p("card_no"));
        List<String> family = new ArrayList<>(), remarks = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(req.p("parents").isEmpty() ? "[]" : req.p("parents"))) {
            Map<String, Object> p = (Map<String, Object>) o;
            int slot = Integer.parseInt(s(p, "id")) - 1;
            while (family.size() <= slot) {
                family.add("");
                remarks.add("");
            }
            family.set(slot, s(p, "mobile"));
            remarks.set(slot, s(p, "remark"));
        }
        card.put("family", family);
        card.put("family_remarks", remarks);
        return StubServer.ok("保存成功");
    }

    /** The card bound to the student account; with a card number (its id or sn), that card must be it. */
    private Map<String, Object> cardOf(String studentAccount, String cardNo) throws Refused {
        Map<String, Object> card = find(store.cards, "student_id", s(Accounts.named(store, studentAccount), "user_id"));
        if (card == null) throw new Refused("2001", "未绑定学生卡");
        if (cardNo != null && !cardNo.equals(s(card, "card_id")) && !cardNo.equals(s(card, "sn"))) {
            throw new Refused("2002", "学生卡号不符");
        }
        return card;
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
