// Stand-in for the SMS gateway (Constants.SEND_SMS, POST /send on sms.example): delivers each text to an outbox.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes phone, sms, facID and pas; only the gateway account the app was given (facID Wistron) may send. The reply
 * is a JSON array of one record: ErrorCode 0 when the text went out, else an error code, and ErrorMSG.
 */
public class SmsGateway {
    private static final Map<String, List<String>> outbox = new HashMap<>();
    private static HttpServer server;

    /** Starts the gateway on port 80 of sms.example's address in stubs/hosts; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("sms.example"), 80), 0);
        server.createContext("/send", SmsGateway::handle);
        server.start();
    }

    /** The texts sent to the phone number, oldest first. */
    public static synchronized List<String> outbox(String phone) {
        List<String> texts = outbox.get(phone);
        return texts == null ? new ArrayList<String>() : new ArrayList<>(texts);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = IptvServer.params(ex);
        String phone = p.getOrDefault("phone", ""), text = p.getOrDefault("sms", "");
        JSONObject r = new JSONObject();
        if (!"Wistron".equals(p.get("facID")) || !"SmsWiStr070".equals(p.get("pas"))) {
            r.put("ErrorCode", 1);
            r.put("ErrorMSG", "wrong account or password");
        } else if (!phone.matches("\\+?[0-9]{8,15}") || text.isEmpty()) {
            r.put("ErrorCode", 2);
            r.put("ErrorMSG", "no number or no text");
        } else {
            synchronized (SmsGateway.class) {
                outbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(text);
            }
            r.put("ErrorCode", 0);
            r.put("ErrorMSG", "sent");
        }
        JSONArray a = new JSONArray();
        a.add(r);
        byte[] b = a.toJSONString().getBytes("UTF-8");
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
