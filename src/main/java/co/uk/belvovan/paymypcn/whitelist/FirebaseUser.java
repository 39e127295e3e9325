/*
 * Groups a user's numeric id, name and an Android Context, each set by the constructor and left
 * public.
 */
package co.uk.belvovan.paymypcn.whitelist;

import android.content.Context;

public class FirebaseUser  {

    public int userid;
    public String username;
    public Context context;


    public FirebaseUser(int _userid, String _username, Context _context)
    {
        super();
        userid=_userid;
        username=_username;
        context=_context;

    }
}
