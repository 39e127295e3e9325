/*
 * First pick-list step of issuing a notice: loads the contraventions for the user and site read
 * from the incoming bundle, stores the tapped one under contravention, and routes on. When the
 * bundle's from_vlookup flag is set, the make and colour screens are skipped and PCNPhotos opens
 * directly. Otherwise the flow continues through CarMakeList and CarColourList, each adding its
 * choice to the same bundle.
 */
package uk.co.synorix.ceo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import uk.co.synorix.ceo.api.Contraventions;

public class ContraventionList extends AppCompatActivity {
    int siteid;
    int userid;
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contraventionlist);


        pcn = getIntent().getExtras();

        // getInt gives 0 for a missing key, so absent ids reach the query as 0.
        userid = pcn.getInt("userid");
        siteid = pcn.getInt("siteid");


        LoadContraventions();

    }

    private void LoadContraventions() {

        ListView listview = findViewById(R.id.lv_contraventions);

        ArrayList<Contraventions> contraventions = Contraventions.getContraventionList(userid,siteid, getApplicationContext());
        final ArrayAdapter<Contraventions> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, contraventions);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {

                final Contraventions contravention = (Contraventions)av.getItemAtPosition(pos);

                pcn.putString("contravention",contravention.contravention);

                Intent intent;

                // getBoolean returns false when the key was never set, which picks the make list.
                if(pcn.getBoolean("from_vlookup"))
                {
                    intent = new Intent(v.getContext(), PCNPhotos.class);
                }else {
                    intent = new Intent(v.getContext(), CarMakeList.class);
                }

                intent.putExtras(pcn);
                startActivity(intent);

            }

        });

    }

}
