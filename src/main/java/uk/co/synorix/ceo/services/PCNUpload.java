/*
 * Uploads locally stored PCNs and records the server-assigned id for each accepted one. The
 * one-argument constructor only reports connectivity, also to Firebase Analytics when offline.
 * execute() then runs the batch: every unsent PCN is posted in turn and marked with its returned
 * id. The two-argument constructor instead posts a single PCN outside the task. PostPCN serves
 * both paths and turns every failure into 0.
 */
package uk.co.synorix.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import uk.co.synorix.ceo.R;
import uk.co.synorix.ceo.api.PCN;
import uk.co.synorix.ceo.api.UserBackOffice;
import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;

public class PCNUpload extends AsyncTask <String , Void , Void> {

    Context context;
    Database db;
    private String TAG;
    /**
     * No shown code assigns this field, so it stays 0 and doInBackground takes the batch path.
     */
    private int pcnid;

    /**
     * Posts the given PCN immediately, on the thread that constructs the task, and stores the
     * returned id as the batch does. pcn 0 or no connection skips the post.
     */
    public PCNUpload(long pcn, Context co){
        TAG = co.getResources().getString(R.string.app_name);
        context=co;
        if(pcn==0) return;
        if(!Connection.isConnected(context))
        {
            Log.e("PaymyPCN","No Connection");
            return;
        }
        Database db = new Database(co);
        PCN p = db.getPCN(pcn);

        long r = PostPCN(p.toJson());
        if(r>0){
            db.PCN_Uploaded(pcn, r);
        }

        db.close();
    }
    public PCNUpload(Context co){
        TAG = co.getResources().getString(R.string.app_name);
        context =co;
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(co);
        if(!Connection.isConnected(co))
        {
            Log.e("PCNUpload", "No Connection");
            Bundle bundle = new Bundle();
            bundle.putString("PCNUpload", "No Connection");
            // Offline is only reported, under the SELECT_CONTENT event with key PCNUpload. Nothing
            // here prevents a later execute().
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        else
            Log.e("PCNUpload","Has Connection");
    }
    private void PCNs() {
        long r;
        Log.i("PCNUpload", "Unsent PCNS");
        db = new Database(context);
        ArrayList<PCN> pcns = db.getUnsentPCNs();
        Log.i("PCNUpload", "Unsent PCNS:" + pcns.size());
        for (int i = 0; i < pcns.size(); i++) {
            Log.i("PCNUpload", pcns.get(i).toJson());
            r = this.PostPCN(pcns.get(i).toJson());
            // A positive server id marks the row uploaded and stores that id with it. A result of
            // 0 leaves the PCN unmarked.
            if(r>0){
                db.PCN_Uploaded(pcns.get(i).id, r);
            }
        }
        db.close();
    }

    /**
     * Returns the pcnid from a JSON reply with status 1; for example, {"status":1,"pcnid":812}
     * returns 812. An empty body, status -1, any other status, a non-200 code or an exception
     * returns 0, and exceptions are caught without logging.
     */
    private long PostPCN(String pcn){
        long responseCode,r=0;
        String res;
        Log.e("PCNUpload","Posting PCN...");
        try{
            URL obj = new URL("https://www.ticketing-host.example/api/android/pcns.php");
            // The JSON is wrapped by UserBackOffice.form and sent as UTF-8 bytes, the same bytes
            // used for Content-Length.
            String data =UserBackOffice.form("pcn", pcn);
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
            wr.write(data.getBytes(StandardCharsets.UTF_8));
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
                    return obj_json.getLong("pcnid");
                }


            }
            con.disconnect();
        } catch (Exception e) {
        }

        return r;
    }

    @Override
    protected Void doInBackground(String... s) {
        Log.e("PCNUpload","doInBackground");
        // An Exception from the batch is caught and logged here, and the method returns null
        // either way.
        try {
            if (pcnid == 0){
                Log.e("PCNUpload","Running..");
                PCNs();
            } else {
                Log.e("PCNUpload","Running PCNID:"+pcnid);
            }
        }catch(Exception e) {
            Log.e("PCNUpload", e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
