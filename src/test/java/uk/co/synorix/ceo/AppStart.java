/*
 * Starts the back office and launches Login with a MAIN intent, as the launcher would. It prints
 * the screen's title and class, then walks the content view and prints each text view's class,
 * text and any hint, indented by depth. Nothing is asserted; the output is for a person to read.
 */
package uk.co.synorix.ceo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: with the back office stand-in running, starts the launcher screen
 * (Login) under Robolectric and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Officer.backOffice();
        Login login = Officer.start(Login.class, new Intent(Intent.ACTION_MAIN));
        System.out.println("== " + login.getTitle() + " (" + login.getClass().getSimpleName() + ")");
        show(login.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void show(View v, String indent) {
        String name = v.getClass().getSimpleName();
        // TextView is checked before ViewGroup, so buttons and edit fields are printed, because
        // they extend TextView.
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + name + " \"" + t.getText() + "\"" + (t.getHint() != null ? " hint \"" + t.getHint() + "\"" : ""));
        } else if (v instanceof ViewGroup) {
            // Each level of nesting adds two spaces to the indent.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
