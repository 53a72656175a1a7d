// Stand-in for the DLNA engine's MultiPointController: UPnP AVTransport and RenderingControl calls (SOAP over HTTP).
package com.dlna.dmc.engine;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPointController {
    private static final String AVT = "AVTransport", RC = "RenderingControl";

    public boolean play(Device d, String url) {
        return call(d, AVT, "SetAVTransportURI", "CurrentURI", xml(url), "CurrentURIMetaData", "") != null
                && call(d, AVT, "Play", "Speed", "1") != null;
    }

    public boolean pause(Device d) {
        return call(d, AVT, "Pause") != null;
    }

    public boolean stop(Device d) {
        return call(d, AVT, "Stop") != null;
    }

    /** Resumes at the position ("HH:mm:ss") where it paused. */
    public boolean goon(Device d, String pausePosition) {
        seek(d, pausePosition);
        return call(d, AVT, "Play", "Speed", "1") != null;
    }

    public boolean seek(Device d, String target) {
        return call(d, AVT, "Seek", "Unit", "REL_TIME", "Target", target) != null;
    }

    public String getPositionInfo(Device d) {
        return value(call(d, AVT, "GetPositionInfo"), "RelTime");
    }

    public String getMediaDuration(Device d) {
        return value(call(d, AVT, "GetMediaInfo"), "MediaDuration");
    }

    /** The transport state ("PLAYING", "STOPPED", ...), or null when the device doesn't answer. */
    public String getTransportState(Device d) {
        return value(call(d, AVT, "GetTransportInfo"), "CurrentTransportState");
    }

    public int getVoice(Device d) {
        String v = value(call(d, RC, "GetVolume", "Channel", "Master"), "CurrentVolume");
        return v == null ? -1 : Integer.parseInt(v);
    }

    public boolean setVoice(Device d, int volume) {
        return call(d, RC, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume)) != null;
    }

    /** The Volume variable's maximum from the service description; 0 when unknown. */
    public int getMaxVolumeValue(Device d) {
        try {
            String scpd = ControlPoint.fetch(d.getSCPDURL(RC));
            Matcher m = Pattern.compile("<name>Volume</name>.*?<maximum>(\\d+)</maximum>", Pattern.DOTALL).matcher(scpd);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String value(String reply, String name) {
        return reply == null ? null : ControlPoint.tag(reply, name);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Sends the action with InstanceID 0 and the given name/value pairs; the reply body, or null on any failure. */
    static String call(Device d, String service, String action, String... args) {
        if (d == null || d.getControlURL(service) == null)
            return null;
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>");
        for (int i = 0; i + 1 < args.length; i += 2)
            body.append('<').append(args[i]).append('>').append(args[i + 1]).append("</").append(args[i]).append('>');
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        try {
            URL url = d.getControlURL(service);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            if (c.getResponseCode() != 200)
                return null;
            return ControlPoint.read(c);
        } catch (Exception e) {
            return null;
        }
    }
}
