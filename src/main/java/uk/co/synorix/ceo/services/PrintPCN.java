/*
 * Prints a PCN on an open PRT printer on a background thread. The PrintPackage supplies the
 * printer, the layout lines and the PCN values. Each line prints its label, then its values put
 * through its format if it has keys, then its feed. When a user was given, an issuer line follows,
 * then a final feed. Any exception is logged and the task returns false.
 */
package uk.co.synorix.ceo.services;

import PRTAndroidSDK.PRTAndroidPrint;

import android.os.AsyncTask;
import android.util.Log;

import uk.co.synorix.ceo.api.PrintPackage;
import uk.co.synorix.ceo.data.PrinterTemplateMPTiii;
import uk.co.synorix.ceo.data.User;

/**
 * Prints a PCN line by line from its print layout, in the style of PCNSummary's warning notice.
 */
public class PrintPCN extends AsyncTask<PrintPackage, Void, Boolean> {

    private final int normal_print_start = 10;
    private final int normal_print_end = 5631;
    private final User user;

    public PrintPCN(User user) {
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(PrintPackage... p) {
        PRTAndroidPrint PRT = p[0].Printer;
        try {
            PRT.Language = "iso-8859-15";
            // These bytes are written raw, once, before any line is printed.
            byte[] codeTable = {0x1B, 0x74, 0x17};
            PRT.WriteData(codeTable, codeTable.length);
            for (PrinterTemplateMPTiii line : p[0].template) {
                // The printer is reset and its position set again for every line, so one line's
                // formatting does not carry into the next.
                PRT.PRTReset();
                PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
                // The second flag follows heading alone; the third is set for headings and for
                // lines with keys. The values below are printed with every flag cleared.
                PRT.PRTFormatString(false, line.heading, line.heading || line.keys.length > 0, false, false);
                PRT.PRTSendString(line.label);
                if (line.keys.length > 0) {
                    Object[] values = new Object[line.keys.length];
                    // Each key is looked up in the package's pcn in order, so car_make and then
                    // car_colour fill the two %s of "%s (%s)".
                    for (int i = 0; i < values.length; i++) values[i] = p[0].pcn.get(line.keys[i]);
                    PRT.PRTFormatString(false, false, false, false, false);
                    PRT.PRTSendString(String.format(line.format, values));
                }
                PRT.PRTFeedLines(line.feed);
            }
            if (user != null) {
                PRT.PRTReset();
                PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
                PRT.PRTSendString("Issued By: " + user.getName());
                PRT.PRTFeedLines(5);
            }
            PRT.PRTReset();
            // The final reset and 120-line feed come after the issuer line, once per ticket.
            PRT.PRTFeedLines(120);
            return true;
        } catch (Exception ex) {
            Log.d("Printer", "ERROR:" + ex.getMessage());
            return false;
        }
    }
}
