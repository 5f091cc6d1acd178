// Server replacement, the teaching-resource cloud of 授课文件: textbook versions, their chapters and files, downloads.
package stubs.server;

import stubs.server.StubServer.Refused;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.s;

/**
 * The seed's "cloud": textbooks (section, grade, volume, subject and version codes, a name, and chapters whose first
 * one is the book itself), the books each teacher teaches, and files by chapter: course resources for everyone and
 * files a teacher uploaded (upload_by), seen by that teacher only. A file is served under its GBK-escaped name.
 */
public class Cloud {
    private final StubServer server;
    private final Store store;
    private final Map<String, Object> cloud;

    @SuppressWarnings("unchecked")
    private Cloud(StubServer server) {
        this.server = server;
        this.store = server.store;
        cloud = (Map<String, Object>) store.seed.get("cloud");
    }

    static void register(StubServer s) {
        Cloud c = new Cloud(s);
        s.route("/api/query_version", c::versions);
        s.route("/api/bace_content", c::chapters);
        s.route("/api/get_filelist", c::files);
        s.route("/api/do_mutipleplay", req -> c.playFile(req.p("rcode"), null));
        s.route("/api/nplay_file", req -> c.playFile(req.p("ids"), Accounts.named(c.store, req.p("teachernumber"))));
        s.route("/cloud/file/", c::download);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) cloud.get(key);
    }

    /** CourseVersionResult of the teacher: result (how many), curIndex, items with the codes and allVersion. */
    @SuppressWarnings("unchecked")
    private Resp versions(Req req) throws Refused {
        Map<String, Object> u = Accounts.named(store, req.p("username"));
        List<Object> items = new ArrayList<>();
        for (Object code : (List<Object>) ((Map<String, Object>) cloud.get("teaching")).getOrDefault(s(u, "register_name"), new ArrayList<>())) {
            Map<String, Object> b = Store.find(list("books"), "code", String.valueOf(code));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("studyStageCode", s(b, "section"));
            v.put("gradeCode", s(b, "grade"));
            v.put("termCode", s(b, "volume"));
            v.put("subjectCode", s(b, "subject"));
            v.put("versionCode", s(b, "version"));
            v.put("allVersion", s(b, "name"));
            items.add(v);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", items.size());
        m.put("curIndex", 0);
        m.put("items", items);
        return StubServer.json(m);
    }

    /** The chapters of the book with these codes, the book itself first; none for an unknown book. */
    @SuppressWarnings("unchecked")
    private Resp chapters(Req req) {
        for (Map<String, Object> b : list("books")) {
            if (s(b, "section").equals(req.p("section")) && s(b, "grade").equals(req.p("grade")) && s(b, "volume").equals(req.p("volume"))
                    && s(b, "subject").equals(req.p("subject")) && s(b, "version").equals(req.p("versions"))) {
                List<Object> out = new ArrayList<>();
                out.add(chapter(s(b, "code"), s(b, "name")));
                for (Object c : (List<Object>) b.get("chapters")) out.add(c);
                return StubServer.json(out);
            }
        }
        return StubServer.json(new ArrayList<>());
    }

    private static Map<String, Object> chapter(String code, String name) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("code", code);
        c.put("name", name);
        return c;
    }

    /** One page (pagesize, pageindex from 1) of the chapter's course resources and the teacher's own uploads. */
    private Resp files(Req req) throws Refused {
        Map<String, Object> u = Accounts.named(store, req.p("teachernumber"));
        int size = Integer.parseInt(req.p("pagesize")), from = (Integer.parseInt(req.p("pageindex")) - 1) * size;
        List<Object> items = new ArrayList<>();
        int n = 0;
        for (Map<String, Object> f : list("files")) {
            if (!s(f, "kscode").equals(req.p("kscode")) || f.containsKey("upload_by") && !s(f, "upload_by").equals(s(u, "register_name"))) {
                continue;
            }
            if (n++ >= from && items.size() < size) items.add(fileInfo(f, null));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", items);
        return StubServer.json(m);
    }

    private Map<String, Object> fileInfo(Map<String, Object> f, String path) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rcode", s(f, "rcode"));
        m.put("fileName", s(f, "name"));
        m.put("fileFormat", s(f, "name").substring(s(f, "name").lastIndexOf('.') + 1));
        m.put("filesize", s(f, "content").getBytes(StandardCharsets.UTF_8).length);
        m.put("uploadType", f.containsKey("upload_by"));
        if (path != null) m.put("filePath", path);
        return m;
    }

    /** The address of a course resource (owner null) or of a file the owner uploaded. */
    private Resp playFile(String rcode, Map<String, Object> owner) throws Exception {
        Map<String, Object> f = Store.find(list("files"), "rcode", rcode);
        if (f == null || f.containsKey("upload_by") != (owner != null) || owner != null && !s(f, "upload_by").equals(s(owner, "register_name"))) {
            throw new Refused("404", "文件不存在");
        }
        String name = URLEncoder.encode(s(f, "name"), "GBK").replace("+", "%20");
        return StubServer.json(fileInfo(f, server.base() + "/cloud/file/" + name + "?rcode=" + rcode));
    }

    private Resp download(Req req) {
        Map<String, Object> f = Store.find(list("files"), "rcode", req.p("rcode"));
        if (f == null) return StubServer.error(404, StubServer.status("404", "文件不存在"));
        return new Resp(200, s(f, "content"), "application/octet-stream");
    }
}
