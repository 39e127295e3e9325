/*
 * Gathers the context, PCN extras, printer connection, template rows, user and printer type as
 * public fields, so printing receives them as one object.
 */
package uk.co.synorix.ceo.api;

import PRTAndroidSDK.PRTAndroidPrint;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import uk.co.synorix.ceo.data.PrinterTemplateMPTiii;
import uk.co.synorix.ceo.data.User;

/** What PrintPCN needs to print one PCN. */
public class PrintPackage {
    public Context context;
    public Bundle pcn;
    public PRTAndroidPrint Printer;
    public ArrayList<PrinterTemplateMPTiii> template;
    public User user;
    public String printer_type;
}
