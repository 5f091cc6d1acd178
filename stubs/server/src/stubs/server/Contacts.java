// Server replacement, contacts: profiles, the groups a user sees, the address-book change flag, group management.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.Store.list;
import static stubs.server.Store.s;

public class Contacts {
    /** The push of a group's new name: {"message_type":106,"value":"[{group_id, group_name}]"} (the app's GroupSaveTask). */
    static final int RENAMED = 106;

    private final Store store;

    private Contacts(Store store) {
        this.store = store;
    }

    static void register(StubServer s) {
        Contacts c = new Contacts(s.store);
        s.route("/api/get_user_profile", c::userProfile);
        s.route("/api/user_profile_forYjt", c::friendProfile);
        s.route("/api/joined_groups", req -> c.groups(req, true));
        s.route("/api/get_groups_for_parent", req -> c.groups(req, false));
        s.route("/api/get_groups_for_teacher", req -> c.groups(req, false));
        s.route("/api/get_all_user_profile", c::schoolTeachers);
        s.route("/api/addressbook_check_update", c::checkUpdate);
        s.route("/api/addressbook_update_flag", c::clearUpdate);
        s.route("/api/create_group", c::create);
        s.route("/api/get_group", c::get);
        s.route("/api/rename_group", c::rename);
        s.route("/api/groupjoin", c::join);
        s.route("/api/group_deleteMember", c::deleteMember);
        s.route("/api/group_quit", c::quit);
        s.route("/api/group_deleteGroup", c::delete);
        s.route("/api/groupsavetoaddressbook", req -> c.save(req, true));
        s.route("/api/groupdeletefromaddressbook", req -> c.save(req, false));
        // the chat groups each user has saved to the address book
        for (Object o : (List<?>) s.store.seed.getOrDefault("address_books", new ArrayList<>())) {
            Map<?, ?> book = (Map<?, ?>) o;
            for (Object gid : (List<?>) book.get("groups")) list(s.store.group((String) gid), "saved_by").add((String) book.get("user_id"));
        }
    }

    private Resp userProfile(Req req) throws Refused {
        return StubServer.json(Accounts.user(store, Accounts.named(store, req.p("user_name"))));
    }

    /** A contact by register name (or user id). */
    private Resp friendProfile(Req req) throws Refused {
        Map<String, Object> u = store.user(req.p("user_name"));
        return StubServer.json(Accounts.friend(store, u != null ? u : Accounts.named(store, req.p("user_name"))));
    }

