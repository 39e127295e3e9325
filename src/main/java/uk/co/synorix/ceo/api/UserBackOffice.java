/*
 * Holds the shared HTTP helpers for the back office as statics: form() builds URL-encoded bodies
 * and post() makes the request; Updates and Photo use them too. As a task, it posts username,
 * password and clientid to the login endpoint off the UI thread and passes the reply string to
 * onReply on the UI thread. The fields must be set before execute() is called, and onReply
 * receives "" on any failure.
 */
package uk.co.synorix.ceo.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import uk.co.synorix.ceo.services.TimedUploads;

/**
 * Asks the back office to log the user in. The result is the back office's JSON reply, "" when it
 * could not be reached.
 */
public class UserBackOffice extends AsyncTask<Void, Void, String> {

    /**
     * Base address that every endpoint name is appended to.
     */
    public static final String API = "https://www.ticketing-host.example/api/android/";

    public String username;
    public String password;
    public String clientid;
    /** Gets the reply on the UI thread once the task finishes. */
    public Reply onReply;

    public interface Reply {
        void accept(String json);
    }

    @Override
    protected String doInBackground(Void... v) {
        return post(API + "login.php", "application/x-www-form-urlencoded",
                form("username", username, "password", password, "clientid", clientid).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void onPostExecute(String json) {
        onReply.accept(json);
    }

    /** name=value pairs, URL-encoded. */
    public static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            // Even indexes are names and odd indexes are values, and only values are encoded, so
            // form("a", "x y", "b", "1") gives a=x+y&b=1.
            for (int i = 0; i < pairs.length; i += 2)
                sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Posts the body and returns the reply of a 200 answer, else "". */
    public static String post(String address, String contentType, byte[] body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer gives an empty result like any other
            // code that is not 200.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", contentType);
            // Fixed-length streaming sends the body with a known Content-Length instead of
            // buffering it first.
            con.setFixedLengthStreamingMode(body.length);
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
            String res = "";
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                res = TimedUploads.convertStreamToString(new BufferedInputStream(con.getInputStream()));
            con.disconnect();
            return res;
        } catch (Exception e) {
            // Any failure, from a bad address to a dropped connection, is logged and reported as
            // "".
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            return "";
        }
    }
}
