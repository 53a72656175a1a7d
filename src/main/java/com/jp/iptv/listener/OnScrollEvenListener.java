/*
 * Callbacks that report scroll state: scrolling, stopped, or reaching the bottom.
 */
package com.jp.iptv.listener;

public interface OnScrollEvenListener {
    void onScrollStop();

    void onBottom();

    void onScrolling();
}
