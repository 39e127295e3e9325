/*
 * Robolectric tests check how the app connects a Bluetooth printer and what it prints for a PCN or
 * a warning notice. Each test fakes the phone's paired devices with pair(), drives the screens
 * through Officer up to Home, Printers or a PCN summary, and presses buttons. Printed output is
 * read back from log entries tagged "PRTAndroidPrint" through printed(). The printer is held by
 * the application object, so tests check it through app().getPrinter() and getPrintername(),
 * usually after Officer.settle().
 */
package uk.co.synorix.ceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PRTAndroidSDK.PRTAndroidPrint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Connecting the Bluetooth printer, printing a PCN and a warning notice. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    @Test
    public void homeConnectsThePrinterUsersPairedPrinterOnly() {
        Officer.backOffice();
        // The headset is paired at 00:11:22:33:44:00 and the printer at 00:11:22:33:44:01, so the
        // expected name proves the headset was passed over.
        pair("Headset", "MPT-III");
        Officer.login("officer2", "patrol2");
        Officer.settle();
        // officer2 ends up with no printer while officer1 gets one with the same pairing, so
        // connecting depends on the user logged in.
        assertNull(app().getPrinter());
        Officer.login("officer1", "patrol1");
        Officer.settle();
        assertTrue(app().getPrinter().IsOpen());
        assertEquals("00:11:22:33:44:01", app().getPrintername());
    }

    @Test
    public void printedPCNHoldsItsDetailsAndIsSentWithoutConfirmation() {
        // Pairing must come before summary(), because summary() settles once the on-site screen
        // opens.
        pair("MPT-III");
        PCNSummary summary = summary("pr06 pcn");
        Officer.press(summary, "Print PCN");
        // The toast is read before settling, while the print is still pending.
        assertEquals("Printing PCN.....", Officer.toast());
        Officer.settle();

        List<String> lines = printed();
        // The list itself is the failure message, so a miss shows every printed line. The PCN
        // number is made at run time, so it is compared with what the summary screen shows.
        assertTrue(lines.toString(), lines.contains("PCN Number: " + Officer.text(summary, R.id.txt_pcnno)));
        // The registration was typed in lower case as "pr06 pcn" and prints upper-cased.
        assertTrue(lines.contains("Vehicle Registration: PR06 PCN"));
        assertTrue(lines.contains("Make/Colour: Ford (Red)"));
        assertTrue(lines.contains("Location: Harbour Road Car Park"));
        assertTrue(lines.contains("Contravention: Overstayed maximum stay"));
        // The time is the test run's own, so only its shape dd/mm/yyyy hh:mm is matched.
        assertTrue(lines.stream().anyMatch(l -> l.matches("Date/Time: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")));

        Officer.press(summary, "Send PCN");
        // No confirmation dialog appears for a PCN that has been printed; Officer.next then
        // expects the on-site screen to have started.
        assertNull(ShadowAlertDialog.getLatestDialog());
        Officer.next(summary, OnSite.class);
    }

    @Test
    public void warningNoticeIsPrinted() {
        pair("MPT-III");
        PCNSummary summary = summary("pw06 wrn");
        // The log is read without settling here, and the notice lines are already there.
        Officer.press(summary, "Print warning notice");

        List<String> lines = printed();
        assertTrue(lines.toString(), lines.contains("This is a WARNING Notice"));
        assertTrue(lines.contains("Vehicle Registration: PW06 WRN"));
        assertTrue(lines.contains("Make/Colour: Ford (Red)"));
        assertTrue(lines.contains("Location: Harbour Road Car Park"));
        assertTrue(lines.contains("Contravention: Overstayed maximum stay"));
        // A warning notice carries no PCN number line.
        assertFalse(lines.contains("PCN Number: " + Officer.text(summary, R.id.txt_pcnno)));
    }

    @Test
    public void withoutAnOpenPrinterPrintingWarnsAndReconnects() {
        // Nothing is paired in this test, so the app has no printer to find.
        PCNSummary summary = summary("pn06 prt");
        Officer.press(summary, "Print PCN");
        // The first attempt with no printer shows the first "try again" message.
        assertEquals(app().getString(R.string.no_printer_try_again_1), Officer.toast());
        Officer.press(summary, "Print warning notice");
        // The second attempt shows a message ending in that code, so only its ending is checked.
        assertTrue(Officer.toast(), Officer.toast().endsWith("(0x01)"));
        Officer.settle();
        // With nothing paired, the retry leaves the printer null.
        assertNull(app().getPrinter());

        pair("MPT-III");
        Officer.press(summary, "Connect printer");
        Officer.settle();
        PRTAndroidPrint first = app().getPrinter();
        first.ClosePort(); // the printer is switched off
        Officer.press(summary, "Print PCN");
        // A printer that exists but is closed gives the second "try again" message.
        assertEquals(app().getString(R.string.no_printer_try_again_2), Officer.toast());
        Officer.settle();
        // Reconnecting replaces the closed printer with a new, open object.
        assertNotSame(first, app().getPrinter());
        assertTrue(app().getPrinter().IsOpen());
        // The PCN that started the reconnect is not printed afterwards.
        assertTrue(printed().isEmpty());
        Officer.press(summary, "Print warning notice"); // on the printer connected since the screen opened
        assertTrue(printed().contains("This is a WARNING Notice"));
    }

    @Test
    public void settingsPrintersConnectsTheDefaultPrinter() {
        Officer.backOffice();
        Home home = Officer.login("officer1", "patrol1");
        Officer.settle();
        // Logging in with nothing paired leaves no printer.
        assertNull(app().getPrinter());

        // Pairing after login means only the Printers screen can make the connection.
        pair("MPT-III");
        Officer.press(home, "Settings");
        Settings settings = Officer.next(home, Settings.class);
        Officer.press(settings, "Printers");
        Printers printers = Officer.next(settings, Printers.class);
        Officer.press(printers, "Connect default printer");
        Officer.settle();
        assertTrue(app().getPrinter().IsOpen());
        // One device was paired, so its address ends in 00.
        assertEquals("00:11:22:33:44:00", app().getPrintername());
    }

    private static PaymyPCN app() {
        return (PaymyPCN) RuntimeEnvironment.getApplication();
    }

    /** The phone is paired with these devices, named in turn, at addresses ending 00, 01, ... */
    private static void pair(String... names) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // The index is appended as one digit, so up to ten names give distinct addresses, 00
            // to 09.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            bonded.add(device);
        }
        // Replaces the default adapter's whole bonded set with exactly these devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** The lines the printer printed. */
    private static List<String> printed() {
        List<String> lines = new ArrayList<>();
        // Entries beginning "open " are skipped; the rest keep their log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PRTAndroidPrint"))
            if (!item.msg.startsWith("open ")) lines.add(item.msg);
        return lines;
    }

    /** officer1 at Harbour Road Car Park, once the printer is looked for: the PCN up to its summary. */
    private static PCNSummary summary(String vrm) {
        Officer.backOffice();
        OnSite onSite = Officer.onSite("officer1", "patrol1");
        Officer.settle();
        return Officer.summary(onSite, vrm);
    }
}
