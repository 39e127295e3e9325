/*
 * Robolectric tests deliver push messages to FirebaseMessageInbound and check that only a
 * "whitelist_update" message with a valid JSON entry stores the vehicle and announces it. Before
 * each test, listen() records every local "WhitelistEntry" broadcast in told as "vrm siteid".
 * push() builds a RemoteMessage from a Bundle, and stored() reads the whitelist table back.
 * Comparing told and stored() shows both what the app was told and what it kept.
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.uk.belvovan.paymypcn.whitelist.FirebaseMessageInbound;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.synorix.ceo.data.Database;

/** Push messages to the messaging service: whitelist updates store the vehicle and tell the app. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {

    /**
     * A new list for each test instance.
     */
    private final List<String> told = new ArrayList<>();

    @Test
    public void whitelistUpdateStoresTheVehicleAndTellsTheApp() {
        // Sent with a notification body, as a real whitelist push might be.
        push(Map.of("type", "whitelist_update", "whitelist", "{\"vrm\":\"AB12CDE\",\"siteid\":3}"), "New whitelist entry");

        // siteid is a JSON number but comes through getStringExtra as "3", so the broadcast
        // carries it as a string.
        assertEquals(List.of("AB12CDE 3"), told);
        assertEquals("AB12CDE 3", stored());
    }

    @Test
    public void otherMessagesAndBadEntriesStoreNothing() {
        // A different type, a body that is not JSON, and a missing type must each be ignored.
        push(Map.of("type", "site_update", "whitelist", "{\"vrm\":\"CD34EFG\",\"siteid\":2}"), null);
        push(Map.of("type", "whitelist_update", "whitelist", "not json"), null);
        push(Map.of("whitelist", "{\"vrm\":\"EF56GHI\",\"siteid\":2}"), null); // no type

        assertEquals(List.of(), told);
        // No rows produce an empty string.
        assertEquals("", stored());
    }

    /** The app listens for "WhitelistEntry". */
    @Before
    public void listen() {
        // Registered on the application's local broadcast manager, which is what the app
        // broadcasts to.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getStringExtra("vrm") + " " + intent.getStringExtra("siteid"));
            }
        }, new IntentFilter("WhitelistEntry"));
    }

    /** Delivers a message to the service as the messaging client would. */
    private static void push(Map<String, String> data, String body) {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        // Every data pair becomes a string extra of the message bundle.
        data.forEach(message::putString);
        // Only a non-null body adds the "gcm.n." keys that give the message a notification part
        // with that text.
        if (body != null) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.body", body);
        }
        // Each push builds and creates a new service instance.
        FirebaseMessageInbound service = Robolectric.buildService(FirebaseMessageInbound.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        // Idling the main looper runs any work posted during delivery, such as the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The whitelist rows in the app's database, as "vrm siteid" lines. */
    private static String stored() {
        StringBuilder rows = new StringBuilder();
        try (Database db = new Database(RuntimeEnvironment.getApplication());
             Cursor c = db.getReadableDatabase().rawQuery("SELECT vrm, siteid FROM whitelist", null)) {
            while (c.moveToNext()) rows.append(rows.length() > 0 ? "\n" : "").append(c.getString(0)).append(' ').append(c.getInt(1));
        }
        return rows.toString();
    }
}
