/*
 * Middle pick-list step: lists the makes from CarMake.getList, stores the tapped make under
 * car_make in the bundle handed in by the previous screen, and passes that bundle on to
 * CarColourList.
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

import uk.co.synorix.ceo.api.CarMake;

public class CarMakeList extends AppCompatActivity {
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carmakelist);


        // Expected to hold the keys chosen so far, such as contravention; the tap handler adds to
        // this same bundle.
        pcn = getIntent().getExtras();

        ListView listview = findViewById(R.id.lv_car_makes);

        ArrayList<CarMake> makes = CarMake.getList(getApplicationContext());
        final ArrayAdapter<CarMake> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, makes);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {

                // The adapter holds CarMake objects, so the item casts straight back; ArrayAdapter
                // takes each row's text from the item's toString.
                final CarMake carmake = (CarMake)av.getItemAtPosition(pos);

                Intent intent = new Intent(v.getContext(), CarColourList.class);

                pcn.putString("car_make",carmake.make);
                intent.putExtras(pcn);
                startActivity(intent);

            }

        });

    }

}
