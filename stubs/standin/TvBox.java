// Stand-in for the LAN TV box that TVDonkey drives: announces itself on UDP 10001, takes commands on TCP 8765, answers the volume on TCP 8788.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs on tvbox.example's address (stubs/hosts). Every second it sends "name,max/position" to UDP 10001 of this
 * machine (the box's LAN broadcast; a live channel has no length: max 0). Commands, one a connection: "0" keep-alive,
 * "1,ch,sec" play a channel, "2" resume, "3" pause, "4" stop, "5" volume asked (the box connects back to the sender's
 * port 8788 and writes "max/current"), "6,vol" set the volume (0-100), "8,pos" seek. It keeps the channel, the state,
 * the volume and the position; nothing is played.
 */
public class TvBox {
    public static final String NAME = "Bedroom Box";
    private static ServerSocket server;
    private static int channel, volume = 40, position;
    private static String state = "STOPPED";
    private static final List<String> commands = new ArrayList<>();

    /** Starts the box (once per JVM). */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        InetAddress addr = InetAddress.getByName("tvbox.example");
        server = new ServerSocket();
        server.bind(new InetSocketAddress(addr, 8765));
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(addr, 0));
        daemon("TvBox-commands", () -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(2000);
                    if ("5".equals(command(read(s.getInputStream()))))
                        reply(s.getInetAddress());
                } catch (IOException | RuntimeException e) { // a command that is no number is dropped
                    System.err.println("TvBox: " + e);
                }
            }
        });
        daemon("TvBox-announce", () -> {
            while (true) {
                try {
                    byte[] b = (NAME + ",0/" + position()).getBytes("UTF-8");
                    udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 10001));
                    Thread.sleep(1000);
                } catch (Exception e) {
                    System.err.println("TvBox: " + e);
                }
            }
        });
    }

    public static synchronized int channel() {
        return channel;
    }

    /** PLAYING, PAUSED or STOPPED. */
    public static synchronized String state() {
        return state;
    }

    public static synchronized int volume() {
        return volume;
    }

    public static synchronized int position() {
        return position;
    }

    /** The last command taken, or "". */
    public static synchronized String last() {
        return commands.isEmpty() ? "" : commands.get(commands.size() - 1);
    }

    private static synchronized String command(String c) {
        commands.add(c);
        String[] a = c.split(",");
        switch (a[0]) {
        case "1":
            channel = Integer.parseInt(a[1]);
            position = 0;
            state = "PLAYING";
            break;
        case "2":
            if (channel != 0)
                state = "PLAYING";
            break;
        case "3":
            if (channel != 0)
                state = "PAUSED";
            break;
        case "4":
            channel = position = 0;
            state = "STOPPED";
            break;
        case "6":
            volume = Math.max(0, Math.min(100, Integer.parseInt(a[1])));
            break;
        case "8":
            position = Integer.parseInt(a[1]);
            break;
        }
        return a[0];
    }

    /** The phone listens only after its request is sent: tries for up to 3 s. */
    private static void reply(InetAddress phone) {
        for (int i = 0; i < 150; i++) {
            try (Socket s = new Socket(phone, 8788); OutputStream out = s.getOutputStream()) {
                out.write(("100/" + volume()).getBytes("UTF-8"));
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException x) {
                    return;
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8").trim();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
