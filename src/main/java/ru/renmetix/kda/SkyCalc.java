/*
 * Converts between a day count on the Julian day scale and a calendar of nine months of 41 or 40
 * days with a 16-year leap cycle. It computes Moon and Sun positions from trigonometric series to
 * find rise, set and twilight hours and the Moon's age, posts notifications for the current and
 * next calendar day, and writes numbers with Cyrillic numeral letters. SlavicDate.setJulianDay is
 * the central conversion, and the date constructor clamps its fields and round-trips through
 * julianDay to fill the derived ones. findRiseSet and moonAge both sample computeBody, which
 * returns either an ecliptic longitude or the sine of altitude. scheduleNotifications loads
 * location and zone into static fields that showNotification copies into each intent, and it
 * stores per-day keys so repeat calls change nothing until the date or the enabled notification
 * types change.
 */
package ru.renmetix.kda;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Build;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

/**
 * Базовый класс с астрономическими вычислениями, календарём и уведомлениями.
 */
abstract class SkyCalc {

    /** Результат последнего вычисления восхода и захода. */
    private static PointF result;

    /**
     * Location and zone last read by scheduleNotifications; showNotification copies them into
     * every notification intent, so they must be loaded before any notification is built.
     */
    private static float latitude;
    private static float longitude;
    private static float timeZone;
    private static String location;

    /** Дата календаря и производные от неё величины. */
    public static final class SlavicDate {
        /**
         * Day 1..41 and month 0..8 after clamping; setJulianDay derives them from the day count,
         * where each pair of months holds 81 days (41+40), or 82 in a leap year.
         */
        int dayOfMonth;
        int month;
        int year;
        /**
         * Position 0..8 in a nine-day cycle of the day count.
         */
        int weekday;
        /**
         * 1 when the year is divisible by 16, otherwise 0; a leap year has nine 41-day months (369
         * days), and any other year alternates 41 and 40 (365 days).
         */
        int leapFlag;
        /**
         * Index 0..15 set by setJulianDay from the position in a 5844-day cycle; it is
         * non-negative only when the day count is at least 1713.
         */
        int phaseIndex;
        /**
         * Year within a 144-year cycle, 1..144 for years from 33 upward.
         */
        int cycleYear;

        SlavicDate() {
            dayOfMonth = 0;
            month = 0;
            year = 0;
            weekday = 0;
            cycleYear = 0;
            phaseIndex = 0;
            leapFlag = 0;
            // The no-argument constructor also clears the shared rise/set result.
            result = new PointF(0f, 0f);
        }

        SlavicDate(int day, int month, int year) {
            this.dayOfMonth = day;
            // Out-of-range arguments are clamped rather than rejected: day to 1..41, month to
            // 0..8, year to 799..9999.
            if (day < 1) {
                this.dayOfMonth = 1;
            }
            if (this.dayOfMonth > 41) {
                this.dayOfMonth = 41;
            }
            this.month = month;
            if (month < 0) {
                this.month = 0;
            }
            if (this.month > 8) {
                this.month = 8;
            }
            this.year = year;
            if (year < 799) {
                this.year = 799;
            }
            if (this.year > 9999) {
                this.year = 9999;
            }
            // Example: year 7520 (7520 % 16 == 0) gives (16-0)/16 = 1; year 7521 gives 15/16 = 0.
            this.leapFlag = (16 - this.year % 16) / 16;
            // The round trip fills weekday, phaseIndex and cycleYear, and it normalises a day past
            // a short month's end: day 41 of month 1 in a non-leap year comes back as day 1 of
            // month 2.
            setJulianDay(julianDay(false));
        }

        /** Возвращает юлианский день этой даты; при minusOne — на день раньше. */
        double julianDay(boolean minusOne) {
            // Each whole 16-year cycle counts 5844 days ((year/16)*16*36525/100). Each earlier
            // year of the cycle counts 365 days and each earlier month 41, minus a fixed offset.
            // Example: day 1, month 0, year 7520 gives 470*5844 + 0 + 0 + 1 - 290856 = 2455825.
            double jd = (double) (this.year / 16) * 16.0 * 36525.0 / 100.0 +
                    (double) (this.year % 16 * 365) +
                    (double) (this.month * 41) +
                    (double) this.dayOfMonth -
                    290856.0;
            // In a non-leap year one day is dropped for every 40-day month already passed (month/2
            // of them). The four extra days of the cycle's leap year, which is the cycle's first
            // year, are added.
            if (this.leapFlag == 0) {
                jd = jd - (double) (this.month / 2) + 4.0;
            }
            return minusOne ? jd - 1.0 : jd;
        }

