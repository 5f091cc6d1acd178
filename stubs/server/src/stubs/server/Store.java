package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** The server's state: records as JSON-like maps, seeded from a file and changed by requests. */
public class Store {
    public final List<Map<String, Object>> areas = new ArrayList<>();
    public final List<Map<String, Object>> schools = new ArrayList<>();
    public final List<Map<String, Object>> classes = new ArrayList<>();
    public final List<Map<String, Object>> users = new ArrayList<>();
    public final List<Map<String, Object>> groups = new ArrayList<>();
    /** Student cards (seed "lbs" and "register"): card_id, sn, card_type, mobile, family numbers; student_id once bound. */
    public final List<Map<String, Object>> cards = new ArrayList<>();
    /** The whole seed, for the keys an area's file reads itself. */
    public Map<String, Object> seed;
    /** Tickets issued at sign-in (SSO token and login key) → user id; logout drops them. */
    public final Map<String, String> tickets = new HashMap<>();
    /** Phone codes sent for registration, by mobile (the last one sent). */
    public final Map<String, String> phoneCodes = new HashMap<>();
    /** Messages (see Messages) and uploaded files by id. */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(90000);

    @SuppressWarnings("unchecked")
    public static Store load(Path seed) throws IOException {
        Map<String, Object> m = Json.object(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        Store s = new Store();
        s.seed = m;
        for (String k : new String[]{"areas", "schools", "classes", "users", "groups"}) {
            List<Object> l = (List<Object>) m.get(k);
            for (Object o : l) s.table(k).add(new LinkedHashMap<>((Map<String, Object>) o));
        }
        return s;
    }

    public List<Map<String, Object>> table(String name) {
        switch (name) {
            case "areas": return areas;
            case "schools": return schools;
            case "classes": return classes;
            case "users": return users;
            default: return groups;
        }
    }

    public String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    public static String s(Map<String, Object> rec, String key) {
        Object v = rec.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    public static List<String> list(Map<String, Object> rec, String key) {
        Object v = rec.get(key);
        if (v == null) {
            v = new ArrayList<String>();
            rec.put(key, v);
        }
        return (List<String>) v;
    }

    public static Map<String, Object> find(List<Map<String, Object>> in, String key, String value) {
        for (Map<String, Object> r : in) {
            if (value != null && value.equals(s(r, key))) return r;
        }
        return null;
    }

    public Map<String, Object> user(String id) {
        return find(users, "user_id", id);
    }

    /** A user by register name (case-insensitive, as the sign digest lower-cases it). */
    public Map<String, Object> userByName(String name) {
        for (Map<String, Object> u : users) {
            if (s(u, "register_name").equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    public Map<String, Object> group(String id) {
        return find(groups, "id", id);
    }
}
