/*
 * Background task that uploads unsent observation records, each possibly with a photo, and marks a
 * record uploaded when the server replies with status 1. For each record it first hands any
 * attached photo to Photo.PostPhoto, then posts the observation times with the record's server id.
 * The database handle is kept in a field; Observed opens it and closes it after the loop. When
 * offline, the task returns before touching the database.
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

import uk.co.synorix.ceo.api.Observed;
import uk.co.synorix.ceo.api.Photo;
import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;

public class ObservedUpload extends AsyncTask<Void,Void,Void> {

    Context context;
    /**
     * This stays 0 when the one-argument constructor is used, and is passed unchanged to the query
     * for unsent observations.
     */
    long pcnid=0;
    Database db;
    public ObservedUpload(long pcnid, Context co) {
        context = co;
        this.pcnid = pcnid;
    }
    public ObservedUpload(Context co){
        context=co;
    }

    @Override
    protected Void doInBackground(Void... s) {
        if(!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "ObservedUpload - NO CONNECTION !!!");
            return null;
        }
        Observed();
        return null;
    }

    private void Observed(){
        db = new Database(context);
        ArrayList<Observed> o = db.getUnsentObserved(pcnid);

        for(int i=0;i<o.size();i++){
            long r;
            Observed ob = o.get(i);
            // photo must be non-null here, and an empty path skips the photo post. The photo
            // call's outcome is not checked and does not affect whether the record is marked
            // uploaded.
            if(!ob.photo.isEmpty()){
                Photo p = new Photo();
                p.pcnid = ob.pcnid;
                p.pmp_dbid =ob.pmpid;
                p.entered=ob.observed;
                p.setPath(ob.photo);
                p.PostPhoto(context);

            }
            // Passes the record's server id (pmpid), not its local dbid. The local dbid is used
            // only to mark the row.
            r = this.PostObserved(ob.pmpid,ob.observed,ob.observed_last);
           if(r==1)
               db.setObservedUploaded(ob.dbid);
        }

        db.close();
    }
    private long PostObserved(int pcnid, String observed, String observed_last){
        long r=0,responseCode;
        String res;
        try{
            URL obj = new URL("https://www.ticketing-host.example/api/android/observed.php");
            // Builds the dbid, obf and obt form fields from the server id and the two observation
            // times, with a leading '&' before the first field.
            String data ="&dbid="+pcnid+"&obf="+observed+"&obt="+observed_last;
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

                if(res.isEmpty()) return 0;
                org.json.JSONObject obj_json = new org.json.JSONObject(res);
                int rs = obj_json.getInt("status");
                if(rs==-1) return 0;
                if(rs==1){
                    return 1;
                }

            }
            else
            {
                Log.d("Output Response",Long.toString(responseCode));
            }
            con.disconnect();
        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
        }
        return r;
    }
}
