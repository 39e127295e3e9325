/*
 * Wraps each entry of the car_colours string array in an object whose toString() is the colour
 * itself, so a list of them can feed a widget that shows toString().
 */
package uk.co.synorix.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.synorix.ceo.R;

public class CarColour {
    public String colour;

    public CarColour(String colour) {
        this.colour = colour;
    }

    public static ArrayList<CarColour> getList(Context context) {
        ArrayList<CarColour> list = new ArrayList<CarColour>();
        for (String colour : context.getResources().getStringArray(R.array.car_colours)) list.add(new CarColour(colour));
        return list;
    }

    @Override
    public String toString() {
        return colour;
    }
}
