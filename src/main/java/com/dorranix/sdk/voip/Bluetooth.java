/*
 * Routes call audio over Bluetooth SCO through static adapter and AudioManager handles that init()
 * sets; until then enable() does nothing and both checks return false. init() takes the
 * AudioManager from the running DQCallService and swallows any exception.
 */
package com.dorranix.sdk.voip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

public class Bluetooth {
    static BluetoothAdapter ba;
    static AudioManager am;

    public static void init() {
        try {
            // Only the adapter is tested, so if getting the AudioManager threw after the adapter
            // was set, later calls do not retry it.
            if(ba == null) {
                ba = BluetoothAdapter.getDefaultAdapter();
                am = (AudioManager) DQCallService.instance().getSystemService(
                        Context.AUDIO_SERVICE);
            }
        } catch (Exception e) {
        }
    }

    public static void enable(boolean on) {
        if (am != null) {
            if (on) {
                am.startBluetoothSco();
            } else {
                am.stopBluetoothSco();
            }
        }
    }

    // 已配对设备中存在音频类设备时返回 true
    public static boolean isAvailable() {
        if (ba != null && ba.isEnabled()) {
            BluetoothClass cls;
            for (BluetoothDevice bd : ba.getBondedDevices()) {
                // Counts a bonded device as audio if it offers rendering or is a hands-free,
                // car-audio or wearable-headset device.
                if ((cls = bd.getBluetoothClass()) != null
                        && (cls.hasService(BluetoothClass.Service.RENDER) || cls
                        .getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                        || cls.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || cls
                        .getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)
                        )
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static boolean isSupported() {
        // Asks the platform whether SCO audio can run outside a phone call.
        return am == null ? false: am.isBluetoothScoAvailableOffCall();
    }
}