        /** Устанавливает дату по юлианскому дню. Возвращает true, если день был в допустимом диапазоне. */
        boolean setJulianDay(double jday) {
            // Inputs outside 1..3361644 are clamped and reported through the false return; the
            // fields are still set from the clamped value.
            boolean ok = true;
            if (jday > 3361644.0) {
                jday = 3361644.0;
                ok = false;
            }
            if (jday < 1.0) {
                jday = 1.0;
                ok = false;
            }

            // The 0.25 shift moves the day boundary: any fraction of 0.75 or more is counted in
            // the next whole day.
            jday += 0.25;
            int jd = (int) Math.floor(jday);
            // The leap year's four extra days sit at the cycle start; subtracting 4 puts them at
            // -4..-1, which Java's truncating / and % map to yearInCycle 0 and, after the +4
            // below, to dayOfYear 0..3. Tracing 2455825: (2455825+290855) % 5844 = 0, so
            // dayOfCycle is -4, year is 470*16 = 7520 and dayOfYear is 0, giving day 1 of month 0,
            // the inverse of julianDay.
            int dayOfCycle = (jd + 290855) % 5844 - 4;
            // Example: 2455825 + 290858 = 2746683, and 2746683 % 9 = 0.
            this.weekday = (jd + 290858) % 9;
            int yearInCycle = dayOfCycle / 365;
            this.year = (jd + 290855) / 5844 * 16 + yearInCycle;
            this.leapFlag = (16 - yearInCycle) / 16;
            this.cycleYear = ((this.year - 33) % 144) + 1;
            int dayOfYear = dayOfCycle % 365 + this.leapFlag * 4;
            // Example for a non-leap year (halfYearLength 81): dayOfYear 80 gives day 80%41+1 = 40
            // of month 1, and dayOfYear 81 gives day 1 of month 2.
            int halfYearLength = this.leapFlag + 81;
            int dayOfHalf = dayOfYear % halfYearLength;
            this.dayOfMonth = (dayOfHalf % 41) + 1;
            this.month = dayOfYear / halfYearLength * 2 + dayOfHalf / 41;
            // Every conversion also replaces the shared rise/set result with a zero point.
            result = new PointF(0f, 0f);
            // 5844*64/1461 is 256, so the cycle position is scaled to 0..255 (one step per about
            // 22.8 days), and the last % keeps 0..15.
            this.phaseIndex = ((int) Math.floor(jday) - 1713) % 5844 * 64 / 1461 % 16;
            return ok;
        }
    }

    /**
     * Переводит момент суток в часы (16 в сутках) и части часа (144 в часе, в тысячных долях).
     */
    static float normalizeHour(float hour, float timeZone) {
        // The fractional part of the input is taken as a fraction of the day, shifted by 1.1875 of
        // a day less the zone, and scaled to 16 hours counted from 1. The rest of the hour becomes
        // 144 parts written as thousandths. Example: fraction 0 at zone 0 gives 0.1875*16+1 = 4.0,
        // and a value of 4.5 becomes 4 + 72/1000 = 4.072.
        float value = (hour + 1.1875f - timeZone / 24.0f) % 1.0f * 16.0f + 1.0f;
        return (float) (Math.floor(value) + Math.floor(value % 1.0f * 144.0f) / 1000.0d);
    }

    /** То же, но части часа не округляются вниз. */
    static float normalizeHourPrecise(float hour, float timeZone) {
        float value = (hour + 1.1875f - timeZone / 24.0f) % 1.0f * 16.0f + 1.0f;
        // Example: a value of 4.51 gives 4 + 73.44/1000 = 4.07344, where normalizeHour gives
        // 4.073.
        return (float) (Math.floor(value) + value % 1.0f * 144.0f / 1000.0f);
    }

    /**
     * Возраст Луны в сутках по разности эклиптических долгот Луны и Солнца.
     */
    static float moonAge(float dayFraction, float latitude, float longitude, double jd, float timeZone) {
        double latRad = latitude * 0.017453292519943295d;
        double lonRad = longitude * 0.017453292519943295d;
        double tzFrac = timeZone / 24.0f;
        // Both bodies are evaluated at the whole part of jd plus the hours taken from the
        // fractional part of dayFraction.
        double day = Math.floor(jd);
        double cosLat = Math.cos(latRad);
        double sinLat = Math.sin(latRad);
        double hours = dayFraction % 1.0f * 24.0f;
        // The Moon-minus-Sun longitude difference in turns is raised by 10 so it stays positive
        // before % 1 even when a mean longitude came out negative. The result is that fraction of
        // the 29.530588-day synodic month, plus timeZone/24 days.
        double elongation = (computeBody(0, day, hours, lonRad, cosLat, sinLat, true)
                - computeBody(1, day, hours, lonRad, cosLat, sinLat, true)) / 6.283185307179586d + 10.0d;
        return (float) ((elongation + tzFrac / 29.530588d) % 1.0d * 29.530588d);
    }

