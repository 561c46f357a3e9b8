/*
 * Static helpers that put the tests on a fixed wall clock in UTC, advance the main looper's clock
 * and send touch gestures. Every gesture is built from touch, which sends one MotionEvent stamped
 * with the current uptime. tap, drag and longPress use one down time for all their events and idle
 * between them, so each gesture's timing comes from the looper's clock.
 */
package ru.renmetix.kda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: a fixed clock, the main looper's time and touches. */
final class Host {
    /** 2026-12-16 09:00 UTC: 7 Бейлет 7535, weekday 5, year 15 of the circle, hall 4. */
    static final long DEC_16_2026 = 1797411600000L;
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    static final long DAY = 86400000L;

    private Host() {
    }

    static void setNow(long millis) {
        // The default zone is set on every call, so calendar arithmetic does not depend on the
        // host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(millis);
    }

    /** Lets the main looper's clock run, with what falls due on the way. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so a view must not hold on to it.
        event.recycle();
    }

    /** A slow drag, so that no fling follows, held still before the finger lifts. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x0, y0);
        // Twenty moves 100 ms apart spread the drag over two seconds, and the last move lands
        // exactly on (x1, y1).
        for (int i = 1; i <= 20; i++) {
            idle(100);
            touch(view, MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
        }
        idle(200);
        touch(view, MotionEvent.ACTION_UP, down, x1, y1);
    }

    /** Waits, in real time, for what another thread does. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 500 tries, about ten seconds. It returns quietly if the
        // condition never holds, so callers must still assert it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        idle(50);
        touch(view, MotionEvent.ACTION_UP, down, x, y);
    }

    static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        idle(1000);
        touch(view, MotionEvent.ACTION_UP, down, x, y);
    }
}
