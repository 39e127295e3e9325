/*
 * Carries a stored GPS row; toJson() serialises every field but the row id, and yields "" if
 * JSONObject refuses a value such as a NaN coordinate.
 */
package uk.co.synorix.ceo.api;

import org.json.JSONException;
import org.json.JSONObject;

/** One stored position of the officer. */
public class GPS {
    public long id;
    public int userid;
    public double lat;
    public double lng;
    public String entered;

    public String toJson() {
        try {
            return new JSONObject().put("userid", userid).put("lat", lat).put("lng", lng).put("entered", entered).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
