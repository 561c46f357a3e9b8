/*
 * Checks SkyCalc's calendar arithmetic. The tests step a SlavicDate one Julian day across month
 * and year ends, compare the lengths of ordinary and long years, fold date digits, build numeral
 * strings and turn a fraction of a day into hours and parts.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyCalcTest {
    /**
     * Goes through the Julian day, so the date's own rollover decides what the next day is. The
     * result is day/month/year, with months counted from 0.
     */
    private static String nextDay(int day, int month, int year) {
        SkyCalc.SlavicDate date = new SkyCalc.SlavicDate(day, month, year);
        date.setJulianDay(date.julianDay(false) + 1);
        return date.dayOfMonth + "/" + date.month + "/" + date.year;
    }

    private static double firstDay(int year) {
        return new SkyCalc.SlavicDate(1, 0, year).julianDay(false);
    }

    @Test
    public void slavicDateRunsThroughMonthsYearsAndTheLongYear() {
        // In an ordinary year month 1 ends at 40 and month 2 runs to 41, and month 8 is the last
        // month, with 41 days.
        assertEquals("1/2/7521", nextDay(40, 1, 7521));
        assertEquals("41/2/7521", nextDay(40, 2, 7521));
        assertEquals("1/0/7520", nextDay(41, 8, 7519));
        // 7520 is the long year of its 16-year cycle: every month has 41 days.
        assertEquals("41/1/7520", nextDay(40, 1, 7520));
        assertEquals("1/0/7521", nextDay(41, 8, 7520));
        // Nine months of 41 days give 369 days, an ordinary year gives 365, and the 16-year span
        // adds only the long year's 4 extra days.
        assertEquals(369, firstDay(7521) - firstDay(7520), 0);
        assertEquals(365, firstDay(7522) - firstDay(7521), 0);
        assertEquals(16 * 365 + 4, firstDay(7536) - firstDay(7520), 0);
    }

    @Test
    public void digitSumFoldsTheDigitsOfDayMonthAndYear() {
        // The digits are summed and the sum is folded again: 5+2+7+5+2+0 = 21, then 2+1 = 3; 9, 9,
        // 9999 gives 54, then 9.
        assertEquals(3, SkyCalc.digitSum(5, 2, 7520));
        assertEquals(3, SkyCalc.digitSum(17, 12, 2026));
        assertEquals(9, SkyCalc.digitSum(9, 9, 9999));
        assertEquals(2, SkyCalc.digitSum(1, 1, -9));
    }

    @Test
    public void slavicNumeralsPutTeensAfterTheirUnitsAndMarkThousands() {
        // The string for 12 ends with the string for 10, but 23's does not. 1000 and 7535 both
        // begin with the same mark, and 0 and 10000 fall outside the range.
        assertEquals("\u0410", SkyCalc.toSlavicNumeral(1));
        assertEquals("\u0406", SkyCalc.toSlavicNumeral(10));
        assertEquals("\u0412\u0406", SkyCalc.toSlavicNumeral(12));
        assertEquals("\u041a\u0413", SkyCalc.toSlavicNumeral(23));
        assertEquals("\u0420", SkyCalc.toSlavicNumeral(100));
        assertEquals("\u0421\u0406", SkyCalc.toSlavicNumeral(210));
        assertEquals("\u0482\u0410", SkyCalc.toSlavicNumeral(1000));
        assertEquals("\u0482\u0417\u0424\u041b\u0415", SkyCalc.toSlavicNumeral(7535));
        assertEquals("undefined", SkyCalc.toSlavicNumeral(0));
        assertEquals("undefined", SkyCalc.toSlavicNumeral(10000));
    }

    @Test
    public void preciseHoursStartTheFourthAtMidnightAndKeepTheirParts() {
        // The expected values fit a 16-hour day that starts at hour 4, with the second argument
        // taken off in hours and parts out of 144 written in thousandths. For 0.52: 0.52 × 16 + 4
        // = 12.32, and 0.32 × 144 = 46.08 parts, giving 12.04608. For 0.8125: 0.8125 × 16 + 4 =
        // 17, which wraps to 1.
        assertEquals(4f, SkyCalc.normalizeHourPrecise(0f, 0f), 1e-4);
        assertEquals(12.04608f, SkyCalc.normalizeHourPrecise(0.52f, 0f), 1e-4);
        assertEquals(10f, SkyCalc.normalizeHourPrecise(0.5f, 3f), 1e-4);
        assertEquals(16.1382f, SkyCalc.normalizeHourPrecise(0.81f, 0f), 1e-3);
        assertEquals(1f, SkyCalc.normalizeHourPrecise(0.8125f, 0f), 1e-4);
    }
}