    /**
     * Время восхода и захода (в часах от начала суток) Луны (body=0), Солнца (body=1)
     * или начала и конца гражданских сумерек (body=2).
     * Если пересечений горизонта нет: (-1,-1) — весь день над горизонтом, (-2,-2) — под ним.
     */
    static PointF findRiseSet(int body, float latitude, float longitude, double jd, float timeZone) {
        // An unknown body leaves the shared result untouched and returns it.
        if (body < 0 || body > 2) {
            return result;
        }

        // The result starts as (-1,-1), so an event not found during the day keeps -1 in its
        // coordinate, and the all-day-above case needs no extra assignment.
        result = new PointF(-1.0f, -1.0f);
        // These are the sines of the target altitudes +0.1333°, -0.8333° and -6°, written in
        // radians, for body 0, 1 and 2.
        double[] horizonAltitudes = {Math.sin(0.0023271056693257726d), Math.sin(-0.01454441043328608d),
                Math.sin(-0.10471975511965978d)};
        double altitudeOfInterest = horizonAltitudes[body];

        double latRad  = latitude  * 0.017453292519943295d;
        double lonRad  = longitude * 0.017453292519943295d;
        double tzFrac  = timeZone  / 24.0f;
        // Hours are counted from dayMin: the whole day of jd, rounded up from a fraction of 0.75,
        // moved back by the zone's fraction of a day.
        double dayMin  = Math.floor(jd + 0.25d) - tzFrac;

        double cosLat = Math.cos(latRad);
        double sinLat = Math.sin(latRad);

        // Each sample is the sine of altitude minus the target, so a zero marks an event. The sign
        // at hour 0 decides the outcome when no crossing is found.
        double vPrev  = computeBody(body, dayMin, 0.0d, lonRad, cosLat, sinLat, false) - altitudeOfInterest;
        boolean alwaysAbove = vPrev > 0.0d;
        boolean riseFound = false;
        boolean setFound  = false;
        double xRise = 0.0d;
        double xSet  = 0.0d;

        // Each pass fits a parabola to hours midHour-1, midHour and midHour+1. Twelve passes cover 0..24 h.
        int midHour = 1;
        while (true) {
            double vMid  = computeBody(body, dayMin, (double) midHour,        lonRad, cosLat, sinLat, false) - altitudeOfInterest;
            double vNext = computeBody(body, dayMin, (double) midHour + 1.0d, lonRad, cosLat, sinLat, false) - altitudeOfInterest;

            // The parabola y = qa*x^2 + qb*x + qc passes through x = -1, 0, 1 (hours midHour-1 to
            // midHour+1). xMax is its vertex, and roots with |x| <= 1 are crossings inside this
            // two-hour window.
            double qa = ((vNext + vPrev) * 0.5d) - vMid;
            double qb = (vNext - vPrev) * 0.5d;
            double qc = vMid;

            double xMax = -qb / (qa + qa);
            double yMax = ((qa * xMax) + qb) * xMax + qc;
            double disc = (qb * qb) - (4.0d * qa * qc);

            int roots = 0;
            double root2 = 0.0d;
            double root1 = 0.0d;

            if (disc >= 0.0d) {
                // The half-width of the root pair is sqrt(disc)/(2|qa|). Example: vPrev -0.3, vMid
                // 0.1, vNext 0.3 give qa -0.1, qb 0.3, qc 0.1, xMax 1.5 and dx about 1.803. So
                // root1 is about -0.303 and only it lies in the window; at midHour 5 this is a
                // rise at about 4.697 h.
                double dx = (0.5d * Math.sqrt(disc)) / Math.abs(qa);
                root1 = xMax - dx;
                root2 = xMax + dx;
                if (Math.abs(root1) <= 1.0d) {
                    roots = 1;
                }
                if (Math.abs(root2) <= 1.0d) {
                    roots++;
                }
                // A lone root in the window may be root2; copying it into root1 lets the one-root
                // branch read root1 only.
                if (root1 < -1.0d) {
                    root1 = root2;
                }
            }

            if (roots == 1) {
                // With one crossing, a negative value at the window start means the body is coming
                // up; otherwise it is going down.
                if (vPrev < 0.0d) {
                    xRise = midHour + root1;
                    riseFound = true;
                } else {
                    xSet = midHour + root1;
                    setFound = true;
                }
            }
            if (roots >= 2) {
                // With two crossings, a vertex below zero means the curve dips between them (set,
                // then rise); otherwise it peaks between them (rise, then set).
                if (yMax < 0.0d) {
                    xRise = midHour + root2;
                    xSet  = midHour + root1;
                } else {
                    xRise = midHour + root1;
                    xSet  = midHour + root2;
                }
                riseFound = true;
                setFound  = true;
            }

            // The window's end sample becomes the next window's start, so each pass needs two new
            // evaluations. midHour 1, 3, ..., 23 covers hours 0..24 in twelve passes, and the loop
            // ends early once both events are found.
            vPrev = vNext;
            midHour += 2;
            if (midHour >= 25 || (riseFound && setFound)) {
                break;
            }
        }

        if (!riseFound && !setFound) {
            // With no crossing, the sign at hour 0 shows whether the body stayed above the target
            // all day (the initial -1,-1 remains) or below it.
            if (!alwaysAbove) {
                result.x = -2.0f;   // весь день под горизонтом
                result.y = -2.0f;
            }
        } else {
            if (riseFound) {
                result.x = (float) xRise;
            }
            if (setFound) {
                result.y = (float) xSet;
            }
        }

        // This returns the shared field itself; the next call, or any SlavicDate conversion,
        // replaces it with a new object.
        return result;
    }

