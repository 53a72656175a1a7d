// Stand-in for the app's version check (Constants.CHECK_VERSION, GET /version?appid=witsmart on app.example): the newest version code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrarel.wi.support.utils.GlobalContext;
import com.syrarel.wi.support.utils.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class VersionServer {
    private static HttpServer server;
    /** The newest version code published; 0: the running app's own (no update). */
    private static volatile int newest;

    /** Starts the server (once per JVM) on port 80 of app.example's address in stubs/hosts. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), 80), 0);
        server.createContext("/version", VersionServer::handle);
        server.start();
    }

    /** Publishes a version code; 0 goes back to the running app's own. */
    public static void publish(int versionCode) {
        newest = versionCode;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 404;
        byte[] b = new byte[0];
        if ("witsmart".equals(IptvServer.params(ex).get("appid"))) {
            status = 200;
            b = String.valueOf(newest != 0 ? newest : Utility.getVersionCode(GlobalContext.getInstance())).getBytes("UTF-8");
        }
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
