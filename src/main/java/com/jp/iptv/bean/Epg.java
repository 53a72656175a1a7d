/*
 * Plain data for one guide entry of a channel, stored by DB.
 */
package com.jp.iptv.bean;

public class Epg {

	public int chID=0;
	
	public long startTime=0;
	
	public long endTime=0;

	public int dura = 0;
	
	public String pgname="";
	
}
