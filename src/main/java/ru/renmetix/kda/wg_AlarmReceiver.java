package ru.renmetix.kda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class wg_AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        // The alarm starts the updater only while notificationsReady is set; otherwise it is
        // ignored.
        if (Kld_activity.notificationsReady) wg_prdr.startUpdateService (context);
    }
}
