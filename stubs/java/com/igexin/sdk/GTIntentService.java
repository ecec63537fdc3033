// Stand-in for the GeTui (igexin) push SDK, written from this app's calls; no GeTui service runs here.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The service that gets the GeTui callbacks. No GeTui server sends anything here; a test or the
 * program can start the service with an "action" extra to call one:
 * 10001 message data (extras "taskid", "messageid", "payload" as byte[]), 10002 client id
 * ("clientid"), 10007 online state ("onlineState"), 10009 command result. On create it reports
 * its process id.
 */
public abstract class GTIntentService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        onReceiveServicePid(this, Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            int action = extras.getInt("action");
            switch (action) {
                case 10001:
                    onReceiveMessageData(this, new GTTransmitMessage(extras.getString("taskid"),
                            extras.getString("messageid"), extras.getByteArray("payload")));
                    break;
                case 10002:
                    onReceiveClientId(this, extras.getString("clientid"));
                    break;
                case 10007:
                    onReceiveOnlineState(this, extras.getBoolean("onlineState"));
                    break;
                case 10009:
                    onReceiveCommandResult(this, new GTCmdMessage(action));
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
