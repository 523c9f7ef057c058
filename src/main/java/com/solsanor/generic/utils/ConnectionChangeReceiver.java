package com.solsanor.generic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts only when a connection exists, so listeners hear about recoveries and never
        // about losses.
        if (Connectivity.hasInternetConnection(context)) {
            Intent i = new Intent("connection_available_again");
            context.sendBroadcast(i);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}
