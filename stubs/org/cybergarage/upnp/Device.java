// Stand-in for CyberLink UPnP's Device: a UPnP device found by ControlPoint, read from its description.
package org.cybergarage.upnp;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Device {
    final String udn;
    final String friendlyName;
    /** Service type (e.g. "AVTransport") to its control and description URLs. */
    final Map<String, URL[]> services = new HashMap<>();

    Device(String udn, String friendlyName) {
        this.udn = udn;
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUDN() {
        return udn;
    }

    /** The control URL of the service, by its short type ("AVTransport", "RenderingControl"), or null. */
    public URL getControlURL(String type) {
        URL[] u = services.get(type);
        return u == null ? null : u[0];
    }

    /** The service description (SCPD) URL, or null. */
    public URL getSCPDURL(String type) {
        URL[] u = services.get(type);
        return u == null ? null : u[1];
    }
}
