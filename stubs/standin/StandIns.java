// Starts every server stand-in in this JVM: chat, IPTV with the geocode reply, the version check, sign-in, SMS and ads.
package standin;

import java.io.IOException;

public class StandIns {
    public static void startAll() throws IOException {
        ChatServer.start();
        IptvServer.start();
        VersionServer.start();
        AccountServer.start();
        SmsGateway.start();
        AdServer.start();
    }
}
