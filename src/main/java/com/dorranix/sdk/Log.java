/*
 * Passes messages to android.util.Log under the fixed tag "DQSDK", but each method drops its
 * message unless enableLog(true) has set the shared static flag, which starts false.
 */
package com.dorranix.sdk;

public class Log {
	private static boolean logEnabled = false;
	public static void enableLog(boolean yes)
	{
		logEnabled = yes;
	}
	
	public static void d(String Msg)
	{
		if (logEnabled)
			android.util.Log.d("DQSDK",Msg);
	}

	public static void i(String Msg)
	{
		if (logEnabled)
			android.util.Log.i("DQSDK",Msg);
	}
	
	public static void e(String Msg)
	{
		if (logEnabled)
			android.util.Log.e("DQSDK",Msg);
	}
	
	public static void w(String Msg)
	{
		if (logEnabled)
			android.util.Log.w("DQSDK",Msg);
	}
	
}
