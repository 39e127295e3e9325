/*
 * Holds one officer's record and links it to the Database on the phone. Login reads a stored user
 * that matches the username and password. RemoteLogin builds a user from the back office's JSON
 * reply, saves it with the password and reads it back by id, so a later Login can find it. Each
 * call opens its own Database and closes it in a finally block, even when the lookup throws.
 */
package uk.co.synorix.ceo.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.synorix.ceo.exceptions.UserNotFound;

/**
 * An officer as stored on the phone. Login checks the local store; RemoteLogin saves the user the
 * back office has accepted, so the next login works without it.
 */
public class User {
    private final int userid;
    private final String username;
    private final int clientid;
    private final String name;
    private final String clientname;
    private final boolean printer_user;
    private final String printer;
    private final boolean data_updated;

    public User(int userid, String username, int clientid, String name, String clientname,
                boolean printer_user, String printer, boolean data_updated) {
        this.userid = userid;
        this.username = username;
        this.clientid = clientid;
        this.name = name;
        this.clientname = clientname;
        this.printer_user = printer_user;
        this.printer = printer;
        this.data_updated = data_updated;
    }

    /**
     * When no stored user matches, UserNotFound propagates to the caller, and the database is
     * still closed first.
     */
    public static User Login(String username, String password, Context context) throws UserNotFound {
        Database db = new Database(context);
        try {
            return db.getUser(username, password);
        } finally {
            db.close();
        }
    }

    /** Saves the back office's user record; null when the record is not usable. */
    public static User RemoteLogin(String username, String password, JSONObject user, Context context) {
        Database db = new Database(context);
        try {
            // A missing userid, clientid, name or clientname throws JSONException. printer_user is
            // true only when the value is 1, and a missing key gives 0 and so false. data_updated
            // starts false, which marks the user's data as not yet loaded.
            User u = new User(user.getInt("userid"), username, user.getInt("clientid"), user.getString("name"),
                    user.getString("clientname"), user.optInt("printer_user") == 1, user.optString("printer"), false);
            db.saveUser(u, password);
            // Returns the copy read back from the store by id, not u itself.
            return db.getUser(u.userid);
        } catch (JSONException | UserNotFound e) {
            // A malformed reply and a failed read-back both give null rather than an exception.
            return null;
        } finally {
            db.close();
        }
    }

    public int getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public int getClientid() {
        return clientid;
    }

    public String getName() {
        return name;
    }

    public String getClientname() {
        return clientname;
    }

    public boolean getPrinter_user() {
        return printer_user;
    }

    public String getPrinter() {
        return printer;
    }

    public boolean hasData_updated() {
        return data_updated;
    }
}
