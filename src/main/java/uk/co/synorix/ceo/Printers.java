/*
 * Screen that starts an automatic printer connection for the user whose id came in the intent
 * extras. cmd_connect_default loads that user from the local Database and hands it, together with
 * the shared PaymyPCN application, to a PrinterAutoConnect task.
 */
package uk.co.synorix.ceo;

import PRTAndroidSDK.PRTAndroidPrint;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import uk.co.synorix.ceo.data.Database;
import uk.co.synorix.ceo.data.User;
import uk.co.synorix.ceo.exceptions.UserNotFound;
import uk.co.synorix.ceo.services.PrinterAutoConnect;

public class Printers extends Activity {
    int userid = 0;
    private PRTAndroidPrint PRT = null;

    private String ConnectType = "";
    private Context thisCon = null;
    private String strBTAddress = "";

    Bundle pcn;

    PaymyPCN application;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers);
        thisCon = this.getApplicationContext();
        pcn = getIntent().getExtras();

        application = (PaymyPCN) this.getApplicationContext();
        PRT = application.getPrinter();
        // Extras must be present; a missing "userid" key reads as 0.
        userid = pcn.getInt("userid");
    }



    public void cmd_connect_default (View view) {
        Database db = new Database(thisCon);
        User u = null;
        try {
            u = db.getUser(userid);
        }
        catch (UserNotFound e) {
            // When the user is missing, only a log line is written and u stays null, so the task
            // is still started with a null user.
            Log.e("PaymyPCN", "PCNSummary::UserNotFound");
        }

        // The database is closed before the task runs, because the user has already been loaded.
        db.close();
        PrinterAutoConnect pac = new PrinterAutoConnect();
        pac.application = (PaymyPCN) this.getApplicationContext();
        pac.user = u;
        pac.execute();
    }

}
