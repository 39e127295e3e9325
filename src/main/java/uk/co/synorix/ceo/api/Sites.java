/*
 * Static lookup of the user's sites, ordered by name by Database.getSites; it opens and closes the
 * database for that one call.
 */
package uk.co.synorix.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.synorix.ceo.data.Database;

public class Sites {

    /** The user's sites by name. */
    public static ArrayList<Site> getSiteList(int userid, Context context) {
        Database db = new Database(context);
        ArrayList<Site> sites = db.getSites(userid);
        db.close();
        return sites;
    }
}
