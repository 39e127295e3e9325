/*
 * Background task that sends each locally stored drive-off whose server id is known and marks it
 * sent when the server reports status 1. doInBackground reads the list from the database, posts
 * one form request per record, then closes the database. The connectivity check in the constructor
 * only logs and does not stop the upload.
 */
package uk.co.synorix.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;

public class DriveOff extends AsyncTask<Void,Void,Void> {

    Context context;
    Database db;
    public DriveOff(Context co){
        context = co;
        if(!Connection.isConnected(context))
            Log.i("PaymyPCN","DriveOff - NO CONNECTION !!!");
    }
    @Override
    protected Void doInBackground(Void... s) {
        Log.i("PaymyPCN","DriveOff Running");
        DriveOffs();
        return null;
    }
    private void DriveOffs(){
        Database db = new Database(context);
        ArrayList<uk.co.synorix.ceo.api.DriveOff> doffs = db.getDriveOffs();
        Log.i("PaymyPCN", "Drive Offs: " + doffs.size());
        int res;

        for(uk.co.synorix.ceo.api.DriveOff d:doffs){
           // Records without a server id are skipped and stay unsent. The id is unboxed into
           // Post's int parameter only after this null check.
           if(d.pmp_dbid!=null)
           {
               res = this.Post(d.pmp_dbid);
               // Only status 1 counts as delivered. Any other value, including the 0 from a failed
               // request, leaves the record unmarked.
               if(res==1)
                   db.DriveOffSent(d.id);
           }
        }
        db.close();
    }
    /**
     * Returns the integer status from the JSON reply on HTTP 200 with a non-empty body, and 0 for
     * an empty body, a non-200 code or any exception. For example, a reply of {"status":1} returns
     * 1.
     */
    private int Post(int pcnr){
        Log.e("PaymyPCN","DriveOff::Post::"+pcnr);
        int responseCode = -1;
        String res;
        try{
            URL obj = new URL("https://www.ticketing-host.example/api/android/drive.off.php");
            String data ="pcn="+pcnr;
            // Content-Length is the UTF-8 byte count. The body holds only ASCII, so it matches the
            // bytes writeBytes sends.
            int len = data.getBytes(StandardCharsets.UTF_8).length;

            HttpURLConnection con  = (HttpURLConnection) obj.openConnection();

            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setDoInput(true);
            // Redirects are not followed, so a 3xx reply takes the non-200 branch and yields 0.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");
            con.setRequestProperty("Content-Length", Integer.toString(len));
            con.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                res = TimedUploads.convertStreamToString(new BufferedInputStream(con.getInputStream()));
                con.disconnect();

                if(!res.isEmpty()){
                    org.json.JSONObject obj_json = new org.json.JSONObject(res);
                    return obj_json.getInt("status");
                }
                return 0;
            }
            else
            {
                Log.d("Output Response",Integer.toString(responseCode));
            }
            con.disconnect();
        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
        }

        return 0;
    }

}
