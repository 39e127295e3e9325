/*
 * Builds the print layout of a parking charge notice, which PrintPCN prints line by line. It
 * starts with a heading and a rule line, then labelled fields whose values come from the PCN by
 * key, and ends with a payment notice. Each call makes a new list, so a caller can change its copy
 * without affecting the next one.
 */
package uk.co.synorix.ceo.data;

import java.util.ArrayList;

public class PrinterTemp {

    /** The PCN's print layout, line by line. */
    public static ArrayList<PrinterTemplateMPTiii> getTemplate() {
        ArrayList<PrinterTemplateMPTiii> t = new ArrayList<PrinterTemplateMPTiii>();
        // Heading is set and there are no keys, so only the label prints, followed by a feed of 5.
        t.add(new PrinterTemplateMPTiii("PARKING CHARGE NOTICE", true, 5, ""));
        t.add(new PrinterTemplateMPTiii("==========================================-", false, 5, ""));
        t.add(new PrinterTemplateMPTiii("PCN Number: ", false, 5, "%s", "pcnnumber"));
        t.add(new PrinterTemplateMPTiii("Vehicle Registration: ", false, 5, "%s", "vrm"));
        // The two keys fill the two %s in order, so a make "X" and a colour "Y" print as "X (Y)".
        t.add(new PrinterTemplateMPTiii("Make/Colour: ", false, 5, "%s (%s)", "car_make", "car_colour"));
        t.add(new PrinterTemplateMPTiii("Location: ", false, 5, "%s", "sitename"));
        t.add(new PrinterTemplateMPTiii("Date/Time: ", false, 5, "%s", "datetime"));
        t.add(new PrinterTemplateMPTiii("Contravention: ", false, 5, "%s", "contravention"));
        t.add(new PrinterTemplateMPTiii("==============================================-", false, 10, ""));
        t.add(new PrinterTemplateMPTiii("A Parking Charge of £100.00 is now payable to the operator of this site.", false, 10, ""));
        return t;
    }
}
