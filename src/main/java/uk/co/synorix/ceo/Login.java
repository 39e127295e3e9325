/*
 * Sign-in screen. The Login button handler checks that both fields are filled, then tries the
 * local user store first. On success it records an analytics event, stores the user id on the
 * application object and opens Home. If the user is missing locally, it sends an asynchronous
 * back-office request; when the JSON reply has status 1, it creates the user through
 * User.RemoteLogin and continues the same way. Failures show a toast with a short code and log a
 * matching analytics event.
 */
package uk.co.synorix.ceo;

import android.app.Activity;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.uk.belvovan.paymypcn.whitelist.FirebaseRegisterUser;
import co.uk.belvovan.paymypcn.whitelist.FirebaseUser;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.synorix.ceo.api.UserBackOffice;
import uk.co.synorix.ceo.data.User;
import uk.co.synorix.ceo.exceptions.UserNotFound;

public class Login extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


    }

    /**
     * Registers the user with Firebase in the background, then starts Home with a fresh bundle
     * holding only userid and clientid, and finishes this screen so Back does not return to the
     * login form.
     */
    private void Home(User user){

        new FirebaseRegisterUser().execute(new FirebaseUser(user.getUserid(),user.getUsername(),getBaseContext()));

        Intent intent = new Intent(this, Home.class);

        Bundle pcn = new Bundle();

        pcn.putInt("userid",user.getUserid());
        pcn.putInt("clientid",user.getClientid());

        intent.putExtras(pcn);

        startActivity(intent);
        finish();
    }


    /**
     * Empty checks run in field order, so with both fields blank only the username prompt appears.
     */
    public void Login(View v) {

        EditText username_txt = findViewById(R.id.username);
        EditText password_txt = findViewById(R.id.password);



        PaymyPCN paymypcn = (PaymyPCN) v.getContext().getApplicationContext();

        if(username_txt.getText().toString().isEmpty()) {

            Toast.makeText(this,"Please enter your username",Toast.LENGTH_SHORT).show();

            username_txt.requestFocus();

            return;

        }

        if(password_txt.getText().toString().isEmpty()) {

            Toast.makeText(this,"Please enter your password",Toast.LENGTH_SHORT).show();

            password_txt.requestFocus();

            return;

        }

        User user = null;

        try {

            // A failed local lookup can go two ways: UserNotFound falls back to the back office,
            // while a CursorIndexOutOfBoundsException is reported as user not found with no remote
            // attempt.
            user = User.Login(username_txt.getText().toString(),password_txt.getText().toString(),this);

            // The analytics bundle records the typed username and a login outcome label; the same
            // shape is used for every outcome below.
            Bundle bundle = new Bundle();
            bundle.putString("User", username_txt.getText().toString());
            bundle.putString("login", "Success");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


            paymypcn.setUserId(user.getUserid());

            Home(user);

        } catch (UserNotFound e) {

            Toast.makeText(this,"Please wait, connecting to backoffice......",Toast.LENGTH_SHORT).show();

            UserBackOffice backoffice = new UserBackOffice();

            backoffice.username = username_txt.getText().toString();
            backoffice.password = password_txt.getText().toString();
            backoffice.clientid = getResources().getString(R.string.clientid); //This is the ClientID inside the strings file

            // The reply is handled on the UI thread once the task finishes, so the screen does not
            // wait for the back office.
            backoffice.onReply = json -> {
                // The field texts are read again when the reply arrives, so edits made while
                // waiting change what is sent to RemoteLogin and what is logged.
                if(!json.isEmpty()){

                    try {
                        JSONObject jobject = new JSONObject(json);

                        int status = jobject.getInt("status");
                        // error is read before status is tested, so a reply without an error key
                        // takes the JSONException path even when status is 1.
                        String err = jobject.getString("error");

                        // Only -1 and 1 are handled; any other status ends the callback with no
                        // message.
                        if(status==-1){

                            Toast.makeText(this,"ERROR:" + err,Toast.LENGTH_LONG).show();

                            Bundle bundle = new Bundle();
                            bundle.putString("User", username_txt.getText().toString());
                            bundle.putString("login", "Failed (Remote)");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        }else if(status==1){

                            // The user object nested in the reply is passed along with the typed
                            // credentials; a null result is reported with code 0x02, the same code
                            // used for an empty reply in the outer branch.
                            User remote = User.RemoteLogin(username_txt.getText().toString(),password_txt.getText().toString(),jobject.getJSONObject("user"),this);

                            if(remote==null){

                                Toast.makeText(this,"Sorry unable to login you in, please try again (0x02)",Toast.LENGTH_LONG).show();

                            }else{

                                Bundle bundle = new Bundle();
                                bundle.putString("User", username_txt.getText().toString());
                                bundle.putString("login", "Sucess (Remote)");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                paymypcn.setUserId(remote.getUserid());

                                Home(remote);

                            }

                        }

                    } catch (JSONException je) {

                        Toast.makeText(this,"Sorry there is a connection error (0x01)",Toast.LENGTH_LONG).show();

                        Bundle bundle = new Bundle();
                        bundle.putString("User", username_txt.getText().toString());
                        bundle.putString("login", "Connection Error");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }

                }else{

                    Toast.makeText(this,"Sorry there is a connection error (0x02)",Toast.LENGTH_LONG).show();

                    Bundle bundle = new Bundle();
                    bundle.putString("User", username_txt.getText().toString());
                    bundle.putString("login", "Connection Error");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                }
            };

            // Returns at once; the outcome is only known when onReply runs.
            backoffice.execute();

        }catch (CursorIndexOutOfBoundsException e){

            Toast.makeText(this,"User Not found",Toast.LENGTH_LONG).show();

            Bundle bundle = new Bundle();
            bundle.putString("User", username_txt.getText().toString());
            bundle.putString("login", "User not found");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        }

    }


}
