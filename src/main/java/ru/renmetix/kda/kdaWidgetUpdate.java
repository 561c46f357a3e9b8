/*
 * Keeps the app's widgets refreshed from a background thread while the screen is on. On Android O
 * and later the service runs in the foreground. Its nested receiver restarts it on each screen or
 * boot broadcast and passes whether the screen is off. onStartCommand then halts the worker
 * through the shared stopped flag, wakes a waiting worker for an immediate refresh, or starts a
 * new worker. The worker refreshes widgets once per interval; every fifth interval it schedules
 * notifications and stops the service if no notification option is on and no widget exists.
 */
package ru.renmetix.kda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class kdaWidgetUpdate extends Service {
    /**
     * Static, so these values survive the service being destroyed and recreated in the same
     * process; lastUpdate is an elapsedRealtime timestamp.
     */
    public static long lastUpdate = 0, nextUpdate;
    /**
     * 37.5 seconds, which is 37500 ms; the worker waits this long between refreshes.
     */
    public static final long interval = Math.round (37.5 * DateUtils.SECOND_IN_MILLIS);
    private static PowerManager powerManager;

    /**
     * Shared by onStartCommand, onDestroy and the worker; volatile, so the worker's loop sees a
     * change made on another thread.
     */
    private static volatile boolean stopped = false;

    Thread worker = null;
    private ScreenReceiver screenReceiver;
    private final Object lock = new Object ();

    @Override
    public IBinder onBind (Intent arg0) {
        return null;
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        stopped = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
            CharSequence name = getText (R.string.app_name);
            Notification currentNotification;
            if (null != nm) {
                currentNotification = new NotificationCompat.Builder (this, "notif_service")
                        .setOngoing (true)
                        .setContentTitle (name)
                        .setSmallIcon (R.drawable.ico_logo_min)
                        .setContentText (getText (R.string.notif_service_text))
                        .setCategory (Notification.CATEGORY_SERVICE)
                        .setPriority (NotificationCompat.PRIORITY_MAX)
                        .build ();
                // Notification id 12 is the same id that onDestroy cancels.
                startForeground (12, currentNotification);
            }
        }

        IntentFilter filter = new IntentFilter (Intent.ACTION_SCREEN_ON);
        filter.addAction (Intent.ACTION_SCREEN_OFF);
        filter.addAction (Intent.ACTION_BOOT_COMPLETED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            filter.addAction (Intent.ACTION_LOCKED_BOOT_COMPLETED);
        screenReceiver = new ScreenReceiver ();
        registerReceiver (screenReceiver, filter);
        // Only the first creation sets lastUpdate, so recreating the service does not restart the
        // five-interval countdown.
        if (0 == lastUpdate) lastUpdate = SystemClock.elapsedRealtime ();
        nextUpdate = SystemClock.elapsedRealtime () + interval;

        powerManager = (PowerManager) getSystemService (POWER_SERVICE);
    }

    public static class ScreenReceiver extends BroadcastReceiver {

        /**
         * Last screen state seen; boot broadcasts leave it unchanged and restart the service with
         * this value, which is false until a screen-off arrives.
         */
        private static boolean screenOff = false;

        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getAction () != null) {
                if (intent.getAction ().equals (Intent.ACTION_SCREEN_OFF)) {
                    screenOff = true;
                } else if (intent.getAction ().equals (Intent.ACTION_SCREEN_ON)) {
                    screenOff = false;
                }
                if (context != null) {
                    Intent i = new Intent (context, kdaWidgetUpdate.class);
                    i.putExtra ("screen_state", screenOff);
                    context.startService (i);
                }
            }
        }
    }

    @Override
    public void onDestroy () {

        Log.d ("kda2", "service destroyed");

        stopped = true;
        unregisterReceiver (screenReceiver);
        // stopped is set first because the interrupt may be swallowed inside the worker's wait.
        worker.interrupt ();
        NotificationManager nm = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        if (null != nm)
            nm.cancel (12);

        super.onDestroy ();
        stopSelf ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        stopped = false;
        // A screen-off start carries true and halts the worker; a null intent, as after a sticky
        // restart, counts as screen on.
        if (null != intent) stopped = intent.getBooleanExtra ("screen_state", false);
        Log.d ("kda2", "update started: " + (stopped ? "0" : "1"));
        if (stopped) return Service.START_NOT_STICKY;
        if (worker != null && worker.isAlive ()) {
            synchronized (lock) {
                try {
                    // Cuts the worker's wait short, so a screen-on start refreshes at once instead
                    // of after up to 37500 ms.
                    lock.notifyAll ();
                } catch (Exception ignored) {
                }
            }
        } else {
            worker = new Thread (new Runnable () {
                public void run () {
                    while (!Thread.interrupted () && !stopped) {
                        // The refresh and the wait both hold lock, so a notifyAll from
                        // onStartCommand can only land while the worker waits, because wait
                        // releases the lock.
                        if (powerManager.isScreenOn ()) synchronized (lock) {
                            Log.d ("kda2", "updating widget");
                            Context context = getApplicationContext ();
                            wg_prdr.updateAllWidgets (context);
                            // Every fifth interval, 187500 ms after lastUpdate, notifications are
                            // rescheduled and the self-stop check runs.
                            if ((SystemClock.elapsedRealtime () - lastUpdate) >= 5 * interval) {
                                SkyCalc.scheduleNotifications (context);
                                SharedPreferences sp = context.getSharedPreferences ("kdar_set", MODE_PRIVATE);
                                boolean nf1 = sp.getBoolean ("kdar_nf1_0", false);
                                boolean nf2 = sp.getBoolean ("kdar_nf2_0", false);
                                // nothing left to update: no notifications enabled and no widgets placed
                                if (!nf1 && !nf2) {
                                    if (0 == wg_prdr.getWidgetCount (context)) {
                                        Log.d ("kda2", "service stopped");
                                        stopped = true;
                                        stopSelf ();
                                    }
                                }
                                lastUpdate = SystemClock.elapsedRealtime ();
                            }
                            try {
                                // Returns after one interval or on notifyAll; an
                                // InterruptedException from onDestroy is swallowed, and the loop
                                // then ends through stopped.
                                lock.wait (interval);
                            } catch (Exception ignored) {
                            }
                        }
                        else Log.d ("kda2", "idle kick");
                    }
                }
            });
            worker.setName (getString (R.string.app_name));
            worker.start ();
        }
        // Asks the system to recreate the service after it is killed; that restart arrives with a
        // null intent.
        return Service.START_STICKY;
    }
}
