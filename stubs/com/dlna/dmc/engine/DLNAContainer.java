// Stand-in for the DLNA engine's DLNAContainer: the renderers found so far and the one chosen to play on.
package com.dlna.dmc.engine;

import org.cybergarage.upnp.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DLNAContainer {
    public interface DeviceChangeListener {
        void onDeviceChange(Device device);
    }

    private static final DLNAContainer INSTANCE = new DLNAContainer();
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private volatile Device selectedDevice;
    private volatile DeviceChangeListener listener;

    public static DLNAContainer getInstance() {
        return INSTANCE;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /** Adds a device not yet known by its UDN, and tells the listener. */
    public void addDevice(Device d) {
        for (Device known : devices)
            if (known.getUDN() != null && known.getUDN().equals(d.getUDN()))
                return;
        devices.add(d);
        fire(d);
    }

    public void removeDevice(Device d) {
        if (devices.remove(d)) {
            if (d == selectedDevice)
                selectedDevice = null;
            fire(d);
        }
    }

    public void clear() {
        devices.clear();
        selectedDevice = null;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Device d) {
        selectedDevice = d;
    }

    public void setDeviceChangeListener(DeviceChangeListener l) {
        listener = l;
    }

    private void fire(Device d) {
        DeviceChangeListener l = listener;
        if (l != null)
            l.onDeviceChange(d);
    }
}