    /**
     * Вычисляет эклиптическую долготу Луны (body=0) или Солнца (иначе).
     * При geocentric=true возвращает эту долготу, иначе — синус высоты над горизонтом.
     */
    private static double computeBody(int body, double dayMin, double t1, double lonRad,
                                       double cosLat, double sinLat, boolean geocentric) {
        // days is dayMin shifted by 2400001 plus t1 hours, and t counts Julian centuries from
        // 51544.5 on that scale.
        double days = dayMin - 2400001.0d + t1 / 24.0d;
        double t = (days - 51544.5d) / 36525.0d;

        double eclipticLon;
        double eclipticLat;

        if (body == 0) {
            // Луна
            double moonMeanLongitude    = (1336.855225d * t + 0.606433d) % 1.0d;
            double moonMeanAnomaly      = (1325.55241d * t + 0.374897d) % 1.0d * 6.283185307179586d;
            double sunMeanAnomaly       = (99.997361d * t + 0.993133d) % 1.0d * 6.283185307179586d;
            double meanElongation       = (1236.853086d * t + 0.827361d) % 1.0d * 6.283185307179586d;
            double moonArgumentLatitude = (1342.227825d * t + 0.259086d) % 1.0d * 6.283185307179586d;

            double twoAnomaly = moonMeanAnomaly + moonMeanAnomaly;
            double twoArgLat  = moonArgumentLatitude + moonArgumentLatitude;
            double anomalySum = moonMeanAnomaly + sunMeanAnomaly;

            // The periodic terms are in arcseconds: 1296000 is a full turn in arcseconds and
            // 206264.806 is a radian, used to convert them to turns or radians.
            double eclipticLonCorr = Math.sin(moonMeanAnomaly) * 22640.0d
                    - Math.sin(moonMeanAnomaly - meanElongation - meanElongation) * 4586.0d
                    + Math.sin(meanElongation + meanElongation) * 2370.0d
                    + Math.sin(twoAnomaly) * 769.0d
                    - Math.sin(sunMeanAnomaly) * 668.0d
                    - Math.sin(twoArgLat) * 412.0d
                    - Math.sin(twoAnomaly - meanElongation - meanElongation) * 212.0d
                    - Math.sin(anomalySum - meanElongation - meanElongation) * 206.0d
                    + Math.sin(moonMeanAnomaly + meanElongation + meanElongation) * 192.0d
                    - Math.sin(sunMeanAnomaly - meanElongation - meanElongation) * 165.0d
                    - Math.sin(meanElongation) * 125.0d
                    - Math.sin(anomalySum) * 110.0d
                    + Math.sin(moonMeanAnomaly - sunMeanAnomaly) * 148.0d
                    - Math.sin(twoArgLat - meanElongation - meanElongation) * 55.0d;

            // The latitude argument adds the longitude correction and two further terms, converted
            // from arcseconds to radians.
            double latArgument = moonArgumentLatitude
                    + (eclipticLonCorr + Math.sin(twoArgLat) * 412.0d + Math.sin(sunMeanAnomaly) * 541.0d)
                    / 206264.80624709636d;

            // широта
            double argMinusTwoD = moonArgumentLatitude - meanElongation - meanElongation;
            double argMinusAnomaly = moonArgumentLatitude - moonMeanAnomaly;
            double latCorr = Math.sin(argMinusTwoD) * -526.0d
                    + Math.sin(moonMeanAnomaly + argMinusTwoD) * 44.0d
                    - Math.sin(argMinusTwoD - moonMeanAnomaly) * 31.0d
                    - Math.sin(sunMeanAnomaly + argMinusTwoD) * 23.0d
                    + Math.sin(argMinusTwoD - sunMeanAnomaly) * 11.0d
                    - Math.sin(argMinusAnomaly - moonMeanAnomaly) * 25.0d
                    + Math.sin(argMinusAnomaly) * 21.0d;

            // Because % keeps the sign, these angles can be negative for negative t; sine, cosine
            // and moonAge's +10 all accept that.
            eclipticLon = (moonMeanLongitude + eclipticLonCorr / 1296000.0d) % 1.0d * 6.283185307179586d;
            eclipticLat = (Math.sin(latArgument) * 18520.0d + latCorr) / 206264.80624709636d;
        } else {
            // Солнце
            double sunMeanAnomaly = (99.997361d * t + 0.993133d) % 1.0d * 6.283185307179586d;
            // The Sun's longitude in turns is its mean anomaly plus a fixed term, the equation of
            // centre (6893 and 72 arcseconds) and a drift of 6191.2 arcseconds per century. Its
            // latitude is taken as zero.
            eclipticLon = (sunMeanAnomaly / 6.283185307179586d + 0.7859453d
                    + (Math.sin(sunMeanAnomaly) * 6893.0d + Math.sin(sunMeanAnomaly + sunMeanAnomaly) * 72.0d
                    + 6191.2d * t) / 1296000.0d) % 1.0d * 6.283185307179586d;
            eclipticLat = 0.0d;
        }

        // Geocentric mode, used by moonAge, stops at the ecliptic longitude; rise and set need the
        // altitude below.
        if (geocentric) {
            return eclipticLon;
        }

        // наклон эклиптики для эпохи J2000
        double sinEpsilon = Math.sin(0.40909280420293637d);
        double cosEpsilon = Math.cos(0.40909280420293637d);

        // строим экваториальные координаты через эклиптику
        double cosEclipticLat = Math.cos(eclipticLat);
        double xEclipticEq    = Math.cos(eclipticLon) * cosEclipticLat;
        double yEclipticEq    = Math.sin(eclipticLon) * cosEclipticLat;
        double zEclipticEq    = Math.sin(eclipticLat);

        // A rotation about the x axis by the obliquity (0.40909 rad, about 23.44°) turns ecliptic
        // coordinates into equatorial ones; x is unchanged.
        double yEq  = cosEpsilon * yEclipticEq - sinEpsilon * zEclipticEq;
        double zEq  = sinEpsilon * yEclipticEq + cosEpsilon * zEclipticEq;
        // Both atan2 calls are guarded against the zero vector, and right ascension is wrapped
        // into 0..2π.
        double raEq = ((xEclipticEq == 0.0d) && (yEq == 0.0d)) ? 0.0d : Math.atan2(yEq, xEclipticEq);
        if (raEq < 0.0d) {
            raEq += 6.283185307179586d;
        }
        double rho = Math.sqrt(xEclipticEq * xEclipticEq + yEq * yEq);
        double declEq = 0.0d;
        if (zEq != 0.0d || rho != 0.0d) {
            declEq = Math.atan2(zEq, rho);
        }

        // часовой угол через местное звёздное время, в радианах
        double dayMid = Math.floor(days);
        // Sidereal time is built in seconds: a whole-day term from dayMid, then the elapsed part
        // scaled by the sidereal rate 1.0027379093. It is reduced to a turn and to radians, and
        // adding the east longitude and subtracting right ascension gives the hour angle.
        double hourAngle = ((dayMid - 51544.5d) / 36525.0d * 8640184.812866d + 24110.54841d
                + (days - dayMid) * 86400.0d * 1.0027379093d
                + (0.093104d - 0.0000062d * t) * t * t) / 86400.0d % 1.0d * 6.283185307179586d + lonRad - raEq;

        // Sine of altitude from declination, latitude and hour angle.
        return Math.sin(declEq) * sinLat + Math.cos(declEq) * cosLat * Math.cos(hourAngle);
    }

