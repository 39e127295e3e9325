package uk.co.synorix.ceo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;

import uk.co.synorix.ceo.restfulwebservice.servertest;

/**
 * Home's 15-minute alarm: logs the officer's position, then sends everything waiting.
 */
public class TimedUploads extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PaymyPCN", "TimedUploads......");
        new GPSLog().onReceive(context, intent);
        ActionUploads.UploadAll(context);
    }

    /** Reads the stream to its end and closes it. */
    public static String convertStreamToString(InputStream is) {
        return servertest.convertStreamToString(is);
    }
}
