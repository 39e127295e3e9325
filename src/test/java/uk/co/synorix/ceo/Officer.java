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
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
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
        Login login = start(Login.class, new Intent());
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        press(login, "Log in");
        Home home = next(login, Home.class);
        Intent update = shadowOf(home).peekNextStartedActivity();
        if (update != null && update.getComponent().getClassName().equals(Updates.class.getName())) {
            next(home, Updates.class);
            settle();
        }
        return home;
    }

    /** The officer allows the camera, storage and location, and the phone has a camera app. */
    static void grantAndInstallCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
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
