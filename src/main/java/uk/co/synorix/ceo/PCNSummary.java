/*
 * Shows a summary of a PCN built up on earlier screens and lets the user print it, print a warning
 * notice, and send it for storage and upload. onCreate reads the intent bundle. For a new PCN it
 * assigns a number and timestamps; for one opened from the database ("from_db" key) it shows a log
 * view with note, photo and drive-off actions keyed by the stored id. Printing uses the printer
 * held by the application object, and AutoConnectPrinter starts a background reconnect when it is
 * missing or closed. sendPCN moves photos into an upload folder, saves the PCN, starts uploads
 * when connected and returns to OnSite.
 */
package uk.co.synorix.ceo;

import PRTAndroidSDK.PRTAndroidPrint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.synorix.ceo.api.PrintPackage;
import uk.co.synorix.ceo.api.Site;
import uk.co.synorix.ceo.data.Connection;
import uk.co.synorix.ceo.data.Database;
import uk.co.synorix.ceo.data.PrinterTemp;
import uk.co.synorix.ceo.data.PrinterTemplateMPTiii;
import uk.co.synorix.ceo.data.User;
import uk.co.synorix.ceo.exceptions.PCNRangeNotFound;
import uk.co.synorix.ceo.exceptions.UserNotFound;
import uk.co.synorix.ceo.services.DriveOff;
import uk.co.synorix.ceo.services.NoteUpload;
import uk.co.synorix.ceo.services.ObservedUpload;
import uk.co.synorix.ceo.services.PCNUpload;
import uk.co.synorix.ceo.services.PhotoUpload;
import uk.co.synorix.ceo.services.PrintPCN;
import uk.co.synorix.ceo.services.PrinterAutoConnect;

public class PCNSummary extends Activity {


    final private int ADD_PHOTO=900;
    /**
     * Start and end of the print area passed to PRTSetPrintPosition for each block of the warning
     * notice.
     */
    private final int normal_print_start=10;
    private final int normal_print_end=5631;
    /**
     * Application context, used for database access, toasts and the print package.
     */
    private Context thisCon =null;
    private Boolean from_database=false;


    TextView   site;
    TextView  pcnnumber;
    TextView  vrm;
    TextView  car;
    TextView  contravention;
    TextView  photos;
    EditText notes;
    Button    cmd_print;
    Button    cmd_reprint;
    /**
     * When true, sendPCN skips its not-printed check; set in onCreate for known non-printer users
     * or by-post sites, or by the first sendPCN dialog.
     */
    private Boolean confirm_send_without_print=false;
    /**
     * printpcn sets this once the printer is open, before the status check, so it stays true even
     * if the printer then reports not ready.
     */
    private Boolean pcn_printed=false;
    private PRTAndroidPrint PRT = null;
    User user;
    /**
     * Row id of a PCN opened from the database; for a new PCN it stays 0, and add_photo, add_note
     * and report_drive_off pass that 0 on.
     */
    int dbid=0;
    PaymyPCN application;
    Bundle pcn;
    int userid=0;

