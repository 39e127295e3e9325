/*
 * Drives the issuing of a PCN through the app's own screens with the Officer helpers, then checks
 * what the back office received. Each test logs in and starts a patrol to reach OnSite. After Send
 * PCN, settle waits for the background uploads before the office's received lists are read. The
 * tests cover a user with two photos whose number counter advances, the storage permission
 * requests made before the camera opens, and a user without a range sending a foreign vehicle.
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import backoffice.BackOffice;
import uk.co.synorix.ceo.data.Database;

/** Issuing a PCN from OnSite: contravention, make, colour, photos, summary, send and upload. */
@RunWith(RobolectricTestRunner.class)
public class IssuePCNTest {
    /**
     * Because this is an instance field, the back office is started before each test method, as
     * JUnit creates a new instance for each test.
     */
    private final BackOffice office = Officer.backOffice();

    @Test
    public void printerUserIssuesAPCNWithTwoPhotosAndSendsIt() throws Exception {
        OnSite onSite = Officer.onSite("officer1", "patrol1");
        Database db = new Database(RuntimeEnvironment.getApplication());
        // The next number for user 101 is read before issuing, so the summary and the sent PCN can
        // be checked against it and the counter seen to rise by one.
        int number = db.getPCNNumber(101);
        PCNPhotos photos = Officer.photos(onSite, "ip05 abc");
        Officer.press(photos, "Take photo");
        Thread.sleep(1000); // the camera names its files by the second
        Officer.takePicture(photos);
        Officer.takePicture(photos);
        // The third camera start is cancelled, which returns to the list with no new photo, so
        // exactly two are listed.
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, photos.getListAdapter().getCount());
        shadowOf(photos).clearNextStartedActivities(); // the camera's three starts
        Officer.press(photos, "Next");
        PCNSummary summary = Officer.next(photos, PCNSummary.class);

        assertEquals(String.valueOf(number), Officer.text(summary, R.id.txt_pcnno));
        // The registration was typed in lower case and shows in upper case on the summary.
        assertEquals("IP05 ABC", Officer.text(summary, R.id.txt_vrm));
        assertEquals("Harbour Road Car Park", Officer.text(summary, R.id.txt_site));
        assertEquals("Ford (Red)", Officer.text(summary, R.id.txt_car));
        assertEquals("Overstayed maximum stay", Officer.text(summary, R.id.txt_contravention));
        assertEquals("2", Officer.text(summary, R.id.txt_photos));

        Officer.type(summary, R.id.txt_pcn_notes, "Blocking the exit");
        Officer.press(summary, "Send PCN");
        // The first Send PCN opens a dialog, and the screen stays open until it is answered.
        assertFalse(summary.isFinishing());
        // The dialog's negative button is pressed and the main looper is run. A second Send PCN
        // must then lead to OnSite.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Officer.press(summary, "Send PCN");
        Officer.next(summary, OnSite.class);
        Officer.settle();

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // After sending, both photo files are in the upload folder under Pictures.
        assertEquals(2, new File(pictures, "pcns/2upload").listFiles().length);
        assertEquals(number + 1, db.getPCNNumber(101));
        long id = Officer.pcnid("IP05 ABC");
        // pcnid finds the single PCN received for this registration. Notes, photos and observed
        // records are then matched to it by pcnid.
        assertEquals(String.valueOf(number), Officer.sent(office.pcns, "id", id).get(0).getString("pcnnumber"));
        assertEquals("Blocking the exit", Officer.sent(office.notes, "pcnid", id).get(0).getString("note"));
        assertEquals(2, Officer.sent(office.photos, "pcnid", id).size());
        assertEquals(1, Officer.sent(office.observed, "pcnid", id).size());
    }

    @Test
    public void takePhotoAsksAgainForStorageOnceDeniedThenForReadingThenOpensTheCamera() {
        PCNPhotos photos = Officer.photos(Officer.onSite("officer2", "patrol2"), "PH07 OTO");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Officer.press(photos, "Take photo");
        for (String permission : new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            assertArrayEquals(new String[] {permission}, shadowOf(photos).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(permission);
            // The permission result is delivered by hand, as the system would after the officer
            // answers.
            photos.onRequestPermissionsResult(photos.MY_PERMISSIONS_REQUEST_CAMERA, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        Officer.takePicture(photos);
    }

    @Test
    public void userWithoutARangeGetsANumberAndSendsAForeignVehicleWithoutConfirming() throws Exception {
        OnSite onSite = Officer.onSite("officer2", "patrol2");
        Officer.press(onSite, "Issue PCN");
        // Issue PCN with an empty registration shows a toast and opens no screen.
        assertEquals("Please enter the vehicle registration", Officer.toast());
        assertNull(shadowOf(onSite).getNextStartedActivity());
        ((CheckBox) onSite.findViewById(R.id.foreign)).setChecked(true);
        PCNSummary summary = Officer.summary(onSite, "F 123 XY");

        String number = Officer.text(summary, R.id.txt_pcnno);
        // The number must be nine digits starting with the two-digit year and the three-digit day
        // of the year, formatted with the UK locale.
        assertTrue(number, number.matches("\\d{9}") && number.startsWith(new SimpleDateFormat("yyDDD", Locale.UK).format(new Date())));
        // With the foreign box ticked, the registration keeps its spaces and is followed by
        // "(Foreign)".
        assertEquals("F 123 XY (Foreign)", Officer.text(summary, R.id.txt_vrm));
        Officer.press(summary, "Send PCN");
        Officer.next(summary, OnSite.class);
        Officer.settle();

        JSONObject pcn = Officer.sent(office.pcns, "id", Officer.pcnid("F 123 XY")).get(0);
        assertEquals(number, pcn.getString("pcnnumber"));
        // The sent PCN carries the issuing user's id, 102 for officer2.
        assertEquals(102, pcn.getInt("userid"));
    }
}
