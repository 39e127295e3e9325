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
import uk.co.synorix.ceo.data.User;

/** Log in, Home and the data update. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newUserLogsInThroughTheBackOfficeAndGetsItsData() throws Exception {
        Officer.backOffice();
        Home home = Officer.login("officer1", "patrol1");

        assertEquals("Sam Patel", Officer.text(home, R.id.txt_name));
        assertEquals("Synorix Parking", Officer.text(home, R.id.txt_company));
        assertEquals("Issued today: 0", Officer.text(home, R.id.txt_loaded_today));
        Database db = new Database(RuntimeEnvironment.getApplication());
        User user = db.getUser(101);
        assertTrue(user.hasData_updated());
        assertEquals(3, db.getSites(101).size());
        assertEquals(100001, db.getPCNNumber(101));
    }
}
