// Server replacement, favourites: a teacher's online favourites (resources kept on the resource platform, seed key
// "favorites") and the description of a resource (VCOM XML, seed key "resources") that opening one asks for.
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
        s.route("/api/get_resourse", f::resource);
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

    /** The VCOM description of the resource rcode; its one file's path is on this server. */
    private Resp resource(Req req) {
        Map<String, Object> res = Store.find(resources, "rcode", req.p("rcode"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VCOM>");
        if (res == null) {
            x.append("<errorCode>1</errorCode><errorMessage>资源不存在</errorMessage>");
        } else {
            x.append("<errorCode>0</errorCode><RCode>").append(s(res, "rcode")).append("</RCode><RTitle>")
                    .append(s(res, "title")).append("</RTitle><RFormatMark>").append(s(res, "format"))
                    .append("</RFormatMark><bodLists><bodList><file_id>1</file_id><file_name>").append(s(res, "title"))
                    .append('.').append(s(res, "format")).append("</file_name><file_type>").append(s(res, "format"))
                    .append("</file_type><path>").append(server.base()).append(s(res, "path"))
                    .append("</path></bodList></bodLists>");
        }
        return new Resp(200, x.append("</VCOM>").toString(), "text/xml; charset=utf-8");
    }
}
