/*
 * Drives the clock screen under Robolectric, opened from the main screen's menu, and checks what
 * it draws, chimes and keeps. setUp puts the clock ten minutes before the hour, stores the zone-0
 * settings the clock reads and registers the tick sound with the shadow media player, whose create
 * listener hands the test the app's player. Each test swaps the background task executor so that
 * every redraw pass waits in redrawPasses, and redrawPass runs them one at a time between a pause
 * and a resume. picture captures the window as a bitmap for the pixel checks.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The clock reads System.currentTimeMillis() itself, so its package runs on the host's clock, as
 * on a device. In zone 3, DEC_16_2026 is 12:00, the start of hour 12.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "ru.renmetix.kda")
public class ClockTest {
    /**
     * Queued redraw passes, run first in, first out; calling redrawPass with none queued throws an
     * IndexOutOfBoundsException.
     */
    private final List<Runnable> redrawPasses = new ArrayList<>();
    private MediaPlayer tick;
    /**
     * Counts completions of the tick player, one per tick played.
     */
    private int ticks;

    @Before
    public void setUp() {
        // 600000 ms is ten minutes, so the screen opens within the hour before the one the test
        // checks.
        Host.setNow(Host.DEC_16_2026 - 600000);
        RuntimeEnvironment.getApplication().getSharedPreferences("kdar_set", Context.MODE_PRIVATE).edit()
                .putString("kdar_zon_0", "3.0").putInt("kdar_hue_0", 1020).putInt("kdar_sat_0", 200)
                .putInt("kdar_lum_0", 120).apply();
        // The host's part: a 300 ms tick sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ru.renmetix.kda/" + R.raw.tick),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // Keeps the last player the app creates, so the test can wrap its completion listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tick = player);
    }

    /**
     * Clicks the menu item, lets 300 ms of main-looper time run, then builds a controller from the
     * intent the main screen started. No lifecycle step has run yet, so each caller chooses its
     * own.
     */
    private ActivityController<Clock_Activity> openFromMenu(Kld_activity main) {
        shadowOf(main).clickMenuItem(R.id.action_clocks);
        Host.idle(300);
        return Robolectric.buildActivity(Clock_Activity.class, shadowOf(main).getNextStartedActivity());
    }

    /** One pass of the redraw loop: leaving the screen ends the loop after it. */
    private void redrawPass(ActivityController<Clock_Activity> clock) {
        clock.pause();
        redrawPasses.remove(0).run();
        clock.resume();
    }

    private static Bitmap picture(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        return picture;
    }

    private static int backdrop(View table) {
        return ((ColorDrawable) ((View) table.getParent()).getBackground()).getColor();
    }

    @Test
    public void clockShowsTheZonesTimeInItsColourChimesTheHourAndKeepsItsButtons() {
        Kld_activity main = Robolectric.buildActivity(Kld_activity.class).setup().windowFocusChanged(true).get();
        Host.idle(500);
        // Robolectric's SystemClock.sleep does not wait, so the redraw loop's passes run one by one.
        ShadowPausedAsyncTask.overrideExecutor(redrawPasses::add);
        // Only create runs here, so the fade animation and the black backdrop are checked before
        // the screen starts.
        ActivityController<Clock_Activity> clock = openFromMenu(main).create();
        View table = (View) Kld_activity.contentRef.get();
        assertTrue(table.getAnimation() instanceof AlphaAnimation);
        assertEquals(Color.BLACK, backdrop(table));
        clock.start().postCreate(null).resume().visible().windowFocusChanged(true);
        Clock_Activity activity = clock.get();
        // The listener is wrapped, not replaced, so the app's own completion handling still runs
        // after each count.
        MediaPlayer.OnCompletionListener next = shadowOf(tick).getOnCompletionListener();
        tick.setOnCompletionListener(player -> {
            ticks++;
            next.onCompletion(player);
        });
        Host.idle(500);
        View buttons = activity.findViewById(R.id.client_actions);
        assertEquals(View.GONE, buttons.getVisibility());
        // The buttons stay hidden until the clock face is clicked; 400 ms of looper time lets what
        // the click posts run before the check.
        activity.findViewById(R.id.clock_container).performClick();
        Host.idle(400);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        // The expected backdrop colour for the stored zone-0 settings.
        int colour = Color.HSVToColor(new float[] {240f, 200f / 255f, 120f / 255f});
        Bitmap arcs = picture(activity);
        activity.findViewById(R.id.bookv).performClick();
        Bitmap numerals = picture(activity);
        // The dial sets the backdrop as it draws, so it shows from the second frame.
        assertEquals(colour, numerals.getPixel(5, 5));
        activity.findViewById(R.id.cipher).performClick();
        Bitmap digits = picture(activity);
        // The date labels are checked only after one queued redraw pass has run.
        redrawPass(clock);
        activity.findViewById(R.id.dayte).performClick();
        assertEquals("\u0417", Clock_Activity.firstLabel);
        assertEquals("\u0493\u0490", Clock_Activity.secondLabel);
        // Each mode change must change the picture: arcs, then numerals, then digits, then the
        // date mode.
        assertFalse(numerals.sameAs(arcs));
        assertFalse(digits.sameAs(numerals));
        assertFalse(picture(activity).sameAs(digits));

        // Ten seconds into hour 12 the hour hand points right and the tick plays twelve times.
        activity.findViewById(R.id.qoock).performClick();
        Host.setNow(Host.DEC_16_2026 + 10000);
        assertEquals(wg_prdr.adjustColor(0xFF4B63D8, colour, true), picture(activity).getPixel(206, 235));
        // Twelve ticks of 300 ms played one after another take 3600 ms, which fits within the 5000
        // ms idled.
        Host.idle(5000);
        assertEquals(12, ticks);

        activity.findViewById(R.id.light).performClick();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // 600 ms lets the closing run; after it the main screen's table must be fully opaque again
        // on a transparent backdrop.
        activity.findViewById(R.id.R).performClick();
        Host.idle(600);
        assertTrue(activity.isFinishing());
        assertEquals(1f, table.getAlpha(), 0);
        assertEquals(Color.TRANSPARENT, backdrop(table));

        // Reopening with a full setup checks what carries over: all five buttons in the theme's
        // accent colour, and the keep-screen-on flag still set.
        Clock_Activity again = openFromMenu(main).setup().get();
        TypedValue accent = new TypedValue();
        again.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        for (int id : new int[] {R.id.bookv, R.id.cipher, R.id.dayte, R.id.qoock, R.id.light}) {
            assertEquals(accent.data, ((Button) again.findViewById(id)).getCurrentTextColor());
        }
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void dateLabelsWaitForTheRedrawTask() {
        // A new process, where the first frame is drawn before the redraw task has run.
        Clock_Activity.firstLabel = null;
        Clock_Activity.secondLabel = null;
        // kdar_clm is stored before either screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("kdar_set", Context.MODE_PRIVATE).edit()
                .putBoolean("kdar_clm", true).apply();
        Kld_activity main = Robolectric.buildActivity(Kld_activity.class).setup().windowFocusChanged(true).get();
        Host.idle(500);
        ShadowPausedAsyncTask.overrideExecutor(redrawPasses::add);
        // The full setup draws the first frame while the redraw pass still waits in the queue;
        // running that pass must change the picture.
        ActivityController<Clock_Activity> clock = openFromMenu(main).setup().windowFocusChanged(true);
        Bitmap first = picture(clock.get());
        redrawPass(clock);
        assertFalse(picture(clock.get()).sameAs(first));
    }
}
