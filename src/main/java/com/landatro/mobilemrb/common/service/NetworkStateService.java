package com.landatro.mobilemrb.common.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.landatro.mobilemrb.common.broadcast.NetworkChangeBroadCast;

/**
 * Started by the main screen: while it runs, NetworkChangeBroadCast hears each network change
 * (and syncs the page addresses and dictionaries when a connection comes up).
 */
public class NetworkStateService extends Service {

    private NetworkChangeBroadCast receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new NetworkChangeBroadCast();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
