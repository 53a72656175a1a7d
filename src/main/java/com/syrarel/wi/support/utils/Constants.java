/*
 * Compile-time constants for server hosts and full endpoint addresses. Static final Strings are
 * inlined into the classes that use them, so changing one means recompiling those classes.
 */
package com.syrarel.wi.support.utils;

/**
 * The servers the app talks to.
 */
public class Constants {
    /** Chat TCP server, its PHP scripts and the SIP server: bare host names, the services add the rest. */
    public static final String CHAT_SERVER = "chat-server.example";
    /**
     * REGIST_PHP spells out this host in full rather than building on this constant, so the two
     * must be changed together.
     */
    public static final String HTTP_SERVER = "php-server.example";
    public static final String VOIP_SERVER = "voip-core.example";

    /** Registers a number with the chat server (POST u); the reply starts with "Done". */
    public static final String REGIST_PHP = "http://php-server.example/onduty/regist.php";

    /** The sign-in service, called through GlobalApplication's wist* methods. */
    public static final String LOGIN_CH2U = "http://account.example/wist/login";
    public static final String PRE_REGISTER_CH2U = "http://account.example/wist/smscode";
    public static final String NEW_REGISTER_CH2U = "http://account.example/wist/register";
    public static final String FORGET_PASSWORD = "http://account.example/wist/forgetpwd";

    /** The SMS gateway (POST phone, sms, facID, pas). */
    public static final String SEND_SMS = "http://sms.example/send";
    /** The version check (GET appid); the reply is the newest version code. */
    public static final String CHECK_VERSION = "http://app.example/version";
    /** The ad wall (POST ids, sec, im, ma, uid, brand, model). */
    public static final String GET_AD_WALL = "http://ads.example/adwall";
    /** The ad wall's groups (GET); the reply is {"groups":[{gid, name, icon}...]}. */
    public static final String GET_AD_GROUP = "http://ads.example/adgroups";
}
