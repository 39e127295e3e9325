/*
 * Every query goes through list(), which binds arguments as strings, maps each cursor row with a
 * Row function and closes the cursor; update() and set() do the writes. saveUpdate replaces the
 * reference data wholesale from the back office reply. PCNs, notes, photos, observations and GPS
 * rows are inserted locally, read back later by the getUnsent methods, and flagged once sent. A
 * PCN gets its pmp_dbid from PCN_Uploaded. Its notes, photos and observations stay unsent until
 * then, because their queries join to the PCN and require that id.
 */
package uk.co.synorix.ceo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.synorix.ceo.api.Contraventions;
import uk.co.synorix.ceo.api.DriveOff;
import uk.co.synorix.ceo.api.GPS;
import uk.co.synorix.ceo.api.Note;
import uk.co.synorix.ceo.api.Observed;
import uk.co.synorix.ceo.api.PCN;
import uk.co.synorix.ceo.api.Photo;
import uk.co.synorix.ceo.api.Site;
import uk.co.synorix.ceo.exceptions.PCNRangeNotFound;
import uk.co.synorix.ceo.exceptions.UserNotFound;

/**
 * The phone's own store: users, their sites, contraventions and PCN range from the back office,
 * and the PCNs, notes, photos, observations, GPS fixes and error rows waiting to be sent. Every
 * method opens the database itself, so an instance can still be used after close().
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "ceo.db";
    /**
     * Schema version handed to SQLiteOpenHelper; onCreate builds this version's tables on a fresh
     * install.
     */
    private static final int VERSION = 1;

    // Rows whose PCN has no server id yet wait for a later run.
    private static final String WITH_SERVER_PCN =
            " JOIN pcns p ON p.id=x.pcnid WHERE x.uploaded=0 AND p.pmp_dbid IS NOT NULL AND (CAST(? AS INTEGER)=0 OR x.pcnid=?)";

    public Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // data_updated starts at 0 and saveUpdate sets it to 1; the password column is what
        // getUser(username, password) matches against.
        db.execSQL("CREATE TABLE users (userid INTEGER PRIMARY KEY, username TEXT, password TEXT, clientid INTEGER, name TEXT, clientname TEXT, printer_user INTEGER, printer TEXT, data_updated INTEGER DEFAULT 0)");
        // sites and contraventions have no key and hold one row per site per user, so the same
        // siteid can appear for several users.
        db.execSQL("CREATE TABLE sites (siteid INTEGER, userid INTEGER, sitename TEXT, pcn_by_post INTEGER, warnings INTEGER, camera INTEGER)");
        db.execSQL("CREATE TABLE contraventions (siteid INTEGER, userid INTEGER, contravention TEXT)");
        // One number range per user: next is the number to hand out, last the final number in the
        // range.
        db.execSQL("CREATE TABLE pcnrange (userid INTEGER PRIMARY KEY, next INTEGER, last INTEGER)");
        // pmp_dbid stays null until the back office has accepted the PCN; driveoff is 0 for none,
        // 1 when reported and 2 when sent.
        db.execSQL("CREATE TABLE pcns (id INTEGER PRIMARY KEY AUTOINCREMENT, pcnnumber TEXT, vrm TEXT, foreign_vrm INTEGER, siteid INTEGER, sitename TEXT, userid INTEGER, clientid INTEGER, contravention TEXT, car_make TEXT, car_colour TEXT, contradate TEXT, datetime TEXT, driveoff INTEGER DEFAULT 0, pmp_dbid INTEGER)");
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, pcnid INTEGER, note TEXT, entered TEXT, uploaded INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY AUTOINCREMENT, pcnid INTEGER, path TEXT, entered TEXT, uploaded INTEGER DEFAULT 0)");
        // pcnid is null while the observation is open; addPCN sets it when a PCN is issued for the
        // same vehicle at the site.
        db.execSQL("CREATE TABLE observed (id INTEGER PRIMARY KEY AUTOINCREMENT, siteid INTEGER, vrm TEXT, observed TEXT, observed_last TEXT, photo TEXT, pcnid INTEGER, uploaded INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE gps (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, lng REAL, lat REAL, entered TEXT, uploaded INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE errors (id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER, method TEXT, message TEXT, entered TEXT, sent INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE whitelist (id INTEGER PRIMARY KEY AUTOINCREMENT, vrm TEXT, siteid INTEGER, details TEXT, entered TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private interface Row<T> {
        T read(Cursor c);
    }

    /**
     * Turns every bind argument into its string form, for example 42 becomes "42", since rawQuery
     * and update bind only strings.
     */
    private static String[] strings(Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        return a;
    }

    /**
     * Runs a query and maps each row in order; an empty result gives an empty list, never null.
     */
    private <T> ArrayList<T> list(String sql, Row<T> row, Object... args) {
        ArrayList<T> out = new ArrayList<T>();
        Cursor c = getReadableDatabase().rawQuery(sql, strings(args));
        while (c.moveToNext()) out.add(row.read(c));
        c.close();
        return out;
    }

    private static String s(Cursor c, String col) {
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    private static int i(Cursor c, String col) {
        return c.getInt(c.getColumnIndexOrThrow(col));
    }

    private static long l(Cursor c, String col) {
        return c.getLong(c.getColumnIndexOrThrow(col));
    }

    private static String now() {
        // Timestamp format shared by every entered and observed column, which also sorts correctly
        // as text.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
    }

    /** The number of rows changed. */
    private int update(String table, ContentValues v, String where, Object... args) {
        // Returning the count lets callers fall back to an insert when no row matched.
        return getWritableDatabase().update(table, v, where, strings(args));
    }

    private void set(String table, String column, Object value, long id) {
        // Table and column names are spliced into the SQL text, so only the fixed names used in
        // this class are passed here.
        getWritableDatabase().execSQL("UPDATE " + table + " SET " + column + "=? WHERE id=?", new Object[]{value, id});
    }

    // Users

    private static User user(Cursor c) {
        // Integer flags read as true only when they are exactly 1.
        return new User(i(c, "userid"), s(c, "username"), i(c, "clientid"), s(c, "name"), s(c, "clientname"),
                i(c, "printer_user") == 1, s(c, "printer"), i(c, "data_updated") == 1);
    }

    public User getUser(int userid) throws UserNotFound {
        // userid is the table's primary key, so at most one row comes back.
        ArrayList<User> u = list("SELECT * FROM users WHERE userid=?", Database::user, userid);
        if (u.isEmpty()) throw new UserNotFound("User " + userid + " not found");
        return u.get(0);
    }

    public User getUser(String username, String password) throws UserNotFound {
        ArrayList<User> u = list("SELECT * FROM users WHERE username=? AND password=?", Database::user, username, password);
        if (u.isEmpty()) throw new UserNotFound("User " + username + " not found");
        return u.get(0);
    }

    /** Keeps the user's data_updated flag when the user is saved again. */
    public void saveUser(User u, String password) {
        ContentValues v = new ContentValues();
        v.put("userid", u.getUserid());
        v.put("username", u.getUsername());
        v.put("password", password);
        v.put("clientid", u.getClientid());
        v.put("name", u.getName());
        v.put("clientname", u.getClientname());
        v.put("printer_user", u.getPrinter_user() ? 1 : 0);
        v.put("printer", u.getPrinter());
        // Updates first and inserts only when no row matched; a new row gets data_updated 0 from
        // the column default.
        if (update("users", v, "userid=?", u.getUserid()) == 0)
            getWritableDatabase().insert("users", null, v);
    }

    /** The PCNs this user has stored today. */
    public int User_LoadedToday(User user) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
        // Counts rows whose contradate starts with today's yyyy-MM-dd, which relies on contradate
        // being stored in that format; COUNT always returns one row, so get(0) always has a value.
        return list("SELECT COUNT(*) FROM pcns WHERE userid=? AND contradate LIKE ?", c -> c.getInt(0),
                user.getUserid(), today + "%").get(0);
    }

    /**
     * Replaces the user's sites, contraventions and PCN range with those of the back office's
     * reply, and marks the user's data updated.
     */
    public void saveUpdate(int userid, JSONObject reply) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        String[] uid = {String.valueOf(userid)};
        // All deletes and inserts run in one transaction. If a required JSON key is missing, the
        // exception skips setTransactionSuccessful, and endTransaction rolls everything back,
        // leaving the old data in place.
        db.beginTransaction();
        try {
            db.delete("sites", "userid=?", uid);
            db.delete("contraventions", "userid=?", uid);
            db.delete("pcnrange", "userid=?", uid);
            JSONArray sites = reply.getJSONArray("sites");
            for (int n = 0; n < sites.length(); n++) {
                JSONObject s = sites.getJSONObject(n);
                ContentValues v = new ContentValues();
                v.put("siteid", s.getInt("siteid"));
                v.put("userid", userid);
                v.put("sitename", s.getString("sitename"));
                // optInt gives 0 for a missing flag, so a site without it has that flag off.
                v.put("pcn_by_post", s.optInt("pcn_by_post"));
                v.put("warnings", s.optInt("warnings"));
                v.put("camera", s.optInt("camera"));
                db.insert("sites", null, v);
            }
            JSONArray contraventions = reply.getJSONArray("contraventions");
            for (int n = 0; n < contraventions.length(); n++) {
                JSONObject s = contraventions.getJSONObject(n);
                ContentValues v = new ContentValues();
                v.put("siteid", s.getInt("siteid"));
                v.put("userid", userid);
                v.put("contravention", s.getString("contravention"));
                db.insert("contraventions", null, v);
            }
            // pcnrange is optional; without it the user's range stays deleted and getPCNNumber
            // will throw.
            JSONObject range = reply.optJSONObject("pcnrange");
            if (range != null) {
                ContentValues v = new ContentValues();
                v.put("userid", userid);
                v.put("next", range.getInt("next"));
                // The reply's end value is stored in the last column.
                v.put("last", range.getInt("end"));
                db.insert("pcnrange", null, v);
            }
            ContentValues v = new ContentValues();
            v.put("data_updated", 1);
            db.update("users", v, "userid=?", uid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Sites and contraventions

    private static Site site(Cursor c) {
        return new Site(i(c, "siteid"), s(c, "sitename"), i(c, "pcn_by_post") == 1, i(c, "warnings") == 1, i(c, "camera") == 1);
    }

    public ArrayList<Site> getSites(int userid) {
        return list("SELECT * FROM sites WHERE userid=? ORDER BY sitename", Database::site, userid);
    }

    /** The site, or null when no user has it. */
    public Site getSite(int siteid) {
        // LIMIT 1 because the same site may be stored once per user; the first matching row
        // supplies the flags.
        ArrayList<Site> s = list("SELECT * FROM sites WHERE siteid=? LIMIT 1", Database::site, siteid);
        return s.isEmpty() ? null : s.get(0);
    }

    public ArrayList<Contraventions> getContraventions(int userid, int siteid) {
        return list("SELECT contravention FROM contraventions WHERE userid=? AND siteid=? ORDER BY contravention",
                c -> new Contraventions(c.getString(0)), userid, siteid);
    }

    // PCN numbers

    /** The next unused number of the user's range. */
    public int getPCNNumber(int userid) throws PCNRangeNotFound {
        // Ranges with next past last are filtered out. With next 1000 and last 1002 this returns
        // 1000; after 1002 is used, next is 1003 and the query returns nothing.
        ArrayList<Integer> n = list("SELECT next FROM pcnrange WHERE userid=? AND next<=last", c -> c.getInt(0), userid);
        // Also thrown when saveUpdate stored no range for the user.
        if (n.isEmpty()) throw new PCNRangeNotFound("No PCN numbers left for user " + userid);
        return n.get(0);
    }

    public void updatePCNNumber(int userid, int used) {
        ContentValues v = new ContentValues();
        // Sets next to one past the number just used, so passing the value from getPCNNumber
        // advances the range by exactly one.
        v.put("next", used + 1);
        update("pcnrange", v, "userid=?", userid);
    }

    // PCNs

    public long addPCN(Bundle pcn, ArrayList<String> photos, String note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("pcnnumber", pcn.getString("pcnnumber"));
        v.put("vrm", pcn.getString("vrm"));
        v.put("foreign_vrm", pcn.getBoolean("foreign") ? 1 : 0);
        v.put("siteid", pcn.getInt("siteid"));
        v.put("sitename", pcn.getString("sitename"));
        v.put("userid", pcn.getInt("userid"));
        v.put("clientid", pcn.getInt("clientid"));
        v.put("contravention", pcn.getString("contravention"));
        v.put("car_make", pcn.getString("car_make"));
        v.put("car_colour", pcn.getString("car_colour"));
        v.put("contradate", pcn.getString("contradate"));
        v.put("datetime", pcn.getString("datetime"));
        // insert returns -1 on failure and otherwise the new row id, which becomes the pcnid of
        // the rows written below.
        long id = db.insert("pcns", null, v);
        // On failure, no photos, note or observation link are written.
        if (id <= 0) return id;
        // Photos and the note go in as separate rows after the PCN, not inside one transaction
        // with it.
        for (String path : photos) AddPhoto((int) id, path);
        if (note != null && !note.isEmpty()) addNote((int) id, note);
        ContentValues o = new ContentValues();
        o.put("pcnid", id);
        // Closes any open observation of this registration at this site by pointing it at the new
        // PCN, which makes it eligible for upload once the PCN has a server id.
        update("observed", o, "siteid=? AND vrm=? AND pcnid IS NULL", pcn.getInt("siteid"), pcn.getString("vrm"));
        return id;
    }

    private static PCN pcn(Cursor c) {
        PCN p = new PCN();
        p.id = l(c, "id");
        p.pcnnumber = s(c, "pcnnumber");
        p.vrm = s(c, "vrm");
        p.foreign = i(c, "foreign_vrm") == 1;
        p.siteid = i(c, "siteid");
        p.sitename = s(c, "sitename");
        p.userid = i(c, "userid");
        p.clientid = i(c, "clientid");
        p.contravention = s(c, "contravention");
        p.car_make = s(c, "car_make");
        p.car_colour = s(c, "car_colour");
        p.contradate = s(c, "contradate");
        p.datetime = s(c, "datetime");
        p.driveoff = i(c, "driveoff");
        // photocount is not a pcns column but the alias the PCNS query computes, so this mapper
        // works only on rows from that query.
        p.photocount = i(c, "photocount");
        return p;
    }

    /**
     * Shared base query: each PCN row plus the number of photos stored for it.
     */
    private static final String PCNS = "SELECT x.*, (SELECT COUNT(*) FROM photos f WHERE f.pcnid=x.id) AS photocount FROM pcns x";

    public ArrayList<PCN> getPCNs() {
        // Newest first.
        return list(PCNS + " ORDER BY x.id DESC", Database::pcn);
    }

    public PCN getPCN(long id) {
        ArrayList<PCN> p = list(PCNS + " WHERE x.id=?", Database::pcn, id);
        return p.isEmpty() ? null : p.get(0);
    }

    public ArrayList<PCN> getUnsentPCNs() {
        // PCNs the back office has not yet accepted, oldest first, so they go up in the order they
        // were issued.
        return list(PCNS + " WHERE x.pmp_dbid IS NULL ORDER BY x.id", Database::pcn);
    }

    /** Saves the id the back office gave the PCN. */
    public void PCN_Uploaded(long id, long pmp_dbid) {
        set("pcns", "pmp_dbid", pmp_dbid, id);
    }

    /**
     * Marks a drive-off as reported (1); getDriveOffs returns it until DriveOffSent sets it to 2.
     */
    public void reportDriveOff(int id) {
        set("pcns", "driveoff", 1, id);
    }

    /** Drive-offs reported and not yet sent; pmp_dbid is null while the PCN has no server id. */
    public ArrayList<DriveOff> getDriveOffs() {
        // Only state 1 is returned, so a drive-off already sent (2) is not picked up again.
        return list("SELECT id, pmp_dbid FROM pcns WHERE driveoff=1", c -> {
            DriveOff d = new DriveOff();
            d.id = c.getLong(0);
            // A missing back office id stays null rather than 0, so callers can tell apart a PCN
            // that has no server id yet.
            d.pmp_dbid = c.isNull(1) ? null : c.getInt(1);
            return d;
        });
    }

    public void DriveOffSent(long id) {
        set("pcns", "driveoff", 2, id);
    }

    // Notes and photos

    public void addNote(int pcnid, String note) {
        ContentValues v = new ContentValues();
        v.put("pcnid", pcnid);
        v.put("note", note);
        v.put("entered", now());
        getWritableDatabase().insert("notes", null, v);
    }

    public void AddPhoto(int pcnid, String path) {
        ContentValues v = new ContentValues();
        v.put("pcnid", pcnid);
        v.put("path", path);
        v.put("entered", now());
        getWritableDatabase().insert("photos", null, v);
    }

    /** Unsent notes of the PCN, or of every PCN for 0. */
    public ArrayList<Note> getUnsentNotes(long pcnid) {
        // WITH_SERVER_PCN joins to the PCN and keeps only rows not yet uploaded whose PCN has a
        // pmp_dbid. It filters by PCN unless the argument is 0, so the pcnid is bound twice: once
        // for the zero test and once for the match.
        return list("SELECT x.id, x.note, x.entered, p.pmp_dbid FROM notes x" + WITH_SERVER_PCN, c -> {
            Note n = new Note();
            n.id = c.getLong(0);
            n.note = c.getString(1);
            n.entered = c.getString(2);
            // Never null here, because the join condition excludes PCNs without a server id.
            n.pmp_dbid = c.getLong(3);
            return n;
        }, pcnid, pcnid);
    }

    public void NOTE_Uploaded(long id) {
        set("notes", "uploaded", 1, id);
    }

    /** Unsent photos of the PCN, or of every PCN for 0. */
    public ArrayList<Photo> getUnsentPhotos(long pcnid) {
        return list("SELECT x.id, x.pcnid, x.path, x.entered, p.pmp_dbid FROM photos x" + WITH_SERVER_PCN, c -> {
            Photo p = new Photo();
            p.id = c.getLong(0);
            p.pcnid = c.getLong(1);
            p.setPath(c.getString(2));
            p.entered = c.getString(3);
            p.pmp_dbid = c.getInt(4);
            return p;
        }, pcnid, pcnid);
    }

    public void Photo_Uploaded(long id) {
        set("photos", "uploaded", 1, id);
    }

    // Observed vehicles

    public void addObserved(int siteid, String vrm, String photo) {
        // A new observation starts with its first and last sightings both set to now, and with no
        // PCN.
        ContentValues v = new ContentValues();
        v.put("siteid", siteid);
        v.put("vrm", vrm);
        v.put("observed", now());
        v.put("observed_last", now());
        v.put("photo", photo);
        getWritableDatabase().insert("observed", null, v);
    }

    /** Sets the last-observed time of the vehicle's open observation at the site; a vehicle not
     * observed before is observed now. */
    public void setLastObserved(int siteid, String vrm) {
        ContentValues v = new ContentValues();
        v.put("observed_last", now());
        // Only the open observation (pcnid null) is refreshed; if none exists, a new one is added
        // with no photo.
        if (update("observed", v, "siteid=? AND vrm=? AND pcnid IS NULL", siteid, vrm) == 0)
            addObserved(siteid, vrm, "");
    }

    /** Unsent observations of the PCN, or of every PCN for 0. */
    public ArrayList<Observed> getUnsentObserved(long pcnid) {
        // An observation reaches this query only after addPCN has linked it to a PCN; open ones
        // are never returned.
        return list("SELECT x.*, p.pmp_dbid FROM observed x" + WITH_SERVER_PCN, c -> {
            Observed o = new Observed();
            o.dbid = l(c, "id");
            o.pcnid = l(c, "pcnid");
            o.pmpid = i(c, "pmp_dbid");
            o.observed = s(c, "observed");
            o.observed_last = s(c, "observed_last");
            o.photo = s(c, "photo");
            return o;
        }, pcnid, pcnid);
    }

    public void setObservedUploaded(long dbid) {
        set("observed", "uploaded", 1, dbid);
    }

    // GPS

    public void logGPS(int userid, double lng, double lat) {
        ContentValues v = new ContentValues();
        v.put("userid", userid);
        v.put("lng", lng);
        v.put("lat", lat);
        v.put("entered", now());
        getWritableDatabase().insert("gps", null, v);
    }

    public ArrayList<GPS> getUnsentGPS() {
        // Every unsent fix of every user, oldest first.
        return list("SELECT * FROM gps WHERE uploaded=0 ORDER BY id", c -> {
            GPS g = new GPS();
            g.id = l(c, "id");
            g.userid = i(c, "userid");
            g.lng = c.getDouble(c.getColumnIndexOrThrow("lng"));
            g.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
            g.entered = s(c, "entered");
            return g;
        });
    }

    public void gps_uploaded(long id) {
        set("gps", "uploaded", 1, id);
    }

    // Error log

    public void WriteError(int level, String method, String message) {
        ContentValues v = new ContentValues();
        v.put("level", level);
        v.put("method", method);
        v.put("message", message);
        v.put("entered", now());
        getWritableDatabase().insert("errors", null, v);
    }

    /** The error rows not yet sent, each with its row id. */
    public JSONArray getUnsentErrors() {
        JSONArray rows = new JSONArray();
        // Each error row becomes a JSON object that carries its id, so the caller can pass the
        // highest id to ErrorsSent.
        for (JSONObject o : list("SELECT * FROM errors WHERE sent=0 ORDER BY id", c -> {
            JSONObject j = new JSONObject();
            try {
                j.put("id", l(c, "id")).put("level", i(c, "level")).put("method", s(c, "method"))
                        .put("message", s(c, "message")).put("entered", s(c, "entered"));
            } catch (JSONException e) {
                // put can only fail here on a null name, so the checked exception is rethrown as
                // unchecked.
                throw new IllegalStateException(e);
            }
            return j;
        })) rows.put(o);
        return rows;
    }

    /** Marks the error rows up to this id sent. */
    public void ErrorsSent(long lastid) {
        // Marks every row with an id up to lastid; errors written after the list was read have
        // higher ids and stay unsent.
        getWritableDatabase().execSQL("UPDATE errors SET sent=1 WHERE id<=?", new Object[]{lastid});
    }

    // Whitelist

    public void addVehicleToWhiteList(JSONObject vehicle) throws JSONException {
        // Throws JSONException before inserting if vrm or siteid is missing; the whole object is
        // kept as text in details.
        ContentValues v = new ContentValues();
        v.put("vrm", vehicle.getString("vrm"));
        v.put("siteid", vehicle.getInt("siteid"));
        v.put("details", vehicle.toString());
        v.put("entered", now());
        getWritableDatabase().insert("whitelist", null, v);
    }
}
