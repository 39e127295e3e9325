package uk.co.synorix.ceo.data;

/**
 * One line of the PCN's print layout for the MPT-III printer: a bold label, then the bundle
 * values named by keys put into format (String.format). A line with no keys prints the label
 * alone, in bold when heading is set.
 */
public class PrinterTemplateMPTiii {
    public final String label;
    public final String format;
    public final String[] keys;
    public final boolean heading;
    public final int feed;

    public PrinterTemplateMPTiii(String label, boolean heading, int feed, String format, String... keys) {
        this.label = label;
        this.heading = heading;
        this.feed = feed;
        this.format = format;
        this.keys = keys;
    }
}
