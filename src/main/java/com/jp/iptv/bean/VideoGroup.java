/*
 * Plain data for a named group with an icon and an int array of channels.
 */
package com.jp.iptv.bean;

public class VideoGroup {

	public String icon=null;
	public int gid=0;
	public String name=null;
	public int [] channels = null;
	
}
