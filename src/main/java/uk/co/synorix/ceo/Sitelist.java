/*
 * Lists the user's sites with a search box and opens OnSite for the chosen one. Sites come from
 * Sites.getSiteList for the "userid" extra, and typing filters the adapter. The shared extras
 * bundle gains "siteid" and "sitename" before it is forwarded, so everything already in it, such
 * as userid, reaches OnSite too. With exactly one site the list is skipped.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

import uk.co.synorix.ceo.api.Site;
import uk.co.synorix.ceo.api.Sites;

public class Sitelist extends Activity implements SearchView.OnQueryTextListener {
    int userid;
    Bundle pcn;
    ArrayAdapter<Site> adapter;
    SearchView search_view;
    ListView listview;

    @Override
    public boolean onQueryTextChange(String query) {
        // ArrayAdapter's filter compares the query with each Site's toString text and refreshes
        // the list asynchronously; returning false leaves SearchView its default handling.
        adapter.getFilter().filter(query);
        return false;
    }



    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView take its default action on submit.
        return false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitelist);
        pcn = getIntent().getExtras();
        userid = pcn.getInt("userid");

        search_view = findViewById(R.id.search);
        search_view.setOnQueryTextListener(this);

        listview = findViewById(R.id.lv_sites);
        ArrayList<Site> data = Sites.getSiteList(userid, getApplicationContext());

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, data);

        // With a single site, go straight to it
        if (adapter.getCount() == 1) {
            Site site = adapter.getItem(0);
            // With finish set to true this screen closes, so Back from OnSite does not return to a
            // one-item list.
            OnSite(site.getId(), site.getSitename(), true);
        }
        else {
            listview.setAdapter(adapter);
        }

        listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView Clicked item value

                Site site = (Site) parent.getItemAtPosition(position);
                Intent data = new Intent(view.getContext(), OnSite.class);
                // The same bundle is reused, so each click overwrites the previous siteid and
                // sitename.
                pcn.putInt("siteid", site.getId());
                pcn.putString("sitename", site.getSitename());
                data.putExtras(pcn);
                startActivity(data);
            }

        });

    }

    private void OnSite(Integer siteId, String sitename, Boolean finish) {
        Intent data = new Intent(this, OnSite.class);
        pcn.putInt("siteid", siteId);
        pcn.putString("sitename", sitename);
        data.putExtras(pcn);
        startActivity(data);
        if (finish)
            finish();
    }


}
