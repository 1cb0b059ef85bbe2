/*
 * Receives Firebase Cloud Messaging messages and logs only each message's sender under the Unity
 * tag. The payload is neither read nor forwarded.
 */
package com.prilevik.game.fantasyworld;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String ACTION = "com.prilevik.game.fantasyworld.action.startPlayService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("Unity", "From: " + remoteMessage.getFrom());
    }
}
