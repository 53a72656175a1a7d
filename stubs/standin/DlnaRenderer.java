// Stand-in for a DLNA media renderer (a TV on the LAN): answers the SSDP search and the AVTransport and RenderingControl calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for M-SEARCH on renderer.example's address (stubs/hosts), port -Dssdp.port, and answers with the location
 * of its description. It keeps the URI, the transport state, the position and the volume (0-100). The position runs
 * with the clock while playing, up to the media's duration, which it reads from an HLS playlist that has an end (a
 * live playlist has none: duration 0). Nothing is decoded or shown.
 */
public class DlnaRenderer {
    public static final String NAME = "Living Room TV";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static HttpServer http;
    private static String uri = "";
    private static String state = "NO_MEDIA_PRESENT";
    private static int duration, volume = 30;
    private static long position, playingSince; // ms; playingSince 0: not playing
    private static final List<String> actions = new ArrayList<>();

    /** Starts the renderer (once per JVM). */
    public static synchronized void start() throws IOException {
        if (http != null)
            return;
        InetAddress addr = InetAddress.getByName("renderer.example");
        http = HttpServer.create(new InetSocketAddress(addr, 49152), 0);
        http.createContext("/", DlnaRenderer::handle);
        http.start();
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(addr, Integer.getInteger("ssdp.port", 1900)));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), "US-ASCII");
                    // Only searches whose text names MediaRenderer or ssdp:all get an answer, and
                    // they get it at once, without the random delay up to MX that UPnP devices
                    // use; a search for upnp:rootdevice or for a service type goes unanswered.
                    if (!msg.startsWith("M-SEARCH") || !(msg.contains("MediaRenderer") || msg.contains("ssdp:all")))
                        continue;
                    // The reply carries no SERVER or DATE header, which UPnP search responses
                    // include, and the socket only answers searches: this stub never announces
                    // itself with NOTIFY messages as a UPnP device does.
                    byte[] b = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                            + "USN: uuid:renderer-1::urn:schemas-upnp-org:device:MediaRenderer:1\r\nLOCATION: http://"
                            + addr.getHostAddress() + ":49152/description.xml\r\n\r\n").getBytes("US-ASCII");
                    ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                } catch (IOException e) {
                    System.err.println("DlnaRenderer: " + e);
                }
            }
        }, "DlnaRenderer-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized String uri() {
        return uri;
    }

    /** PLAYING, PAUSED_PLAYBACK, STOPPED or NO_MEDIA_PRESENT. */
    public static synchronized String state() {
        return state;
    }

    public static synchronized int volume() {
        return volume;
    }

    /** The position in seconds. */
    public static synchronized int position() {
        long ms = position + (playingSince == 0 ? 0 : System.currentTimeMillis() - playingSince);
        return (int) (duration > 0 ? Math.min(ms / 1000, duration) : ms / 1000);
    }

    /** The actions called so far, oldest first. */
    public static synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), reply;
        int status = 200;
        if (path.equals("/description.xml")) {
            reply = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + NAME
                    + "</friendlyName><UDN>uuid:renderer-1</UDN><serviceList>" + service(AVT, "AVTransport") + service(RC, "RenderingControl")
                    + "</serviceList></device></root>";
        } else if (path.equals("/RenderingControl/scpd.xml")) {
            reply = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><serviceStateTable><stateVariable sendEvents=\"no\">"
                    + "<name>Volume</name><dataType>ui2</dataType><allowedValueRange><minimum>0</minimum><maximum>100</maximum>"
                    + "<step>1</step></allowedValueRange></stateVariable></serviceStateTable></scpd>";
        } else if (path.equals("/AVTransport/scpd.xml")) {
            // Neither service description lists any actions, and this one has no state variables
            // either, unlike a UPnP SCPD, which lists both.
            reply = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><serviceStateTable/></scpd>";
        } else if (path.endsWith("/control")) {
            // InstanceID is never read, so every action here acts on the one transport whatever
            // instance is named.
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            action = action.substring(action.indexOf('#') + 1);
            String out;
            try {
                out = control(action, read(ex.getRequestBody()));
            } catch (RuntimeException e) { // an argument that is missing or no number
                out = null;
            }
            if (out == null) {
                status = 500;
                // The fault has no detail element with a UPnPError errorCode and errorDescription,
                // which UPnP control faults carry, so a caller sees only the HTTP 500 and the
                // fault string.
                reply = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>");
            } else {
                String type = path.startsWith("/AVTransport") ? AVT : RC;
                reply = envelope("<u:" + action + "Response xmlns:u=\"" + type + "\">" + out + "</u:" + action + "Response>");
            }
        } else {
            status = 404;
            reply = "";
        }
        byte[] b = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Carries out the action; its out arguments, or null for an action it doesn't know or can't do now. */
    private static String control(String action, String body) {
        String target = arg(body, "CurrentURI");
        int length = action.equals("SetAVTransportURI") ? playlistLength(target) : 0; // read before taking the lock
        synchronized (DlnaRenderer.class) {
            actions.add(action);
            switch (action) {
            case "SetAVTransportURI":
                uri = target;
                duration = length;
                state = "STOPPED";
                position = playingSince = 0;
                return "";
            case "Play":
                if (uri.isEmpty())
                    return null;
                if (playingSince == 0)
                    playingSince = System.currentTimeMillis();
                state = "PLAYING";
                return "";
            case "Pause":
            case "Stop":
                position = action.equals("Stop") ? 0 : position() * 1000L;
                playingSince = 0;
                state = action.equals("Stop") ? "STOPPED" : "PAUSED_PLAYBACK";
                return "";
            case "Seek":
                // The Unit argument is ignored and Target is always read as a time, whereas
                // AVTransport also defines other seek units such as track numbers.
                position = seconds(arg(body, "Target")) * 1000L;
                if (playingSince != 0)
                    playingSince = System.currentTimeMillis();
                return "";
            case "GetPositionInfo":
                // TrackMetaData, RelCount and AbsCount are left out, though a UPnP GetPositionInfo
                // response includes them.
                return "<Track>1</Track><TrackDuration>" + time(duration) + "</TrackDuration><TrackURI>" + xml(uri)
                        + "</TrackURI><RelTime>" + time(position()) + "</RelTime><AbsTime>" + time(position()) + "</AbsTime>";
            case "GetMediaInfo":
                // Only three of the GetMediaInfo out arguments are sent; NextURI, the metadata,
                // PlayMedium, RecordMedium and WriteStatus are missing.
                return "<NrTracks>1</NrTracks><MediaDuration>" + time(duration) + "</MediaDuration><CurrentURI>" + xml(uri) + "</CurrentURI>";
            case "GetTransportInfo":
                // CurrentSpeed, which UPnP GetTransportInfo also returns, is left out.
                return "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>";
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case "SetVolume":
                // The Channel argument is ignored.
                volume = Math.max(0, Math.min(100, Integer.parseInt(arg(body, "DesiredVolume"))));
                return "";
            default:
                return null;
            }
        }
    }

    /** The length in seconds of an HLS playlist that ends (#EXT-X-ENDLIST); 0 for a live one or anything else. */
    private static int playlistLength(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            String list = read(c.getInputStream());
            if (!list.contains("#EXT-X-ENDLIST"))
                return 0;
            double sec = 0;
            Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(list);
            while (m.find())
                sec += Double.parseDouble(m.group(1));
            return (int) sec;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name + "</serviceId><controlURL>/"
                + name + "/control</controlURL><SCPDURL>/" + name + "/scpd.xml</SCPDURL></service>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String time(int sec) {
        return String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    private static int seconds(String hms) {
        int sec = 0;
        for (String part : hms.trim().split(":"))
            sec = sec * 60 + (int) Double.parseDouble(part);
        return sec;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
