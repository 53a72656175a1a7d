/*
 * Holds one episode of a video, built from a server JSON object or rebuilt from a Parcel so it can
 * pass between Android components. It also rewrites its playlist address to match the chosen
 * quality.
 */
package com.jp.iptv.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.jp.iptv.GlobalApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Episode implements Parcelable {
		public int eno=0;
		public String title="";
		public int no=0;
		public String uri= "";
		public int isNew=0;		//0 is old 1 is new
		
		public Episode(JSONObject js) throws JSONException {
			eno = js.getInt("eno");
			title = js.getString("title");
			no = js.getInt("no");
			uri = js.getString("url");
			// If the "new" key is missing or not an integer, the episode counts as old (0).
			try{
				isNew = js.getInt("new");
			}catch(JSONException e){
				isNew=0;
			}
		}
		
	    public int describeContents() {
	    	return 0;
	    }

	    /**
	     * The field order here must match the Parcel constructor exactly, since Parcel values are
	     * read back by position.
	     */
	    public void writeToParcel(Parcel dest, int flags) {
    	    dest.writeInt(eno);
    	    dest.writeString(title);
    	    dest.writeInt(no);
    	    dest.writeString(uri);
    	    dest.writeInt(isNew);
	    }
	    
	    public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
            public Episode createFromParcel(Parcel in) {
                return new Episode(in);
            }

            public Episode[] newArray(int size) {
                return new Episode[size];
            }
        };
        
        /**
         * Reads the values in the same order that writeToParcel wrote them.
         */
        Episode(Parcel p){
        	eno = p.readInt();
        	title = p.readString();
        	no = p.readInt();
        	uri = p.readString();
        	isNew = p.readInt();
        }
        
        //根据当前m3u8画质参数配置-ui信息，替换地址最后一段为对应画质的文件名
  		public String getQuilityUrl(){
  			// Replaces the last '/' segment of uri with the file name stored for low, middle or
  			// high quality (choices 1 to 3). For example, '.../ep7/index.m3u8' with choice 2 ends
  			// in m3u8_middle. String.replace swaps every occurrence of that segment text, not only
  			// the last one, and any other choice returns uri unchanged.
  			String rtmpurl = uri;
  			String [] str2=rtmpurl.split("/");	
  			switch(GlobalApplication.getInstance().m3u8QuilityChoose){
  				case 1:
  					rtmpurl=  rtmpurl.replace(str2[str2.length-1], GlobalApplication.getInstance().m3u8_low);
  					break;
  				case 2:					
  					rtmpurl=  rtmpurl.replace(str2[str2.length-1], GlobalApplication.getInstance().m3u8_middle);
  					break;
  				case 3:
  					rtmpurl=  rtmpurl.replace(str2[str2.length-1], GlobalApplication.getInstance().m3u8_high);
  					break;
  				default:
  					break;	
  			}
  			return rtmpurl;
  		}
	}
