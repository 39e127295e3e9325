/*
 * Plain record of one stored PCN, filled by Database from a pcns row plus its photo count. It
 * leaves in two shapes. toJson() is for upload: the local row id travels as dbid, and driveoff and
 * photocount are left out. toBundle() is for handing the record to another screen.
 */
package uk.co.synorix.ceo.api;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** A PCN stored on the phone. */
public class PCN {
    public long id;
    public String pcnnumber;
    public String vrm;
    public boolean foreign;
    public int siteid;
    public String sitename;
    public int userid;
    public int clientid;
    public String contravention;
    public String car_make;
    public String car_colour;
    public String contradate;
    public String datetime;
    public int driveoff;
    public int photocount;

    /** The PCN as the back office takes it; "" when it cannot be built. */
    public String toJson() {
        try {
            return new JSONObject().put("dbid", id).put("pcnnumber", pcnnumber).put("vrm", vrm).put("foreign", foreign)
                    .put("siteid", siteid).put("sitename", sitename).put("userid", userid).put("clientid", clientid)
                    .put("contravention", contravention).put("car_make", car_make).put("car_colour", car_colour)
                    .put("contradate", contradate).put("datetime", datetime).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** Puts the keys PCNSummary reads for a stored record. */
    public void toBundle(Bundle b) {
        // The row id is narrowed to int to fit this bundle key.
        b.putInt("id", (int) id);
        b.putString("pcnnumber", pcnnumber);
        b.putString("vrm", vrm);
        b.putBoolean("foreign", foreign);
        b.putInt("siteid", siteid);
        b.putString("sitename", sitename);
        b.putInt("userid", userid);
        b.putInt("clientid", clientid);
        b.putString("contravention", contravention);
        b.putString("car_make", car_make);
        b.putString("car_colour", car_colour);
        b.putString("datetime", datetime);
        // photocount is computed by the query that loaded the record, not stored in pcns.
        b.putInt("photocount", photocount);
        b.putInt("driveoff", driveoff);
    }
}