    /**
     * Читает настройки и показывает или снимает уведомления о событиях
     * сегодняшнего и завтрашнего дня.
     */
    static void scheduleNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
        boolean notif1 = prefs.getBoolean("kdar_nf1_0", false);   // сегодняшний день
        boolean notif2 = prefs.getBoolean("kdar_nf2_0", false);   // следующий день
        // When this is set, day headers are shown only for days whose description resource starts
        // with an upper-case non-digit, and the per-day user events are skipped.
        boolean notifMonthly = prefs.getBoolean("kdar_nfm_0", false);

        // Читаем координаты и зону
        latitude  = Float.parseFloat(prefs.getString("kdar_lat_0", "69.53"));
        longitude = Float.parseFloat(prefs.getString("kdar_lon_0", "73.22"));
        location  = prefs.getString("kdar_loc_0", "Лукоморье");
        Time time = new Time();
        time.setToNow();
        // Coordinates and zone are stored as strings and parsed, so a non-numeric stored value
        // makes parseFloat throw. The zone defaults to the device offset in hours; for example, a
        // gmtoff of 10800 gives 3.0.
        timeZone  = Float.parseFloat(prefs.getString("kdar_zon_0", String.valueOf((float) time.gmtoff / 3600.0f)));

        // Ключи дней, для которых уведомления уже показаны
        int savedNt1 = prefs.getInt("kdar_nt1_0", 0);
        // Comparing these keys from the previous run with the new keys below is what stops the
        // same notifications from being posted again.
        int savedNt2 = prefs.getInt("kdar_nt2_0", 0);

        SlavicDate currentDate = new SlavicDate();
        long millis = time.toMillis(true);
        double jd = Time.getJulianDay(millis, time.gmtoff);
        // Time.getJulianDay gives the whole Julian day of the local date, and the local time of
        // day is added as a fraction. Since setJulianDay adds 0.25, a local time from 18:00 onward
        // already counts as the next calendar day.
        currentDate.setJulianDay((((double)((millis + (time.gmtoff * 1000)) % 86400000l)) / 86400000.0d) + jd);

