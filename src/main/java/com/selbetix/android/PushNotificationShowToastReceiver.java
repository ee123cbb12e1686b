package com.selbetix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows a push message that arrives while the app is in front (MainActivity.PN_TOAST_INTENT) as a toast.
 */
public class PushNotificationShowToastReceiver extends BroadcastReceiver {
    private Activity mActivity;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Until an activity is set, or once it is set back to null, messages are dropped without a
        // toast.
        if (mActivity == null) return;
        Toast.makeText(mActivity, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
    }
}