    /** The caller's chat groups (CG, joined=true) or fixed groups (class groups etc., joined=false). */
    private Resp groups(Req req, boolean joined) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : store.groups) {
            if ("CG".equals(s(g, "group_type")) == joined && list(g, "members").contains(me)) out.add(group(g, me));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groups", out);
        return StubServer.json(m);
    }

    /** The teachers of the school (the "all teachers" contacts of a teacher). */
    private Resp schoolTeachers(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        String school = given(req, "school_id");
        if (school == null) school = Accounts.schoolId(store, u);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : store.users) {
            if ("1".equals(s(o, "type")) && school.equals(Accounts.schoolId(store, o))) out.add(Accounts.friend(store, o));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("users_profile", out);
        return StubServer.json(m);
    }

    private Resp checkUpdate(Req req) throws Refused {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", Boolean.TRUE.equals(Accounts.caller(store, req).get("book_changed")) ? "1" : "0");
        return StubServer.json(m);
    }

    private Resp clearUpdate(Req req) throws Refused {
        Accounts.caller(store, req).put("book_changed", false);
        return StubServer.ok("通讯录更新标志已清除");
    }

    /** A chat group of the caller and the chosen users (or, when none are named, the members of the chosen groups). */
    private Resp create(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        Set<String> members = new LinkedHashSet<>();
        members.add(s(u, "user_id"));
        for (String id : ids(req.p("user_ids"))) {
            if (store.user(id) != null) members.add(id);
        }
        if (members.size() == 1) {
            for (String gid : ids(req.p("group_ids"))) {
                Map<String, Object> g = store.group(gid);
                if (g != null) members.addAll(list(g, "members"));
            }
        }
        if (members.size() < 2) throw new Refused("1101", "请选择群成员");
        List<String> names = new ArrayList<>();
        for (String id : members) {
            if (names.size() == 3) break;
            names.add(s(store.user(id), "real_name"));
        }
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", store.newId(""));
        g.put("name", String.join("、", names) + (members.size() > 3 ? "等" : ""));
        g.put("group_type", "CG");
        g.put("set_name", "0");
        String school = given(req, "school_id");
        g.put("school_id", school == null ? Accounts.schoolId(store, u) : school);
        g.put("creator_id", s(u, "user_id"));
        g.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        g.put("members", new ArrayList<>(members));
        g.put("saved_by", new ArrayList<String>());
        store.groups.add(g);
        changed(store, members, s(u, "user_id"));
        return StubServer.json(group(g, s(u, "user_id")));
    }

    private Resp get(Req req) throws Refused {
        Map<String, Object> g = store.group(req.p("group_id"));
        if (g == null) throw new Refused("1102", "群组不存在");
        return StubServer.json(group(g, s(Accounts.caller(store, req), "user_id")));
    }

    private Resp rename(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        Map<String, Object> g = chatGroupOf(req, u);
        String name = req.p("group_name").trim();
        if (name.isEmpty()) throw new Refused("1106", "群名称不能为空");
        g.put("name", name);
        g.put("set_name", "1");
        changed(store, list(g, "members"), s(u, "user_id"));
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("type", "notify");
        note.put("message_type", RENAMED);
        note.put("value", Json.write(List.of(Map.of("group_id", s(g, "id"), "group_name", name))));
        for (String id : list(g, "members")) {
            if (!id.equals(s(u, "user_id"))) Push.send(store, id, note);
        }
        return StubServer.ok("修改成功");
    }

    private Resp join(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        List<String> members = list(chatGroupOf(req, u), "members");
        int before = members.size();
        for (String id : ids(req.p("member_ids"))) {
            if (store.user(id) != null && !members.contains(id)) members.add(id);
        }
        if (members.size() == before) throw new Refused("1107", "所选成员已在群中");
        changed(store, members, s(u, "user_id"));
        return StubServer.ok("添加成功");
    }

    private Resp deleteMember(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        Map<String, Object> g = chatGroupOf(req, u);
        if (!s(g, "creator_id").equals(s(u, "user_id"))) throw new Refused("1104", "只有群主可以移除成员");
        String member = req.p("member_id");
        if (member.equals(s(g, "creator_id")) || !list(g, "members").contains(member)) {
            throw new Refused("1108", "该成员不在群中");
        }
        changed(store, list(g, "members"), s(u, "user_id"));
        list(g, "members").remove(member);
        list(g, "saved_by").remove(member);
        return StubServer.ok("已移除");
    }

    private Resp quit(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        Map<String, Object> g = chatGroupOf(req, u);
        String me = s(u, "user_id");
        if (me.equals(s(g, "creator_id"))) throw new Refused("1105", "群主不能退出群，请解散该群");
        list(g, "members").remove(me);
        list(g, "saved_by").remove(me);
        changed(store, list(g, "members"), me);
        return StubServer.ok("已退出该群");
    }

    private Resp delete(Req req) throws Refused {
        Map<String, Object> u = Accounts.caller(store, req);
        Map<String, Object> g = chatGroupOf(req, u);
        if (!s(g, "creator_id").equals(s(u, "user_id"))) throw new Refused("1104", "只有群主可以解散该群");
        store.groups.remove(g);
        changed(store, list(g, "members"), s(u, "user_id"));
        return StubServer.ok("该群已解散");
    }

    /** Saves the group to (or drops it from) the caller's address book. */
    private Resp save(Req req, boolean save) throws Refused {
        String me = s(Accounts.caller(store, req), "user_id");
        Map<String, Object> g = store.group(req.p("group_id"));
        if (g == null) throw new Refused("1102", "群组不存在");
        if (!list(g, "members").contains(me)) throw new Refused("1103", "您不在该群中");
        List<String> savedBy = list(g, "saved_by");
        savedBy.remove(me);
        if (save) savedBy.add(me);
        return StubServer.ok(save ? "已保存到通讯录" : "已从通讯录移除");
    }

    /** The chat group of group_id, when the caller is in it (class groups are not changed by users). */
    private Map<String, Object> chatGroupOf(Req req, Map<String, Object> u) throws Refused {
        Map<String, Object> g = store.group(req.p("group_id"));
        if (g == null) throw new Refused("1102", "群组不存在");
        if (!"CG".equals(s(g, "group_type"))) throw new Refused("1103", "班级群不能修改");
        if (!list(g, "members").contains(s(u, "user_id"))) throw new Refused("1103", "您不在该群中");
        return g;
    }

    /** A group as FriendGroupParser / FriendGroupDetailParser read it; "save" is the viewer's. */
    private Map<String, Object> group(Map<String, Object> g, String viewerId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s(g, "id"));
        m.put("name", s(g, "name"));
        m.put("group_type", s(g, "group_type"));
        m.put("creator_id", s(g, "creator_id"));
        m.put("school_id", s(g, "school_id"));
        m.put("grade_id", s(g, "grade_id"));
        m.put("class_id", s(g, "class_id"));
        m.put("created_at", s(g, "created_at"));
        m.put("save", list(g, "saved_by").contains(viewerId) ? "1" : "0");
        m.put("set_name", g.containsKey("set_name") ? s(g, "set_name") : "1");
        m.put("header_image_url", "");
        boolean classGroup = "GG".equals(s(g, "group_type"));
        Map<String, Object> creator = store.user(s(g, "creator_id"));
        m.put("teacher_in_charge", classGroup && creator != null ? s(creator, "register_name") : "");
        m.put("yjt_group_id", classGroup ? s(g, "class_id") : "");
        List<Object> members = new ArrayList<>();
        for (String id : list(g, "members")) {
            Map<String, Object> u = store.user(id);
            if (u != null) members.add(Accounts.friend(store, u));
        }
        m.put("members_count", String.valueOf(members.size()));
        m.put("members", members);
        return m;
    }

    /** Users who share a group with the given one. */
    static Set<String> contactsOf(Store store, String userId) {
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> g : store.groups) {
            if (list(g, "members").contains(userId)) out.addAll(list(g, "members"));
        }
        return out;
    }

    /** Marks the address books of these users (but the one who made the change) as changed. */
    static void changed(Store store, Collection<String> userIds, String actorId) {
        for (String id : userIds) {
            Map<String, Object> u = store.user(id);
            if (u != null && !id.equals(actorId)) u.put("book_changed", true);
        }
    }

    /** A parameter the app sent with a value (VcomApi sends a null as "null"). */
    static String given(Req req, String name) {
        String v = req.params.get(name);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    private static List<String> ids(String commaList) {
        List<String> out = new ArrayList<>();
        for (String id : commaList.split(",")) {
            if (!id.trim().isEmpty()) out.add(id.trim());
        }
        return out;
    }
}
