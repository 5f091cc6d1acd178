// Server replacement, favourites: a teacher's online favourites (resources kept on the resource platform, seed key
// "favorites"), listed with the title and format of their resource (seed key "resources", described by Notices).
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.s;

public class Favorites {
    private final StubServer server;
    private final List<Map<String, Object>> favorites = new ArrayList<>();
    private final List<Map<String, Object>> resources = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private Favorites(StubServer server) {
        this.server = server;
        for (String key : new String[]{"favorites", "resources"}) {
            Object seeded = server.store.seed.get(key);
            if (!(seeded instanceof List)) continue;
            for (Object o : (List<?>) seeded) {
                (key.equals("favorites") ? favorites : resources).add(new LinkedHashMap<>((Map<String, Object>) o));
            }
        }
    }

    static void register(StubServer s) {
        Favorites f = new Favorites(s);
        s.route("/api/favorite_list", f::list);
        s.route("/api/favorite_delete", f::delete);
    }

    /** One page (page from 1, page_size) of the user's favourites, newest first, as FavoriteOnline. */
    private Resp list(Req req) throws Refused {
        String me = s(Accounts.named(server.store, req.p("user_name")), "user_id");
        int page = Math.max(1, Integer.parseInt(req.p("page").isEmpty() ? "1" : req.p("page")));
        int size = Math.max(1, Integer.parseInt(req.p("page_size").isEmpty() ? "10" : req.p("page_size")));
        List<Object> mine = new ArrayList<>();
        for (int i = favorites.size() - 1; i >= 0; i--) {
            Map<String, Object> fav = favorites.get(i);
            if (!me.equals(s(fav, "user_id"))) continue;
            Map<String, Object> res = Store.find(resources, "rcode", s(fav, "res_id"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s(fav, "id"));
            m.put("resId", s(fav, "res_id"));
            m.put("resForm", res == null ? "" : s(res, "format"));
            m.put("resTitle", res == null ? "" : s(res, "title"));
            mine.add(m);
        }
        int from = Math.min(mine.size(), (page - 1) * size);
        return StubServer.json(mine.subList(from, Math.min(mine.size(), from + size)));
    }

    private Resp delete(Req req) throws Refused {
        String me = s(Accounts.named(server.store, req.p("user_name")), "user_id");
        Map<String, Object> fav = Store.find(favorites, "id", req.p("id"));
        Map<String, Object> r = new LinkedHashMap<>();
        if (fav == null || !me.equals(s(fav, "user_id"))) {
            r.put("success", "0");
            r.put("msg", "收藏不存在");
        } else {
            favorites.remove(fav);
            r.put("success", "1");
            r.put("msg", "删除成功");
        }
        return StubServer.json(r);
    }
}
