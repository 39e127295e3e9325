package uk.co.synorix.ceo.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A note on a PCN, sent under the PCN's back office id. */
public class Note {
    public long id;
    public long pmp_dbid;
    public String note;
    public String entered;

    public String toJson() {
        try {
            return new JSONObject().put("pcnid", pmp_dbid).put("note", note).put("entered", entered).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
