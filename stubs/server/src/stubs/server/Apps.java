// Server replacement, teaching apps: the icon grids per role, grants, red dots, parent-circle news and the buy state.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.server.Store.s;

/**
 * The apps of the seed's "apps": a catalog (id, number, name, colour, paid, page), the grids each role sees, and the
 * red dots per teacher. Nobody has bought anything: paid apps are not granted and the buy state says unpaid, until a
 * test sets a user's "paid" field itself.
 */
public class Apps {
    private final StubServer server;
    private final Store store;
    private final Map<String, Object> apps;

    @SuppressWarnings("unchecked")
    private Apps(StubServer server, Path seed) throws IOException {
        this.server = server;
        this.store = server.store;
        apps = (Map<String, Object>) Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).get("apps");
    }

    static void register(StubServer s, Path seed) throws IOException {
        Apps a = new Apps(s, seed);
        s.route("/app_api/icon/listIcons", a::listIcons);
        s.route("/api/homework_pdGrant", a::grants);
        s.route("/api/homework_getRedDot", a::redDots);
        s.route("/api/parent_friend_newsid", a::newsId);
        s.route("/api/query_buy_state", a::buyState);
    }

    /** The caller's grids: title and icons (iconName, fileUrl, accessUrl, bgColor, nameSColor, iconNameS). */
    @SuppressWarnings("unchecked")
    private Resp listIcons(Req req) throws Refused {
        Map<String, Object> params = Json.object(req.p("params"));
        Map<String, Object> info = (Map<String, Object>) params.get("userInfo");
        Accounts.named(store, info == null ? "" : s(info, "userName"));
        List<Object> grids = (List<Object>) ((Map<String, Object>) apps.get("grids")).get(s(params, "roleType"));
        List<Object> data = new ArrayList<>();
        for (Object g : grids == null ? new ArrayList<>() : grids) {
            List<Object> icons = new ArrayList<>();
            for (Object name : (List<Object>) ((Map<String, Object>) g).get("icons")) {
                Map<String, Object> app = app((String) name);
                Map<String, Object> icon = new LinkedHashMap<>();
                icon.put("iconName", name);
                icon.put("fileUrl", "");
                icon.put("accessUrl", app.containsKey("page") ? server.base() + s(app, "page") : "");
                icon.put("bgColor", s(app, "bgColor"));
                icon.put("nameSColor", "#333333");
                icon.put("iconNameS", name);
                icons.add(icon);
            }
            Map<String, Object> grid = new LinkedHashMap<>();
            grid.put("title", ((Map<String, Object>) g).get("title"));
            grid.put("icons", icons);
            data.add(grid);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", "");
        m.put("data", data);
        return StubServer.json(m);
    }

    /** body: the catalog's id → number and id → name, and the numbers of the paid apps the user has not bought. */
    @SuppressWarnings("unchecked")
    private Resp grants(Req req) throws Refused {
        Map<String, Object> u = Accounts.named(store, req.p("user_name"));
        Map<String, Object> numbers = new LinkedHashMap<>();
        Map<String, Object> names = new LinkedHashMap<>();
        List<Object> noGrant = new ArrayList<>();
        for (Object o : (List<Object>) apps.get("catalog")) {
            Map<String, Object> app = (Map<String, Object>) o;
            numbers.put(s(app, "id"), s(app, "number"));
            names.put(s(app, "id"), s(app, "name"));
            if (Boolean.TRUE.equals(app.get("paid")) && !granted(u)) noGrant.add(s(app, "number"));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tip", s(apps, "grant_tip"));
        body.put("appIdNumberMap", numbers);
        body.put("appIdNameMap", names);
        body.put("appNumbersNoGrant", noGrant);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("body", body);
        return StubServer.json(m);
    }

    /** hw_msgs: the apps with something new for this teacher (code 0; 1 would be "nothing new"). */
    @SuppressWarnings("unchecked")
    private Resp redDots(Req req) throws Refused {
        Map<String, Object> u = Accounts.named(store, req.p("user_name"));
        List<Object> states = new ArrayList<>();
        Object types = ((Map<String, Object>) apps.get("red_dots")).get(s(u, "register_name"));
        for (Object t : types == null ? new ArrayList<>() : (List<Object>) types) {
            Map<String, Object> st = new LinkedHashMap<>();
            st.put("type", t);
            st.put("code", 0);
            states.add(st);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hw_msgs", states);
        return StubServer.json(m);
    }

    /** The id of the newest parent-circle article, as plain text. */
    @SuppressWarnings("unchecked")
    private Resp newsId(Req req) throws Refused {
        Accounts.caller(store, req);
        List<Object> ids = (List<Object>) apps.get("parent_friend_news");
        return StubServer.text(ids.isEmpty() ? "" : String.valueOf(ids.get(ids.size() - 1)));
    }

    /**
     * UserBuyInfo of data={username, studentNumber}: the first query starts the trial; utService is a new ticket for
     * the web pages' ut_services cookie.
     */
    private Resp buyState(Req req) throws Refused {
        Map<String, Object> q = Json.object(req.p("data").isEmpty() ? "{}" : req.p("data"));
        Map<String, Object> u = Accounts.named(store, s(q, "username"));
        LocalDate today = LocalDate.now();
        u.putIfAbsent("first_login", today.toString());
        LocalDate first = LocalDate.parse(s(u, "first_login"));
        LocalDate freeEnd = first.plusDays(Long.parseLong(s(apps, "trial_days")));
        Map<String, Object> st = new LinkedHashMap<>();
        st.put("username", s(u, "register_name"));
        st.put("realname", s(u, "real_name"));
        st.put("usertype", s(u, "type"));
        st.put("currentDate", today.toString());
        st.put("firstLoginDate", first.toString());
        st.put("freeEndDate", freeEnd.toString());
        st.put("endUseDate", freeEnd.toString());
        st.put("isInFreeTime", String.valueOf(!today.isAfter(freeEnd)));
        st.put("isUsefulBuy", String.valueOf(granted(u)));
        List<Object> states = new ArrayList<>();
        states.add(st);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("username", s(u, "register_name"));
        info.put("realname", s(u, "real_name"));
        info.put("usertype", s(u, "type"));
        u.put("ut_service", UUID.randomUUID().toString().replace("-", ""));
        info.put("utService", s(u, "ut_service"));
        info.put("buyUsersState", states);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", info);
        return StubServer.json(m);
    }

    /** Paid apps are used only after buying, by teachers too. */
    private static boolean granted(Map<String, Object> u) {
        return "true".equals(s(u, "paid"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> app(String name) {
        Map<String, Object> app = Store.find((List<Map<String, Object>>) (Object) apps.get("catalog"), "name", name);
        return app == null ? new LinkedHashMap<>() : app;
    }
}
