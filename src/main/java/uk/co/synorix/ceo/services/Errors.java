/*
 * Writes one entry to the local database error table, opening and closing a database connection on
 * every call.
 */
package uk.co.synorix.ceo.services;

import android.content.Context;

import uk.co.synorix.ceo.data.Database;

public class Errors {


    public static void LogError(Context context, int level, String method, String message) {
        Database d = new Database(context);
        d.WriteError(level, method, message);
        d.close();
    }
}
