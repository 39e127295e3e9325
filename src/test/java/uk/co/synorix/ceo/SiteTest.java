/*
 * Robolectric tests cover the site list and its search, the on-site screen's registration checks,
 * vehicle observations, and links to site information and the ticket log. patrol() logs in and
 * opens the site list, and onSite() takes officer2 to the one site they have, siteid 2, with a
 * registration typed. observed() reads the app's SQLite database directly, so tests check the
 * stored row itself and not only what the screen shows. In the last test, an observation made
 * before a PCN is matched with the PCN records the back office receives.
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import uk.co.synorix.ceo.data.Database;

/** Sites, working on a site, site information and observed vehicles. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {

    private static Sitelist patrol(String username, String password) {
        Officer.backOffice();
        Home home = Officer.login(username, password);
        Officer.press(home, "Start patrol");
        // Returns the Sitelist that "Start patrol" started.
        return Officer.next(home, Sitelist.class);
    }

    /** Officer2's one site, with the registration typed. */
    private static OnSite onSite(String vrm) {
        Officer.backOffice();
        OnSite onSite = Officer.onSite("officer2", "patrol2");
        Officer.type(onSite, R.id.vrm, vrm);
        return onSite;
    }

    @Test
    public void sitesFromTheUpdateAreListedAndTheSearchFiltersThem() {
        Sitelist sites = patrol("officer1", "patrol1");
        ListView list = sites.findViewById(R.id.lv_sites);
        // officer1 has three sites in the update.
        assertEquals(3, list.getAdapter().getCount());
        ((SearchView) sites.findViewById(R.id.search)).setQuery("river", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one of the three sites matches "river".
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 of the filtered list, which is the only row left.
        shadowOf(list).performItemClick(0);
        OnSite onSite = Officer.next(sites, OnSite.class);
        assertEquals("Riverside Retail Park", Officer.text(onSite, R.id.txt_onsite_name));
        // The site id travels as an int extra; a missing extra would read as 0.
        assertEquals(3, onSite.getIntent().getIntExtra("siteid", 0));
    }

    @Test
    public void aUserWithOneSiteGoesStraightToIt() {
        Sitelist sites = patrol("officer2", "patrol2");
        // With only one site, the list finishes itself and starts OnSite directly.
        assertTrue(sites.isFinishing());
        assertEquals("Station Street & Mill Lane", Officer.text(Officer.next(sites, OnSite.class), R.id.txt_onsite_name));
    }

    @Test
    public void anEmptyRegistrationIsRefusedAndGoesNowhere() {
        // A registration made only of spaces counts as empty.
        OnSite onSite = onSite("  ");
        // Both buttons refuse it with the same toast.
        for (String button : new String[] {"Issue PCN", "Vehicle observed"}) {
            Officer.press(onSite, button);
            assertEquals("Please enter the vehicle registration", Officer.toast());
        }
        // Neither press started another screen.
        assertNull(shadowOf(onSite).getNextStartedActivity());
        // Nothing was stored under an empty registration.
        assertNull(observed(""));
    }

    @Test
    public void anObservedVehicleIsStoredWithItsTimeAndPhoto() {
        // The registration is typed in lower case and is stored and shown upper-cased.
        OnSite onSite = onSite("ob12 xyz");
        Officer.press(onSite, "Vehicle observed");
        Officer.takePicture(onSite);
        assertEquals("OB12 XYZ observed", Officer.toast());
        String[] row = observed("OB12 XYZ");
        // The stored time has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(row[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        File photo = new File(row[2]);
        // The photo sits directly in the observed folder, whose path ends in "/", so "/" is added
        // to the parent to compare.
        assertEquals(((PaymyPCN) RuntimeEnvironment.getApplication()).getObserved_folder(), photo.getParent() + "/");
        assertTrue(photo.length() > 0);
    }

    @Test
    public void siteInformationAndTheTicketLogOpenFromOnSite() {
        // Site information and the ticket log open even with no registration typed.
        OnSite onSite = onSite("");
        Officer.press(onSite, "Site information");
        Site_Information info = Officer.next(onSite, Site_Information.class);
        // sid=2 is officer2's site and uid=102 is officer2's user id.
        assertEquals("https://www.parking-portal.example/api/android/site_information/info.php?sid=2&uid=102",
                shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
        Officer.press(onSite, "Ticket log");
        assertTrue(Officer.next(onSite, TicketLog.class).getIntent().getBooleanExtra("fromOnSite", false));
    }

    @Test
    public void issuePCNCarriesTheVehicleAndItsObservationGoesUpWithThePCN() throws Exception {
        OnSite onSite = onSite("ob34 pcn");
        // "Foreign vehicle" is pressed before observing, so the summary shows the "(Foreign)"
        // suffix.
        Officer.press(onSite, "Foreign vehicle");
        Officer.press(onSite, "Vehicle observed");
        Officer.takePicture(onSite);
        String[] row = observed("OB34 PCN");
        PCNSummary summary = Officer.summary(onSite, "ob34 pcn");
        assertEquals("OB34 PCN (Foreign)", Officer.text(summary, R.id.txt_vrm));
        Officer.press(summary, "Send PCN");
        Officer.settle();
        // The first observation the back office received for this PCN's id.
        JSONObject sent = Officer.sent(Officer.backOffice().observed, "pcnid", Officer.pcnid("OB34 PCN")).get(0);
        // The uploaded observation time equals the one stored in the database.
        assertEquals(row[0], sent.getString("observed"));
        // The photo uploaded for the same PCN has the stored file's name.
        assertEquals(new File(row[2]).getName(), Officer.sent(Officer.backOffice().photos, "pcnid", sent.get("pcnid")).get(0).get("name"));
    }

    /** The stored observation at officer2's site: observed, observed_last, photo; null when none. */
    private static String[] observed(String vrm) {
        // Both the database helper and the cursor are closed when the block ends.
        try (Database db = new Database(RuntimeEnvironment.getApplication()); Cursor c = db.getReadableDatabase()
                .rawQuery("SELECT observed, observed_last, photo FROM observed WHERE siteid=2 AND vrm=?", new String[] {vrm})) {
            // Only the first matching row is read; no row gives null.
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }
}
