/*
 * Sends the unsent error rows to the back office's technical endpoint as a form holding the user
 * id and the rows as a JSON array. Rows are marked sent only when the reply parses and its status
 * is 1. Any failure leaves them unsent for a later run.
 */
package uk.co.synorix.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import uk.co.synorix.ceo.PaymyPCN;
import uk.co.synorix.ceo.api.UserBackOffice;
import uk.co.synorix.ceo.data.Database;

/**
 * Sends the error log rows to the back office and marks them sent once it has stored them.
 */
public class SendTechnical extends AsyncTask<Void, Void, Void> {

    Context context;

    public SendTechnical(Context co) {
        context = co;
    }

    @Override
    protected Void doInBackground(Void... v) {
        Database db = new Database(context);
        JSONArray rows = db.getUnsentErrors();
        if (rows.length() > 0) {
            try {
                // ErrorsSent is given the id of the last row in this batch, read before the post.
                long last = rows.getJSONObject(rows.length() - 1).getLong("id");
                // If the application context is not PaymyPCN, this cast throws and the catch below
                // handles it like a failed send.
                String userid = String.valueOf(((PaymyPCN) context.getApplicationContext()).getUserId());
                String res = UserBackOffice.post(UserBackOffice.API + "technical.php", "application/x-www-form-urlencoded",
                        UserBackOffice.form("userid", userid, "technical", rows.toString()).getBytes(StandardCharsets.UTF_8));
                // An empty reply or any status other than 1 leaves the rows unsent. A reply that
                // is not JSON throws and is logged.
                if (!res.isEmpty() && new JSONObject(res).getInt("status") == 1) db.ErrorsSent(last);
            } catch (Exception e) {
                Log.w("SendTechnical", "ERROR:" + e.getMessage());
            }
        }
        db.close();
        return null;
    }
}
