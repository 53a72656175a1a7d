/*
 * Keeps timestamped lines in one shared static string until output() returns it and clears it.
 */
package com.dorranix.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {

	private static String string="";
	public static void d(String Msg)
	{

		// Past 4096 characters the whole buffer is dropped, not trimmed.
		if (string.length()>1024*4)
			string="";
		
		string+=new SimpleDateFormat("HH:mm:ss.S").format(new Date()) + " " + Msg+"\n";
	
	}

	public static void reset()
	{
		string="";
	}
	
	public static String output()
	{
		String s = string;
		string = "";
		return s;
	}
}
