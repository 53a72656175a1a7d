package com.syrarel.wi.support.utils;

import com.dorranix.sdk.Log;

/**
 * The app's log: the SDK's, on while the services run with ShowLog.
 */
public class AppLogger extends Log {
}
