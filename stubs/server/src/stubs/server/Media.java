// Server replacement, media (seed key "media"): the page a paper's QR code leads to, with the paper's sheet and video
// under /media/, and the page of a class's QR code.
package stubs.server;

import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.server.Store.s;

public class Media {
    private final Store store;
    private final List<Map<String, Object>> papers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private Media(Store store) {
        this.store = store;
        Map<String, Object> media = (Map<String, Object>) store.seed.get("media");
        for (Object o : media == null ? new ArrayList<>() : (List<Object>) media.get("papers")) {
            Map<String, Object> p = (Map<String, Object>) o;
            papers.add(p);
            // kept with the uploads: made-up bytes for the sheet (no real document can be had), a playable header for
            // the video
            store.files.put(s(p, "sheet"), ("%PDF-1.4\n% " + s(p, "title") + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8));
            store.files.put(s(p, "video"), mp4(Long.parseLong(s(p, "video_seconds")) * 1000));
        }
    }

    static void register(StubServer s) {
        Media m = new Media(s.store);
        s.route("/media/", m::file);
        s.route("/mxlk/paperIndexfromQRcode.action", m::paper);
        s.route("/qr/class", m::classPage);
    }

    private Resp file(Req req) {
        String name = req.path.substring("/media/".length());
        byte[] b = store.files.get(name);
        if (b == null) return page(404, "文件不存在", "");
        return new Resp(200, b, name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream");
    }

    /** The paper of a paper's QR code: its class, subject and questions, with its sheet and its explanation video. */
    private Resp paper(Req req) {
        Map<String, Object> p = Store.find(papers, "id", req.p("id"));
        if (p == null) return page(404, "试卷不存在", "");
        Map<String, Object> c = Store.find(store.classes, "class_id", s(p, "class_id"));
        return page(200, s(p, "title"), "<p>" + s(c, "name") + " " + s(p, "subject") + "，共" + s(p, "questions") + "题</p>"
                + "<a href=\"/media/" + s(p, "sheet") + "\">试卷</a> <a href=\"/media/" + s(p, "video") + "\">讲解视频</a>");
    }

    /** The page of a class's QR code: the class, its school and its teachers. */
    private Resp classPage(Req req) {
        Map<String, Object> c = Store.find(store.classes, "class_id", req.p("id"));
        if (c == null) return page(404, "班级不存在", "");
        Map<String, Object> school = Store.find(store.schools, "school_id", s(c, "school_id"));
        StringBuilder teachers = new StringBuilder();
        for (Map<String, Object> u : store.users) {
            if ("1".equals(s(u, "type")) && Store.list(u, "class_ids").contains(s(c, "class_id"))) teachers.append(" ").append(s(u, "real_name"));
        }
        return page(200, s(c, "name"), "<p>" + s(school, "name") + "</p><p>老师：" + teachers.toString().trim() + "</p>");
    }

    private static Resp page(int status, String title, String body) {
        return new Resp(status, "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    /** An MP4 of that length with no tracks: ftyp, then moov holding only its mvhd (time scale 1000). */
    private static byte[] mp4(long ms) {
        ByteBuffer b = ByteBuffer.allocate(20 + 8 + 108);
        b.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) ms);
        b.putInt(0x10000).putShort((short) 0x100).putLong(0).putShort((short) 0);
        b.putInt(0x10000).putLong(0).putInt(0).putInt(0x10000).putLong(0).putInt(0).putInt(0x40000000);
        b.putLong(0).putLong(0).putLong(0).putInt(1);
        return b.array();
    }
}
