/*
 * Receives Firebase Cloud Messaging messages; for a data message whose type is whitelist_update,
 * parses its whitelist field as one vehicle JSON object, stores it through Database, then
 * broadcasts the vehicle's vrm and siteid in-app under the WhitelistEntry action. Notification
 * payloads are only logged.
 */
package co.uk.belvovan.paymypcn.whitelist;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.synorix.ceo.data.Database;

public class FirebaseMessageInbound extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);


        Log.e("PaymyPCN", "Remote Message!");
        Log.e("PaymyPCN", "Remote From:" + remoteMessage.getFrom());


        if (remoteMessage.getData().size() > 0) {
            Log.d("PaymyPCN", "Message");
            Log.d("PaymyPCN",  String.valueOf(remoteMessage.getData().get("type")));
            Log.d("PaymyPCN", remoteMessage.getData().toString());
            // The type match ignores case; a missing type gives null, which equalsIgnoreCase
            // treats as no match, so the message is skipped.
            if("whitelist_update".equalsIgnoreCase(remoteMessage.getData().get("type")))
            {
                try {

                    JSONTokener   tokener = new JSONTokener(remoteMessage.getData().get("whitelist"));
                    JSONObject vehicle =new JSONObject(tokener);
                    Database database = new Database(getApplicationContext());
                    database.addVehicleToWhiteList(vehicle);
                    database.close();

                    Intent intent = new Intent("WhitelistEntry");
                    intent.putExtra("vrm", vehicle.getString("vrm"));
                    // siteid is read as an int and sent as a string, e.g. 12 becomes "12"; a
                    // missing or non-numeric siteid throws after the vehicle is already stored, so
                    // no broadcast is sent.
                    intent.putExtra("siteid", String.valueOf(vehicle.getInt("siteid")));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                } catch (JSONException e) {
                    Log.e("PaymyPCN", e.getMessage());
                }

            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("PaymyPCN", "Notification");
            Log.d("PaymyPCN", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }


}
