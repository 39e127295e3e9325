/*
 * Robolectric tests cover the ticket log list and what can be done with a stored PCN opened from
 * it: adding a note, adding a photo and reporting a drive-off. homeWithPCNs() sends one PCN per
 * registration from officer2's single site and returns Home. open() then reopens the log from Home
 * each time, so each check sees freshly loaded data. Rows come newest first: after sending TL01
 * and then TL02, row 0 is TL02. What reached the back office is read through Officer.sent, keyed
 * by the PCN id.
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The ticket log and a stored PCN's note, extra photo and drive-off. */
@RunWith(RobolectricTestRunner.class)
public class TicketLogTest {

    /** Officer2 at Home after sending a PCN for each vehicle from the site (no photo). */
    private static Home homeWithPCNs(String... vrms) {
        Officer.backOffice();
        Home home = Officer.login("officer2", "patrol2");
        Officer.press(home, "Start patrol");
        // officer2 has one site, so the site list passes straight to OnSite.
        OnSite onSite = Officer.next(Officer.next(home, Sitelist.class), OnSite.class);
        for (String vrm : vrms) {
            PCNSummary summary = Officer.summary(onSite, vrm);
            Officer.press(summary, "Send PCN");
            Officer.settle();
            // Each send returns to a new OnSite, and the next registration is issued from that
            // screen.
            onSite = Officer.next(summary, OnSite.class);
        }
        return home;
    }

    /** Home's ticket log, the given row opened. */
    private static PCNSummary open(Home home, int row) {
        Officer.press(home, "Ticket log");
        TicketLog log = Officer.next(home, TicketLog.class);
        // Clicks the row by position in the list as shown.
        shadowOf(log.getListView()).performItemClick(row);
        return Officer.next(log, PCNSummary.class);
    }

    @Test
    public void withNothingStoredTheLogShowsItsNoDataText() {
        // With no registrations the loop sends nothing, so the log starts empty.
        Home home = homeWithPCNs();
        Officer.press(home, "Ticket log");
        TicketLog log = Officer.next(home, TicketLog.class);
        assertEquals(View.VISIBLE, log.findViewById(R.id.txt_no_pcn_data).getVisibility());
        // The list is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, log.getListView().getVisibility());
    }

    @Test
    public void storedPCNsAreListedAndARowOpensThatPCN() {
        Home home = homeWithPCNs("TL01 AAA", "TL02 BBB");
        Officer.press(home, "Ticket log");
        TicketLog log = Officer.next(home, TicketLog.class);
        assertEquals(2, log.getListView().getCount());
        // Row 1 is the older PCN, TL01, because the newest comes first.
        shadowOf(log.getListView()).performItemClick(1);
        PCNSummary pcn = Officer.next(log, PCNSummary.class);
        assertEquals("TL01 AAA", Officer.text(pcn, R.id.txt_vrm));
        // These PCNs were sent without photos, so the count reads "0".
        assertEquals("0", Officer.text(pcn, R.id.txt_photos));
        assertEquals("Station Street & Mill Lane", Officer.text(pcn, R.id.txt_site));
        // When opened from the log, the summary shows its log section and hides the on-site and
        // drive-off sections.
        assertEquals(View.VISIBLE, pcn.findViewById(R.id.lay_log).getVisibility());
        assertEquals(View.GONE, pcn.findViewById(R.id.lay_onsite).getVisibility());
        assertEquals(View.GONE, pcn.findViewById(R.id.lay_drive_off).getVisibility());
        // A fresh log opened at row 0 shows the newer PCN.
        assertEquals("TL02 BBB", Officer.text(open(home, 0), R.id.txt_vrm));
    }

    @Test
    public void anEmptyNoteIsRefusedAndANoteReachesTheBackOffice() throws Exception {
        PCNSummary pcn = open(homeWithPCNs("TL03 CCC"), 0);
        // Pressing with an empty note field is refused.
        Officer.press(pcn, "Add note");
        assertEquals("Please enter note.", Officer.toast());
        // The note has £, +, % and &, so the back-office check proves the text arrives unaltered.
        Officer.type(pcn, R.id.txt_pcn_notes, "Paid £5 + 10% & left");
        Officer.press(pcn, "Add note");
        assertEquals("Note saved!", Officer.toast());
        // The field is cleared once the note is saved.
        assertEquals("", Officer.text(pcn, R.id.txt_pcn_notes));
        // Settling lets the upload finish before the back office is checked.
        Officer.settle();
        assertEquals("Paid £5 + 10% & left", Officer.sent(Officer.backOffice().notes, "pcnid", Officer.pcnid("TL03 CCC")).get(0).getString("note"));
    }

    @Test
    public void aPhotoTakenForAStoredPCNIsRecordedForIt() {
        Home home = homeWithPCNs("TL04 DDD");
        PCNSummary pcn = open(home, 0);
        Officer.press(pcn, "Add photo");
        SummaryAddPhoto add = Officer.next(pcn, SummaryAddPhoto.class);
        Officer.takePicture(add);
        Officer.press(add, "Save photo");
        assertEquals("Photo Saved!", Officer.toast());
        // Saving the photo also closes the add-photo screen.
        assertTrue(add.isFinishing());
        // Reopening the same PCN shows one photo recorded for it.
        assertEquals("1", Officer.text(open(home, 0), R.id.txt_photos));
    }

    @Test
    public void aDriveOffIsStoredSentAndShownWhenReopened() {
        Home home = homeWithPCNs("TL05 EEE");
        PCNSummary pcn = open(home, 0);
        Officer.press(pcn, "Report drive-off");
        assertEquals("Drive Off Reported - OK!", Officer.toast());
        // After reporting, the drive-off button is disabled so it cannot be reported twice.
        assertFalse(pcn.findViewById(R.id.cmd_drive_off).isEnabled());
        Officer.settle();
        // Exactly one drive-off reached the back office for this PCN.
        assertEquals(1, Officer.sent(Officer.backOffice().driveoffs, "pcnid", Officer.pcnid("TL05 EEE")).size());
        PCNSummary again = open(home, 0);
        // Reopened from the log, the drive-off section now shows and the button stays disabled.
        assertEquals(View.VISIBLE, again.findViewById(R.id.lay_drive_off).getVisibility());
        assertFalse(again.findViewById(R.id.cmd_drive_off).isEnabled());
    }
}
