// Stand-in for the sign-in service behind GlobalApplication's wist* calls (/wist/smscode, register, login, forgetpwd on account.example).
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Users are Accounts' members, by the number the app sends (0…). A verification code is issued for a number and
 * taken back by the registration or the password change that names it. Codes and registration codes go out as
 * Util.getSms decodes them: Base64 of the text, the SMS code after 4 characters, the registration code before 8.
 */
public class AccountServer {
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> codes = new HashMap<>();
    private static HttpServer server;

    /** Starts the server on port 80 of account.example's address in stubs/hosts; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("account.example"), 80), 0);
        server.createContext("/wist/", AccountServer::handle);
        server.start();
    }

    /** Stops the server, as when the service is out of reach. */
    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String reply;
        Map<String, String> p = IptvServer.params(ex);
        synchronized (Accounts.class) {
            reply = reply(ex.getRequestURI().getPath().substring(6), p, p.getOrDefault("tel", ""));
        }
        byte[] b = reply == null ? new byte[0] : reply.getBytes("UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    private static String reply(String call, Map<String, String> p, String tel) {
        Accounts.Member m = Accounts.member(tel);
        String pwd = p.getOrDefault("pwd", ""), name = p.getOrDefault("name", ""), mail = p.getOrDefault("mail", "");
        switch (call) {
        case "smscode":
            // f=1: a code to reset a member's password; else a code to register a new number
            if (tel.length() != 10 || ("1".equals(p.get("f")) ? m == null : m != null))
                return "-1";
            String code = digits(6);
            codes.put(tel, code);
            return encode(digits(4) + code);
        case "register":
            if (p.containsKey("sec")) {
                if (m == null || !m.sec.equals(p.get("sec")))
                    return "-1";
                m.password = pwd.isEmpty() ? m.password : pwd;
                m.name = name.isEmpty() ? m.name : name;
                m.mail = mail.isEmpty() ? m.mail : mail;
                return "1";
            }
            if (m != null || pwd.isEmpty() || name.isEmpty() || mail.isEmpty() || !takeCode(tel, p.get("ckc")))
                return "-1";
            return encode(Accounts.addMember(tel, pwd, name, mail, p.get("uid")).sec + digits(8));
        case "login":
            if (tel.isEmpty() || pwd.isEmpty())
                return "-3";
            if (m == null)
                return "-2";
            if (!m.password.equals(pwd))
                return "-1";
            // bound to another install: only a login that insists (f=1) moves it here
            if (m.device != null && !m.device.equals(p.get("uid")) && !"1".equals(p.get("f")))
                return "-4";
            m.device = p.get("uid");
            JSONObject j = new JSONObject();
            j.put("sec", encode(m.sec + digits(8)));
            j.put("name", m.name);
            j.put("mail", m.mail);
            return j.toJSONString();
        case "forgetpwd":
            if (m == null || pwd.isEmpty() || !takeCode(tel, p.get("ckc")))
                return "-1";
            m.password = pwd;
            return "1";
        }
        return null;
    }

    /** Whether the code is the one issued for the number; a right code is used up. */
    private static boolean takeCode(String tel, String code) {
        if (code == null || !code.equals(codes.get(tel)))
            return false;
        codes.remove(tel);
        return true;
    }

    private static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
            b.append(random.nextInt(10));
        return b.toString();
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
