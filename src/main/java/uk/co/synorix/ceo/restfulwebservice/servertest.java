/*
 * AsyncTask that disables a bound button, fetches a fixed HTTP resource as text on a background
 * thread, then enables the button again. setButton must be called before execute, because
 * onPreExecute and onPostExecute both read the button on the UI thread. The fetched text reaches
 * onPostExecute, which uses it for nothing beyond restoring the button.
 */
package uk.co.synorix.ceo.restfulwebservice;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class servertest extends AsyncTask<String, Void, String> {

    private static final String TAG = "TESTURL";
    private Button b;

    public void setButton(Button b){
        this.b=b;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (b.isEnabled()){
            b.setEnabled(false);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        return download();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (!b.isEnabled()){
            b.setEnabled(true);
        }
    }

    private String download() {
        String url = "http://androidexample.com/media/webservice/JsonReturn.php";
        // This stays empty if any step throws, so callers get an empty string rather than null on
        // failure.
        String result = "" ;
        InputStream in = null;

        try {
            URL obj = new URL(url);
            HttpURLConnection con  = (HttpURLConnection) obj.openConnection();

            in = new BufferedInputStream(con.getInputStream());
            result = convertStreamToString(in);
            con.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "ERROR:" + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String buffer = null;
        try {
            while ((buffer = reader.readLine()) != null) {
                // Each line gets a trailing newline whatever its original terminator, so "a\r\nb"
                // comes back as "a\nb\n".
                sb.append(buffer + "\n");
            }
        } catch (IOException e) {
            // A read failure keeps the lines read so far, and the stream is still closed in
            // finally.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
