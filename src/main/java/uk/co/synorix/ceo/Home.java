/*
 * Landing screen after login. onCreate schedules the repeating TimedUploads broadcast, then takes
 * one of two paths. If no user id arrived or the id has no local record, it sends the user back to
 * Login. Otherwise it turns Bluetooth on, starts printer auto-connect, opens Updates if the user's
 * data has not been refreshed, and fills in the name, client and issued-today labels. The incoming
 * bundle is forwarded to the ticket log, settings, updates and site list screens, while the login
 * and logout paths start Login without it and finish this screen.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import uk.co.synorix.ceo.data.Database;
import uk.co.synorix.ceo.data.User;
import uk.co.synorix.ceo.exceptions.UserNotFound;
import uk.co.synorix.ceo.services.PrinterAutoConnect;
import uk.co.synorix.ceo.services.TimedUploads;

public class Home extends Activity {
    /**
     * Opened in onCreate and closed there once the user lookup and the first label fill are done.
     */
    Database db;

    int userid = 0;

    Bundle pcn;
    private ProgressDialog progress;
    ProgressDialog barProgressDialog;
    Handler updateBarHandler;
    User user;
    private GoogleApiClient client;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        pcn = getIntent().getExtras();

        userid = pcn.getInt("userid");

        db = new Database(this);

        updateBarHandler = new Handler();

        SetBackGround();

        // 0 covers both a missing userid extra, since getInt defaults to 0, and an explicit 0.
        if(userid==0) {

            ReturntoLogin();

        }else{

            EnableBluetooth();

            try {

                // If the id is not in the local database, the connection is closed and the user
                // returns to Login; the return stops the rest of setup from running without a
                // user.
                user = db.getUser(userid);

            } catch (UserNotFound e) {

                db.close();
                ReturntoLogin();

                return;

            }

            PrinterAutoConnect autoConnect = new PrinterAutoConnect();
            // The application object and user are set on the task's fields before execute, so the
            // task has them when it runs.
            autoConnect.application = (PaymyPCN) getApplicationContext();
            autoConnect.user = user;
            autoConnect.execute();


            if(!user.hasData_updated()) {
                Intent intent = new Intent(this, Updates.class);
                intent.putExtras(pcn);

                startActivity(intent);
            }

            Setup(user);

            db.close();

        }

    }

    @Override
    public void onResume()
    {

        super.onResume();

        // Runs after onCreate as well as on each return from another screen, so the issued-today
        // count is refreshed after tickets are added elsewhere.
        Setup(user);

    }

    public void ticketlog(View view)
    {

        Intent intent = new Intent(this, TicketLog.class);
        intent.putExtras(pcn);

        startActivity(intent);

    }

    public void settings(View view)
    {

        Intent intent = new Intent(this, Settings.class);
        intent.putExtras(pcn);

        startActivity(intent);

    }

    private void ReturntoLogin(){

        Intent intent = new Intent(this, Login.class);

        startActivity(intent);
        finish();

    }

    private void SetBackGround(){

        Log.i("PaymyPCN","SetBackGround......");

        Intent myIntent = new Intent(getApplicationContext(), TimedUploads.class);

        // Request code 0 with the same intent each time yields a matching PendingIntent, and
        // AlarmManager replaces an alarm set with a matching one, so reopening Home does not stack
        // duplicate schedules.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The interval is 15 minutes, first due immediately. RTC does not wake the device, and
        // inexact repeating lets the system shift delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

    }


    private void Setup(User user){


        TextView txt_name = findViewById(R.id.txt_name);

        TextView txt_company = findViewById(R.id.txt_company);

        TextView txt_loaded_today = findViewById(R.id.txt_loaded_today);

        txt_name.setText(user.getName());

        txt_company.setText(user.getClientname());

        int loaded_today = db.User_LoadedToday(user);

        txt_loaded_today.setText("Issued today: " + String.valueOf(loaded_today));


    }

    public void update_app(View view)
    {

        Intent intent = new Intent(this, Updates.class);
        intent.putExtras(pcn);

        startActivity(intent);

    }

    public void logout(View view)
    {

        Intent intent = new Intent(this, Login.class);

        startActivity(intent);
        finish();

    }

    public void runtest(View view)
    {

        Intent intent = new Intent(this, Sitelist.class);
        intent.putExtras(pcn);

        startActivity(intent);

    }



    private boolean EnableBluetooth() {
        // Get BT Adapter
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check support Bluetooth or NOT
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                return true;
            }
            // Turn BT on directly and give it a moment to start
            mBluetoothAdapter.enable();
            // Waits half a second on the calling thread, then re-checks; a false result means the
            // adapter still reported off after that wait.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mBluetoothAdapter.isEnabled()) {
                Log.d("PRTLIB",
                        "BTO_EnableBluetooth --> Open OK");
                return true;
            } else {
                return false;
            }
        } else {
            Log.d("PRTLIB",
                    "BTO_EnableBluetooth --> mBluetoothAdapter is null");
            return false;
        }
    }
}
