/*
 * Shows the PCNs stored in the local Database as a list and opens PCNSummary for the tapped one.
 * When none are stored, the list is hidden and a no-data message is shown instead.
 */
package uk.co.synorix.ceo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.synorix.ceo.api.PCN;
import uk.co.synorix.ceo.data.Database;
import uk.co.synorix.ceo.ui.AddLogToList;
import uk.co.synorix.ceo.ui.PCNHolder;

public class TicketLog extends ListActivity {
    ArrayList<PCN> pcns;
    Boolean fromOnSite = false;
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_log);

        pcn = getIntent().getExtras();
        // A missing "fromOnSite" key reads as false.
        fromOnSite = pcn.getBoolean("fromOnSite");

        LoadLog();
    }


    private void LoadLog() {
        pcns = new ArrayList<PCN>();

        Database db = new Database(this);
        pcns = db.getPCNs();
        db.close();

        ListView lv = getListView();
        if (pcns.size() == 0) {
            lv.setVisibility(View.INVISIBLE);
            TextView t = findViewById(R.id.txt_no_pcn_data);
            t.setVisibility(View.VISIBLE);
        }
        else {
            setListAdapter(new AddLogToList(this, pcns));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The PCN id is read back from the text of the row's id view, held in its
                    // PCNHolder tag; text that is not a number throws NumberFormatException.
                    long idx = Long.valueOf(((PCNHolder) view.getTag()).id.getText().toString());
                    Database db = new Database(getApplicationContext());
                    // The PCN is reloaded from the database by that id rather than taken from the
                    // list, and this local pcn hides the field of the same name.
                    PCN pcn = db.getPCN(idx);
                    db.close();

                    Bundle p = new Bundle();
                    pcn.toBundle(p);
                    // The new bundle carries the PCN's own fields plus from_db set to true.
                    p.putBoolean("from_db", true);
                    Intent intent = new Intent(view.getContext(), PCNSummary.class);
                    intent.putExtras(p);
                    startActivity(intent);
                }
            });
        }
    }
}
