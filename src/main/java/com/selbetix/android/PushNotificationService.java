package com.selbetix.android;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selbetix.android.viewmodel.MainViewModal;

/**
 * Receives push messages and tokens. A message is broadcast as MainActivity.PN_TOAST_INTENT,
 * which PushNotificationShowToastReceiver shows while the app is in front.
 */
public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Messages with only a data part have no notification, so nothing is broadcast for them.
        if (notification == null) return;

        Intent intent = new Intent(MainActivity.PN_TOAST_INTENT);
        // Limits the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("message", notification.getBody());
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        // Read by the page through _nb's getPushToken.
        MainViewModal.pushToken = token;
    }
}
