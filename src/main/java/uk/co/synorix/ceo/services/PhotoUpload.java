package uk.co.synorix.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import uk.co.synorix.ceo.api.Photo;
import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;

/**
 * Sends the unsent photos of one PCN, or of every PCN, and marks each one the back office stored.
 */
public class PhotoUpload extends AsyncTask<Void, Void, Void> {

    Context context;
    long pcnid;

    public PhotoUpload(long pcnid, Context co) {
        context = co;
        this.pcnid = pcnid;
    }

    public PhotoUpload(Context co) {
        this(0, co);
    }

    @Override
    protected Void doInBackground(Void... v) {
        if (!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "PhotoUpload - NO CONNECTION !!!");
            return null;
        }
        Database db = new Database(context);
        for (Photo p : db.getUnsentPhotos(pcnid)) {
            if (p.PostPhoto(context)) db.Photo_Uploaded(p.id);
        }
        db.close();
        return null;
    }
}
