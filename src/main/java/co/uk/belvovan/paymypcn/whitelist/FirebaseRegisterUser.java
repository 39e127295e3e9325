/*
 * Takes the first FirebaseUser passed to execute on a background thread and yields true.
 */
package co.uk.belvovan.paymypcn.whitelist;

import android.os.AsyncTask;

public class FirebaseRegisterUser extends AsyncTask<FirebaseUser, Void, Boolean> {


    @Override
    protected Boolean doInBackground(FirebaseUser... firebaseUsers) {

        FirebaseUser mUser = firebaseUsers[0];

        return true;
    }
}
