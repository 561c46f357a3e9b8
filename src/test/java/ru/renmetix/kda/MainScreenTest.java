/*
 * Drives the main calendar screen under Robolectric with the clock fixed on one day, checking that
 * the calendar date (day, month, year) and the Gregorian date shown beside it follow each other.
 * Each test first calls start(), which builds the activity and waits for its first work. Spinners
 * and year fields are then changed through helpers that wait past the screen's one-second
 * recompute before dates() reads both dates back as one string. Board gestures are aimed at cell
 * centres worked out from the board's size. Menu items and long presses are judged by the intent
 * they start and its extras.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set only by start(); every helper reads its views from here, so each test calls start()
     * before anything else.
     */
    private Kld_activity activity;

    @Before
    public void setUp() {
        // Every expected date below assumes today is the day set here: 7/2/7535 on the calendar
        // side and 16/11/2026 on the Gregorian side.
        Host.setNow(Host.DEC_16_2026);
    }

    private void start() {
        // The activity is run through setup() and given window focus. The 500 ms idle after it
        // lets work the screen posts on start run before a test reads anything.
        activity = Robolectric.buildActivity(Kld_activity.class).setup().windowFocusChanged(true).get();
        Host.idle(500);
    }

    private int selected(int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItemPosition();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Calendar day, month index, year; Gregorian day, month index, year. */
    private String dates() {
        // Days are read one-based (spinner position + 1) and months as zero-based positions, so
        // 16/11/2026 is 16 December 2026. The ids are used as they stand: spinnerWeek holds the
        // calendar month, spinnerMonth the Gregorian day and spinnerYear the Gregorian month.
        return (selected(R.id.spinnerDay) + 1) + "/" + selected(R.id.spinnerWeek) + "/" + text(R.id.editTextYear)
                + " " + (selected(R.id.spinnerMonth) + 1) + "/" + selected(R.id.spinnerYear) + "/"
                + text(R.id.editTextYear2);
    }

    /** Picks a spinner item and waits for the one-second recompute. */
    private void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // 1100 ms is just past the one-second recompute, so the other date has been updated when
        // the caller reads it.
        Host.idle(1100);
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        // Typed text waits for the same recompute as a spinner pick.
        Host.idle(1100);
    }

    /**
     * Year and month are set without waiting and the day last through select(), so one 1100 ms
     * wait covers all three and the recompute sees the whole new date at once.
     */
    private void setCalendar(int day, int month, String year) {
        ((EditText) activity.findViewById(R.id.editTextYear)).setText(year);
        ((Spinner) activity.findViewById(R.id.spinnerWeek)).setSelection(month);
        select(R.id.spinnerDay, day - 1);
    }

    /**
     * Same order as setCalendar(), on the Gregorian fields.
     */
    private void setGregorian(int day, int month, String year) {
        ((EditText) activity.findViewById(R.id.editTextYear2)).setText(year);
        ((Spinner) activity.findViewById(R.id.spinnerYear)).setSelection(month);
        select(R.id.spinnerMonth, day - 1);
    }

    private View board() {
        // Gestures go to the board view itself, the first child of boardGroup, and not to the
        // group.
        return ((ViewGroup) activity.findViewById(R.id.boardGroup)).getChildAt(0);
    }

    private float cellX(int column) {
        // Centre of a column, taking each column as 0.11 of the board width: column 2 is at (2 +
        // 0.5) × 0.11 = 0.275 of the width.
        return (column + 0.5f) * board().getWidth() * 0.11f;
    }

    private float cellY(int row) {
        // Centre of a row, taking each row as 0.165 of the board height: row 2 is at 2.5 × 0.165 =
        // 0.4125 of the height.
        return (row + 0.5f) * board().getHeight() * 0.165f;
    }

    @Test
    public void startsOnToday() {
        start();
        // With nothing changed, both sides show today.
        assertEquals("7/2/7535 16/11/2026", dates());
    }

    @Test
    public void calendarDateMovesGregorianDate() {
        start();
        // Position 7 is day 8, one past today's 7th, so the Gregorian side moves one day as well,
        // to 17 December, and the status counts +1 day from today.
        select(R.id.spinnerDay, 7);
        assertEquals("8/2/7535 17/11/2026", dates());
        assertEquals("+1 день от сегодня (4|3)", text(R.id.status_text));

        select(R.id.spinnerWeek, 3);
        // A new month keeps day 8 and carries the Gregorian date into January 2027.
        assertEquals("8/3/7535 27/0/2027", dates());
        type(R.id.editTextYear, "7508");
        // Typing only the calendar year keeps day and month and moves the Gregorian side to 30
        // January 2000.
        assertEquals("8/3/7508 30/0/2000", dates());
    }

    @Test
    public void gregorianDateMovesCalendarDate() {
        start();
        setGregorian(1, 0, "2000");
        // 1 January 2000 maps to day 20 of month 2 in 7508.
        assertEquals("20/2/7508 1/0/2000", dates());
        setCalendar(21, 2, "7508");
        // Moving one day away and back must bring the Gregorian side to the same day again, so the
        // two conversions agree.
        setCalendar(20, 2, "7508");
        assertEquals("20/2/7508 1/0/2000", dates());

        // 1 to 13 February 1918 were skipped when Russia changed calendars.
        setGregorian(5, 1, "1918");
        // The extra wait lets a second recompute pull 5 February, which lies in the gap, to 14
        // February, the first day after it.
        Host.idle(1100);
        assertEquals("23/3/7426 14/1/1918", dates());

        // There is no year 0: 1 January of year -1 is the Julian day 1721058.
        setGregorian(1, 0, "-1");
        // Year -1 is accepted as the year before year 1.
        assertEquals("33/2/5508 1/0/-1", dates());
        setCalendar(34, 2, "5509");
        // One calendar year and one day later lands on 1 January of year 1, straight after year
        // -1.
        assertEquals("34/2/5509 1/0/1", dates());
    }

    @Test
    public void yearFieldsAreKeptInRange() {
        start();
        type(R.id.editTextYear, "500");
        // Years under 799 are raised to 799, and the status names the limit.
        assertEquals("799", text(R.id.editTextYear));
        assertEquals("Меньше нельзя: 799", text(R.id.status_text));
        type(R.id.editTextYear, "10001");
        // Years over 9999 are lowered to 9999.
        assertEquals("9999", text(R.id.editTextYear));
        assertEquals("Больше нельзя: 9999", text(R.id.status_text));
        type(R.id.editTextYear, "x");
        // Text that is not a number puts back 799, the year accepted earlier in this test, not
        // 9999.
        assertEquals("799", text(R.id.editTextYear));
        assertEquals("Не число: x", text(R.id.status_text));

        type(R.id.editTextYear2, "-5000");
        // The Gregorian year has its own range: -5000 is raised to -4711.
        assertEquals("-4711", text(R.id.editTextYear2));
        assertEquals("Меньше нельзя: -4711", text(R.id.status_text));
        type(R.id.editTextYear2, "4491");
        // 4491 is lowered to 4490.
        assertEquals("4490", text(R.id.editTextYear2));
        type(R.id.editTextYear2, "0");
        // 0 is turned into -1, with its own status message.
        assertEquals("-1", text(R.id.editTextYear2));
        assertEquals("Года 0 нет, взят -1", text(R.id.status_text));
        // A second later the corrected year is checked again, and the other calendar follows it.
        Host.idle(1000);
        // The Gregorian day and month are still today's 16/11, so only the year moved, to -1, and
        // the calendar side shows the matching day 18/2/5509.
        assertEquals("18/2/5509 16/11/-1", dates());
    }

    @Test
    public void dayOffsetTakesTheNounFormOfItsLastDigits() {
        start();
        // Each pair is an offset in days and the noun form the status must use: 12 takes дней
        // though it ends in 2, 21 takes день as 1 does, and 104 takes дня as 4 does.
        String[][] cases = {{"1", "день"}, {"3", "дня"}, {"12", "дней"}, {"21", "день"}, {"104", "дня"}};
        for (String[] c : cases) {
            // Starts from today, 7/2/7535, moves the Julian day on by the offset and lets
            // SlavicDate give back the matching calendar day, month and year for setCalendar().
            SkyCalc.SlavicDate target = new SkyCalc.SlavicDate(7, 2, 7535);
            target.setJulianDay(target.julianDay(false) + Integer.parseInt(c[0]));
            setCalendar(target.dayOfMonth, target.month, String.valueOf(target.year));
            // The status text is passed as the failure message, so a wrong form shows what the
            // screen said.
            assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("+" + c[0] + " " + c[1] + " от"));
        }
    }

    @Test
    public void oddMonthsHaveFortyDaysButInTheLongYear() {
        start();
        setCalendar(41, 1, "7535");
        // Month 1 of 7535 has no 41st day, so 41 is lowered to 40, which is 9 December 2026.
        assertEquals("40/1/7535 9/11/2026", dates());
        setCalendar(41, 2, "7535");
        // Month 2 of the same year does take 41.
        assertEquals("41/2/7535 19/0/2027", dates());
        setCalendar(41, 1, "7536");
        // In 7536 month 1 also takes 41, the long-year case in the test's name.
        assertEquals("41/1/7536 10/11/2027", dates());
    }

    @Test
    public void boardGesturesStepMonthsAndYearsAndPickDays() {
        start();
        // A vertical drag at column 4 from 0.935 to 0.055 of the board height, bottom to top,
        // moves the month one on, from 2 to 3, keeping day 7.
        float pitch = board().getHeight() * 1.1f;
        Host.drag(board(), cellX(4), pitch * 0.85f, cellX(4), pitch * 0.05f);
        Host.idle(1500);
        assertEquals("7/3/7535 26/0/2027", dates());
        float width = board().getWidth() * 1.1f;
        // A right-to-left drag along row 2, from 0.935 to 0.055 of the width, moves the calendar
        // year one on, from 7535 to 7536.
        Host.drag(board(), width * 0.85f, cellY(2), width * 0.05f, cellY(2));
        Host.idle(1500);
        assertEquals("7/3/7536 27/0/2028", dates());

        // Row 2, column 2 of Бейлет 7535 is its 14th day (the row above starts on the 3rd).
        select(R.id.spinnerWeek, 2);
        // Brings the board back to month 2 of 7535 before a cell is tapped.
        type(R.id.editTextYear, "7535");
        Host.idle(1000);
        // Going by the note above, the tapped cell is day 14, which maps to 23 December 2026.
        Host.tap(board(), cellX(2), cellY(2));
        Host.idle(1500);
        assertEquals("14/2/7535 23/11/2026", dates());

        // Two taps 100 ms apart make a double tap: the status shows "Сегодня" at once, and after
        // 1500 ms the date is back at today.
        Host.tap(board(), cellX(2), cellY(2));
        Host.idle(100);
        Host.tap(board(), cellX(2), cellY(2));
        Host.idle(100);
        assertEquals("Сегодня", text(R.id.status_text));
        Host.idle(1500);
        assertEquals("7/2/7535 16/11/2026", dates());

        // After the reset, a long press on the same cell (day 14) opens info_window for that day,
        // with the place and Julian day as extras.
        Host.longPress(board(), cellX(2), cellY(2));
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(info_window.class.getName(), info.getComponent().getClassName());
        // The long press on a day sends code 1314.
        assertEquals(1314, info.getIntExtra("info", 0));
        assertEquals(69.53f, info.getFloatExtra("lat", 0), 1e-6);
        assertEquals(73.22f, info.getFloatExtra("lon", 0), 1e-6);
        assertEquals(0f, info.getFloatExtra("zon", 1), 1e-6);
        // No place is stored in this test, so these are the coordinates, zone and name the screen
        // uses without settings.
        assertEquals("Лукоморье", info.getStringExtra("loc"));
        // Day 14 is seven days after today's 7th, hence the +7 on the expected Julian day.
        assertEquals(2461391.375 + 7, info.getDoubleExtra("jday", 0), 0.01);
    }

    @Test
    public void menuOpensEverySection() {
        start();
        // Each pair is a menu item id and the info code that item must send to info_window.
        int[][] items = {
                {R.id.action_settings_k, 999}, {R.id.action_jumps_line1_cD, 9032},
                {R.id.action_juliancalendar_window, 2005}, {R.id.action_juliancalendar_window_k, 6003},
                {R.id.action_jumps_line3, 7015}, {R.id.action_jumps_line5d, 8003},
                {R.id.action_jumps_line6, 17535}, {R.id.action_day_info, 1307},
                {R.id.action_waxingmoon_window_wa, 4004}, {R.id.action_waxingmoon_window, 5004},
                {R.id.action_sunmoon_window, 3010}, {R.id.action_sunmoon_window_sunrise, 21},
                {R.id.action_sunmoon_window_sunset, 22}, {R.id.action_sunmoon_window_daytime, 23},
                {R.id.action_sunmoon_window_dawncivil, 24}, {R.id.action_sunmoon_window_duskcivil, 25},
                {R.id.action_sunmoon_window_altazimuthsun, 26}, {R.id.action_sunmoon_window_sunriseequatorial, 27},
                {R.id.action_sunmoon_window_altazimuthmoon, 28}, {R.id.action_sunmoon_window_moonriseequatorial, 29},
                {R.id.action_sunmoon_window_az, 30}, {R.id.action_sunmoon_window_al, 50}};
        for (int[] item : items) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(activity).clickMenuItem(item[0]));
            Host.idle(300);
            Intent info = shadowOf(activity).getNextStartedActivity();
            assertEquals(info_window.class.getName(), info.getComponent().getClassName());
            assertEquals(item[1], info.getIntExtra("info", 0));
        }

        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_change_city);
        // Changing the city starts nothing at once: wg_config is started only once the 300 ms idle
        // has passed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.idle(300);
        assertEquals(wg_config.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_clocks);
        Host.idle(300);
        assertEquals(Clock_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Moves away from today first, so that the reset below has something to undo.
        select(R.id.spinnerDay, 20);
        shadowOf(activity).clickMenuItem(R.id.action_reset_to_today);
        Host.idle(1500);
        assertEquals("7/2/7535 16/11/2026", dates());
    }

    @Test
    public void allowedNotificationsMakeChannelsAndStartTheService() {
        // With POST_NOTIFICATIONS granted before start(), the screen makes both notification
        // channels and starts kdaWidgetUpdate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("notif_main"));
        assertNotNull(manager.getNotificationChannel("notif_service"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(kdaWidgetUpdate.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void withoutTheGrantNotificationsAreAskedFor() {
        start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the grant, no channel is made and no service starts. The permission is requested
        // instead and notificationsReady stays false.
        assertTrue(manager.getNotificationChannels().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Kld_activity.notificationsReady);
    }
}
