/*
 * Turns a list of PCNs into ticket log rows. getView inflates row_log only when no row is offered
 * for reuse. It keeps the row's four text views in a PCNHolder set as the row's tag, and on reuse
 * reads the holder back from the tag instead of finding the views again. It then writes the PCN at
 * that position into the views.
 */
package uk.co.synorix.ceo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.synorix.ceo.R;
import uk.co.synorix.ceo.api.PCN;

/** The ticket log's rows: number, registration and date of each stored PCN. */
public class AddLogToList extends ArrayAdapter<PCN> {

    public AddLogToList(Context context, ArrayList<PCN> pcns) {
        super(context, R.layout.row_log, pcns);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        PCNHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_log, parent, false);
            holder = new PCNHolder();
            holder.id = row.findViewById(R.id.txt_log_id);
            holder.pcnnumber = row.findViewById(R.id.txt_log_pcnnumber);
            holder.vrm = row.findViewById(R.id.txt_log_vrm);
            holder.datetime = row.findViewById(R.id.txt_log_datetime);
            row.setTag(holder);
        } else {
            // A reused row is one this adapter inflated, so its tag holds the PCNHolder set above.
            holder = (PCNHolder) row.getTag();
        }
        PCN pcn = getItem(position);
        // The id is shown as text, beside the PCN's number, registration and date.
        holder.id.setText(String.valueOf(pcn.id));
        holder.pcnnumber.setText(pcn.pcnnumber);
        holder.vrm.setText(pcn.vrm);
        holder.datetime.setText(pcn.datetime);
        return row;
    }
}
