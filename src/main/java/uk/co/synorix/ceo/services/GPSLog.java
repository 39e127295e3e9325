/*
 * Broadcast receiver that, on each broadcast, reads the current position and stores it in the
 * local database against the logged-in user. If no location is available, it only logs.
 */
package uk.co.synorix.ceo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import uk.co.synorix.ceo.PaymyPCN;
import uk.co.synorix.ceo.data.Database;

public class GPSLog extends BroadcastReceiver {

    Bundle pcn;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PaymyPCN","GPS Service!");
        double lat, lng;
        // The application object must be a PaymyPCN instance, or this cast throws.
        int userid = ((PaymyPCN)context.getApplicationContext()).getUserId();

        GPSTracker gps = new GPSTracker(context);
        if(gps.canGetLocation()){
            lat = gps.getLatitude();
            lng = gps.getLongitude();
            Database db = new Database(context);
            db.logGPS(userid,lng,lat);
            db.close();
            Log.w("PaymyPCN", "Lat:"+String.valueOf(lat));
            Log.w("PaymyPCN", "Lng:"+String.valueOf(lng));
        }
        else{
            Log.w("PaymyPCN", "No GPS!!");
        }
    }



}
