/*
 * Broadcast receiver that checks internet connectivity on each broadcast it receives and, only
 * when a connection exists, announces CONNEXION_AVAILABLE_AGAIN.
 */
package com.solsanor.generic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solsanor.gopro.Constants;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Connectivity.hasInternetConnection(context)) {
            Intent i = new Intent(Constants.CONNEXION_AVAILABLE_AGAIN);
            // The same intent goes to both the system-wide broadcast and the in-process
            // LocalBroadcastManager, so receivers registered either way get it.
            context.sendBroadcast(i);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}
