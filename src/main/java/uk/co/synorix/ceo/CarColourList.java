/*
 * Last pick-list step before photos: shows the colours from CarColour.getList and, on a tap, adds
 * the chosen colour under car_colour to the bundle received from the previous screen, then opens
 * PCNPhotos with that bundle.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.synorix.ceo.api.CarColour;

public class CarColourList extends Activity {
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carcolourlist);

        // Kept as a field so the click handler can add to it; keys set by earlier screens travel
        // on with it.
        pcn = getIntent().getExtras();

        ListView listview = findViewById(R.id.lv_car_colour);

        ArrayList<CarColour> colours = CarColour.getList(getApplicationContext());
        final ArrayAdapter<CarColour> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, colours);
        Log.d("Car Colour",String.valueOf(adapter.getCount()));
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {

                final CarColour carcolour = (CarColour)av.getItemAtPosition(pos);

                Intent intent = new Intent(v.getContext(), PCNPhotos.class);

                // A repeat tap after coming back overwrites the same key instead of adding another
                // one.
                pcn.putString("car_colour",carcolour.colour);
                intent.putExtras(pcn);
                startActivity(intent);

            }

        });
    }
}
