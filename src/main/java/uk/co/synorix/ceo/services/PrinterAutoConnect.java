package uk.co.synorix.ceo.services;

import PRTAndroidSDK.PRTAndroidPrint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.util.Log;

import uk.co.synorix.ceo.PaymyPCN;
import uk.co.synorix.ceo.data.User;

/**
 * Opens the paired Bluetooth printer named by the user's printer setting and hands it to the
 * application. A user with no printer, or a printer not found, leaves the application without one.
 */
public class PrinterAutoConnect extends AsyncTask<Void, Void, Void> {

    public PaymyPCN application;
    public User user;

    @Override
    protected Void doInBackground(Void... v) {
        if (user == null || !user.getPrinter_user() || user.getPrinter() == null || user.getPrinter().isEmpty()) return null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (user.getPrinter().equals(device.getName())) {
                    PRTAndroidPrint printer = new PRTAndroidPrint(application, "Bluetooth");
                    if (printer.OpenPort(device.getAddress())) {
                        application.KillPrinter();
                        application.setPrinter(printer, device.getAddress());
                    }
                    return null;
                }
            }
        } catch (SecurityException e) {
            Log.w("PaymyPCN", "PrinterAutoConnect:" + e.getMessage());
        }
        Log.d("PaymyPCN", "Printer not found: " + user.getPrinter());
        return null;
    }
}
