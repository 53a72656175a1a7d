// Starts every server stand-in in this JVM: chat, IPTV with the geocode reply, the version check, sign-in, SMS, ads and the call service's log and authorization endpoints.
package standin;

public class StandIns {
    public static void startAll() throws Exception {
        ChatServer.start();
        IptvServer.start();
        VersionServer.start();
        AccountServer.start();
        SmsGateway.start();
        AdServer.start();
        CallSupportServer.start();
    }
}
