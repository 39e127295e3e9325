/*
 * Drives one site visit from the screen's buttons. Each handler reads the typed registration
 * through vrm(), which uppercases it and refuses blanks. It then either hands the site bundle on
 * to the next screen or records an observation. The extras the screen was started with are kept in
 * pcn and reused by every handler. An observation with a photo takes two steps: observe() stores
 * the registration and target file in fields and starts the camera, and onActivityResult() writes
 * the row once the camera returns. Without camera permission or a camera app, the row is written
 * at once with no photo.
 */
package uk.co.synorix.ceo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.synorix.ceo.data.Database;

/**
 * Work at one site: takes a vehicle's registration, starts a PCN for it, records it as observed,
 * and opens the site's information and the ticket log. Started with userid, siteid, clientid and
 * sitename.
 */
public class OnSite extends Activity {
    /**
     * Request code that lets onActivityResult pick out the camera's reply from any other result.
     */
    private static final int CAMERA_CAPTURE = 30;

    /**
     * The extras this screen was started with; every handler reads them, and they are copied or
     * passed on to the screens it opens.
     */
    Bundle pcn;
    /**
     * Registration and photo file of the observation in progress, held in fields so they survive
     * the camera round trip.
     */
    String observed_vrm;
    File observed_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onsite);
        pcn = getIntent().getExtras();
        ((TextView) findViewById(R.id.txt_onsite_name)).setText(pcn.getString("sitename"));
    }

    /** The registration entered, or null after telling the user it is missing. */
    private String vrm() {
        // Trimmed and uppercased with the UK locale, so " ab12 cde " becomes "AB12 CDE"; input of
        // only spaces counts as empty.
        String vrm = ((EditText) findViewById(R.id.vrm)).getText().toString().trim().toUpperCase(Locale.UK);
        if (!vrm.isEmpty()) return vrm;
        Toast.makeText(this, "Please enter the vehicle registration", Toast.LENGTH_SHORT).show();
        return null;
    }

    public void issue_pcn(View view) {
        String vrm = vrm();
        if (vrm == null) return;
        // Copies the site extras so the added vrm and foreign keys do not land in pcn itself.
        Bundle extras = new Bundle(pcn);
        extras.putString("vrm", vrm);
        extras.putBoolean("foreign", ((CheckBox) findViewById(R.id.foreign)).isChecked());
        Intent intent = new Intent(this, ContraventionList.class);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /** Records the vehicle as observed now, with a photo when the camera can take one. */
    public void observe(View view) {
        observed_vrm = vrm();
        if (observed_vrm == null) return;
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && capture.resolveActivity(getPackageManager()) != null) {
            File folder = new File(((PaymyPCN) getApplicationContext()).getObserved_folder());
            if (!folder.exists()) folder.mkdir();
            // Named by the current local time, to the second.
            observed_photo = new File(folder, new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(new Date()) + ".jpg");
            // The camera app writes into the file through a content URI; the authority string has
            // to match the FileProvider declared for the app.
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "uk.co.synorix.ceo.provider", observed_photo));
            startActivityForResult(capture, CAMERA_CAPTURE);
        } else {
            saveObserved("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a missing file still records the observation, just with an empty
        // photo path.
        if (requestCode == CAMERA_CAPTURE)
            saveObserved(resultCode == RESULT_OK && observed_photo.exists() ? observed_photo.getAbsolutePath() : "");
    }

    private void saveObserved(String photo) {
        Database db = new Database(this);
        // Opens and closes the database for this one insert; photo is "" when no picture was kept.
        db.addObserved(pcn.getInt("siteid"), observed_vrm, photo);
        db.close();
        Toast.makeText(this, observed_vrm + " observed", Toast.LENGTH_SHORT).show();
    }

    public void site_information(View view) {
        Intent intent = new Intent(this, Site_Information.class);
        // Site_Information gets only the site and user ids, not the whole bundle.
        intent.putExtra("siteid", pcn.getInt("siteid"));
        intent.putExtra("userid", pcn.getInt("userid"));
        startActivity(intent);
    }

    public void ticketlog(View view) {
        Intent intent = new Intent(this, TicketLog.class);
        intent.putExtras(pcn);
        // TicketLog gets the full site extras plus a flag saying it was opened from a site.
        intent.putExtra("fromOnSite", true);
        startActivity(intent);
    }
}
