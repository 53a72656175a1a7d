/*
 * Finds devices from UDP announcements on port 10001, tracks them, and sends TCP commands to the
 * one the user picked. run() starts a receiver thread that passes each datagram to addMap. A
 * handler task every five seconds calls removeMap for devices whose deadline has passed. Both
 * paths keep map and deviceList in step and post message 1 so the adapter redraws. All state is
 * static, so every instance shares it. The send methods do nothing until selectIp sets a target,
 * and sendreturn also waits on port 8788 for one reply.
 */
package com.jp.iptv.sender;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TVDonkey {
    /**
     * UDP port the receiver thread binds to hear device announcements.
     */
    private static final int DEFAULT_PORT = 10001;
    /**
     * TCP port TcpReceive listens on for a reply to sendreturn.
     */
    private static final int RETURN_PORT = 8788;
    private static final int Socket_PORT = 8765;

    /**
     * One socket and one packet are reused for every receive; stop() closes the socket to end the
     * receiver loop.
     */
    private static DatagramSocket udpSocket = null;
    private static DatagramPacket udpPacket = null;
    /**
     * Keeps run() from starting twice; stop() or a failed bind clears it, which ends both the
     * receiver loop and the sweep.
     */
    static boolean isRun = false;
    /**
     * Entries are {ip, name} in arrival order and back the adapter; every change holds this list's
     * lock.
     */
    public static ArrayList<String[]> deviceList = new ArrayList<String[]>();
    /**
     * Address of the selected device; empty means none is selected, which makes the send methods
     * do nothing and lets stop() proceed.
     */
    private static String nowip = "";
    /**
     * Progress text from the selected device's announcements, "0/0" when unknown or reset.
     */
    public static String nowVideo = "0/0";
    // The receiver thread adds and the handler thread expires entries.
    private static Map<String, TVDevices> map = new ConcurrentHashMap<String, TVDevices>();
    /**
     * Weak, so the adapter is not kept alive by this class; it is empty until run(), so message 1
     * does nothing before that.
     */
    public static WeakReference<BaseAdapter> wr = new WeakReference<BaseAdapter>(null);

    /**
     * Created when the class loads, so it uses that thread's Looper; message 1 refreshes the
     * adapter on that thread.
     */
    static Handler myHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (wr.get() != null) {
                        wr.get().notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }

    });

    /**
     * Deadlines are last update plus 5 s, checked every 5 s, so a silent device drops out after 5
     * to 10 s: updated at t=0, it is kept by a sweep at t=4 s and removed at t=9 s.
     */
    Runnable checkt = new Runnable() {
        @Override
        public void run() {
            if(isRun) {
                // iterate over a copy, removeMap modifies the map
                for (String k : new ArrayList<String>(map.keySet())) {
                    if(map.get(k).time < System.currentTimeMillis()){
                        removeMap(k);
                    }
                }
                // Rescheduling stops once isRun is false, so stop() ends the sweep at its next
                // run.
                myHandler.postDelayed(checkt,5000);
            }
        }
    };

    /**
     * A call while running is ignored, and so is its adapter.
     */
    public void run(BaseAdapter b) {
        if (!isRun) {
            wr = new WeakReference<BaseAdapter>(b);
            isRun = true;
            new Thread(new Runnable() {
                public void run() {
                    String codeString;
                    byte[] data;
                    // Datagrams longer than 256 bytes are cut to that length.
                    data = new byte[256];
                    try {
                        udpSocket = new DatagramSocket(DEFAULT_PORT);
                        udpPacket = new DatagramPacket(data, data.length);
                    } catch (SocketException e1) {
                        e1.printStackTrace();
                        isRun = false;
                        return;
                    }
                    while (isRun) {
                        try {
                            // When stop() closes the socket, receive throws; the error is ignored
                            // and the loop ends because isRun is then false.
                            udpSocket.receive(udpPacket);
                        } catch (Exception e) {
                        }

                        // The address is null until the first datagram arrives.
                        if(udpPacket.getAddress()!=null) {
                            String quest_ip = udpPacket.getAddress().toString().substring(1);
                            codeString = new String(data, 0, udpPacket.getLength());
                            addMap(quest_ip, codeString);
                        }
                    }
                }
            }).start();
            // The first expiry sweep runs 5 s after start.
            myHandler.postDelayed(checkt,5000);
        }
    }

    /**
     * The ip is passed to sendStop, which keeps its own copy, so clearing nowip right after does
     * not cancel the stop command "4".
     */
    public void deleteIp() {
        if (nowip.length() > 0) {
            sendStop(nowip);
        }
        nowip = "";
    }

    public String getSelectIp() {
        return nowip;
    }

    public void selectIp(String ip) {
        nowip = ip;
    }

    public static void setVideo(String v) {
        nowVideo = v;
    }

    /**
     * Does nothing while a device is selected, so call deleteIp first.
     */
    public void stop() {
        if (nowip.length() == 0) {
            isRun = false;
            if (udpSocket != null) {
                udpSocket.close();
            }
            map.clear();
            deviceList.clear();
            setVideo("0/0");
        }
    }

    public int getSize() {
        return deviceList.size();
    }

    public static void addMap(String key, String value) {
        // Payload is "name,progress". "Room,3/10" gives name "Room" and, from the selected ip
        // only, nowVideo "3/10". A missing second field resets nowVideo to "0/0".
        String name = value.split(",")[0];
        try {
            // Only the selected device updates the progress.
            if (nowip.equals(key)){
                setVideo(value.split(",")[1]);
            }
        }catch ( IndexOutOfBoundsException e){
            setVideo("0/0");
        }
        TVDevices v = map.get(key);
        // After stop(), late datagrams no longer touch the map or list, though the progress above
        // is still updated.
        if(isRun) {
            if (v == null) {
                // A new device gets a deadline 5 s from now.
                map.put(key, new TVDevices(key ,name));
                synchronized (deviceList) {
                    String[] d = {key, name};
                    deviceList.add(d);
                    // Asks the handler thread to refresh the adapter.
                    myHandler.sendEmptyMessage(1);
                }
            } else {
                // Each announcement pushes the deadline 5 s forward, even when nothing else
                // changed.
                v.updatetime();
                // A rename edits the list entry in place and refreshes only the first matching
                // entry.
                if (!v.name.equals(name)) {
                    v.name=name;
                    map.put(key, v);
                    synchronized (deviceList) {
                        int siz = deviceList.size();
                        for(int i = 0;i<siz;i++) {
                            if (deviceList.get(i)[0].equals(key)) {
                                deviceList.get(i)[1] = name;
                                myHandler.sendEmptyMessage(1);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the sweep on the handler thread; an unknown key does nothing, and only the first
     * matching list entry is removed.
     */
    public static void removeMap(String key) {
        TVDevices v = map.get(key);
        if (v != null) {
            map.remove(key);
            synchronized (deviceList) {
                int siz = deviceList.size();
                for(int i = 0;i<siz;i++) {
                    if (deviceList.get(i)[0].equals(key)) {
                        deviceList.remove(i);
                        myHandler.sendEmptyMessage(1);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Sends on a new thread and returns at once; nowip is read when that thread runs, not at the
     * call. Connecting waits up to 2 s, and errors are only printed.
     */
    public void send(String m) {
        final String message = m;

        new Thread(new Runnable() {
            public void run() {
                Socket sendSocket = null;

                if (nowip.length() == 0) {
                } else {
                    try {
                        InetAddress serverAddr = InetAddress.getByName(nowip);
                        SocketAddress sc_add = new InetSocketAddress(serverAddr, 8765);
                        sendSocket = new Socket();
                        sendSocket.connect(sc_add, 2000);
                        DataOutputStream out = new DataOutputStream(sendSocket.getOutputStream());
                        // The text is encoded with the platform default charset and written
                        // without a terminator.
                        out.write(message.getBytes());
                        sendSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (sendSocket != null)
                                sendSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Number of accept attempts for a reply, and in tenths of a second its wait (5 s).
     */
    int TcpReceiveTime=5*10;
    /**
     * The reply listener on port 8788 is bound before the message is written. The callback runs
     * on that listener thread, not the main thread.
     */
    public void sendreturn(String m, final sendCallback s) {
        final String message = m;

        new Thread(new Runnable() {
            public void run() {
                Socket sendSocket = null;

                // With nothing selected, no listener starts and the callback is never called.
                if (nowip.length() == 0) {
                } else {
                    try {
                        // The reply listener is bound before the command goes out.
                        Thread t = new Thread(new TcpReceive(s));
                        t.start();
                        // If the lookup or connect fails, the listener started above still waits
                        // out its 5 s and the callback is never called.
                        InetAddress serverAddr = InetAddress.getByName(nowip);
                        SocketAddress sc_add = new InetSocketAddress(serverAddr, 8765);
                        sendSocket = new Socket();
                        sendSocket.connect(sc_add, 2000);
                        DataOutputStream out = new DataOutputStream(sendSocket.getOutputStream());
                        out.write(message.getBytes());
                        sendSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (sendSocket != null)
                                sendSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * The parameter shadows the field, so the address is fixed at the call, not read later.
     */
    private void sendStop(final String nowip) {
        new Thread(new Runnable() {
            public void run() {
                Socket sendSocket = null;

                if (nowip.length() == 0) {
                } else {
                    try {
                        InetAddress serverAddr = InetAddress.getByName(nowip);
                        SocketAddress sc_add = new InetSocketAddress(serverAddr, 8765);
                        sendSocket = new Socket();
                        sendSocket.connect(sc_add, 2000);
                        DataOutputStream out = new DataOutputStream(sendSocket.getOutputStream());
                        out.write(String.valueOf(4).getBytes());
                        sendSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (sendSocket != null)
                                sendSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * get receives the trimmed reply text from the selected device.
     */
    public interface sendCallback {
        void get(String ip);
    }
    /**
     * Sends "0" without waiting for a reply.
     */
    public void ConnectionCheck() {
        send("0");
    }

    private class TcpReceive implements Runnable {
        sendCallback mCallback;
        /**
         * Bound in the constructor, on the sending thread, before the command goes out; null if
         * binding failed, for example while the port is still taken.
         */
        ServerSocket bound;

        public TcpReceive(sendCallback s) {
            this.mCallback = s;
            try {
                bound = new ServerSocket(RETURN_PORT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int time=TcpReceiveTime;
            Socket socket = null;
            ServerSocket ss = null;
            BufferedReader in = null;

            // The first attempt uses the socket bound before the command; accept() waits up to 5 s
            // for the reply. The loop tries again only on another error, such as the port being
            // busy, and stops after the first connection or the wait.
            while (time > 0) {
                try {
                    // The first pass uses the socket bound beforehand. Clearing it means a retry
                    // binds a new one, because the finally block closes this one.
                    ss = bound != null ? bound : new ServerSocket(RETURN_PORT);
                    bound = null;
                    // 50 × 100 = 5000 ms.
                    ss.setSoTimeout(TcpReceiveTime * 100);
                    socket = ss.accept();

                    if (socket != null) {
                        StringBuilder sb = new StringBuilder();

                        in = new BufferedReader(new InputStreamReader(
                                socket.getInputStream()));
                        String tmp;
                        // Reads until the peer closes the connection; lines are joined without
                        // separators, so "a\nb\n" becomes "ab".
                        while ((tmp = in.readLine()) != null) { //接收完毕
                            sb.append(tmp);
                        }

                        String ipString = sb.toString().trim();
                        // Runs on this listener thread, not the main thread.
                        mCallback.get(ipString);
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout ends all attempts.
                    break; // no reply in time
                } catch (IOException e) {
                    // Other errors, such as a failed bind, retry at once with no delay, up to 50
                    // times.
                    e.printStackTrace();
                } finally {
                    // Closing the server socket each pass frees port 8788 for the next attempt or
                    // the next sendreturn.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                        if (ss != null) {
                            ss.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Each pass uses one of the 50 attempts.
                time--;
            }
        }

    }
}
