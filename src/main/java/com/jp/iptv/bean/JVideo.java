/*
 * Holds one video's catalogue data, parsed from a server JSON object or passed between Android
 * components as a Parcel.
 */
package com.jp.iptv.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JVideo implements Parcelable {
		public int vid=0;
		public String title= "";
		public String photo= "";
		public String credits= "";
		public String des= "";
		public long available=0;
		public long expiration=0;
		public int isNew=0;		//0 is old 1 is new
	
		/**
		 * Sets only the id; the text fields stay empty and both times stay 0.
		 */
		public JVideo(int mvid) {
			vid = mvid;
		}

		/**
		 * "vodNo" fills vid and "desc" fills des. Every key except "new" is required, so a missing
		 * one throws JSONException out of the constructor.
		 */
		public JVideo(JSONObject js) throws JSONException{
			vid = js.getInt("vodNo");
			photo = js.getString("photo");
			title = js.getString("title");
			credits = js.getString("credits");
			des = js.getString("desc");
			available = js.getLong("available");
			expiration = js.getLong("expiration");
			// If "new" is missing or not an integer, the video stays marked old (0).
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
	     * The write order must match the Parcel constructor, which reads values back by position.
	     */
	    public void writeToParcel(Parcel dest, int flags) {
    	    dest.writeInt(vid);
    	    dest.writeString(title);
    	    dest.writeString(photo);
    	    dest.writeString(credits);
    	    dest.writeString(des);
    	    dest.writeLong(available);
    	    dest.writeLong(expiration);
    	    dest.writeInt(isNew);
	    }
	    
	    public static final Parcelable.Creator<JVideo> CREATOR = new Parcelable.Creator<JVideo>() {
            public JVideo createFromParcel(Parcel in) {
                return new JVideo(in);
            }

            public JVideo[] newArray(int size) {
                return new JVideo[size];
            }
        };
        
        /**
         * Reads the values in the same order that writeToParcel wrote them.
         */
        JVideo(Parcel p){
        	vid = p.readInt();
        	title = p.readString();
        	photo = p.readString();
        	credits = p.readString();
        	des = p.readString();
        	available = p.readLong();
        	expiration = p.readLong();
        	isNew = p.readInt();
        }
	}