        int day   = currentDate.dayOfMonth;
        int month = currentDate.month;
        int year  = currentDate.year;

        // A key is month*100 + day (month 2, day 15 gives 215), or 0 when that notification type
        // is off. A real key is never 0, because day is at least 1.
        int todayKey = notif1 ? month * 100 + day : 0;

        // Вычисляем "завтра"
        int nextDay   = day + 1;
        int nextMonth = month;
        int year2     = year;
        // The month limit is 41 in a leap year; otherwise it is 41 for even months and 40 for odd
        // ones. Example: day 40 of month 1 in a non-leap year rolls to day 1 of month 2, and past
        // month 8 the year advances and the month returns to 0.
        if (nextDay > 40 + ((month + 1) % 2) * (1 - currentDate.leapFlag) + currentDate.leapFlag) {
            nextDay   = 1;
            nextMonth = month + 1;
            if (nextMonth > 8) {
                year2     = year + 1;
                nextMonth = 0;
            }
        }
        int nextDayKey = notif2 ? nextMonth * 100 + nextDay : 0;

        // Если ничего не изменилось — уведомления актуальны, ничего не делаем
        if (savedNt1 == todayKey && savedNt2 == nextDayKey) {
            return;
        }

        // Вычисляем строки заголовков один раз
        int resLeto      = context.getResources().getIdentifier("prefix_leto",     "string", context.getPackageName());
        int resSegodna   = context.getResources().getIdentifier("prefix_segodna",  "string", context.getPackageName());
        int resZavtra    = context.getResources().getIdentifier("prefix_zavtra",   "string", context.getPackageName());
        String letoSuffix    = context.getString(resLeto);
        String segodnaPrefix = context.getString(resSegodna);
        String zavtraPrefix  = context.getString(resZavtra);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // triggerAt is 18:00 local today, or 24 hours later for tomorrow. It only reaches setWhen
        // as the displayed time, since showNotification posts at once.
        time.hour   = 18;
        time.minute = 0;
        time.second = 0;
        long todayTriggerAt = time.toMillis(true);
        long tomorrowTriggerAt = todayTriggerAt + 24 * 3600 * 1000l;

        // --- Уведомление ID=1 (сегодняшние события) ---
        boolean cancelTodayMain    = true;
        boolean cancelTodayDetails = true;
        if (notif1) {
            // Today's header uses ID 1 and its user events IDs 3..12 (i + 2); tomorrow uses IDs 2
            // and 13..22, so the two days never share an ID.
            String todayHeader = wg_prdr.getHeaderText(context, 0, day, month);
            String todayText = segodnaPrefix + ": " +
                    context.getString(context.getResources().getIdentifier("Sorok" + (month + 1), "string", context.getPackageName())) +
                    " " + day + "-е, " + letoSuffix + " " + year + "-е";
            // Month+1 followed by the day padded to two digits; month 2, day 5 gives "305", and
            // event keys "kdar_ev_3051" to "kdar_ev_30510".
            String endingsKey = String.valueOf(month + 1) + String.format("%02d", Integer.valueOf(day));

            String todayFirstLetter = "";
            // An empty header gives no main notification for the day, leaving cancelTodayMain
            // true.
            if (!todayHeader.equals("")) {
                if (notifMonthly) {
                    int resId = context.getResources().getIdentifier("d" + endingsKey, "string", context.getPackageName());
                    // A missing or empty description leaves the first letter empty, which fails
                    // the \D match, so monthly mode does not show the header.
                    if (resId != 0) {
                        String fullText = context.getString(resId);
                        todayFirstLetter = fullText.equals("") ? "" : fullText.substring(0, 1);
                    }
                }
                // показываем, если режим nfm выключен или описание дня начинается с заглавной буквы
                if (!notifMonthly || (todayFirstLetter.matches("\\D") &&
                        todayFirstLetter.equals(todayFirstLetter.toUpperCase(context.getResources().getConfiguration().locale)))) {
                    String mainTitle = segodnaPrefix + ": " + todayHeader;
                    showNotification(context, 1, todayTriggerAt, mainTitle,
                            todayHeader, todayText, day, month, year);
                    cancelTodayMain = false;
                }
            }

            // Пользовательские события дня (до 10)
            if (!notifMonthly) {
                boolean cancelShorts = true;
                // Events are read for i = 1..10, and the loop stops at the first empty one, so
                // events after a gap are not shown.
                int i = 1;
                while (true) {
                    String evKey = "kdar_ev_" + endingsKey + i;
                    String evText = prefs.getString(evKey, "");
                    if (!evText.equals("")) {
                        String detailTitle = segodnaPrefix + " - [" + i + "]: " + evText;
                        showNotification(context, i + 2, todayTriggerAt, detailTitle,
                                evText, todayText, day, month, year);
                        cancelShorts = false;
                    }
                    if (i >= 10 || evText.equals("")) break;
                    i++;
                }
                // Monthly mode skips the loop, so this flag stays true and IDs 3..12 are cleared.
                cancelTodayDetails = cancelShorts;
            }
        }

