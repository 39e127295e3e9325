/*
 * Takes an extra photo for a PCN record with the camera app and stores its path in the local
 * Database. onCreate starts the camera at once, and the capture is written to a temp file held in
 * photoFile, which onActivityResult either previews or deletes on cancel. save_photo then moves
 * the file into the Pictures "pcns" folder, records it against "dbid", sets the result and
 * finishes.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.synorix.ceo.data.Database;
import uk.co.synorix.ceo.data.Photo;

public class SummaryAddPhoto extends Activity {
    /**
     * Request code that ties onActivityResult to the capture started here.
     */
    private static final int CAMERA_CAPTURE = 20;

    ImageView extra_pcn_photo;
    Intent intent;
    PaymyPCN application;
    File photoFile;

    Bundle pcn;
    /**
     * Row id of the PCN the photo belongs to, taken from the "dbid" extra, or 0 when it is absent.
     */
    int dbid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_add_photo);
        extra_pcn_photo = findViewById(R.id.extra_photo);
        photoFile = null;
        application = (PaymyPCN) this.getApplicationContext();
        intent = getIntent();
        dbid = intent.getIntExtra("dbid", 0);


        startCameraCapture();

    }


    public void takephoto(View view) {
        startCameraCapture();
    }

    public void save_photo(View view) {
        Boolean ok = false;

        if (photoFile != null) {
            if (photoFile.exists()) {
                // This is the same folder that PaymyPCN.getPhoto_folder builds.
                String photo_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/pcns";
                File hdir = new File (photo_path);

                if (!hdir.exists()) {
                    hdir = new File(photo_path);
                    // mkdir creates only the last level, so the Pictures directory itself must
                    // already exist.
                    hdir.mkdir();
                }

                hdir = new File (photo_path + "/" + photoFile.getName());

                // If the move fails, photoFile keeps its old location, and that path is the one
                // recorded.
                if (photoFile.renameTo(hdir)) {
                    photoFile = hdir;
                }

                Database db = new Database(this);
                db.AddPhoto(dbid, photoFile.getAbsolutePath());
                db.close();
                Toast.makeText(this, "Photo Saved!", Toast.LENGTH_SHORT).show();
                ok = true;
            }
        }



        // The result is OK only when an existing photo was recorded.
        int value = RESULT_CANCELED;
        if (ok) value = RESULT_OK;
        // An activity embedded in a parent must set the result on the parent for the caller to
        // receive it.
        if (getParent() == null) {
            setResult(value, intent);
            Log.e("PaymyPCN", "extra_pcn_photo::Return 1:" + value);
        }
        else {getParent().setResult(value, intent);
            Log.e("PaymyPCN", "extra_pcn_photo::Return 2:" + value);
        }

        finish();
    }


    private void startCameraCapture() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without an app that handles image capture nothing starts and photoFile stays null, so
        // save_photo returns RESULT_CANCELED.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {

            try {
                photoFile = CreateImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                // The camera app writes the full-size image straight to this file instead of
                // returning a thumbnail.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                startActivityForResult(captureIntent, CAMERA_CAPTURE);
            }
        }
    }

    private File CreateImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.UK).format(new Date());

        File photo_folder = Environment.getExternalStorageDirectory();
        if (!photo_folder.isDirectory()) throw new IOException("Passed folder is not a directory");
        if (!photo_folder.exists())
            photo_folder.mkdir();

        // A dbid of 42 gives the prefix "42." followed by the minute timestamp; createTempFile
        // adds random digits and ".jpg", so two photos taken in the same minute do not collide.
        String imageFileName = dbid + "." + timeStamp;
        return File.createTempFile (imageFileName, ".jpg", photo_folder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (photoFile.exists()) {
                    // The preview is decoded at a target size of 150x150 to keep its memory use
                    // small.
                    extra_pcn_photo.setImageBitmap(Photo.decodeSampledBitmapFromResource(photoFile.getAbsolutePath(), 150, 150));
                }
                else {Log.e("PaymyPCN", "SummaryAddPhoto::onActivityResult::Missing File:" + photoFile.getAbsolutePath());}
            }
            else {
                // On cancel the temp file is removed, so save_photo finds no file and reports
                // RESULT_CANCELED.
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }
        }
    }
}
