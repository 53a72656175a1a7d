/*
 * Test helper that acts as a second chat user. Each instance registers an account, opens its own
 * socket on a daemon thread, logs in, and records every command it receives. Commands go out
 * through MyUtil.encryptTCPCmd and arrive as frames ending in a zero byte, which are decoded with
 * MyUtil.decryptTCPCmd. Every "210/" command gets a "220/" reply. await runs Robolectric's main
 * looper while it polls, so the app's UI-thread work can go on while a test waits. closeAll closes
 * every peer created so far.
 */
package com.dorranix.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.dorranix.sdk.network.MyNet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import standin.Accounts;

/** The other user, for the chat tests: a chat client speaking MySocket's protocol, which acknowledges what it receives. */
public class ChatPeer extends Thread {
    /**
     * Static and copy-on-write, so closeAll can walk the list while other peers are still adding
     * themselves.
     */
    private static final List<ChatPeer> peers = new CopyOnWriteArrayList<>();
    /**
     * The connection opens in this field initializer, before the constructor body runs; if it
     * fails, the constructor throws.
     */
    final Socket socket = new Socket("chat-server.example", 80);
    final List<String> got = new CopyOnWriteArrayList<>();
    public final Accounts.Account user;

    public ChatPeer(String number) throws Exception {
        // The second argument is characters 4 to 7 of the number, so "0922000002" gives "0000". A
        // number shorter than 8 characters throws StringIndexOutOfBoundsException.
        user = Accounts.add(number, number.substring(4, 8), "You");
        peers.add(this);
        setDaemon(true);
        // Reading starts before the login goes out. The constructor returns only once a reply
        // holding the peer's hex idx followed by ",ok," has arrived, and otherwise it throws after
        // await's 10 s limit.
        start();
        send("100/" + number + "/" + user.password + "/3/a/32");
        await(() -> received("110/" + hex(user.idx) + ",ok,"));
    }

    /** Closes the peers' connections. */
    public static void closeAll() throws IOException {
        for (ChatPeer p : peers)
            p.socket.close();
        peers.clear();
    }

    @Override
    public void run() {
        // Any IOException, including the one caused by closeAll closing the socket, ends the
        // thread quietly. read() returning -1 also ends the loop.
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Bytes pile up until a zero byte closes a command. The zero is included in what goes
            // to decrypt, and the buffer is reset for the next command.
            for (int c; (c = in.read()) >= 0;) {
                b.write(c);
                if (c != 0)
                    continue;
                String cmd = MyUtil.decryptTCPCmd(b.toByteArray());
                b.reset();
                got.add(cmd);
                // The reply carries the command's second field, the peer's hex idx and the text
                // after the last "/`". For example, "210/7/…/`5" is answered with "220/7/<idx>/5".
                if (cmd.startsWith("210/"))
                    send("220/" + cmd.split("/")[1] + "/" + hex(user.idx) + "/"
                            + cmd.substring(cmd.lastIndexOf("/`") + 2));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Synchronized so that the reader thread's replies and the test's sends never mix their bytes
     * on the stream.
     */
    public synchronized void send(String cmd) throws IOException {
        socket.getOutputStream().write(MyUtil.encryptTCPCmd(cmd));
    }

    /** Sends a text to the user of that idx, as MySocket does (a group's text starts with `[gid]\n). */
    public void text(int to, String text) throws IOException {
        // Idxs travel as lowercase hex, so idx 26 is sent as "1a".
        send("200/" + hex(user.idx) + "/" + hex(to) + "/" + text + "/`0");
    }

    /** The first command received that holds the part, or null. */
    public String received(String part) {
        for (String cmd : got)
            if (cmd.contains(part))
                return cmd;
        return null;
    }

    /**
     * Posts this peer's number and account values along with the number looked up; both numbers
     * are URI-encoded, and the response comes back as doAnyPostHttp returns it.
     */
    String lookUp(String number) {
        return new MyNet(RuntimeEnvironment.getApplication()).doAnyPostHttp(
                "http://php-server.example/onduty/getuserinfo.php",
                "a=" + Uri.encode(user.number) + "&p=" + user.password + "&q=" + Uri.encode(number));
    }

    /** Runs the main looper until the value is there (not null nor false), for up to 10 s. */
    public static <T> T await(Callable<T> value) throws Exception {
        // 200 rounds with 50 ms sleeps make the 10 s limit. Each round first idles the main looper
        // so that posted UI work runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // Boolean.FALSE counts as not there yet, so a condition lambda can simply return a
            // boolean.
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static String hex(int idx) {
        return Integer.toHexString(idx);
    }

    /** The phone's contacts: my friend's number, an unregistered one and a landline. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row's two values go in the caller's projection order, so the projection must
            // name two columns, id first and then number. The numbers use dashes, spaces and an
            // area-code form.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] { 1, "0922-000-002" });
            c.addRow(new Object[] { 2, "0933 000 003" });
            c.addRow(new Object[] { 3, "02-2345-6789" });
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
