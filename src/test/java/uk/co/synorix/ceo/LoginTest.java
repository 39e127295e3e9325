/*
 * Checks login through the Login screen against both the back office and the store on the phone.
 * The first test logs a new user in, checks Home and the data loaded by the update, opens the
 * update screen and logs out. It then stops the back office and logs in again from the stored
 * user. The second test checks the messages for empty fields, a wrong password and an unreachable
 * back office, and that Login opens no screen after them.
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.synorix.ceo.data.Database;

/** Log in, Home and the data update. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newUserLogsInGetsItsDataAndLaterLogsInWithoutTheBackOffice() throws Exception {
        Officer.backOffice();
        // login also runs the update screen when Home starts it, so the checks below see the
        // loaded sites and contraventions.
        Home home = Officer.login("officer1", "patrol1");

        assertEquals("Sam Patel", Officer.text(home, R.id.txt_name));
        assertEquals("Synorix Parking", Officer.text(home, R.id.txt_company));
        assertEquals("Issued today: 0", Officer.text(home, R.id.txt_loaded_today));
        Database db = new Database(RuntimeEnvironment.getApplication());
        // After the update, the stored user is marked as updated, unlike the false value that
        // RemoteLogin saves.
        assertTrue(db.getUser(101).hasData_updated());
        assertEquals(3, db.getSites(101).size());
        assertEquals(2, db.getContraventions(101, 2).size());
        assertTrue(db.getPCNNumber(101) >= 100001);

        Officer.press(home, "Update data");
        Officer.next(home, Updates.class);

        Officer.press(home, "Log out");
        Officer.next(home, Login.class);
        // With the back office stopped, this second login must come from the user saved on the
        // phone. Home starts no further screen, so no update is requested.
        Officer.backOffice().stop();
        try {
            Home again = Officer.login("officer1", "patrol1");
            assertEquals("Sam Patel", Officer.text(again, R.id.txt_name));
            assertEquals(null, shadowOf(again).getNextStartedActivity());
        } finally {
            // The back office is restarted in finally, so later tests find it running even if an
            // assertion here fails.
            Officer.backOffice();
        }
    }

    @Test
    public void emptyFieldsWrongPasswordAndNoBackOfficeAreRefused() {
        Officer.backOffice();
        Login login = Officer.start(Login.class, new Intent());
        Officer.press(login, "Log in");
        assertEquals("Please enter your username", Officer.toast());
        Officer.type(login, R.id.username, "officer1");
        Officer.press(login, "Log in");
        assertEquals("Please enter your password", Officer.toast());

        Officer.type(login, R.id.password, "wrong");
        Officer.press(login, "Log in");
        assertEquals("Please wait, connecting to backoffice......", Officer.toast()); // the screen does not wait
        Officer.settle();
        // The refusal arrives only after the background request finishes, which is why it is read
        // after settle.
        assertEquals("ERROR:Invalid username or password", Officer.toast());

        Officer.backOffice().stop();
        try {
            Officer.type(login, R.id.password, "patrol1");
            Officer.press(login, "Log in");
            Officer.settle();
            // When the back office cannot be reached, the right password also fails, and this
            // message is shown instead.
            assertEquals("Sorry there is a connection error (0x02)", Officer.toast());
        } finally {
            Officer.backOffice();
        }
        // None of the refusals started another screen from Login.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
