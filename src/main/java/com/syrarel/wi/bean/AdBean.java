/*
 * Copies one ad entry's seven fields out of a JSON object by key.
 */
package com.syrarel.wi.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBean {
    public String shortdesc = "";
    public int subNo = 0;
    public String photo = "";
    public String title = "";
    public int view = 0;
    public String icon = "";
    public String time = "";

    /**
     * Every key is required: getInt and getString throw JSONException when a key is absent or has
     * the wrong type, so a caller gets either a fully filled entry or an exception.
     */
    public AdBean(JSONObject json) throws JSONException {
        this.subNo = json.getInt("subNo");
        this.photo = json.getString("photo");
        this.title = json.getString("title");
        this.shortdesc = json.getString("shortdesc");
        this.view = json.getInt("view");
        this.icon = json.getString("icon");
        this.time = json.getString("time");
    }
}
