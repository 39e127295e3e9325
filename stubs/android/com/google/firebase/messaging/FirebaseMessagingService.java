/*
 * Stand-in for Firebase Cloud Messaging's service (Google Play services is not on this host): a
 * plain Service whose onMessageReceived is called with each message delivered to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
