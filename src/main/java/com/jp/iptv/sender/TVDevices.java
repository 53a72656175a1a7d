/*
 * Holds one device's address and name, plus a deadline five seconds after its last update that
 * callers compare with the clock.
 */
package com.jp.iptv.sender;

public class TVDevices {
    String ip="";
    String name="";
    long time=0;

    public TVDevices(String k, String v) {
        ip=k;
        name=v;
        updatetime();
    }

    public void updatetime(){
        time=System.currentTimeMillis()+5000;
    }
}
