// Stand-in for the IPTV server (/iptv/*, /api/getVideo, stream playlists, the pictures in stubs/standin/iptv/) on iptv/media/channels/vod/tvservice.example, from stubs/standin/iptv.json.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration codes ("sec") are bound to the first device (mac) that uses them; one seen from another device is
 * locked (updatetime -1). A code has paid time only when a test grants it: without it the channel list comes with
 * remain 0 and checkme answers unpaid ("0,..."); once the paid time has run out the list answers expired (updatetime 0).
 * The activation-code check (/iptv/verify) always refuses.
 */
public class IptvServer {
    private static final class Code {
        String mac;
        long paidUntil; // 0: never paid
    }

    private static final Map<String, Code> codes = new HashMap<>();
    private static HttpServer server;
    private static JSONObject data;

    /** Starts the server (once per JVM) on port 80 of iptv.example's address, and the geocode reply. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir", "stubs"), "standin", "iptv.json")), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("iptv.example"), 80), 0);
        server.createContext("/", IptvServer::handle);
        server.start();
        GeocodeServer.start();
    }

    /** A registration code issued to a device (mac, or null to bind on first use), with no paid time. */
    public static synchronized void addCode(String sec, String mac) {
        Code c = codes.computeIfAbsent(sec, k -> new Code());
        c.mac = mac;
    }

