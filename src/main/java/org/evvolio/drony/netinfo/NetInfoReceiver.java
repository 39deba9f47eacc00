/*
 * Tells its NetInfoLoader that its content changed whenever this receiver gets a broadcast,
 * ignoring the intent's contents.
 */
package org.evvolio.drony.netinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetInfoReceiver extends BroadcastReceiver {

    /**
     * Must be set before any broadcast arrives, since onReceive calls it without a null check.
     */
    NetInfoLoader observer;
    private static String TAG = NetInfoReceiver.class.getSimpleName();

    private static boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) Log.d(TAG, "new netinfo event");
        observer.onContentChanged();
    }
}