    /**
     * For a stored PCN, back behaves as usual. Otherwise a fresh PCNPhotos is started with the
     * bundle; after printing, "pcn_photo" makes it open the camera straight away and "pcn_printed"
     * carries the flag back through cmd_next.
     */
    @Override
    public void onBackPressed() {

        if (from_database)
        {
            super.onBackPressed();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), PCNPhotos.class);
        if (pcn_printed) {
            pcn.putBoolean("pcn_photo", true);
            pcn.putBoolean("pcn_printed", pcn_printed);
        }
        intent.putExtras(pcn);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcnsummary);
        thisCon= this.getApplicationContext();


        application=(PaymyPCN) getApplicationContext();
        Site mysite = null;
        PRT=application.getPrinter();
        pcn = getIntent().getExtras();

        // Only the key's presence counts, not its value.
        if (pcn.containsKey("from_db")) {
            from_database = true;
        }

        if (pcn.containsKey("pcn_printed")) {
            pcn_printed = pcn.getBoolean("pcn_printed");
        }   else {
            pcn_printed = false;
        }

        // Bundle.getInt gives 0 when the key is absent.
        userid=pcn.getInt("userid");
        Database database = new Database(thisCon);
        try {
            // On UserNotFound, user stays null and onCreate carries on; the print-button check
            // below treats null as a printer user.
            user=database.getUser(userid);
        } catch (UserNotFound e) {
            Log.e("PaymyPCN","PCNSummary::UserNotFound");
        }
        mysite = Site.LoadSite(pcn.getInt("siteid"), thisCon);

        if (!from_database) {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
            SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);

            int printno=0;
            Date date = new Date();

            try {
                // Next number from the user's stored range; sendPCN writes the used number back
                // with updatePCNNumber.
                printno=database.getPCNNumber(pcn.getInt("userid"));
            } catch (PCNRangeNotFound pcnRangeNotFound) {
                // Without a range the number is the date and time as yyDDDHHmm, which fits an int.
                printno=Integer.parseInt(new SimpleDateFormat("yyDDDHHmm", Locale.UK).format(date));
            }

            // Stored as a string; sendPCN parses it back to an int.
            pcn.putString("pcnnumber",String.valueOf(printno));
            // Two renderings of the same moment: "contradate" as yyyy-MM-dd HH:mm, and "datetime"
            // as dd/MM/yyyy HH:mm, which PrintWarning prints.
            pcn.putString("contradate",formatter.format(date));
            pcn.putString("datetime",formatter2.format(date));

        } else {
            dbid=pcn.getInt("id");
        }
        database.close();


        pcnnumber = findViewById(R.id.txt_pcnno);
        vrm = findViewById(R.id.txt_vrm);
        site = findViewById(R.id.txt_site);
        car = findViewById(R.id.txt_car);
        contravention = findViewById(R.id.txt_contravention);
        photos = findViewById(R.id.txt_photos);
        notes =findViewById(R.id.txt_pcn_notes);
        cmd_print=findViewById(R.id.cmd_print_pcn);
        cmd_reprint=findViewById(R.id.cmd_reprint_pcn);
        String foreign="";


        // An absent "foreign" key reads as false.
        if (pcn.getBoolean("foreign")) {
            foreign=" (Foreign)";
        }

        pcnnumber.setText(pcn.getString("pcnnumber"));
        photos.setText(String.valueOf(pcn.getInt("photo_count")));
        // The bundle must hold "vrm"; a null value would throw here.
        vrm.setText(pcn.getString("vrm").toUpperCase()+foreign);
        site.setText(pcn.getString("sitename"));
        contravention.setText(pcn.getString("contravention"));
        car.setText(pcn.getString("car_make")+" ("+ pcn.getString("car_colour")+")");
        RelativeLayout lay_log=findViewById(R.id.lay_log);
        LinearLayout lay_onsite=findViewById(R.id.lay_onsite);

        // An unknown user is treated as a printer user
        if (!(user == null || user.getPrinter_user()) || mysite.getPcn_by_post()) {
            // Hidden when the user is known and not a printer user, or when the site issues PCNs
            // by post.
            confirm_send_without_print=true;
            cmd_print.setVisibility(View.GONE);
            cmd_reprint.setVisibility(View.GONE);
        }

        if (from_database) {
            lay_log.setVisibility(View.VISIBLE);
            lay_onsite.setVisibility(View.GONE);
            if (pcn.getInt("driveoff")>0) {
                Button btnd = findViewById(R.id.cmd_drive_off);
                btnd.setEnabled(false);
                LinearLayout laydriveoff = findViewById(R.id.lay_drive_off);
                laydriveoff.setVisibility(View.VISIBLE);
            }
            // Stored PCNs carry their count under "photocount", which replaces the "photo_count"
            // value set above.
            photos.setText(String.valueOf(pcn.getInt("photocount")));
        } else {
            lay_log.setVisibility(View.GONE);
            lay_onsite.setVisibility(View.VISIBLE);
            if (mysite.hasWarnings()==false)
            {
                View layWarning=findViewById(R.id.lay_warning);
                layWarning.setVisibility(View.GONE);
            }
            if (mysite.isCameraAllowed()==false)
            {
                View layCamera=findViewById(R.id.lay_pcn_by_camera);
                layCamera.setVisibility(View.GONE);
            }
        }

    }

    public void ConnectPrinter(View v)
    {
        AutoConnectPrinter();
    }

    /**
     * Needs a printer that exists and is open; otherwise it shows a toast, starts a reconnect and
     * returns. It then resets the printer, and a status of 3 counts as not ready. After a 100 ms
     * pause it prints the notice, and any exception is shown as a toast and also triggers a
     * reconnect.
     */
    public void printWarning(View v)
    {
        PRT=application.getPrinter();


        if (PRT==null)
        {
            String cap="2131558508";
            Toast toast = Toast.makeText(thisCon, cap+" (0x01)", Toast.LENGTH_LONG);
            toast.show();
            AutoConnectPrinter();

            return;
        }
        if (!PRT.IsOpen())
        {
            String cap="2131558567";
            Toast toast = Toast.makeText(thisCon, cap+" (0x03)", Toast.LENGTH_LONG);
            toast.show();AutoConnectPrinter();
            return;
        }
        try{

            PRT.PRTReset();

            int c = PRT.PRTGetCurrentStatus();

            if(c == 3)
            {
                String cap="2131558401";
                Toast toast = Toast.makeText(thisCon, cap+" (0x03)", Toast.LENGTH_SHORT);
                toast.show();
                AutoConnectPrinter();
                return;
            }

            Thread.sleep(100);

            ArrayList<PrinterTemplateMPTiii> template= PrinterTemp.getTemplate();



            PrintWarning(PRT,template,pcn);


        }
        catch(Exception ex)
        {
            Log.d("Printer","ERROR:"+ex.getMessage());
            Toast toast = Toast.makeText(thisCon, ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            AutoConnectPrinter();
        }


    }

    /**
     * Reloads the user from the database instead of using the field, and starts a
     * PrinterAutoConnect task only if the user is found. The calling action returns without
     * printing, so printing needs another press after the task connects.
     */
    private void AutoConnectPrinter() {

        User auser=null;
        Database database = new Database(thisCon);

        try {
            auser=database.getUser(userid);
        } catch (UserNotFound e) {
            Log.e("PaymyPCN","PCNSummary::UserNotFound");
        }
        database.close();

        if (auser!=null) {

            Log.d("PaymyPCN","User Printer: "+String.valueOf(auser.getPrinter()));

            PrinterAutoConnect auto_connect=new PrinterAutoConnect();
            auto_connect.application=(PaymyPCN) getApplicationContext();
            auto_connect.user=auser;

            auto_connect.execute();

        } else {
            Log.d("PaymyPCN", "User Printer: NULL!!");
        }
    }

    /**
     * Opens SummaryAddPhoto for the stored PCN id.
     */
    public void add_photo(View v)
    {
        Intent myIntent = new Intent(this,
                SummaryAddPhoto.class);
        myIntent.putExtra("dbid",dbid);
        startActivity(myIntent);
    }

    /**
     * Records the drive-off locally before starting the DriveOff task; the toast does not wait for
     * that task, and disabling the button stops a repeat on this screen.
     */
    public void report_drive_off(View v)
    {
        Database database = new Database(this.getApplicationContext());
        database.reportDriveOff(dbid);
        database.close();

        DriveOff drf = new DriveOff(getApplicationContext());
        drf.execute();

        Toast toast = Toast.makeText(this.getApplicationContext(), "Drive Off Reported - OK!", Toast.LENGTH_LONG);
        toast.show();
        Button btnd=findViewById(R.id.cmd_drive_off);
        btnd.setEnabled(false);

    }

    /**
     * Rejects an empty note. Otherwise it saves the note against dbid, starts NoteUpload for that
     * id and clears the field.
     */
    public void add_note(View v)
    {
        String note_text=notes.getText().toString();
        if (note_text.isEmpty()) {

            Toast toast=Toast.makeText(getApplicationContext(), "Please enter note." , Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        Database database = new Database(this.getApplicationContext());
        database.addNote(dbid,note_text);
        database.close();

        NoteUpload nu = new NoteUpload(dbid, this);
        nu.execute();

        Toast toast = Toast.makeText(this.getApplicationContext(), "Note saved!", Toast.LENGTH_LONG);
        toast.show();

        notes.setText("", TextView.BufferType.EDITABLE);


    }

    /**
     * The first press on an unprinted PCN only shows a dialog whose button sets the confirm flag,
     * so a second press sends.
     */
    public void sendPCN(View v)
    {
        if (pcn_printed==false) {

            if (!confirm_send_without_print) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You have not printed this PCN yet, press send again to confirm send")
                        .setTitle("Print PCN");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        confirm_send_without_print=true;
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return;

            }
        }


        String note_text=notes.getText().toString();

        ArrayList<String> capturedPhotos=new ArrayList<String>();
        Database database = new Database(this);


        // mkdir creates one level only, so "pcns" is created before its "2upload" subfolder.
        File mediaStorageDir= new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/pcns/");

        File DirUpload= new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/pcns/2upload/");


        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdir();

        if (!DirUpload.exists())
            DirUpload.mkdir();
        // Marks the vehicle as last observed at the site, then moves every file in "pcns" into the
        // upload folder. Files that fail to move are logged and left out of the saved photo list.
        File[] files = mediaStorageDir.listFiles();
        database.setLastObserved(pcn.getInt("siteid"),pcn.getString("vrm"));
        // Move captured photos into the upload folder
        for (File file : files) {
            if(!file.isDirectory()) {
                File newfile= new File(DirUpload.getAbsolutePath()+"/"+file.getName());

                if (file.renameTo(newfile))
                {
                    Log.d("Photos","Move Photo Saved:"+file.getAbsolutePath()+ " to "+newfile.getAbsolutePath());

                    capturedPhotos.add(newfile.getAbsolutePath());
                } else {
                    Log.e("Photos","Unable to Move Photo Saved:"+file.getAbsolutePath()+ " to "+newfile.getAbsolutePath());

                }
            }
        }


        // addPCN's result is the saved id; only a value above 0 starts uploads, while the number
        // range is updated either way.
        long add=database.addPCN(pcn,capturedPhotos,note_text);
        database.updatePCNNumber(pcn.getInt("userid"),Integer.parseInt(pcn.getString("pcnnumber")));
        database.close();



        if (add>0 && Connection.isConnected(this)){
            PCNUpload pcu = new PCNUpload(add, this);
            pcu.execute();


            NoteUpload nu = new NoteUpload(add, this);
            nu.execute();


            PhotoUpload pu = new PhotoUpload(add,this);
            pu.execute();

            ObservedUpload ou = new ObservedUpload(add,this);
            ou.execute();
        }
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing OnSite on the back stack and drops the
        // screens above it; only user, site, client and site name are carried over.
        finish();
        Intent intent = new Intent(PCNSummary.this, OnSite.class);
        Bundle extras = new Bundle();
        extras.putInt("userid", pcn.getInt("userid"));
        extras.putInt("siteid", pcn.getInt("siteid"));
        extras.putInt("clientid", pcn.getInt("clientid"));
        extras.putString("sitename",pcn.getString("sitename"));
        intent.putExtras(extras);
        pcn=null;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Records the last observed vehicle even if printing then fails. With no printer it reconnects
     * and returns. If the printer is not open, KillPrinter discards it first so the reconnect
     * builds a new one. A status of 3 returns without printing; otherwise a PrintPackage goes to
     * the PrintPCN task.
     */
    public void printpcn(View v)
    {


        Database database = new Database(this.getApplicationContext());
        database.setLastObserved(pcn.getInt("siteid"),pcn.getString("vrm"));
        database.close();

        PRT=application.getPrinter();

        if (PRT==null)
        {
            Toast toast = Toast.makeText(thisCon, R.string.no_printer_try_again_1, Toast.LENGTH_SHORT);
            toast.show();


            ConnectPrinter(v);

            return;
        }
        if (!PRT.IsOpen())
        {
            Toast toast = Toast.makeText(thisCon, R.string.no_printer_try_again_2, Toast.LENGTH_SHORT);
            toast.show();

            application.KillPrinter();
            PRT=null;

            ConnectPrinter(v);

            return;
        }

        pcn_printed =true;

        try{

            int c = PRT.PRTGetCurrentStatus();

            if(c == 3)
            {
                Toast toast = Toast.makeText(thisCon, R.string.PrintIsNotReady, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            PRT.PRTReset();
            Thread.sleep(100);

            ArrayList<PrinterTemplateMPTiii> template= PrinterTemp.getTemplate();

            PrintPackage pp=new PrintPackage();
            pp.context=thisCon;
            pp.pcn=pcn;
            pp.Printer=PRT;
            pp.template=template;
            pp.user=user;
            pp.printer_type=application.getPrintername();

                Toast toast = Toast.makeText(thisCon, "Printing PCN.....", Toast.LENGTH_LONG);
                toast.show();

            new PrintPCN(user).execute(pp);





        }
        catch(Exception ex)
        {
            Log.d("Printer","ERROR:"+ex.getMessage());
            Toast toast = Toast.makeText(thisCon, ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }

    }


    /**
     * Each block resets the printer, sets the print area, sends a label with the third format flag
     * set and then the value with it cleared, and feeds five lines; a long final feed ends the
     * notice. The template argument is not read.
     */
    private void PrintWarning(PRTAndroidPrint PRT,ArrayList<PrinterTemplateMPTiii> t,Bundle pcn)
            throws UnsupportedEncodingException {

        PRT.Language = "iso-8859-15";

        // ESC t 23: select the printer's character code table
        byte[] codeTable = {0x1B, 0x74, 0x17};
        PRT.WriteData(codeTable, codeTable.length);



        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, true, true, false, false);
        String textprint = "This is a WARNING Notice";
        PRT.PRTSendString(textprint);
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        textprint = "==========================================-";
        PRT.PRTSendString(textprint);
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false, false);
        PRT.PRTSendString("Vehicle Registration: ");
        PRT.PRTFormatString(false, false, false, false, false);
        PRT.PRTSendString(pcn.getString("vrm"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false, false);
        PRT.PRTSendString("Make/Colour: ");
        PRT.PRTFormatString(false, false, false, false, false);
        PRT.PRTSendString(pcn.getString("car_make")+" ("+ pcn.getString("car_colour")+")");
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false, false);
        PRT.PRTSendString("Location: ");
        PRT.PRTFormatString(false, false, false, false, false);
        PRT.PRTSendString(pcn.getString("sitename"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false, false);
        PRT.PRTSendString("Date/Time: ");
        PRT.PRTFormatString(false, false, false, false, false);
        PRT.PRTSendString(pcn.getString("datetime"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false, false);
        PRT.PRTSendString("Contravention: ");
        PRT.PRTFormatString(false, false, false, false, false);
        PRT.PRTSendString(pcn.getString("contravention"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false, false);
        PRT.PRTSendString("Issued By: ");
        PRT.PRTFormatString(false, false, false, false, false);
        // Prints the numeric user id, not a name.
        PRT.PRTSendString(String.valueOf(pcn.getInt("userid")));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();

        textprint = "==============================================-";
        PRT.PRTSendString(textprint);
        PRT.PRTFeedLines(10);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, false, false, false);
        textprint="If would have received a Parking Charge Notice for £100.00 due to parking event:";
        PRT.PRTSendString(textprint);
        PRT.PRTSendString(pcn.getString("contravention"));
        PRT.PRTFeedLines(10);


        PRT.PRTReset();
        PRT.PRTFeedLines(120);


    }






}
