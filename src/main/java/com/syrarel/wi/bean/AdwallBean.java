/*
 * Parses one ad wall record: group id, info number, time, the AdBean entries from the "detail"
 * array and an optional first index. It keeps the source JSON so the record can be stored and
 * parsed again later.
 */
package com.syrarel.wi.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdwallBean {
    public int first = 0;
    public int gid = 0;
    public int infoNo = 0;
    public long time = 0;
    public JSONObject myJson = null;
    public ArrayList<AdBean> myDetail = new ArrayList<>();

    public AdwallBean(JSONObject json) throws JSONException {
        this.gid = json.getInt("gid");
        this.infoNo = json.getInt("infoNo");
        this.time = json.getLong("time");
        // If any one detail item is malformed, the whole constructor fails with JSONException.
        JSONArray jsonArray = json.getJSONArray("detail");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject j = jsonArray.getJSONObject(i);
            this.myDetail.add(new AdBean(j));
        }
        // "first" is optional and stored one-based: a value of 3 becomes index 2, and an absent or
        // non-integer key gives 0.
        try {
            this.first = json.getInt("first") - 1;
        } catch (JSONException e) {
            this.first = 0;
        }
        this.myJson = json;
    }
}
