/*
 * Lets the user photograph a PCN with the device camera and lists the photos already saved in the
 * app's photo folder. onCreate takes the PCN bundle from the intent. If the bundle has a
 * "pcn_photo" key it starts a camera loop; otherwise it shows the folder contents. Each capture
 * goes through startCameraCapture, which makes sure storage and camera permissions are granted one
 * at a time and then hands the camera a FileProvider URI inside the folder. onActivityResult
 * restarts the capture after each successful photo, and cmd_next puts the listed photo count into
 * the bundle and passes it on to PCNSummary.
 */
package uk.co.synorix.ceo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.synorix.ceo.ui.AddPhotosToList;

public class PCNPhotos extends ListActivity {

    /**
     * Number of files found by the last DisplayCapturedImagesFromCamera call; cmd_next forwards it
     * as "photo_count".
     */
    int photo_count;
    /**
     * Content URI that the camera was last told to write its image to.
     */
    Uri photoFile;
    String vrm;
    /**
     * Extras bundle from the launching intent; it is changed in place and forwarded to PCNSummary.
     */
    Bundle pcn;
    /**
     * Folder that photos are written to and listed from, filled in from the application object in
     * onCreate.
     */
    String PhotoDir;
    private static final int CAMERA_CAPTURE = 20;
    ArrayList<String> listOfImages;
    /**
     * Request code shared by all three permission requests in startCameraCapture, so
     * onRequestPermissionsResult cannot tell them apart and treats each the same way.
     */
    final int MY_PERMISSIONS_REQUEST_CAMERA = 1000;

    public PCNPhotos() {
        PhotoDir = "";
        photo_count = 0;
        photoFile = null;
        vrm = "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcnphotos);


        pcn = getIntent().getExtras();
        // The application context must be the app's own Application subclass, or this cast throws
        // ClassCastException.
        PhotoDir=((PaymyPCN)getApplicationContext()).getPhoto_folder();

        if (pcn.containsKey("pcn_printed")) {
            pcn.putBoolean("pcn_printed",pcn.getBoolean("pcn_printed"));
        }

        if (pcn.containsKey("vrm")) {
            pcn.getString("vrm");
        }

        if (pcn.containsKey("pcn_photo")) {
            // A VM policy built with nothing enabled replaces the current one, which turns off
            // StrictMode VM checks before the camera is started.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            startCameraCapture();
        } else
        {
            DisplayCapturedImagesFromCamera();
        }


    }

    /**
     * Sends the count from the last listing, so it is 0 if the list was never shown in this
     * instance; finish keeps this screen off the back stack, since PCNSummary starts a fresh
     * PCNPhotos when going back.
     */
    public void cmd_next(View view) {
        Intent intent = new Intent(this,PCNSummary.class);
        pcn.putInt("photo_count",photo_count);
        intent.putExtras(pcn);
        this.startActivity(intent);
        finish();
    }

    public void closephoto(View view) {
        RelativeLayout lay=findViewById(R.id.lay_photos);
        lay.setVisibility(View.GONE);
    }

    public void takephoto(View view) {
        startCameraCapture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK launches another capture, so the camera reopens after each photo. Any other
        // result, such as a cancel, ends the loop and refreshes the list.
        if (requestCode == CAMERA_CAPTURE) {
            if(resultCode == RESULT_OK) {
                startCameraCapture();
            } else {
                DisplayCapturedImagesFromCamera();
            }
        }
    }

    /**
     * A grant calls startCameraCapture again, which checks the next missing permission, so
     * granting write, read and camera in turn reaches the camera after three rounds; any denial or
     * empty result only shows a dialog whose button just closes it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraCapture();
                } else {
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Permission Required")
                            .setMessage("You need to allow permission for the app to use the camera and storage (Control Panel -> Apps -> "+getString(R.string.app_name)+" -> Permissions")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }


        }
    }

    /**
     * Checks write storage, then read storage, then camera, requests only the first one missing
     * and returns without launching; with all granted it creates a target URI and starts the
     * capture for result under CAMERA_CAPTURE. If no app handles ACTION_IMAGE_CAPTURE, nothing
     * happens.
     */
    private void startCameraCapture() {

        boolean ProceedWithCamera=true;

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

            ProceedWithCamera=false;

            // When a rationale is due, it is logged and the permission is asked for again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Log.e("PaymyPCN", "WRITE::shouldShowRequestPermissionRationale");
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CAMERA);

        } else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {

            ProceedWithCamera=false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.e("PaymyPCN", "READ::shouldShowRequestPermissionRationale");
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else if(ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {

                ProceedWithCamera=false;

                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA);

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
        }


        if (ProceedWithCamera) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                try {
                    // An IOException ends this attempt quietly: no camera starts and the list is
                    // not refreshed.
                    photoFile = this.CreateImageFile(this.getApplicationContext(), vrm);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (photoFile != null) {
                    Log.e("PaymyPCN", photoFile.getPath());
                    // With EXTRA_OUTPUT set, the camera app writes the full image to this URI.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
                    startActivityForResult(takePictureIntent, CAMERA_CAPTURE);
                } else {
                    Log.e("PaymyPCN", "Photo Null");
                }
            }

        }

    }

    /**
     * Names the file after the current time to the second (a 14-digit stamp plus .jpg), so two
     * captures in the same second share a name; the vrm argument is not used. mkdir creates only
     * the last folder level. No file is created here: only a content URI is returned, and its
     * authority must match a FileProvider declared for the app.
     */
    private Uri CreateImageFile(Context context, String vrm) throws IOException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);
        Date date = new Date();
        String imageFileName =formatter.format(date) +".jpg";

        File dir = new File(PhotoDir);
        if(!dir.exists())
            dir.mkdir();


        File imageFile = new File(PhotoDir+"/"+imageFileName);

        return FileProvider.getUriForFile(this, "uk.co.synorix.ceo.provider",
                imageFile);

    }

    private boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * listFiles returns null for a missing folder, so the folder must exist before this loop runs;
     * every entry, subfolders included, is passed to delete.
     */
    private void clearPhotos() {
        File photo_folder = null;

        listOfImages = new ArrayList<String>();
        photo_folder=new File(PhotoDir);
        File[] photos=photo_folder.listFiles();

        for (File photo:photos)
        {
            if (photo.exists()) {
                photo.delete();
            }
        }
    }

    /**
     * Rebuilds the list and count from scratch on each call, then binds them through
     * AddPhotosToList. If the folder is missing, listFiles gives null, and the exception is caught
     * and logged, so no new adapter is set.
     */
    private void DisplayCapturedImagesFromCamera() {
        listOfImages = new ArrayList<String>();

        photo_count=0;
        File photo_folder = null;

        try {

            photo_folder=new File(PhotoDir);
            File[] photos=photo_folder.listFiles();
            for (File photo:photos) {

                // Subfolders and dot-prefixed hidden files are neither shown nor counted.
                if (!photo.isDirectory() && !photo.getName().startsWith(".")) {
                    Log.d("PaymyPCN", photo.getAbsolutePath());
                    listOfImages.add(photo.getAbsolutePath());
                    photo_count++;
                }

        }

            setListAdapter(new AddPhotosToList(PCNPhotos.this, listOfImages));
        } catch (Exception e) {

            Log.w("Error",e.getMessage());
        }
    }
}
