/*
 * Holds app-wide state that the activities reach by casting getApplicationContext() to this class:
 * the open printer and its connection address, the signed-in user id, a PCN number and the photo
 * folder paths. The folder paths are set only in onCreate, so they stay null until the application
 * has been created. The printer stays null until setPrinter is called, and becomes null again
 * after KillPrinter.
 */
package uk.co.synorix.ceo;

import PRTAndroidSDK.PRTAndroidPrint;

import android.app.Application;
import android.os.Environment;

public class PaymyPCN extends Application {
    private int pcnnumber;
    private int userid;

    //Printer Stuff
    private PRTAndroidPrint PRT = null;
    /**
     * Holds the connection address passed to setPrinter, not a device name.
     */
    private String printername;
    private String client_folder;
    private String photo_folder;
    private String observed_photo_folder;

    private final String uuid_filename = "deviceid";

    public PaymyPCN() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client_folder = "/client/";
        photo_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/pcns";
        observed_photo_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/observed/";
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only drops the reference; closing the port is done by KillPrinter.
        PRT = null;
    }

    public String getPrintername() {
        return this.printername;
    }


    public int getUserId() {
        return this.userid;
    }

    public void setUserId(int id) {
        this.userid = id;
    }

    public PRTAndroidPrint getPrinter() {
        return this.PRT;
    }

    public void setPrinter(PRTAndroidPrint printer, String connection_address) {
        this.printername = connection_address;
        this.PRT = printer;
    }

    public String getClient_folder() {
        return this.client_folder;
    }


    public void KillPrinter() {
        if (PRT != null) {
            // The port is closed before the reference is cleared, and the null check makes a
            // repeated call do nothing.
            PRT.ClosePort();
            PRT = null;
        }
    }

    public String getPhoto_folder() {
        return photo_folder;
    }
    public String getObserved_folder() {
        return observed_photo_folder;
    }

    public int getPCNNumber () {return pcnnumber;}
    public void setPCNNumber (int pcn) {pcnnumber = pcn;}

    public String getUUIDFilename () {
        return uuid_filename;
    }
}
