/*
 * Holds one contravention's text. getContraventionList reads the site's contraventions for the
 * user from Database, sorted by text, opening and closing the database around that single query;
 * toString() returns the text for display.
 */
package uk.co.synorix.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.synorix.ceo.data.Database;

public class Contraventions {
    public String contravention;

    public Contraventions(String contravention) {
        this.contravention = contravention;
    }

    /** The contraventions the user may issue at the site. */
    public static ArrayList<Contraventions> getContraventionList(int userid, int siteid, Context context) {
        Database db = new Database(context);
        ArrayList<Contraventions> list = db.getContraventions(userid, siteid);
        db.close();
        return list;
    }

    @Override
    public String toString() {
        return contravention;
    }
}