        // Cancelling happens only when the key changed, and only for IDs not posted above; turning
        // the setting off (key 0) thus clears IDs 1 and 3..12 once.
        if (savedNt1 != todayKey && manager != null) {
            if (cancelTodayMain) manager.cancel(1);
            if (cancelTodayDetails) {
                for (int id = 3; id <= 12; id++) manager.cancel(id);
            }
        }

        // --- Уведомление ID=2 (события следующего дня, в 18:00) ---
        boolean cancelZavtraMain    = true;
        boolean cancelZavtraDetails = true;
        if (notif2) {
            // The same steps as for today, with the next day's date, IDs 2 and 13..22, and the
            // later timestamp.
            String tomorrowHeader = wg_prdr.getHeaderText(context, 0, nextDay, nextMonth);
            String tomorrowText = zavtraPrefix + ": " +
                    context.getString(context.getResources().getIdentifier("Sorok" + (nextMonth + 1), "string", context.getPackageName())) +
                    " " + nextDay + "-е, " + letoSuffix + " " + year2 + "-е";
            String nextEndingsKey = String.valueOf(nextMonth + 1) + String.format("%02d", Integer.valueOf(nextDay));

            String tomorrowFirstLetter = "";
            if (!tomorrowHeader.equals("")) {
                if (notifMonthly) {
                    int resId = context.getResources().getIdentifier("d" + nextEndingsKey, "string", context.getPackageName());
                    if (resId != 0) {
                        String fullText = context.getString(resId);
                        tomorrowFirstLetter = fullText.equals("") ? "" : fullText.substring(0, 1);
                    }
                }
                if (!notifMonthly || (tomorrowFirstLetter.matches("\\D") &&
                        tomorrowFirstLetter.equals(tomorrowFirstLetter.toUpperCase(context.getResources().getConfiguration().locale)))) {
                    String mainTitle = zavtraPrefix + ": " + tomorrowHeader;
                    showNotification(context, 2, tomorrowTriggerAt, mainTitle,
                            tomorrowHeader, tomorrowText, nextDay, nextMonth, year2);
                    cancelZavtraMain = false;
                }
            }

            // Пользовательские события завтрашнего дня (до 10)
            if (!notifMonthly) {
                boolean cancelShorts = true;
                int i = 1;
                while (true) {
                    String evKey = "kdar_ev_" + nextEndingsKey + i;
                    String evText = prefs.getString(evKey, "");
                    if (!evText.equals("")) {
                        String detailTitle = zavtraPrefix + " - [" + i + "]: " + evText;
                        showNotification(context, i + 12, tomorrowTriggerAt, detailTitle,
                                evText, tomorrowText, nextDay, nextMonth, year2);
                        cancelShorts = false;
                    }
                    if (i >= 10 || evText.equals("")) break;
                    i++;
                }
                cancelZavtraDetails = cancelShorts;
            }
        }

        if (savedNt2 != nextDayKey && manager != null) {
            if (cancelZavtraMain) manager.cancel(2);
            if (cancelZavtraDetails) {
                for (int id = 13; id <= 22; id++) manager.cancel(id);
            }
        }

