/*
 * Holds one channel's data as loaded from the database, and rewrites its stream address to match
 * the quality chosen in the app settings.
 */
package com.jp.iptv.bean;

import com.jp.iptv.GlobalApplication;

public class Channel {

	public String icon=null;
	public int chID=0;
	public String chname=null;
	public String uri=null;
	public String type=null;
	public int sort=0;
	public int favorite=0;
	public boolean isFavorires = false;
	public boolean isFree = false;
	public boolean isActive= true;
	
	
	//根据当前m3u8画质参数配置-ui信息，格式化频道的rtmp地址, 后缀加上-2/-1
		public String getQuilityUrl(){
			// Works on the second-to-last '/' segment of uri, so uri needs at least two segments.
			// The base name is the text after a colon up to the first dot, or else the text before
			// the first '-'. For example, 'ch5-1' becomes 'ch5-2' for choice 2 and stays 'ch5-1'
			// for choice 3.
			String rtmpurl = uri;
			String [] str2=rtmpurl.split("/");	
			String [] strch = str2[str2.length-2].split(":");
			String [] str3;
			if(strch.length > 1){
				str3=strch[1].split("\\.");
			}else{
				str3=str2[str2.length-2].split("-");
			}
			// Choice 1 and any other value return uri unchanged.
			switch(GlobalApplication.getInstance().m3u8QuilityChoose){
				case 1:
					break;
				case 2:					
					rtmpurl=  rtmpurl.replace(str2[str2.length-2], str3[0]+"-2");
					break;
				case 3:
					rtmpurl=  rtmpurl.replace(str2[str2.length-2], str3[0]+"-1");
					break;
				default:
					break;	
			}
			return rtmpurl;
		}
	
}
