/*
 * Starts a small HTTP server on a free port before each test and stops it after, so that
 * NetUtil.doPost can be checked against it. The handler stores each request body in body and
 * always replies with two lines, with status 404 for /missing and 200 for any other path. The
 * tests read body to see how doPost encodes its form, and they read its return value to see how it
 * joins the reply lines and how it reports a failed status.
 */
package com.jp.iptv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
    private HttpServer server;
    private String body;
    private String base;

    @Before
    public void startServer() throws Exception {
        // The host is resolved by name, and base is built from the same name, so requests reach
        // this server. Port 0 lets the system pick a free port, which is read back once the server
        // has started.
        InetAddress host = InetAddress.getByName("iptv.example");
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            // The loop reads until read returns 0 or -1, so body holds the whole request before
            // the reply is sent.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            body = b.toString("UTF-8");
            byte[] reply = "first\nsecond\n".getBytes("UTF-8");
            // The declared length must equal reply.length. Only the path chooses the status.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        base = "http://iptv.example:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsEncodedFormAndJoinsReplyLines() {
        String reply = NetUtil.doPost(base + "/iptv/checkme", new String[]{"id", "name"}, new String[]{"7", "a b"}, true);
        // Each pair is URL-encoded, so the space in "a b" becomes +, and each pair ends in &. The
        // fixed app pair comes after the caller's pairs.
        assertEquals("id=7&name=a+b&app=wist&", body);
        assertEquals("firstsecond", reply);
    }

    @Test
    public void postGivesNullForNon200Reply() {
        // With null names and values, only the fixed app pair is posted. A 404 reply makes doPost
        // return null even though the server still sends a body.
        assertNull(NetUtil.doPost(base + "/missing", null, null, true));
        assertEquals("app=wist&", body);
    }
}