        // Сохраняем дни событий
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("kdar_nt1_0", todayKey);
        editor.putInt("kdar_nt2_0", nextDayKey);
        // apply writes the new keys asynchronously; the next call compares against them.
        editor.apply();
    }

    /**
     * Returns the whole local Julian day plus the local time of day rebased from the device offset
     * to timeZone. Example: at 02:00 local on a device at UTC+3 (gmtoff 10800) with timeZone 0,
     * the offset is 7200000 - 10800000 = -3600000 ms, giving jd - 1/24. The fraction can fall
     * below 0 or above 1.
     */
    static double currentJulianDay(float timeZone)  {
        Time time = new Time();
        time.setToNow();
        long millis = time.toMillis(true);
        double jd = Time.getJulianDay(millis, time.gmtoff);
        long gmtoff = time.gmtoff;
        double offset = (millis + 1000l * gmtoff) % 86400000l + (timeZone * 3600.0f - gmtoff) * 1000.0f;
        return jd + offset / 86400000.0d;
    }

    /**
     * Создаёт и показывает уведомление.
     * При нажатии открывает info_window для соответствующей даты.
     */
    private static void showNotification(Context context, int id, long triggerAt,
                                          String title, String text, String bigText,
                                          int day, int month, int year) {
        // The content title is the text argument and the content text is bigText; the title
        // argument is used only as the ticker.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "notif_main")
                        .setOngoing(false)
                        .setSmallIcon(R.drawable.kdar_calendar_icon)
                        .setContentTitle(text)
                        .setContentText(bigText)
                        .setTicker(title)
                        .setAutoCancel(true)
                        .setWhen(triggerAt)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setPriority(3);

        Intent intent = new Intent(context, info_window.class);
        // The action carries the date as (month+1)*100 + day, such as "315". PendingIntent
        // matching ignores extras, so distinct actions keep each date's extras apart under
        // FLAG_UPDATE_CURRENT, while the notifications of one date share one intent.
        intent.setAction(String.valueOf((((month + 1) * 100)) + day));
        // Besides the extras, the window's static date is assigned here, so it holds the date of
        // the most recently posted notification.
        info_window.currentDate = new SlavicDate(day, month, year);
        // info is 1000 + (month+1)*100 + day, for example 1315 for month 2, day 15.
        intent.putExtra("info", (((month + 1) * 100)) + 1000 + day);
        intent.putExtra("lat", latitude);
        intent.putExtra("lon", longitude);
        intent.putExtra("loc", location);
        intent.putExtra("zon", timeZone);
        intent.putExtra("from_notif", true);
        intent.putExtra("appWidgetId", 0);
        // With zone 0, jday carries the current Julian day with a UTC time-of-day fraction.
        intent.putExtra("jday", currentJulianDay(0.0f));

        // Above Android 11 (API 30), pending intents must declare their mutability, so
        // FLAG_IMMUTABLE is added there.
        int pendingFlags = Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The stack builder adds info_window's declared parents so Back leads into the app;
        // request code 0 is shared, and intents differ only by action.
        builder.setContentIntent(TaskStackBuilder.create(context).addNextIntentWithParentStack(intent).getPendingIntent(0, pendingFlags));

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Exceptions from notify are discarded, so scheduleNotifications carries on with its
            // remaining IDs.
            try {
                manager.notify(id, builder.build());
            } catch (Exception ignored) {
            }
        }
    }

    /** Титло и знак палатализации (комбинируемые символы). */
    public static String marker = "\u0483\u0484";

    /**
     * Цифровая сумма трёх чисел: складывает их цифры и дважды сворачивает сумму.
     */
    static int digitSum(int a, int b, int c) {
        // Only the lowest four digits of c are added, and a and b are split as two-digit numbers
        // (val % 10 + val / 10). Example: a 15, b 3, c 7530 give 15 + 6 + 3 = 24, then 6, then 6.
        // With a and b below 100 the total is at most 72, so two folds end in a single digit, 1..9
        // unless all inputs are 0.
        int val = Math.abs(a);
        int val2 = Math.abs(b);
        int val3 = Math.abs(c);
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += val3 % 10;
            val3 /= 10;
        }
        int total = sum + (val % 10) + (val / 10) + (val2 % 10) + (val2 / 10);
        int sum2 = (total % 10) + (total / 10);
        int sum3 = (sum2 % 10) + (sum2 / 10);
        return sum3;
    }

    /** Кириллические цифры; последний символ — знак тысяч. */
    private static final String ALPHABET = "\u0410\u0412\u0413\u0414\u0415\u0405\u0417\u0418\u0472\u0406\u041a\u041b\u041c\u041d\u046e\u041e\u041f\u040b\u0420\u0421\u0422\u0423\u0424\u0425\u0470\u047e\u0426\u0482";

    /**
     * Записывает число от 1 до 9999 кириллическими цифрами, иначе возвращает "undefined".
     */
    static String toSlavicNumeral(int n) {
        // ALPHABET indices: 0..8 are the units 1..9, 9 is the sign for ten, 10..17 are the tens
        // 20..90, 18..26 are the hundreds 100..900, and 27 is the thousands sign.
        int d1            = n % 10;
        int lastTwoDigits = n % 100;

        // The digits are taken before the range check, but an out-of-range n returns before they
        // are used.
        if (n <= 0 || n >= 10000) {
            return "undefined";
        }

        String sfr = "";

        if (d1 > 0) {
            sfr = "" + ALPHABET.charAt(d1 - 1);
        }

        // Teens are written unit first, then the ten sign (15 gives [4][9]). From 20 up, the tens
        // letter goes in front of the unit, and 10 alone gives just [9].
        if (lastTwoDigits < 20 && lastTwoDigits > 9) {
            sfr = sfr + ALPHABET.charAt(9);
        } else if (lastTwoDigits > 19) {
            sfr = ALPHABET.charAt(lastTwoDigits / 10 + 8) + sfr;
        }

        if (n >= 100) {
            int hundreds = (n % 1000) / 100;
            if (hundreds > 0) {
                sfr = ALPHABET.charAt(hundreds + 17) + sfr;
            }
            if (n >= 1000) {
                int thousands = n / 1000;
                // Thousands are the thousands sign followed by the unit letter for n/1000.
                // Example: 1815 builds [4][9], then [25][4][9], then [27][0][25][4][9].
                sfr = ALPHABET.charAt(27) + ALPHABET.substring(thousands - 1, thousands) + sfr;
            }
        }

        return sfr;
    }
}
