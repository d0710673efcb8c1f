// Stand-in for Firebase's messaging service: a message is delivered by starting the service with the message's extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A start intent carries one message in the form RemoteMessage(Bundle) reads; it is handed to
 * onMessageReceived on a worker thread, as push messages are.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        // Handlers can overlap here; Firebase runs messages one at a time.
        new Thread(() -> {
            onMessageReceived(message);
            stopSelf(startId);
        }, "Firebase-Messaging").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
