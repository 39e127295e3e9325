/*
 * getList builds one CarMake per car_makes array entry, in resource order, and toString() returns
 * the make so list widgets show it.
 */
package uk.co.synorix.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.synorix.ceo.R;

public class CarMake {
    public String make;

    public CarMake(String make) {
        this.make = make;
    }

    public static ArrayList<CarMake> getList(Context context) {
        ArrayList<CarMake> list = new ArrayList<CarMake>();
        for (String make : context.getResources().getStringArray(R.array.car_makes)) list.add(new CarMake(make));
        return list;
    }

    @Override
    public String toString() {
        return make;
    }
}
