package uk.co.synorix.ceo.ui;

import android.widget.TextView;

/** The views of a ticket log row; id holds the PCN's row id. */
public class PCNHolder {
    public TextView id;
    public TextView pcnnumber;
    public TextView vrm;
    public TextView datetime;
}
