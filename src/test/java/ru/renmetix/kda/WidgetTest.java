/*
 * Tests the home-screen widget end to end under Robolectric. This covers the provider wg_prdr
 * answering system broadcasts, its per-widget settings in the kdar_set preferences, the bitmap it
 * puts into each widget's ImageView, and the kdaWidgetUpdate service that refreshes widgets and
 * notifications on a worker thread. Each test sets the clock through Host and changes preferences,
 * permissions or the screen state. It then sends a broadcast or a service command and checks the
 * drawn bitmap, the started intents, the notifications or the worker's state. Per-widget keys end
 * in the widget id, and static fields on Kld_activity and kdaWidgetUpdate carry state between
 * calls.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Used both to place widgets and to read back the views the provider last sent for them.
     */
    private ShadowAppWidgetManager widgets;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Every test starts at the same fixed moment, so the drawings and the holiday lookups
        // compare alike.
        Host.setNow(Host.DEC_16_2026);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Static fields outlive a single test, so they are reset here; notifications start out not
        // ready.
        Kld_activity.notificationsReady = false;
        // A new process: the service has not run yet.
        kdaWidgetUpdate.lastUpdate = 0;
    }

    private int place() {
        // Creates one widget with the arc layout for the provider and returns its new id.
        return widgets.createWidgets(wg_prdr.class, R.layout.arc_widget_layout, 1)[0];
    }

    /** The system's broadcast to the widget provider. */
    private void broadcast(String action, int widget) {
        // The id is sent both as an array and as a single value, so whichever extra the provider
        // reads for this action finds it.
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, wg_prdr.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        Host.idle(100);
    }

    private Bitmap drawn(int widget) {
        // Reads the bitmap from the view the provider last pushed. A widget that was never drawn
        // has no drawable, so this throws; isDrawn checks for null instead.
        ImageView view = widgets.getViewFor(widget).findViewById(R.id.widget_bitmap);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private boolean isDrawn(int widget) {
        return ((ImageView) widgets.getViewFor(widget).findViewById(R.id.widget_bitmap)).getDrawable() != null;
    }

    private Bitmap redrawn(int widget) {
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget);
        return drawn(widget);
    }

    private void colour(int widget, int hue, int saturation, int value) {
        // Uses full saturation and value with limit 0. Hue 0 gives pure red and hue 1020 pure blue
        // in the first pixel.
        prefs.edit().putInt("kdar_hue_" + widget, hue).putInt("kdar_sat_" + widget, saturation)
                .putInt("kdar_lum_" + widget, value).putInt("kdar_lim_" + widget, 0).apply();
    }

    @Test
    public void widgetIsDrawnInItsColoursAndOpensTheMainScreen() {
        int widget = place();
        colour(widget, 0, 255, 255);
        Bitmap bitmap = redrawn(widget);
        assertEquals(290, bitmap.getWidth());
        assertEquals(145, bitmap.getHeight());
        assertEquals(0xffff0000, bitmap.getPixel(0, 0));
        colour(widget, 1020, 255, 255);
        assertEquals(0xff0000ff, redrawn(widget).getPixel(0, 0));

        // Clicking the image fires the intent the provider attached. The activity started must be
        // Kld_activity, carrying this widget's id.
        widgets.getViewFor(widget).findViewById(R.id.widget_bitmap).performClick();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Kld_activity.class.getName(), main.getComponent().getClassName());
        assertEquals(widget, main.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void optionsEventsAndHolidaysChangeTheDrawing() {
        int widget = place();
        // Coordinates and zone are stored as strings. With them fixed, each option below is turned
        // on by itself and compared with the same plain picture.
        prefs.edit().putString("kdar_lat_" + widget, "55.75").putString("kdar_lon_" + widget, "37.62")
                .putString("kdar_zon_" + widget, "3.0").apply();
        Bitmap plain = redrawn(widget);
        prefs.edit().putBoolean("kdar_sli_" + widget, true).apply();
        assertFalse(plain.sameAs(redrawn(widget)));
        prefs.edit().putBoolean("kdar_sli_" + widget, false).putBoolean("kdar_dig_" + widget, true).apply();
        assertFalse(plain.sameAs(redrawn(widget)));
        // The event key carries no widget id, so events are shared by all widgets.
        prefs.edit().putBoolean("kdar_dig_" + widget, false).putString("kdar_ev_3071", "Баня").apply();
        assertFalse(plain.sameAs(redrawn(widget)));

        // A quote only on a day with nothing to tell, today or tomorrow.
        prefs.edit().remove("kdar_ev_3071").putBoolean("kdar_pre_" + widget, true).apply();
        assertFalse(plain.sameAs(redrawn(widget)));
        // Turning quotes on makes the provider record 7 under this widget's crd key.
        assertEquals(7, prefs.getInt("kdar_crd_" + widget, 0));
        prefs.edit().remove("kdar_crd_" + widget).remove("kdar_crp_" + widget).apply();
        // With crd and crp removed and the clock three days on, the provider writes no crd back.
        Host.setNow(Host.DEC_16_2026 + 3 * Host.DAY);
        redrawn(widget);
        assertFalse(prefs.contains("kdar_crd_" + widget));
    }

    @Test
    public void deletingAWidgetRemovesItsSettings() {
        int widget = place();
        int other = place();
        SharedPreferences.Editor editor = prefs.edit();
        // Writes every kind of per-widget setting. Both widgets get the string keys; only the
        // first gets the ints and booleans.
        for (String key : new String[] {"loc", "lat", "lon", "zon"}) {
            editor.putString("kdar_" + key + "_" + widget, "1").putString("kdar_" + key + "_" + other, "1");
        }
        for (String key : new String[] {"hue", "sat", "lum", "lim", "crd", "crp"}) {
            editor.putInt("kdar_" + key + "_" + widget, 1);
        }
        for (String key : new String[] {"pre", "sli", "dig"}) {
            editor.putBoolean("kdar_" + key + "_" + widget, true);
        }
        editor.putString("kdar_ev_3071", "Баня").apply();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, widget);
        // After the delete, no key ending in the deleted id may remain. The other widget's
        // location and the shared event must survive.
        for (String key : prefs.getAll().keySet()) {
            assertFalse(key, key.endsWith("_" + widget));
        }
        assertEquals("1", prefs.getString("kdar_loc_" + other, ""));
        assertEquals("Баня", prefs.getString("kdar_ev_3071", ""));
    }

    @Test
    public void enabledWidgetStartsTheServiceOnlyWhenNotificationsAreAllowed() {
        int widget = place();
        // Without POST_NOTIFICATIONS, enabling still draws the widget but neither marks
        // notifications ready nor starts a service.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widget);
        assertFalse(Kld_activity.notificationsReady);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNotNull(drawn(widget));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widget);
        assertTrue(Kld_activity.notificationsReady);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(kdaWidgetUpdate.class.getName(), service.getComponent().getClassName());

        // Where the system refuses to start it from the background, the widgets are drawn at once.
        int later = place();
        Context refusing = new ContextWrapper(context) {
            @Override
            public ComponentName startForegroundService(Intent intent) {
                throw new ForegroundServiceStartNotAllowedException("started from the background");
            }
        };
        // Calls the provider directly, with an update intent that has no ids and a context whose
        // startForegroundService always throws. The new widget still ends up drawn, so the
        // exception does not stop the drawing.
        new wg_prdr().onReceive(refusing, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertTrue(isDrawn(later));
    }

    @Test
    public void eachWidgetDrawsTheSunOfItsOwnPlace() {
        // In zone 3 it is noon: the Sun is up in Moscow and below the horizon at 69.53° N.
        int moscow = place();
        int north = place();
        // north gets only a zone, so it keeps the provider's default coordinates. drawn(north)
        // needs a drawable, so the update sent for moscow must leave north drawn as well.
        prefs.edit().putString("kdar_lat_" + moscow, "55.75").putString("kdar_lon_" + moscow, "37.62")
                .putString("kdar_zon_" + moscow, "3.0").putString("kdar_zon_" + north, "3.0").apply();
        redrawn(moscow);
        assertFalse(drawn(moscow).sameAs(drawn(north)));
    }

    @Test
    public void serviceRunsInTheForegroundRefreshingWidgetsAndNotifications() throws Exception {
        int widget = place();
        // create() on its own must already put the service in the foreground, with its
        // notification on channel notif_service.
        ServiceController<kdaWidgetUpdate> controller = Robolectric.buildService(kdaWidgetUpdate.class).create();
        Notification shown = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("notif_service", shown.getChannelId());
        assertEquals("Виджет и напоминания обновляются", shown.extras.getString(Notification.EXTRA_TEXT));

        controller.startCommand(0, 1);
        Host.waitFor(() -> isDrawn(widget));
        assertTrue(isDrawn(widget));

        // Every fifth round the service also tells of today's holiday.
        prefs.edit().putBoolean("kdar_nf1_0", true).apply();
        Host.setNow(Host.DEC_16_2026 + 4 * Host.DAY);
        controller.startCommand(0, 2);
        Host.waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals("Коляда", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // Ended while it waits out its round, as a user's stop lands almost always.
        Host.waitFor(() -> controller.get().worker.getState() == Thread.State.TIMED_WAITING);
        controller.destroy();
        controller.get().worker.join(2000);
        assertFalse(controller.get().worker.isAlive());
        assertNull(shadowOf(notifications).getNotification(12));
    }

    private static boolean stopLogged() {
        // Looks for the service's own "service stopped" message under the log tag kda2.
        return ShadowLog.getLogsForTag("kda2").stream().anyMatch(log -> log.msg.equals("service stopped"));
    }

    @Test
    public void serviceStopsWhenNothingNeedsIt() throws Exception {
        // With no widget and no notifications asked for, it stops at its fifth round (its worker
        // ends when that round's wait is over); with a widget placed it goes on.
        ServiceController<kdaWidgetUpdate> controller = Robolectric.buildService(kdaWidgetUpdate.class).create();
        Host.idle(5 * kdaWidgetUpdate.interval);
        controller.startCommand(0, 1);
        kdaWidgetUpdate service = controller.get();
        // Waits until the service has stopped itself. The log line shows the stop came from the
        // service's own check.
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(stopLogged());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();

        ShadowLog.clear();
        // With one widget placed, the same sequence must draw it and still show no stop message
        // 200 ms later.
        int widget = place();
        controller = Robolectric.buildService(kdaWidgetUpdate.class).create();
        Host.idle(5 * kdaWidgetUpdate.interval);
        controller.startCommand(0, 1);
        Host.waitFor(() -> isDrawn(widget));
        Thread.sleep(200);
        assertFalse(stopLogged());
        controller.destroy();
    }

    @Test
    public void screenOffEndsTheWorkerAndScreenOnStartsItAgain() throws Exception {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen starts off, yet a start command still launches a live worker.
        shadowOf(power).setIsInteractive(false);
        ServiceController<kdaWidgetUpdate> controller = Robolectric.buildService(kdaWidgetUpdate.class).create();
        controller.startCommand(0, 1);
        Thread first = controller.get().worker;
        assertTrue(first.isAlive());

        // The screen-off broadcast makes the app send the service an intent with screen_state
        // true. Passing that intent to startCommand must end the first worker.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(100);
        Intent off = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(off.getBooleanExtra("screen_state", false));
        controller.withIntent(off).startCommand(0, 2);
        first.join(2000);
        assertFalse(first.isAlive());

        // Once the screen is interactive again, the intent from the screen-on broadcast must leave
        // a live worker. That worker is a new thread, since the first one has ended.
        shadowOf(power).setIsInteractive(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle(100);
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        assertTrue(controller.get().worker.isAlive());
        controller.destroy();
    }

    @Test
    public void alarmStartsTheServiceOnlyWhileAllowed() {
        // The alarm receiver is addressed by component. While notificationsReady is false it
        // starts nothing; setting the flag alone, with no permission granted, lets the same
        // broadcast start kdaWidgetUpdate.
        Intent alarm = new Intent().setComponent(new ComponentName(context, wg_AlarmReceiver.class));
        context.sendBroadcast(alarm);
        Host.idle(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Kld_activity.notificationsReady = true;
        context.sendBroadcast(alarm);
        Host.idle(100);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(kdaWidgetUpdate.class.getName(), service.getComponent().getClassName());
    }
}
