/*
 * Tests the info window under Robolectric: which page an info code opens, the HTML loaded into its
 * WebView, stepping with the arrows and with swipes, links, the event dialog, pinch zoom and the
 * toolbar menu. Each test starts from a fixed clock and from info_window.currentDate at day 7 of
 * month 2 of year 7535. It opens a window through an intent that carries the main screen's extras,
 * then reads back the last loaded HTML, the title and the subtitle. Events and zoom are checked in
 * the kdar_set preferences file, which the app and the tests share.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoWindowTest {
    /** The Julian day that the app counts for 2026-12-16 09:00 UTC, 7 Бейлет 7535. */
    private static final double TODAY = 2461391.375;
    /**
     * The preferences file the app reads; tests write events and zoom here before opening a
     * window.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.setNow(Host.DEC_16_2026);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
        // currentDate is static and outlives each test, so it is reset to the date that TODAY
        // stands for.
        info_window.currentDate = new SkyCalc.SlavicDate(7, 2, 7535);
    }

    /** Opens a page with the extras that the main screen gives. */
    private static info_window open(Class<? extends info_window> type, int info, double jday) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("info", info)
                .putExtra("lat", 69.53f).putExtra("lon", 73.22f).putExtra("zon", 0f)
                .putExtra("loc", "Лукоморье").putExtra("jday", jday).putExtra("appWidgetId", 0);
        // setup runs create, start and resume, so the first page has been loaded by the time this
        // returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static info_window open(int info) {
        return open(info_window.class, info, TODAY);
    }

    private static WebView webView(info_window window) {
        return window.findViewById(R.id.myWebView);
    }

    private static String page(info_window window) {
        // The HTML of the latest loadDataWithBaseURL call, so after a step or an edit it is the
        // page now shown.
        return shadowOf(webView(window)).getLastLoadDataWithBaseURL().data;
    }

    private static String title(info_window window) {
        return ((TextView) window.findViewById(R.id.title)).getText().toString();
    }

    private static String subtitle(info_window window) {
        return ((TextView) window.findViewById(R.id.subtitle)).getText().toString();
    }

    private static void next(info_window window) {
        window.findViewById(R.id.nextButton).performClick();
    }

    private static void previous(info_window window) {
        window.findViewById(R.id.prevButton).performClick();
    }

    /** Follows a link of the page as the WebView hands it on. */
    private static void follow(info_window window, String url) {
        // Calls the WebView client directly, as the WebView would for a tapped link; its return
        // value is not checked.
        shadowOf(webView(window)).getWebViewClient().shouldOverrideUrlLoading(webView(window), url);
    }

    private static EditText dialogInput(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first EditText under the view, or null if there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the event dialog of a slot by its link and answers it with the given button. */
    private static void answerEvent(info_window window, String link, String text, int button) {
        follow(window, link);
        // Takes the latest dialog to be the one the link just opened. The 100 ms idle lets what
        // the button posts run before the caller checks the page.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogInput(dialog).setText(text);
        dialog.getButton(button).performClick();
        Host.idle(100);
    }

    @Test
    public void dayPageShowsTheDayWithItsEventsSkyAndLinks() {
        // Key digits 3111 are what the page links as i03111 for slot [1].
        prefs.edit().putString("kdar_ev_3111", "Гости").apply();
        // Day 11 is four days after day 7, so both currentDate and jday move on by four.
        info_window.currentDate = new SkyCalc.SlavicDate(11, 2, 7535);
        info_window window = open(info_window.class, 1311, TODAY + 4);
        String page = page(window);
        assertEquals("Бейлет 11-е", title(window));
        assertTrue(page.contains("<b>Коляда</b>"));
        assertTrue(page.contains("[1]: <a href=\"http://i03111\">Гости</a>"));
        // The [+] link names the next free slot, slot 2.
        assertTrue(page.contains("<a href=\"http://i03112\">[+]</a>"));
        // At 69.53° N the Sun stays below the horizon in midwinter, while twilight comes and goes.
        assertTrue(page.matches("(?s).*Солнце</div><div[^>]*>нет</div><div[^>]*>нет</div>.*"));
        assertTrue(page.matches("(?s).*Сумерки</div><div[^>]*>\\d+\\.\\d{3}</div><div[^>]*>\\d+\\.\\d{3}</div>.*"));
        assertTrue(page.matches("(?s).*Возраст Месяца.*>\\d+\\.\\d</div>.*"));
        assertTrue(page.contains("Часовой пояс"));
        // Each link must be followed by its closing quote, so a longer code that starts with the
        // same digits does not count.
        for (String link : new String[] {"i19", "i210", "i53", "i876", "i34", "i44", "i97535", "i615", "i70"}) {
            assertTrue(link, page.contains("http://" + link + "\""));
        }
        assertTrue(page.contains("Солнце поворачивает на лето"));
    }

    @Test
    public void sectionPagesStepAndWrap() {
        info_window window = open(2009);
        assertEquals("Неделя", title(window));
        next(window);
        assertEquals("Понедельник", title(window));
        previous(window);
        assertEquals("Неделя", title(window));

        // Each code is the last item of its section; next must wrap to the section's first page,
        // whose title is given.
        Object[][] lastToFirst = {{3016, "Паобед: 1 ч"}, {4016, "Чертог Девы (1)"}, {5016, "Джива (1)"},
                {6009, "Рамхат (1)"}, {7144, "Странник (Земля): 1 (1)"}, {8006, "Чистый пост (1)"}};
        for (Object[] step : lastToFirst) {
            window = open((Integer) step[0]);
            next(window);
            assertEquals(step[1], title(window));
        }
        assertEquals("Яблоня", subtitle(open(4001)));
        // From 9019, next gives 2 and 1, and two steps back give 9 and 8, so the title and the
        // subtitle move together.
        window = open(9019);
        next(window);
        assertEquals("Число Духа: 2", title(window));
        assertEquals("Число Души: 1", subtitle(window));
        previous(window);
        previous(window);
        assertEquals("Число Духа: 9", title(window));
        assertEquals("Число Души: 8", subtitle(window));

        // A quick swipe to the left goes forward, as the next arrow does.
        window = open(2001);
        // Two 100 px moves 10 ms apart, with the lift straight after the last one, make the swipe
        // fast.
        long down = SystemClock.uptimeMillis();
        Host.touch(webView(window), MotionEvent.ACTION_DOWN, down, 300, 200);
        Host.idle(10);
        Host.touch(webView(window), MotionEvent.ACTION_MOVE, down, 200, 200);
        Host.idle(10);
        Host.touch(webView(window), MotionEvent.ACTION_MOVE, down, 100, 200);
        Host.touch(webView(window), MotionEvent.ACTION_UP, down, 100, 200);
        assertEquals("Вторник", title(window));
    }

    @Test
    public void yearPageRunsThroughEveryYear() {
        // Codes from 10000 up name a year: 17535 is year 7535.
        info_window window = open(17535);
        assertTrue(page(window).contains("7535-е лето от Сотворения Мира"));
        assertTrue(page(window).contains("2027-е лето григорианского счёта"));
        // Year 1 steps back to 9999, and 9999 steps forward to 1, so the years run from 1 to 9999
        // and wrap.
        window = open(10001);
        previous(window);
        assertTrue(page(window).contains("9999-е лето от Сотворения Мира"));
        next(window);
        // The leading '>' makes the number start right after a tag, so text such as "11-е" or
        // "1001-е" cannot match.
        assertTrue(page(window).contains(">1-е лето от Сотворения Мира"));
        // 11001 steps back to 1000 and then to 999, across the change from four digits to three.
        window = open(11001);
        previous(window);
        assertTrue(page(window).contains(">1000-е лето от Сотворения Мира"));
        previous(window);
        assertTrue(page(window).contains(">999-е лето от Сотворения Мира"));
    }

    @Test
    public void listsLinkToTheirPages() {
        info_window window = open(30);
        assertEquals("Праздники", title(window));
        assertTrue(page(window).contains("<a href=\"http://d311\"><b>Коляда</b></a>"));
        assertTrue(page(window).contains("Покров"));
        assertFalse(window.findViewById(R.id.nextButton).isEnabled());
        // A list link starts a new window rather than changing this one; d311 leads to code 40311.
        follow(window, "http://d311");
        Intent holiday = shadowOf(window).getNextStartedActivity();
        assertEquals(40311, holiday.getIntExtra("info", 0));

        window = Robolectric.buildActivity(info_window.class, holiday).setup().get();
        assertEquals("Бейлет 11-е", title(window));
        assertTrue(page(window).contains("<b>Коляда</b>"));
        assertTrue(page(window).contains("Солнце поворачивает на лето"));
        // From this page, next goes from day 11 straight to day 30, skipping the days in between.
        next(window);
        assertEquals("Бейлет 30-е", title(window));
        window = open(40101);
        previous(window);
        assertEquals("Тайлет 41-е", title(window));
        assertTrue(page(window).contains("Проводы лета"));

        // Two events on one day are listed under one date cell that spans two rows, in slot order.
        prefs.edit().putString("kdar_ev_2051", "Ярмарка").putString("kdar_ev_2052", "Баня").apply();
        window = open(50);
        assertEquals("Свои события", title(window));
        assertTrue(page(window).matches("(?s).*rowspan=\"2\".*2»5.*i02051\">Ярмарка.*i02052\">Баня.*"));

        window = open(999);
        assertEquals("О программе", title(window));
        assertTrue(page(window).contains("девятимесячного счёта"));

        window = open(21);
        assertEquals("Записи Сварога", title(window));
        assertTrue(page(window).contains("1. Труд кормит"));
        previous(window);
        assertEquals("Записи Числобога", title(window));
        next(window);
        next(window);
        assertEquals("Записи Перуна", title(window));
    }

    @Test
    public void linksOpenSectionsOverThisWindow() {
        Kld_activity main = Robolectric.buildActivity(Kld_activity.class).setup().windowFocusChanged(true).get();
        Host.idle(500);
        // Drops the intents recorded while the main screen opened, before the window's links are
        // followed.
        shadowOf(main).clearNextStartedActivities();
        info_window window = open(1307);
        follow(window, "http://i12");
        // The weekday link opens a new info window on code 2002, with from set to false, the
        // location kept and a Julian day seven days earlier than the page's.
        Intent weekday = shadowOf(window).getNextStartedActivity();
        assertEquals(info_window.class.getName(), weekday.getComponent().getClassName());
        assertEquals(2002, weekday.getIntExtra("info", 0));
        assertFalse(weekday.getBooleanExtra("from", true));
        assertEquals(TODAY - 7, weekday.getDoubleExtra("jday", 0), 1e-9);
        assertEquals("Лукоморье", weekday.getStringExtra("loc"));
        follow(window, "http://i97535");
        assertEquals(17535, shadowOf(window).getNextStartedActivity().getIntExtra("info", 0));

        // The new window covers this one's table, and the main screen's stays hidden below it.
        View mainTable = main.findViewById(R.id.tableLayoutCentrum);
        assertEquals(1f, mainTable.getAlpha(), 0);
        info_window over = Robolectric.buildActivity(info_window.class, weekday).setup().get();
        assertEquals("Вторник", title(over));
        // Building the new window hides the main screen's table; after back and 1000 ms it shows
        // again.
        assertEquals(0f, mainTable.getAlpha(), 0);
        over.onBackPressed();
        Host.idle(1000);
        assertEquals(1f, mainTable.getAlpha(), 0);

        window = open(999);
        String page = page(window);
        // The greedy leading .* makes this take the href of the last link in the page.
        String outside = page.replaceAll("(?s).*<a href=\"([^\"]*)\".*", "$1");
        follow(window, outside);
        // That link leaves the app: it becomes an ACTION_VIEW intent with the same address.
        Intent view = shadowOf(window).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://planetarium-moscow.ru", view.getDataString());

        window = open(1307);
        follow(window, "http://i03071");
        // An event slot link opens a dialog in place and starts no activity.
        assertNull(shadowOf(window).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eventDialogAddsEditsAndDeletesEvents() {
        info_window window = open(1307);
        // Saving slot 1 of page 1307 writes key kdar_ev_3071 and reloads the page, which then
        // offers slot 2.
        answerEvent(window, "http://i03071", "Гости", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Гости", prefs.getString("kdar_ev_3071", ""));
        assertTrue(page(window).contains("i03071\">Гости</a>"));
        assertTrue(page(window).contains("<a href=\"http://i03072\">[+]</a>"));

        follow(window, "http://i03072");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialogInput(dialog);
        input.setText("Баня");
        // Enter saves the same way the positive button does. The second Enter, sent after the text
        // changed, must leave the first value stored.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.setText("Баня, снова");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Баня", prefs.getString("kdar_ev_3072", ""));
        assertTrue(page(window).contains("i03072\">Баня</a>"));

        answerEvent(window, "http://i03071", "Гости вечером", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Гости вечером", prefs.getString("kdar_ev_3071", ""));

        // Saving empty text deletes slot 1 and moves slot 2's event down into it, which removes
        // key 3072.
        answerEvent(window, "http://i03071", "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Баня", prefs.getString("kdar_ev_3071", ""));
        assertFalse(prefs.contains("kdar_ev_3072"));
        assertTrue(page(window).contains("i03071\">Баня</a>"));
        assertFalse(page(window).contains("Гости"));

        // With eight events the [+] link offers the ninth slot.
        for (int slot = 2; slot <= 8; slot++) {
            // Together with slot 1 from above, slots 2 to 8 make eight events.
            prefs.edit().putString("kdar_ev_307" + slot, "Дело").apply();
        }
        assertTrue(page(open(1307)).contains("<a href=\"http://i03079\">[+]</a>"));
    }

    @Test
    public void deletingASlotShiftsTheLaterOnesDown() {
        prefs.edit().putString("kdar_ev_3071", "А").putString("kdar_ev_3072", "Б")
                .putString("kdar_ev_3073", "В").apply();
        info_window window = open(1307);
        // The negative button deletes slot 2: the third event moves down into slot 2, and key 3073
        // is removed.
        answerEvent(window, "http://i03072", "Б", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("А", prefs.getString("kdar_ev_3071", ""));
        assertEquals("В", prefs.getString("kdar_ev_3072", ""));
        assertFalse(prefs.contains("kdar_ev_3073"));
        assertTrue(page(window).contains("[2]: <a href=\"http://i03072\">В</a>"));
    }

    /** Two fingers on the page, moved from one distance apart to another. */
    private static void pinch(info_window window, float fromSpan, float toSpan) {
        View view = webView(window);
        long down = SystemClock.uptimeMillis();
        float center = 160;
        // The gesture begins once the fingers have spread a little: fromSpan is where it begins.
        float touchSpan = fromSpan + (toSpan > fromSpan ? -40 : 40);
        // For a spread the fingers first touch 40 px closer than fromSpan, and for a squeeze 40 px
        // further apart.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, center, touchSpan));
        // The second finger goes down as pointer index 1, shifted into the action's index bits.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, center, touchSpan));
        Host.idle(30);
        // Ten moves 30 ms apart carry the span from fromSpan to toSpan, and a 300 ms hold keeps
        // the fingers still at toSpan before they lift.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, center, fromSpan));
        for (int i = 1; i <= 10; i++) {
            Host.idle(30);
            view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, center,
                    fromSpan + (toSpan - fromSpan) * i / 10));
        }
        Host.idle(300);
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, center, toSpan));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, center, toSpan));
    }

    /**
     * Places count fingers on y = 200, index 0 at center − span/2 and index 1 at center + span/2.
     * With one finger, only the left one exists.
     */
    private static MotionEvent fingers(long down, int action, int count, float center, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = center + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsTheTextWithinBoundsAndKeepsIt() {
        // Starts from a stored zoom of 1.0, and the intent carries only the info code.
        prefs.edit().putFloat("kdar_zoo_0", 1.0f).apply();
        org.robolectric.android.controller.ActivityController<info_window> controller =
                Robolectric.buildActivity(info_window.class, new Intent(RuntimeEnvironment.getApplication(),
                        info_window.class).putExtra("info", 2001)).setup();
        info_window window = controller.get();
        // Spreading from 200 to 400 px doubles the span, and the text zoom goes from 100 to 200.
        pinch(window, 200, 400);
        assertEquals(200, webView(window).getSettings().getTextZoom());
        // Pausing writes the zoom back as a factor: 200 is stored as 2.0.
        controller.pause();
        assertEquals(2.0f, prefs.getFloat("kdar_zoo_0", 0), 1e-4);

        window = open(2002);
        assertEquals(200, webView(window).getSettings().getTextZoom());
        // Each spread from 200 to 1000 is a factor of five, so two spreads from 200 would reach
        // 5000, but the zoom stops at 800.
        pinch(window, 200, 1000);
        pinch(window, 200, 1000);
        assertEquals(800, webView(window).getSettings().getTextZoom());
        next(window);
        assertEquals(800, webView(window).getSettings().getTextZoom());
        // Three squeezes of a fifth each would take 800 to 160, then 32, then 6.4, but the zoom
        // stops at 25, and stepping to another page keeps it.
        pinch(window, 1000, 200);
        pinch(window, 1000, 200);
        pinch(window, 1000, 200);
        next(window);
        assertEquals(25, webView(window).getSettings().getTextZoom());
    }

    private static Menu menu(info_window window) {
        return ((Toolbar) window.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void infoMenuLeadsWhereTheMainMenuLeads() {
        info_window window = open(1307);
        // The day page has a menu, while the holiday page 40311 has none.
        assertNotNull(menu(window).findItem(R.id.action_change_city));
        assertEquals(0, menu(open(40311)).size());

        // Each pair holds a menu item id and an unread 0. Each click must change this window's
        // page in place, to the title at the same index in titles.
        int[][] items = {{R.id.action_juliancalendar_window, 0}, {R.id.action_sunmoon_window, 0},
                {R.id.action_juliancalendar_window_k, 0}, {R.id.action_waxingmoon_window_wa, 0},
                {R.id.action_waxingmoon_window, 0}, {R.id.action_jumps_line3, 0}, {R.id.action_jumps_line5d, 0},
                {R.id.action_jumps_line6, 0}, {R.id.action_sunmoon_window_az, 0}, {R.id.action_sunmoon_window_al, 0},
                {R.id.action_sunmoon_window_duskcivil, 0}, {R.id.action_settings_k, 0}, {R.id.action_jumps_line1_cD, 0}};
        String[] titles = {"Пятница", "Утреница: 10 ч", "Бейлет (3)", "Чертог Лебедя (4)", "Макошь (4)",
                "Хоромы (Сва): 15 (15)", "Великий пост (3)", "Лето:", "Праздники", "Свои события",
                "Записи Одина", "О программе", "Число Духа: 3"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(window).clickMenuItem(items[i][0]));
            assertEquals(titles[i], title(window));
        }
        // None of those items started an activity.
        assertNull(shadowOf(window).getNextStartedActivity());

        shadowOf(window).clickMenuItem(R.id.action_change_city);
        Intent settings = shadowOf(window).getNextStartedActivity();
        assertEquals(wg_config.class.getName(), settings.getComponent().getClassName());
        assertFalse(settings.getBooleanExtra("from", true));
        shadowOf(window).clickMenuItem(R.id.action_clocks);
        assertEquals(Clock_Activity.class.getName(), shadowOf(window).getNextStartedActivity().getComponent().getClassName());

        shadowOf(window).clickMenuItem(R.id.action_day_info);
        assertEquals("Бейлет 7-е", title(window));
        window = open(2001);
        // Reset to today finishes this window after its closing animation and starts page 1307
        // with exit set.
        shadowOf(window).clickMenuItem(R.id.action_reset_to_today);
        Host.idle(1000);
        assertTrue(window.isFinishing());
        Intent today = shadowOf(window).getNextStartedActivity();
        assertEquals(1307, today.getIntExtra("info", 0));
        assertTrue(today.getBooleanExtra("exit", false));
    }

    @Test
    public void backPlaysTheReverseAnimationAndFinishes() {
        info_window window = open(2001);
        // Back first starts the animation on woodenData; the window finishes only once that
        // animation has run.
        window.onBackPressed();
        assertFalse(window.isFinishing());
        assertNotNull(window.findViewById(R.id.woodenData).getAnimation());
        Host.idle(1000);
        assertTrue(window.isFinishing());

        // The opaque variant also finishes after back.
        window = open(info_window_opaq.class, 1307, TODAY);
        assertEquals("Бейлет 7-е", title(window));
        window.onBackPressed();
        Host.idle(1000);
        assertTrue(window.isFinishing());
    }

    @Test
    public void infoCodeSplitsIntoSectionAndItem() {
        // 1305 and 40305 share their last three digits and open the same day page. Codes below
        // 1000, such as 27 and 999, name single pages.
        assertEquals("Бейлет 5-е", title(open(1305)));
        assertEquals("Бейлет 5-е", title(open(40305)));
        assertEquals("Записи Стрибога", title(open(27)));
        assertEquals("О программе", title(open(999)));
        assertEquals("Лето:", title(open(10999)));
        assertTrue(page(open(10999)).contains(">999-е лето"));
    }

    @Test
    public void dayPageFromTheMenuCountsDaysFromToday() {
        // todayDate was set when Kld_activity was first used, maybe days ago; the menu's day page
        // must still show today's sky.
        Kld_activity.todayDate = new SkyCalc.SlavicDate(1, 2, 7535);
        String direct = page(open(1307));
        info_window window = open(2001);
        shadowOf(window).clickMenuItem(R.id.action_day_info);
        assertEquals("Бейлет 7-е", title(window));
        String sky = "(?s).*(Сумерки.*Возраст Месяца).*";
        // The sky rows, from the twilight row to the Moon's age row, must match those of page 1307
        // opened directly.
        assertEquals(direct.replaceAll(sky, "$1"), page(window).replaceAll(sky, "$1"));

        // After stepping days, the arrows step on from today once the menu goes back to it.
        window = open(1307);
        // Two steps forward reach day 9. The menu's day page then returns to day 7, so the next
        // step gives day 8.
        next(window);
        next(window);
        assertEquals("Бейлет 9-е", title(window));
        shadowOf(window).clickMenuItem(R.id.action_day_info);
        next(window);
        assertEquals("Бейлет 8-е", title(window));
    }

    @Test
    public void riseAndSetHaveThreeOutcomes() {
        // Moscow on 2026-12-16, zone +3: the Sun rises near 9 and sets near 16 local time.
        PointF moscow = SkyCalc.findRiseSet(1, 55.75f, 37.62f, TODAY, 3f);
        // x holds the rise hour and y the set hour, in the given zone.
        assertEquals(9.0, moscow.x, 0.5);
        assertEquals(16.0, moscow.y, 0.5);
        // -2 in both fields marks a day on which the Sun does not rise; -1 in both, half a year
        // earlier, marks a day on which it does not set.
        PointF polarNight = SkyCalc.findRiseSet(1, 69.53f, 73.22f, TODAY, 0f);
        assertEquals(-2f, polarNight.x, 0);
        assertEquals(-2f, polarNight.y, 0);
        PointF polarDay = SkyCalc.findRiseSet(1, 69.53f, 73.22f, TODAY - 180, 0f);
        assertEquals(-1f, polarDay.x, 0);
        assertEquals(-1f, polarDay.y, 0);

        assertEquals(12.046f, SkyCalc.normalizeHour(0.52f, 0f), 1e-4);
        assertEquals(4.0f, SkyCalc.normalizeHour(0f, 0f), 1e-4);
        assertEquals(1.0f, SkyCalc.normalizeHour(0.8125f, 0f), 1e-4);
    }
}
