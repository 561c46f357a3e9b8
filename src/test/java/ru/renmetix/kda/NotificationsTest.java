/*
 * Checks the notifications that SkyCalc.scheduleNotifications posts, using settings written
 * straight into the "kdar_set" preferences. Each test calls scheduleOn() to move the clock a
 * number of days from the fixed day and schedule again. It then reads titles, texts and tickers by
 * notification id. In these tests id 1 is today's holiday, 2 tomorrow's, 3 today's stored event
 * and 13 tomorrow's. The class runs in its own Robolectric sandbox, so a tapped notification can
 * also be opened as if in a freshly started process.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
// ClockTest alone instruments the app's package too, and it draws natively: so this class has a
// sandbox of its own, where the app's classes start as in a process that the system starts anew
// for a notification's tap.
@Config(instrumentedPackages = "ru.renmetix.kda")
public class NotificationsTest {
    /** The day that info_window holds in a new process, before anything sets it. */
    private static final SkyCalc.SlavicDate NEW_PROCESS_DAY = info_window.currentDate;
    private Context context;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The file that the app's settings live in; keys ending in _0 are the app-wide ones.
        prefs = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Schedules as the update service does on the day that many days after 2026-12-16 (7 Бейлет 7535). */
    private void scheduleOn(int days) {
        // scheduleOn(3), for example, runs on 19 December 2026, which is 10 Бейлет 7535 (7 + 3).
        Host.setNow(Host.DEC_16_2026 + days * Host.DAY);
        SkyCalc.scheduleNotifications(context);
    }

    private String title(int id) {
        return notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private String text(int id) {
        return notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    private String ticker(int id) {
        return notifications.getNotification(id).tickerText.toString();
    }

    @Test
    public void todayAndTomorrowAreToldAndATapOpensTheDay() {
        // nf1 turns on today's notices and nf2 tomorrow's. Each event string is stored under its
        // own key: here one for today and one for tomorrow.
        prefs.edit().putBoolean("kdar_nf1_0", true).putBoolean("kdar_nf2_0", true)
                .putString("kdar_ev_3101", "Баня").putString("kdar_ev_3111", "Гости").apply();
        scheduleOn(3);
        // 10 Бейлет has no holiday, so id 1 stays empty while today's event takes id 3.
        assertNull(notifications.getNotification(1));
        assertEquals("Баня", title(3));
        assertEquals("Сегодня - [1]: Баня", ticker(3));
        assertEquals("Сегодня: Бейлет 10-е, Лето 7535-е", text(3));
        assertEquals("Коляда", title(2));
        assertEquals("Завтра: Коляда", ticker(2));
        assertEquals("Завтра: Бейлет 11-е, Лето 7535-е", text(2));
        assertEquals("Гости", title(13));
        // Exactly three: today's event, tomorrow's holiday Коляда and tomorrow's event.
        assertEquals(3, notifications.size());

        Intent[] tap = shadowOf(notifications.getNotification(2).contentIntent).getSavedIntents();
        // The last saved intent is the one that opens the day page.
        Intent day = tap[tap.length - 1];
        assertEquals(info_window.class.getName(), day.getComponent().getClassName());
        assertEquals(1311, day.getIntExtra("info", 0));
        assertEquals("Лукоморье", day.getStringExtra("loc"));
        // The process has restarted since the notification was posted.
        info_window.currentDate = NEW_PROCESS_DAY;
        info_window page = Robolectric.buildActivity(info_window.class, day).setup().get();
        assertEquals("Бейлет 11-е", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tomorrowCrossesMonthAndYearEnds() {
        prefs.edit().putBoolean("kdar_nf2_0", true).putString("kdar_ev_3011", "Ярмарка").apply();
        // 41 Тайлет 7534, the last day of the year.
        scheduleOn(-88);
        // The day after the last day of 7534 is New Year, and its text names year 7535.
        assertEquals("Новолетие", title(2));
        assertEquals("Завтра: Рамхат 1-е, Лето 7535-е", text(2));
        // 40 Айлет 7535, the last day of a forty-day month.
        scheduleOn(-7);
        // The event stored for 1 Бейлет is told as tomorrow's event, under id 13.
        assertEquals("Ярмарка", title(13));
        assertEquals("Завтра: Бейлет 1-е, Лето 7535-е", text(13));
        // 1 Бейлет has no holiday, and the New Year notice posted for the earlier day is gone.
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void monthlyModeTellsOnlyMajorHolidays() {
        // nfm turns on the monthly mode; the two event strings go under keys that match 23 Рамхат
        // and 11 Бейлет.
        prefs.edit().putBoolean("kdar_nf1_0", true).putBoolean("kdar_nfm_0", true)
                .putString("kdar_ev_1231", "Баня").putString("kdar_ev_3111", "Гости").apply();
        // 23 Рамхат, Покров, a lower-case marker.
        scheduleOn(-65);
        // Покров's lower-case marker is not told in this mode, nor is the stored event for the
        // same day.
        assertEquals(0, notifications.size());
        // 11 Бейлет, Коляда, an upper-case one.
        scheduleOn(4);
        assertEquals("Коляда", title(1));
        // Коляда is told, but the event stored for 11 Бейлет is not, so only one notification is
        // posted.
        assertEquals(1, notifications.size());
    }

    @Test
    public void nothingIsToldTwiceAndOldDaysAreTakenBack() {
        prefs.edit().putBoolean("kdar_nf1_0", true).putBoolean("kdar_nf2_0", true).apply();
        scheduleOn(3);
        assertEquals("Коляда", title(2));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        scheduleOn(3);
        // Scheduling the same day again does not post it a second time.
        assertNull(notifications.getNotification(2));

        scheduleOn(4);
        assertEquals("Коляда", title(1));
        scheduleOn(5);
        // On the next day, yesterday's holiday notice is taken back.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void bootReschedulesThroughTheWidgetProvider() {
        prefs.edit().putBoolean("kdar_nf1_0", true).apply();
        Host.setNow(Host.DEC_16_2026 + 4 * Host.DAY);
        // The boot broadcast goes to the widget provider, which schedules again without the main
        // screen running.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setComponent(new ComponentName(context, wg_prdr.class)));
        Host.idle(100);
        assertEquals("Коляда", title(1));
    }
}
