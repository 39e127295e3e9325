/*
 * Runs the download on a background AsyncTask as soon as the screen is created, passing userid and
 * clientid from the starting extras. The reply is parsed and handed whole to Database.saveUpdate.
 * Whatever the outcome, a message string comes back to the UI thread, is shown as a toast, and the
 * screen closes.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import uk.co.synorix.ceo.api.UserBackOffice;
import uk.co.synorix.ceo.data.Database;

/**
 * Downloads the user's sites, contraventions and PCN number range from the back office into the
 * phone's database, marks the user's data updated and closes.
 */
public class Updates extends Activity {
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);
        pcn = getIntent().getExtras();
        new Download().execute(pcn.getInt("userid"), pcn.getInt("clientid"));
    }

    private class Download extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... ids) {
            String res = UserBackOffice.post(UserBackOffice.API + "updates.php", "application/x-www-form-urlencoded",
                    UserBackOffice.form("userid", String.valueOf(ids[0]), "clientid", String.valueOf(ids[1])).getBytes(StandardCharsets.UTF_8));
            // An empty reply means UserBackOffice.post failed or got an answer other than 200.
            if (res.isEmpty()) return "Sorry there is a connection error (0x02)";
            try {
                JSONObject reply = new JSONObject(res);
                // Any status other than 1 is shown with the back office's error text, and nothing
                // is written.
                if (reply.getInt("status") != 1) return "ERROR:" + reply.optString("error");
                Database db = new Database(getApplicationContext());
                db.saveUpdate(ids[0], reply);
                db.close();
                return "Data updated";
            } catch (JSONException e) {
                // Malformed JSON, or a reply missing a key saveUpdate requires, ends here;
                // saveUpdate's transaction has then left the stored data as it was.
                return "Sorry there is a connection error (0x01)";
            }
        }

        @Override
        protected void onPostExecute(String message) {
            Toast.makeText(Updates.this, message, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
