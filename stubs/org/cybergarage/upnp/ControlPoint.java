// Stand-in for CyberLink UPnP's ControlPoint: SSDP search for media renderers, to the address the setting ssdp.address names.
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlPoint {
    public static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private volatile boolean stopped;

    /** Sends an M-SEARCH and returns the renderers that answer within waitMs, read from their descriptions. */
    public List<Device> search(int waitMs) {
        Map<String, Device> found = new LinkedHashMap<>();
        String host = System.getProperty("ssdp.address", "239.255.255.250");
        int port = Integer.getInteger("ssdp.port", 1900);
        String req = "M-SEARCH * HTTP/1.1\r\nHOST: " + host + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + RENDERER + "\r\n\r\n";
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = req.getBytes("US-ASCII");
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
            long end = System.currentTimeMillis() + waitMs;
            byte[] buf = new byte[2048];
            while (!stopped) {
                int left = (int) (end - System.currentTimeMillis());
                if (left <= 0)
                    break;
                s.setSoTimeout(left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(p.getData(), 0, p.getLength(), "US-ASCII"), "LOCATION");
                if (location != null && !found.containsKey(location)) {
                    Device d = describe(new URL(location));
                    if (d != null)
                        found.put(location, d);
                }
            }
        } catch (Exception e) {
            System.err.println("ControlPoint search: " + e);
        }
        return new ArrayList<>(found.values());
    }

    public void stop() {
        stopped = true;
    }

    static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name))
                return line.substring(i + 1).trim();
        }
        return null;
    }

    static Device describe(URL location) {
        try {
            String xml = fetch(location);
            Device d = new Device(tag(xml, "UDN"), tag(xml, "friendlyName"));
            Matcher m = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(xml);
            while (m.find()) {
                String type = tag(m.group(1), "serviceType");
                String control = tag(m.group(1), "controlURL");
                String scpd = tag(m.group(1), "SCPDURL");
                if (type != null && control != null) {
                    String[] parts = type.split(":");
                    d.services.put(parts.length > 3 ? parts[3] : type, new URL[]{new URL(location, control),
                            scpd == null ? null : new URL(location, scpd)});
                }
            }
            return d.friendlyName == null ? null : d;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the first element of that name, or null. */
    public static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    public static String fetch(URL url) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        return read(c);
    }

    /** The reply body of the connection, as UTF-8 text. */
    public static String read(java.net.HttpURLConnection c) throws java.io.IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
