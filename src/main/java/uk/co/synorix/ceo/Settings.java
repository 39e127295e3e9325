/*
 * Settings screen whose buttons open the printer screen and start uploads. The incoming extras
 * bundle is passed unchanged to Printers, which reads "userid" from it.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import uk.co.synorix.ceo.services.ActionUploads;

public class Settings extends Activity {
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pcn = getIntent().getExtras();
    }



    public void showprinters (View view) {
        Intent intent = new Intent(this, Printers.class);
        intent.putExtras(pcn);
        this.startActivity(intent);
    }


    public void SendData(View view) {
        // The toast is shown only after UploadAll has returned.
        ActionUploads.UploadAll(this.getApplicationContext());
        Toast.makeText(this.getApplicationContext(), "Sending Data.....", Toast.LENGTH_LONG).show();
    }


    public void SendDatabase(View view) {
        // As with SendData, the toast follows the completed call to SendTechnical.
        ActionUploads.SendTechnical(this.getApplicationContext());
        Toast.makeText(this.getApplicationContext(), "Sending Technical.....", Toast.LENGTH_LONG).show();

    }

}
