/*
 * Describes one tab: its tag, title, fragment class and the arguments to build it with. The
 * constructor does not set the fragment field, so it starts as null.
 */
package com.jp.iptv.bean;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo { 	   
    public Fragment fragment;	  
 	public String tag;	   
 	public String title;
 	public Class<?> clss;	   
 	public Bundle args;
 	
 	public TabInfo(String tag, String title, Class<?> clss, Bundle args) {	        
 		this.tag = tag;  	       
 		this.title = title;  	       
 		this.clss = clss;  	       
 		this.args = args;	    
 	}
}
