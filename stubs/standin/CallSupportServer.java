// Stand-in for the call service's HTTPS endpoints on logs.example and auth.example (port 443): the log upload
// (/onduty/collectlog.php) and the authorization check (/home/spa/xspa.php), with the certificate in stubs/standin/https.p12.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CallSupportServer {
    private static final List<Map<String, String>> logs = new ArrayList<>();
    private static HttpsServer server;

    /** Starts the server (once per JVM) on port 443 of logs.example's address in stubs/hosts (auth.example shares it). */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(System.getProperty("stubs.dir", "stubs"), "standin", "https.p12").toFile())) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // sets up the JDK's TLS tables now: they fail once Robolectric puts Conscrypt first
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("logs.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/onduty/collectlog.php", CallSupportServer::collectlog);
        server.createContext("/home/spa/xspa.php", ex -> reply(ex, "1"));
        server.start();
    }

    /** The logs uploaded, oldest first: each with u (the P2P user), o (the 070 user) and d (the log). */
    public static synchronized List<Map<String, String>> logs() {
        return new ArrayList<>(logs);
    }

    private static void collectlog(HttpExchange ex) throws IOException {
        Map<String, String> p = IptvServer.params(ex);
        synchronized (CallSupportServer.class) {
            logs.add(p);
        }
        reply(ex, "Done");
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
