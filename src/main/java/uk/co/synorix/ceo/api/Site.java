/*
 * Immutable view of one sites row. Database.getSite and getSites build it, turning the 0/1 columns
 * into the three flags. LoadSite is a shortcut that opens the database, fetches one site by id and
 * closes it again. toString() returns the site name so a list of sites can be shown directly.
 */
package uk.co.synorix.ceo.api;

import android.content.Context;

import uk.co.synorix.ceo.data.Database;

public class Site {
    private final int id;
    private final String sitename;
    private final boolean pcn_by_post;
    private final boolean warnings;
    private final boolean camera;

    public Site(int id, String sitename, boolean pcn_by_post, boolean warnings, boolean camera) {
        this.id = id;
        this.sitename = sitename;
        this.pcn_by_post = pcn_by_post;
        this.warnings = warnings;
        this.camera = camera;
    }

    /** The stored site, or null when it is not on the phone. */
    public static Site LoadSite(int siteid, Context context) {
        Database db = new Database(context);
        Site site = db.getSite(siteid);
        db.close();
        return site;
    }

    public int getId() {
        return id;
    }

    public String getSitename() {
        return sitename;
    }

    public boolean getPcn_by_post() {
        return pcn_by_post;
    }

    public boolean hasWarnings() {
        return warnings;
    }

    public boolean isCameraAllowed() {
        return camera;
    }

    @Override
    public String toString() {
        return sitename;
    }
}
