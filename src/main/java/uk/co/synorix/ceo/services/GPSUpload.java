/*
 * Background task that posts each unsent GPS record as JSON and marks it uploaded only when the
 * server answers with status 1. The connectivity check runs on the background thread and ends the
 * task early when offline, which leaves every record unsent. Records go out one request each, in
 * list order, over one database handle that is closed after the loop.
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

import uk.co.synorix.ceo.api.GPS;
import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;

public class GPSUpload extends AsyncTask<Void,Void,Void> {

    Context context;

    public GPSUpload(Context co){
        context=co;
    }

    @Override
    protected Void doInBackground(Void... s) {
        if(!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "GPSUpload - NO CONNECTION !!!");
            return null;
        }
        Upload();
        return null;
    }

    private void Upload(){
        Database db = new Database(context);
        ArrayList<GPS> al_gps = db.getUnsentGPS();

        for(int i=0;i<al_gps.size();i++){

            // PostGPS catches its network and JSON errors and reports them as false, so one
            // failing record does not stop the loop.
            if(this.PostGPS(al_gps.get(i).toJson()))
            {
                db.gps_uploaded(al_gps.get(i).id);
            }

        }
        db.close();

    }
    private Boolean PostGPS(String json){

        // An empty JSON string returns false without any network call.
        if(json.isEmpty()) return false;
        int responseCode = -1;
        String res;
        try{
            URL obj = new URL("https://www.ticketing-host.example/api/android/gps.php");
            String data ="gps="+json;
            int len = data.getBytes(StandardCharsets.UTF_8).length;

            HttpURLConnection con  = (HttpURLConnection) obj.openConnection();

            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setDoInput(true);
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

                if(res.isEmpty()) return false;
                org.json.JSONObject obj_json = new org.json.JSONObject(res);
                int rs = obj_json.getInt("status");

                // Status -1, an empty body, or any value other than 1 falls through to false. For
                // example, {"status":2} returns false and the record stays unsent.
                if(rs==-1) return false;

                if(rs==1){
                    return true;
                }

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



        return false;
    }
}
