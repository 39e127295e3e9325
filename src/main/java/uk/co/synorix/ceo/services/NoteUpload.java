/*
 * Background task that posts unsent notes one request each and marks a note uploaded when the
 * server returns a positive note id. The pcnid set by the constructor goes straight to the
 * database query that picks the notes; the one-argument form sets it to 0. Connectivity is checked
 * on the background thread, and when offline the task does nothing.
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

import uk.co.synorix.ceo.api.Note;
import uk.co.synorix.ceo.api.UserBackOffice;
import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;

public class NoteUpload extends AsyncTask<Void,Void,Void> {

    Context context;
    long pcnid;
    public NoteUpload(long pcnid, Context co) {
        context = co;
        this.pcnid = pcnid;
    }
    public NoteUpload(Context co){
        context=co;
        this.pcnid=0;
    }

    @Override
    protected Void doInBackground(Void... v) {

        if(!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "NoteUpload - NO CONNECTION !!!");
            return null;
        }
        Notes();
        return null;
    }

    private void Notes(){
        long r;
        Database db = new Database(context);
        ArrayList<Note> n = db.getUnsentNotes(pcnid);

        for(int i=0;i<n.size();i++){
           r = this.PostNote(n.get(i).toJson());
           // The returned id serves only as a success flag and is not stored. A value of 0 or
           // below leaves the note unmarked.
           if(r>0)  {
               db.NOTE_Uploaded(n.get(i).id);
           }
        }
        db.close();
    }
    /**
     * Returns the noteid from a JSON reply whose status is 1; for example,
     * {"status":1,"noteid":57} gives 57. An empty note, empty body, status -1, other status,
     * non-200 code or exception gives 0.
     */
    private long PostNote(String note){
        if(note.isEmpty()) return 0;
        long r=0,responseCode;
        String res;
        try{
            URL obj = new URL("https://www.ticketing-host.example/api/android/notes.php");
            // The note JSON goes through UserBackOffice.form, and the result is written as UTF-8
            // bytes, so the body matches the Content-Length computed from the same bytes.
            String data =UserBackOffice.form("note", note);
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
                    return obj_json.getLong("noteid");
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
