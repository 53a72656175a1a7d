/*
 * Represents a selectable group, built either from JSON or from plain values. Its chosen flag is
 * kept in the store returned by getSpUtil, under the key "G_" plus the group id. Both constructors
 * load the stored flag, and setChoose updates the field and the store together.
 */
package com.syrarel.wi.bean;

import com.syrarel.wi.support.utils.GlobalContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AdGroup {
    public int gid;
    public String icon;
    public boolean isChoose;
    public String name;

    public AdGroup(JSONObject json) throws JSONException {
        this.gid = json.getInt("gid");
        this.name = json.getString("name");
        this.icon = json.getString("icon");
        getChoose();
    }

    public AdGroup(int gid, String name, String icon) {
        this.gid = gid;
        this.name = name;
        this.icon = icon;
        getChoose();
    }

    /**
     * Reads the flag for the key G_<gid> and writes the same value straight back; for example, gid
     * 7 uses the key G_7.
     */
    private void getChoose() {
        this.isChoose = GlobalContext.getInstance().getSpUtil().getGroupState("G_" + this.gid);
        GlobalContext.getInstance().getSpUtil().setGroupState("G_" + this.gid, this.isChoose);
    }

    public void setChoose(boolean isChoose) {
        this.isChoose = isChoose;
        GlobalContext.getInstance().getSpUtil().setGroupState("G_" + this.gid, this.isChoose);
    }
}
