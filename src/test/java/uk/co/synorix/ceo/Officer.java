package uk.co.synorix.ceo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import backoffice.BackOffice;

/**
 * Runs the app as an officer would, through its own screens, and does the host's part: the
 * camera app, the permissions the officer grants, and waiting for the app's background work.
 */
final class Officer {

    static BackOffice backOffice() {
        return BackOffice.start();
    }

    /** Waits for the background tasks queued so far, then runs what they posted to the main thread. */
    static void settle() {
        try {
            for (int round = 0; round < 3; round++) {
                FutureTask<Void> marker = new FutureTask<Void>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                marker.get(60, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the given one opened last, started as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
            throw new AssertionError("expected " + screen.getSimpleName() + " but got " + intent);
        return start(screen, intent);
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Presses the button with this text. */
    static void press(Activity screen, String text) {
        View button = find(screen.getWindow().getDecorView(), text);
        if (!(button instanceof Button)) throw new AssertionError("no button " + text);
        button.performClick();
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on the Login screen and returns Home, with the user's data updated when it was not. */
    static Home login(String username, String password) {
        phone();
        Login login = start(Login.class, new Intent());
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        press(login, "Log in");
        settle();
        Home home = next(login, Home.class);
        Intent update = shadowOf(home).peekNextStartedActivity();
        if (update != null && update.getComponent().getClassName().equals(Updates.class.getName())) {
            next(home, Updates.class);
            settle();
        }
        return home;
    }

    /**
     * The phone as an officer has it: camera, storage and location allowed, a camera app, and
     * Pictures in external storage (the host keeps them apart, and FileProvider keeps the roots
     * of an earlier app).
     */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    static void pick(Activity screen, int list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) screen.findViewById(list)).performItemClick(position);
    }

    /** Logs in and starts a patrol at the first site listed. */
    static OnSite onSite(String username, String password) {
        Home home = login(username, password);
        press(home, "Start patrol");
        Sitelist sites = next(home, Sitelist.class);
        if (!sites.isFinishing()) pick(sites, R.id.lv_sites, 0);
        return next(sites, OnSite.class);
    }

    /** Registration, then the first contravention, Ford and Red, up to the photos. */
    static PCNPhotos photos(OnSite onSite, String vrm) {
        type(onSite, R.id.vrm, vrm);
        press(onSite, "Issue PCN");
        ContraventionList contraventions = next(onSite, ContraventionList.class);
        pick(contraventions, R.id.lv_contraventions, 0);
        CarMakeList makes = next(contraventions, CarMakeList.class);
        pick(makes, R.id.lv_car_makes, 3);
        CarColourList colours = next(makes, CarColourList.class);
        pick(colours, R.id.lv_car_colour, 6);
        return next(colours, PCNPhotos.class);
    }

    /** The same, without photos, up to the summary. */
    static PCNSummary summary(OnSite onSite, String vrm) {
        PCNPhotos photos = photos(onSite, vrm);
        press(photos, "Next");
        return next(photos, PCNSummary.class);
    }

    /** What the back office received whose key has this value. */
    static List<JSONObject> sent(List<JSONObject> received, String key, Object value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (received) {
            for (JSONObject o : received) if (String.valueOf(value).equals(String.valueOf(o.opt(key)))) found.add(o);
        }
        return found;
    }

    /** The back office's id of the PCN it received for this registration. */
    static long pcnid(String vrm) {
        List<JSONObject> pcns = sent(backOffice().pcns, "vrm", vrm);
        if (pcns.size() != 1) throw new AssertionError(pcns.size() + " PCNs for " + vrm);
        return pcns.get(0).optLong("id");
    }

    /** The camera app takes a picture into the file it was given and returns to the screen. */
    static void takePicture(Activity screen) {
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) throw new AssertionError(capture.toString());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = screen.getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
