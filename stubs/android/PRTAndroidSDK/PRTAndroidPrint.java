/*
 * Stand-in for the Bluetooth printer SDK's PRTAndroidPrint (a device that cannot be had here).
 * It keeps the text it is sent and writes each line to the log under the tag PRTAndroidPrint, so
 * that a print can be read. Only the members the app calls are here.
 */
package PRTAndroidSDK;

import android.content.Context;
import android.util.Log;

public class PRTAndroidPrint {
    private static final String TAG = "PRTAndroidPrint";

    public String Language = "iso-8859-1";

    private final StringBuilder line = new StringBuilder();
    private String address = null;

    public PRTAndroidPrint(Context context, String portType) {
    }

    /** Opens the port to the printer at the given address; false for an empty address. */
    public boolean OpenPort(String portSetting) {
        if (portSetting == null || portSetting.isEmpty()) return false;
        address = portSetting;
        Log.i(TAG, "open " + address);
        return true;
    }

    public boolean ClosePort() {
        address = null;
        return true;
    }

    public boolean IsOpen() {
        return address != null;
    }

    public void PRTReset() {
        line.setLength(0);
    }

    /** 0 is ready; 3 would be "not ready". */
    public int PRTGetCurrentStatus() {
        return IsOpen() ? 0 : 3;
    }

    public int WriteData(byte[] data, int length) {
        return length;
    }

    public void PRTSetPrintPosition(int start, int end) {
    }

    public void PRTFormatString(boolean doubleHeight, boolean doubleWidth, boolean bold, boolean underline, boolean reverse) {
    }

    public void PRTSendString(String text) {
        line.append(text);
    }

    /** Ends the current line: its text goes to the log. */
    public void PRTFeedLines(int lines) {
        if (line.length() > 0) Log.i(TAG, line.toString());
        line.setLength(0);
    }
}
