// Stand-in for the ad service on ads.example: the ad wall (Constants.GET_AD_WALL), its groups (GET_AD_GROUP) and their images, from stubs/standin/ads.json and stubs/standin/ads/.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class AdServer {
    private static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs"), "standin");
    private static HttpServer server;
    private static JSONObject data;
    /** The ads served, newest first (a test may add one). */
    public static JSONArray ads;

    /** Starts the server (once per JVM) on port 80 of ads.example's address in stubs/hosts. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        data = JSON.parseObject(new String(Files.readAllBytes(DIR.resolve("ads.json")), "UTF-8"));
        ads = data.getJSONArray("ads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("ads.example"), 80), 0);
        server.createContext("/", AdServer::handle);
        server.start();
    }

    /** Stops the server: the service is down until the next start. */
    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] b = null;
            if (path.equals("/adgroups")) {
                b = new JSONObject().fluentPut("groups", data.getJSONArray("groups")).toJSONString().getBytes("UTF-8");
            } else if (path.equals("/adwall")) {
                b = wall(IptvServer.params(ex).get("ids"));
            } else if (path.startsWith("/img/") && path.indexOf("..") < 0 && Files.isRegularFile(DIR.resolve("ads" + path.substring(4)))) {
                b = Files.readAllBytes(DIR.resolve("ads" + path.substring(4)));
                ex.getResponseHeaders().set("Content-Type", "image/png");
            }
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null || b.length == 0 ? -1 : b.length);
            OutputStream out = ex.getResponseBody();
            out.write(b == null ? new byte[0] : b);
            out.close();
        } finally {
            ex.close();
        }
    }

    /** ids is "device,start,count,gid,gid,...": count ads of those groups from start on; null for a malformed one. */
    private static byte[] wall(String ids) throws IOException {
        String[] p = ids == null ? new String[0] : ids.split(",");
        if (p.length < 3 || !p[1].matches("\\d+") || !p[2].matches("\\d+"))
            return null;
        List<String> groups = Arrays.asList(p).subList(3, p.length);
        int start = Integer.parseInt(p[1]), count = Integer.parseInt(p[2]);
        JSONArray page = new JSONArray();
        synchronized (AdServer.class) {
            for (Object o : ads)
                if (groups.contains(String.valueOf(((JSONObject) o).get("gid"))) && start-- <= 0 && page.size() < count)
                    page.add(o);
        }
        return new JSONObject().fluentPut("ads", page).toJSONString().getBytes("UTF-8");
    }
}
