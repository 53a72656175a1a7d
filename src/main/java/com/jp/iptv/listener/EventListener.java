/*
 * Callbacks that report an operation's success, failure or offline state, a login with its
 * credentials, and backSuccess or backError results tagged with a comeFrom string.
 */
package com.jp.iptv.listener;

public interface EventListener {
    void success();

    void fail();

    void offLine();

    void loginSuccess(String loginName, String pwd);

    void backSuccess(String comeFrom);

    void backError(String comeFrom);
}
