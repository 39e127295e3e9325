package uk.co.synorix.ceo.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/** A photo of a PCN, sent under the PCN's back office id. */
public class Photo {
    public long id;
    public long pcnid;
    public int pmp_dbid;
    public String entered;
    private File file;

    public void setPath(String path) {
        file = new File(path);
    }

    /** Sends the picture; true when the back office has stored it. */
    public boolean PostPhoto(Context context) {
        try {
            String res = UserBackOffice.post(UserBackOffice.API + "photos.php?" + UserBackOffice.form("pcn", String.valueOf(pmp_dbid),
                    "name", file.getName(), "entered", String.valueOf(entered)), "image/jpeg", Files.readAllBytes(file.toPath()));
            return !res.isEmpty() && new JSONObject(res).getInt("status") == 1;
        } catch (Exception e) {
            Log.w("Photo", "ERROR:" + e.getMessage());
            return false;
        }
    }
}