    /** Adds paid minutes to the code (a negative value takes time back); only tests call this. */
    public static synchronized void grant(String sec, int minutes) {
        Code c = codes.computeIfAbsent(sec, k -> new Code());
        c.paidUntil = Math.max(c.paidUntil, System.currentTimeMillis()) + minutes * 60000L;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            String[] seg = path.split("/");
            String reply;
            synchronized (IptvServer.class) {
                reply = path.startsWith("/iptv/") || path.equals("/api/getVideo") ? api(path.substring(path.lastIndexOf('/') + 1), p)
                        : seg.length == 4 ? stream(seg[1], seg[2], seg[3]) : null;
            }
            Path img = Paths.get(System.getProperty("stubs.dir", "stubs"), "standin", "iptv", seg[seg.length - 1]);
            boolean image = seg.length == 3 && seg[1].equals("img") && Files.isRegularFile(img);
            byte[] b = image ? Files.readAllBytes(img) : reply == null ? new byte[0] : reply.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", image ? "image/png" : reply != null && reply.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(reply == null && !image ? 404 : 200, b.length == 0 ? -1 : b.length);
            OutputStream out = ex.getResponseBody();
            out.write(b);
            out.close();
        } finally {
            ex.close();
        }
    }

    private static String api(String call, Map<String, String> p) {
        String sec = p.getOrDefault("sec", "");
        Code code = codes.get(sec);
        switch (call) {
        case "channelList":
            return channelList(code, p.getOrDefault("mc", ""));
        case "getVideoGroup":
            JSONObject g = new JSONObject();
            g.put("cupdate", data.get("cupdate"));
            g.put("vupdate", data.get("vupdate"));
            g.put("cgroup", data.get("cgroup"));
            g.put("vgroup", data.get("vgroup"));
            return g.toJSONString();
        case "checkme":
            return checkme(sec, code, p.getOrDefault("ma", ""), p.get("ch"));
        case "liveEPG":
            return epg(p.getOrDefault("ver", "0"));
        case "advideos":
            JSONObject a = new JSONObject();
            a.put("ads", data.get("ads"));
            return a.toJSONString();
        case "getVideo":
            JSONObject v = video(p.getOrDefault("no", ""));
            if (v == null)
                return "-1";
            v = (JSONObject) v.clone();
            v.put("videos", v.remove("episodes"));
            return v.toJSONString();
        case "getGroupVideos":
            return groupVideos(p.getOrDefault("ids", "").split(",", -1));
        case "verify":
            return "0";
        case "register":
            return code == null ? "-1" : "{\"url\":\"http://iptv.example/iptv/checkUserData\"}";
        case "checkTime":
            return page(code == null ? "Not registered." : "Time left: " + remain(code) + " minutes.");
        case "checkUserData":
            return page(code == null ? "Not registered." : "Registration code " + sec + (code.mac == null ? "" : ", on device " + code.mac) + ".");
        case "bulletin":
            return page(data.getString("bulletin"));
        case "interactive":
            JSONObject ch = channel(p.getOrDefault("ch", ""));
            return "<html><body><script>location.href='iptv:" + (ch != null && ch.containsKey("event") ? ch.getString("event") : "hidden")
                    + "';</script></body></html>";
        default:
            return null;
        }
    }

    private static String channelList(Code code, String mac) {
        JSONObject r = new JSONObject();
        r.put("remain", 0);
        r.put("msg", "");
        r.put("chs", new JSONArray());
        if (code != null && code.mac == null)
            code.mac = mac;
        if (code != null && !code.mac.equals(mac)) {
            r.put("updatetime", -1);
            r.put("msg", "This registration code is in use on another device.");
        } else if (code != null && code.paidUntil != 0 && code.paidUntil <= System.currentTimeMillis()) {
            r.put("updatetime", 0);
            r.put("msg", "Your subscription has expired.");
        } else {
            r.put("updatetime", data.get("version"));
            r.put("remain", code == null ? 0 : remain(code));
            JSONArray chs = new JSONArray();
            for (Object o : data.getJSONArray("channels")) {
                JSONObject c = (JSONObject) ((JSONObject) o).clone();
                c.remove("event");
                chs.add(c);
            }
            r.put("chs", chs);
        }
        return r.toJSONString();
    }

    private static String checkme(String sec, Code code, String mac, String ch) {
        if (sec.isEmpty())
            return "0,Register to watch.";
        if (code == null || (code.mac != null && !code.mac.equals(mac)))
            return "-1,This registration code is not valid on this device.";
        long remain = remain(code);
        if (remain <= 0)
            return "0,No viewing time left. Please buy more time.";
        JSONObject c = ch == null ? null : channel(ch);
        return "1," + remain + (c != null && c.getIntValue("active") == 2 ? ",2" : "");
    }

    /** Whole minutes of paid time left, rounded up. */
    private static long remain(Code c) {
        long ms = c.paidUntil - System.currentTimeMillis();
        return ms <= 0 ? 0 : (ms + 59999) / 60000;
    }

    /** The guide for today and tomorrow: each channel's programmes in turn from midnight; "1" when ver is current. */
    private static String epg(String ver) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd"), time = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        String current = day.format(start.getTime()) + data.getString("version");
        if (current.equals(ver))
            return "1";
        JSONArray epgs = new JSONArray();
        JSONObject guide = data.getJSONObject("guide");
        for (String ch : guide.keySet()) {
            JSONArray list = guide.getJSONArray(ch);
            Calendar t = (Calendar) start.clone();
            for (int i = 0; t.getTimeInMillis() - start.getTimeInMillis() < 2 * 86400000L; i++) {
                JSONArray prog = list.getJSONArray(i % list.size());
                JSONObject e = new JSONObject();
                e.put("ch", Integer.parseInt(ch));
                e.put("st", Long.parseLong(time.format(t.getTime())));
                t.add(Calendar.MINUTE, prog.getIntValue(1));
                e.put("et", Long.parseLong(time.format(t.getTime())));
                e.put("dura", prog.getIntValue(1));
                e.put("pgname", prog.getString(0));
                epgs.add(e);
            }
        }
        JSONObject r = new JSONObject();
        r.put("ver", current);
        r.put("epgs", epgs);
        return r.toJSONString();
    }

    /** ids = "sec,imei,gid,start,num": that page of the group's videos. */
    private static String groupVideos(String[] ids) {
        if (ids.length < 5)
            return "";
        int gid = Integer.parseInt(ids[2]), start = Integer.parseInt(ids[3]), num = Integer.parseInt(ids[4]);
        JSONArray all = new JSONArray();
        for (Object o : data.getJSONArray("videos")) {
            if (((JSONObject) o).getIntValue("gid") == gid) {
                JSONObject v = (JSONObject) ((JSONObject) o).clone();
                v.remove("episodes");
                all.add(v);
            }
        }
        JSONObject r = new JSONObject();
        r.put("videos", new JSONArray(all.subList(Math.min(start, all.size()), Math.min(start + num, all.size()))));
        r.put("lastPage", start + num >= all.size() ? 1 : 0);
        return r.toJSONString();
    }

    /** A playlist for a known stream: /live/chN-q/index.m3u8, /ads/N/index.m3u8, /vod/EPISODE/quality.m3u8. */
    private static String stream(String kind, String name, String file) {
        boolean known = false;
        if (kind.equals("live") && file.equals("index.m3u8")) {
            for (Object o : data.getJSONArray("channels"))
                known |= ((JSONObject) o).getString("src").contains("/" + name.split("-")[0] + "-");
        } else if (kind.equals("ads") && file.equals("index.m3u8")) {
            for (Object o : data.getJSONArray("ads"))
                known |= name.equals(((JSONObject) o).getString("no"));
        } else if (kind.equals("vod") && file.matches("(low|middle|high)\\.m3u8")) {
            for (Object v : data.getJSONArray("videos"))
                for (Object e : ((JSONObject) v).getJSONArray("episodes"))
                    known |= name.equals(((JSONObject) e).getString("no"));
        }
        if (!known)
            return null;
        long seq = System.currentTimeMillis() / 10000;
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n#EXTINF:10.0,\nseg" + seq + ".ts\n"
                + (kind.equals("live") ? "" : "#EXT-X-ENDLIST\n");
    }

    private static JSONObject channel(String ch) {
        for (Object o : data.getJSONArray("channels"))
            if (ch.equals(((JSONObject) o).getString("ch")))
                return (JSONObject) o;
        return null;
    }

    private static JSONObject video(String no) {
        for (Object o : data.getJSONArray("videos"))
            if (no.equals(((JSONObject) o).getString("vodNo")))
                return (JSONObject) o;
        return null;
    }

    private static String page(String text) {
        return "<html><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
    }

    /** The query and form parameters (keys as sent, values URL-decoded). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : ((q == null ? "" : q) + "&" + b.toString("UTF-8")).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return p;
    }
}
