// Stand-in for the reverse geocode service (maps.googleapis.com /maps/api/geocode/json): the nearest city of a small table.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class GeocodeServer {
    /** City, country code, country, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"Taipei", "TW", "Taiwan", 25.03, 121.56}, {"Kaohsiung", "TW", "Taiwan", 22.63, 120.30},
            {"Tokyo", "JP", "Japan", 35.68, 139.69}, {"Hong Kong", "HK", "Hong Kong", 22.32, 114.17},
            {"Singapore", "SG", "Singapore", 1.35, 103.82}, {"Los Angeles", "US", "United States", 34.05, -118.24},
            {"London", "GB", "United Kingdom", 51.51, -0.13}, {"Sydney", "AU", "Australia", -33.87, 151.21}};
    private static HttpServer server;

    /** Starts the reply (once per JVM) on port 80 of maps.googleapis.com's address in stubs/hosts. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("maps.googleapis.com"), 80), 0);
        server.createContext("/maps/api/geocode/json", GeocodeServer::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject r = new JSONObject();
        JSONArray results = new JSONArray();
        try {
            // Only latlng is read: key, language and the other parameters are ignored, and a
            // request with no key is answered, where the public Geocoding API refuses it with
            // REQUEST_DENIED.
            String[] ll = IptvServer.params(ex).get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            Object[] best = null;
            double bestD = 25; // squared degrees: about 500 km
            for (Object[] p : PLACES) {
                double d = Math.pow(lat - (Double) p[3], 2) + Math.pow(lng - (Double) p[4], 2);
                if (d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
            if (best != null) {
                results.add(result((String) best[0], (String) best[0], "locality"));
                results.add(result((String) best[2], (String) best[1], "country"));
            }
        } catch (RuntimeException e) {
            r.put("error_message", "Invalid request.");
        }
        r.put("results", results);
        r.put("status", results.isEmpty() ? (r.containsKey("error_message") ? "INVALID_REQUEST" : "ZERO_RESULTS") : "OK");
        byte[] b = r.toJSONString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    private static JSONObject result(String longName, String shortName, String type) {
        JSONObject c = new JSONObject();
        c.put("long_name", longName);
        c.put("short_name", shortName);
        c.put("types", new JSONArray(java.util.Collections.singletonList(type)));
        JSONObject res = new JSONObject();
        // A result holds only address_components and types, without the formatted_address,
        // geometry and place_id the public API returns.
        res.put("address_components", new JSONArray(java.util.Collections.singletonList(c)));
        res.put("types", new JSONArray(java.util.Collections.singletonList(type)));
        return res;
    }
}
