/*
 * Robolectric tests check that work done offline is kept and later uploaded once by Settings →
 * Send data, that Send technical uploads the error log without repeating rows, and that Home's
 * repeating alarm logs and uploads a GPS fix. The bo field gives access to the back office's
 * received lists: pcns, photos, notes, driveoffs, gps and technical. network() switches the
 * phone's connectivity, and fireAlarm() sets a GPS position and then fires the alarm Home
 * scheduled. Pressing a send button twice and checking that the counts stay the same shows nothing
 * was sent a second time.
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import backoffice.BackOffice;

/** Settings → Send data and Send technical, and Home's alarm with its GPS fix. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    /**
     * JUnit creates a new instance for each test, so this runs once before every test.
     */
    private final BackOffice bo = Officer.backOffice();

    @Test
    public void sendDataSendsWhatWasKeptOfflineOnce() throws Exception {
        Home home = Officer.login("officer1", "patrol1");
        // Takes the phone offline and keeps the earlier network so it can be restored later.
        NetworkInfo online = network(null);
        // The alarm fires while offline, so this fix has to be kept until Send data.
        fireAlarm(52.2051, 0.1218);
        Officer.press(home, "Start patrol");
        Sitelist sites = Officer.next(home, Sitelist.class);
        Officer.pick(sites, R.id.lv_sites, 0);
        OnSite onSite = Officer.next(sites, OnSite.class);
        PCNPhotos photos = Officer.photos(onSite, "UP81OFF");
        Officer.press(photos, "Take photo");
        Officer.takePicture(photos);
        // The camera request started after the first picture is answered with RESULT_CANCELED.
        // Clearing the queue lets the next lookup find the summary screen.
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(photos).clearNextStartedActivities();
        Officer.press(photos, "Next");
        PCNSummary summary = Officer.next(photos, PCNSummary.class);
        // This note on the new PCN is the first of the two notes expected later.
        Officer.type(summary, R.id.txt_pcn_notes, "Blue badge on dashboard");
        Officer.press(summary, "Send PCN");
        // The first Send raises a dialog; its negative button is clicked and the looper idled
        // before Send is pressed again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Officer.press(summary, "Send PCN");
        onSite = Officer.next(summary, OnSite.class);
        Officer.press(onSite, "Ticket log");
        TicketLog log = Officer.next(onSite, TicketLog.class);
        Officer.pick(log, android.R.id.list, 0);
        PCNSummary stored = Officer.next(log, PCNSummary.class);
        // A second note and a drive-off are added to the stored PCN, still offline.
        Officer.type(stored, R.id.txt_pcn_notes, "Driver returned");
        Officer.press(stored, "Add note");
        Officer.press(stored, "Report drive-off");
        Officer.settle();
        // Nothing has reached the back office yet: no PCN for UP81OFF and no fix at 52.2051, so
        // the total is 0.
        assertEquals(0, Officer.sent(bo.pcns, "vrm", "UP81OFF").size() + Officer.sent(bo.gps, "lat", 52.2051).size());

        // Restores the network that was active before going offline.
        network(online);
        Officer.press(home, "Settings");
        Settings settings = Officer.next(home, Settings.class);
        // The counts must be the same after the second press, proving each item was sent once.
        for (int press = 0; press < 2; press++) {
            Officer.press(settings, "Send data");
            Officer.settle();
            long pcnid = Officer.pcnid("UP81OFF");
            assertEquals(1, Officer.sent(bo.photos, "pcnid", pcnid).size());
            // Two notes: one typed on the summary and one added from the ticket log.
            assertEquals(2, Officer.sent(bo.notes, "pcnid", pcnid).size());
            assertEquals(1, Officer.sent(bo.driveoffs, "pcnid", pcnid).size());
            assertEquals(1, Officer.sent(bo.gps, "lat", 52.2051).size());
        }
    }

    @Test
    public void sendTechnicalDeliversTheErrorLogOnce() throws Exception {
        Home home = Officer.login("officer2", "patrol2");
        Officer.press(home, "Settings");
        Settings settings = Officer.next(home, Settings.class);
        // The technical list may already hold entries, so only those added after this point are
        // counted.
        int before = bo.technical.size();
        for (int press = 0; press < 2; press++) {
            Officer.press(settings, "Send technical");
            Officer.settle();
        }
        List<JSONObject> sent = bo.technical.subList(before, bo.technical.size());
        // Each press makes its own upload.
        assertEquals(2, sent.size());
        assertEquals(102, sent.get(0).getInt("userid"));
        // The first upload includes a row whose method is SendTechnical::Manual.
        assertTrue(sent.get(0).getJSONArray("rows").toString().contains("\"method\":\"SendTechnical::Manual\""));
        // The second upload holds a single row, so rows from the first upload are not sent again.
        assertEquals(1, sent.get(1).getJSONArray("rows").length());
    }

    @Test
    public void homesAlarmLogsAndUploadsTheOfficersPosition() throws Exception {
        Officer.login("officer2", "patrol2");
        fireAlarm(53.4808, -2.2426);
        JSONObject fix = Officer.sent(bo.gps, "lat", 53.4808).get(0);
        // The longitude is compared within 1e-9.
        assertEquals(-2.2426, fix.getDouble("lng"), 1e-9);
        assertEquals(102, fix.getInt("userid"));
    }

    /** Sets the network (null: none), returns the one it had. */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo had = cm.getActiveNetworkInfo();
        // A null info leaves no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
        return had;
    }

    /** The phone is at this GPS position when the 15-minute alarm Home scheduled goes off. */
    private static void fireAlarm(double lat, double lng) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The GPS provider is enabled before the position is simulated.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm must repeat every 900000 ms before it is fired.
        assertEquals(15 * 60 * 1000, shadowOf(am).peekNextScheduledAlarm().interval);
        // Sends the alarm's PendingIntent directly instead of moving the clock forward.
        shadowOf(am).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper, then settling, lets the fix be logged and any upload finish.
        Officer.settle();
    }
}
