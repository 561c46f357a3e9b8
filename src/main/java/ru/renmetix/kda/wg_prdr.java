/*
 * Draws the whole home-screen widget as one bitmap and hands it to each widget through
 * RemoteViews. onReceive reacts to boot, unlock and widget broadcasts by starting kdaWidgetUpdate
 * or, when notifications are not ready, by calling updateAllWidgets directly. updateAllWidgets
 * sizes the bitmap once from the display and calls updateWidget for every widget id. updateWidget
 * fixes the current moment, loads it into the shared static state, looks up string resources by
 * built names, and paints background, pattern, sun, a sixteen-part dial and text rows; per-widget
 * settings live in the "kdar_set" preferences under keys suffixed with the widget id, which
 * onDeleted removes.
 */
package ru.renmetix.kda;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.Random;

/**
 * The static fields below are shared by every widget and every call, so widgets rendered one after
 * another reuse the same state object, rise/set cache and bitmap field.
 */
public class wg_prdr extends AppWidgetProvider {
    /**
     * Pixel width of the rendered bitmap, whose height is always half of it; set once by
     * updateAllWidgets and left at 0 if no window manager is available, in which case scaling the
     * base image throws and drawing is skipped.
     */
    public static int widgetWidth = 0;
    /**
     * Overwritten by setJulianDay at the start of each updateWidget; formatDayKey also reads its
     * leapFlag, so keys depend on the most recent call.
     */
    private static final SkyCalc.SlavicDate state = new SkyCalc.SlavicDate();
    /**
     * Date, zone and place for which sunArc was last computed.
     */
    private static int cachedDay = 0, cachedMonth = 0, cachedYear = 0;
    private static float cachedZone = 0, cachedLat = 0, cachedLon = 0;
    private static final Random random = new Random();
    /**
     * x and y are compared with the current hour tc as the start and end of daylight; a y of -1 is
     * turned into 25 in updateWidget and stays that way in this cache.
     */
    private static PointF sunArc = new PointF(0f, 0f);
    /**
     * Holds the last successfully scaled bitmap; if scaling fails, the previous one (or null) is
     * what gets sent to the widget.
     */
    private static Bitmap widgetBitmap = null;
    /**
     * elapsedRealtime of the last service stop check in onReceive.
     */
    private static long lastUpdate = 0;

    /**
     * Builds a day key as the 1-based month followed by a two-digit day, e.g. month 0, day 5 gives
     * "105" and month 8, day 12 gives "912". Only offsets 1 to 41 move the day; any other offset
     * returns the key of the given day.
     */
    public static String formatDayKey(int offset, int day, int month){
    	if (offset > 0 && offset < 42) {
			day = day + offset;
			int m = month + 1;
			// Month length from the leap flag: with leapFlag 0, months with an odd 1-based number
			// have 41 days and the others 40; with leapFlag 1 every month has 41. Example:
			// leapFlag 0, month 1 (m=2) gives 40.
			int maxdays = (m % 2) * (1 - state.leapFlag) + 40 + state.leapFlag;
			// Overflow moves to day 1 of the next month, with month 8 wrapping to 0; e.g. day 40
			// of month 1 plus 1 with leapFlag 0 gives "301".
			if (day > maxdays) {
				day = 1;
				if (month >= 8) month = 0;
				else month++;
			}
		}
		int m = month + 1;
		return m + String.format("%02d", day);
	}

	public static String getHeaderText(Context context, int offset, int day, int month) {
		String key = formatDayKey(offset, day, month);
		// getIdentifier returns 0 when no resource "h"+key exists, so days without an entry yield
		// an empty string, which updateWidget treats as "no header" for colouring and for the
		// today and tomorrow lines.
		int d_id = context.getResources().getIdentifier("h" + key, "string", context.getPackageName());
		return d_id != 0 ? context.getString(d_id) : "";
	}
	
	/**
	 * Returns a colour that keeps contrast with the background aB: the background's hue is turned
	 * to its complement and its brightness inverted, then the result is mixed 70% toward the base
	 * colour aA. With fullAlpha the background is read as opaque and the result forced opaque.
	 */
	public static int adjustColor(int aA, int aB, boolean fullAlpha) {
		float[] hsvA = new float[3];
		Color.colorToHSV(fullAlpha ? (aB | 0xFF000000) : aB, hsvA);
		// Hue rotated by 180 degrees, e.g. 200 becomes 20.
		hsvA[0] = (hsvA[0] + 180f) % 360;
		// Brightness in (0.3, 0.5) is darkened by 0.8 and in [0.5, 0.7) brightened by 1/0.8 before
		// inversion, pushing mid-grey backgrounds away from 0.5: 0.4 ends as 0.68 and 0.6 ends as
		// 0.25, while 0.2 simply becomes 0.8.
		if (hsvA[2] > 0.3f)  {
			if (hsvA[2] < 0.5f)  {
				hsvA[2] *= 0.8f;
			} else if (hsvA[2] < 0.7f) {
				hsvA[2] /= 0.8f;
			}
		}
		hsvA[2] = 1.0f - hsvA[2];
		// Built with alpha 0, so without fullAlpha the result's alpha is 0.7 of aA's, e.g. 0x7F
		// gives about 0x59.
		int eA = Color.HSVToColor(0, hsvA);
		ArgbEvaluator argbEval = new ArgbEvaluator();
		// ArgbEvaluator at fraction 0.7 goes 70% of the way from eA to aA, so the base colour
		// dominates and the complement only shifts it.
		int result = (Integer) argbEval.evaluate(0.7f, eA, aA);
		return fullAlpha ? (result | 0xFF000000) : result;
	}
	
	/**
	 * Renders one widget. Time values and the shared state come first because every resource key,
	 * the dial and the text rows read them; drawing sits inside widget_block so a failure to
	 * create the base bitmap skips it, while the RemoteViews update after the block always runs.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences widgetPrefs, int appWidgetId) {
		Time today = new Time();
		today.setToNow();
		// Preferred zone in hours, stored as a string; defaults to the device offset, e.g. 10800 s
		// gives "3.0".
		float timezone = Float.parseFloat(widgetPrefs.getString("kdar_zon_" + appWidgetId, String.valueOf(today.gmtoff / 3600.0f)));
		long t = today.toMillis(true);
		// Milliseconds since local midnight on the device clock, shifted to the chosen zone.
		// Example: device at UTC+3 showing 12:00, zone 5: 43,200,000 + (18,000 - 10,800) * 1000 =
		// 50,400,000, so h is 0.5833 and tc later is 14.0. The shift can push s below 0 or past
		// one day.
		float s = (t + (1000 * today.gmtoff)) % 86400000 + (timezone * 3600.0f - today.gmtoff) * 1000;
		float h = s / 86400000.0f;
		float uh = SkyCalc.normalizeHour(h, 0);
		// Julian day number plus the day fraction; this value drives both the state and the
		// rise/set calculation.
		double g = (double) Time.getJulianDay(t, today.gmtoff) + (double) h;
		state.setJulianDay(g);
		// Names are built from state fields, e.g. weekday 0 looks up "Den1". These results are not
		// checked for 0, and getString(0) throws Resources.NotFoundException, so every such
		// resource must exist.
		@SuppressLint("DiscouragedApi") String Day = context.getString(context.getResources().getIdentifier("Den" + (state.weekday + 1), "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String Sorok = context.getString(context.getResources().getIdentifier("Sorok" + (state.month + 1), "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String Chas = context.getString(context.getResources().getIdentifier("Chas" + (int) Math.floor(uh), "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String Leto = context.getString(context.getResources().getIdentifier("Leto" + state.cycleYear, "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String ChertogLeto = context.getString(context.getResources().getIdentifier("chertog" + (state.phaseIndex + 1), "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String Cherta = context.getString(context.getResources().getIdentifier("cher" + (state.phaseIndex + 1), "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String letoPrefix = context.getString(context.getResources().getIdentifier("prefix_leto", "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String chertogPrefix = context.getString(context.getResources().getIdentifier("prefix_chrtg", "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String SegodnaStr = context.getString(context.getResources().getIdentifier("prefix_segodna", "string", context.getPackageName()));
		@SuppressLint("DiscouragedApi") String ZavtraStr = context.getString(context.getResources().getIdentifier("prefix_zavtra", "string", context.getPackageName()));

		// key1 is the next day's key; both keys also prefix the event keys read further down.
		String key0 = formatDayKey(0, state.dayOfMonth, state.month);
		String key1 = formatDayKey(1, state.dayOfMonth, state.month);
		String Header = getHeaderText(context, 0, state.dayOfMonth, state.month);
		String HeaderTomorrow = getHeaderText(context, 1, state.dayOfMonth, state.month);

		// Only the last character of the "d" entry is kept and used to pick a "Post"+character
		// resource; e.g. an entry ending in "5" looks up "Post5". No entry or no match leaves
		// Celebrate empty.
		@SuppressLint("DiscouragedApi") int d_id = context.getResources().getIdentifier("d" + key0, "string", context.getPackageName());
		String Celebrate = d_id != 0 ? context.getString(d_id) : "";
		if (Celebrate.length() > 1)
			Celebrate = Celebrate.substring(Celebrate.length() - 1);
		if (!Celebrate.equals(""))  {
			@SuppressLint("DiscouragedApi") int p_id = context.getResources().getIdentifier("Post" + Celebrate, "string", context.getPackageName());
			Celebrate = p_id != 0 ? context.getString(p_id) : "";
		}
		widget_block: {
		try {
			Bitmap basement = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.basement)).getBitmap();
			// The base image is scaled to widgetWidth by widgetWidth/2; a width of 0 makes
			// createScaledBitmap throw, which breaks out of the block.
			widgetBitmap = Bitmap.createScaledBitmap(basement, widgetWidth, widgetWidth/2, false);
		} catch (Exception ignored){ break widget_block; }
		Canvas canvas = new Canvas(widgetBitmap);
		int hue = widgetPrefs.getInt("kdar_hue_" + appWidgetId, 0);
		int sat = widgetPrefs.getInt("kdar_sat_" + appWidgetId, 0);
		int lum = widgetPrefs.getInt("kdar_lum_" + appWidgetId, 0);
		int lim = widgetPrefs.getInt("kdar_lim_" + appWidgetId, 0);
		// Stored colour values are clamped: hue to 0..1530, saturation and value to 0..255, and
		// transparency to 0..255 further down.
		if (hue < 0) hue = 0;
		if (hue > 1530) hue = 1530;
		if (sat < 0) sat = 0;
		if (sat > 255) sat = 255;
		if (lum < 0) lum = 0;
		if (lum > 255) lum = 255;
		if (lim < 0) lim = 0;
		// Hue 1530 corresponds to 360 degrees, so 765 gives 180; sat and lum map 0..255 to 0..1.
		float hsv[] = {
			360.0f * hue / 1530f,	//hue
			(float) sat / 255,	//sat
			(float) lum / 255	//val
		};
		// Transparency is inverted into alpha: lim 0 gives opaque 255, lim 255 gives fully clear
		// 0.
		lim = 255 - (lim > 255 ? 255 : lim);
		//transparency of background [0..255]
		int colorTop = Color.HSVToColor(lim, hsv);
		// SRC mode writes colour and alpha into every pixel, so the scaled base image content is
		// replaced, not blended.
		canvas.drawColor(colorTop, PorterDuff.Mode.SRC);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(0xFF);
		// SRC_IN as a colour filter paints the given colour through the pattern's own alpha, so
		// the tiles come out as a silhouette in a tint chosen against colorTop.
		paint.setColorFilter(new PorterDuffColorFilter(adjustColor(0x7FED1C24, colorTop, false), PorterDuff.Mode.SRC_IN));
		// Default latitude and longitude used when the widget has none stored.
		float lat = Float.parseFloat(widgetPrefs.getString("kdar_lat_" + appWidgetId, "69.53"));
		float lon = Float.parseFloat(widgetPrefs.getString("kdar_lon_" + appWidgetId, "73.22"));
		// Rise and set are recomputed only when the date, zone or place changes, or when either
		// cached value is 0. The cache is static and shared by all widgets.
		if (cachedDay != state.dayOfMonth || cachedMonth != state.month || cachedYear != state.year 
				|| cachedZone != timezone || cachedLat != lat || cachedLon != lon || sunArc.x == 0 || sunArc.y == 0) {
			sunArc = SkyCalc.findRiseSet(1, lat, lon, g, timezone);
			cachedZone = timezone;
			cachedLat = lat;
			cachedLon = lon;
			cachedDay = state.dayOfMonth;
			cachedMonth = state.month;
			cachedYear = state.year;
		}
		float tc = h * 24f;	//hour now in time zone, ranges 0...24
		// -1 for the end means no set was found; 25 keeps the daylight test below true until
		// midnight and is recognised again at the signal setup. Because sunArc is cached, the 25
		// persists until the next recalculation.
		if (sunArc.y == -1) sunArc.y = 25;
		//draw wall
		boolean patternError = false;
		Bitmap wallpaper = null;
		Bitmap wallBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.pattern)).getBitmap();
		float widgetW = widgetBitmap.getWidth();
		float widgetH = widgetBitmap.getHeight();
		float day_y = widgetH * 0.15f;
		float sorok_y = widgetH * 0.33f;
		// Each pattern tile is scaled to 27.5% of the widget height.
		float scale_wall = 1f * widgetH * 0.275f / wallBitmap.getHeight();
		try {wallpaper = Bitmap.createScaledBitmap(wallBitmap,
					Math.round(wallBitmap.getWidth() * scale_wall),
					Math.round(wallBitmap.getHeight() * scale_wall),
					true);
		} catch (Exception ignored) {patternError = true;}
		if (!patternError) {
			// Vertical offset that centres the column of tiles: with widget height 500 and tile
			// height 138, 500 % 138 = 86, half is 43, so start_top is 95 and the first tile starts
			// at y -95.
			int start_top = wallpaper.getHeight() - (int) widgetH % wallpaper.getHeight() / 2;
			// With the same numbers 500 / 138 + 1 is 4.62, so i runs 0 to 4 and tiles land at -95,
			// 43, 181, 319 and 457, covering top to bottom.
			for (int i = 0; i <= widgetH / wallpaper.getHeight() + 1; i++) {
				// Two columns, inset from the left and right edges by 25 source pixels scaled by
				// scale_wall.
				float long_tile = 25.0f * scale_wall;
				canvas.drawBitmap(wallpaper, Math.round(long_tile), wallpaper.getHeight() * i - start_top, paint);
				canvas.drawBitmap(wallpaper, widgetW - wallpaper.getWidth() - Math.round(long_tile), wallpaper.getHeight() * i - start_top, paint);
			}
		}
		paint.setColorFilter(null);
		paint.setAlpha(0x7F);
		// The sun is drawn only strictly between rise and set.
		if (tc > sunArc.x && tc < sunArc.y) {
			wallBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.sun)).getBitmap();
			float scale_sun = 1.1f * widgetH / wallBitmap.getHeight();
			double distance = Math.abs((sunArc.x + sunArc.y) / 2.0f - tc);
			double max_distance = sunArc.y - sunArc.x;
			// abs_scale is 0 at the midpoint and 1 at rise or set, where distance is half the span
			// and 1 - cos(pi/2) = 1. Example: rise 6, set 18, now 9: distance 3, span 12,
			// abs_scale 1 - cos(pi/4) ≈ 0.29, stretch ≈ 1.09, and the sun top sits at about 0.26
			// of the height.
			float abs_scale = (float) (1 - Math.cos(distance * Math.PI / max_distance));
			//horizontal stretch of the sun grows towards sunrise and sunset
			float stretch = abs_scale * abs_scale + 1.0f;
			boolean sunError = false;
			try {wallpaper = Bitmap.createScaledBitmap(wallBitmap,
						Math.round(stretch * wallBitmap.getWidth() * scale_sun),
						Math.round(wallBitmap.getHeight() * scale_sun),
						true);
			} catch (Exception ignored){sunError = true;}
			if (!sunError)	{
				// Centred horizontally and moved down by up to 0.9 of the height as abs_scale
				// grows, so it sinks toward rise and set.
				canvas.drawBitmap(wallpaper,
						(widgetW - wallpaper.getWidth()) / 2.0f,
						abs_scale * widgetH * 0.9f,
						paint);
			}
		}
		boolean signals = widgetPrefs.getBoolean("kdar_sli_" + appWidgetId, false);
		boolean numbers = widgetPrefs.getBoolean("kdar_dig_" + appWidgetId, false);
		boolean altFont = widgetPrefs.getBoolean("kdar_fnt_0", false);
		// The dial radius is a seventh of the width; its centre is inset from the right and bottom
		// edges by radius plus 0.27 radius.
		int circWide = (int) widgetW / 7;
		int leftRight = (int) (0.04f * widgetW);
		int radius = circWide;
		int circ_rad = Math.round(0.27f * radius);
		int centerX = (int) widgetW - circWide - circ_rad;
		int centerY = (int) widgetH - circWide - circ_rad;
		float strokeStroke = widgetW / 130f;

		paint.setStrokeWidth(strokeStroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(255);
		paint.setColor(adjustColor(0xFF038C8C, colorTop, true));
		Paint orange = new Paint();	//signal lines paint
		orange.setAntiAlias(true);
		orange.setStrokeWidth(strokeStroke);
		orange.setStyle(Paint.Style.STROKE);
		orange.setAlpha(255);
		orange.setColor(adjustColor(0xFFD93232, colorTop, true));
		//Pero
		Typeface peroTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Pero.ttf");
		//Roboto Regular
		Typeface robotoTypeface;
		if(altFont) robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		else robotoTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		
		TextPaint clock = new TextPaint();
		clock.setTypeface(robotoTypeface);
		clock.setTextSize(widgetW / 32f);
		clock.setTextAlign(Paint.Align.LEFT );
		clock.setColor(adjustColor(0xFF038C8C, colorTop, true));
		clock.setStyle(Paint.Style.FILL);
		clock.setAntiAlias(true);
		clock.setSubpixelText(true);
		//outer and inner circles, outer cut coordinates
		RectF outerCircle = new RectF();
		RectF innerCircle = new RectF();
		PointF sunHour = new PointF(8.0f, 8.0f);	//init with mid-day

		outerCircle.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		if (signals) {
			innerCircle.set(outerCircle);
			innerCircle.inset(strokeStroke + strokeStroke, strokeStroke + strokeStroke);
			// Hours map to segment positions 0..16 as (1.5 - hour/24) % 1 * 16: hour 12 gives 0
			// (three o'clock, where drawArc angles start), 6 gives 4, 18 gives 12 and 0 gives 8,
			// so hours run anticlockwise. A rise of 0 or a set of 25 leaves the default 8, which
			// equals midnight.
			if (sunArc.x > 0) sunHour.x = (1.5f - sunArc.x / 24) % 1 * 16;
			if (sunArc.y > 0 && sunArc.y != 25) sunHour.y = (1.5f - sunArc.y / 24) % 1 * 16;
		}
		// Gap at each end of a segment, in degrees: strokeStroke/radius is 7/130 whatever the
		// width, so atan gives about 0.054 rad and h_factor about 1.6, leaving arcs of about 19.3
		// degrees with 3.2-degree gaps.
		float h_factor = (float) Math.atan(strokeStroke / radius) * 30.0f;
		Rect bounds = new Rect();
		float circ_pos = 1.05f * radius;
		for (int i = 0; i < 16; i++) {
			float angle = i * 22.5f + h_factor;
			float sweep = 22.5f - h_factor - h_factor;
			if (numbers) {
				String key = String.valueOf(16 - i);
				clock.getTextBounds(key, 0, key.length(), bounds);
				// Labels sit at 1.05 radius, position i measured clockwise from the top in steps
				// of pi/8 and labelled 16 - i, so 16 is at the top and 12 at the right; text
				// bounds centre each label on its point.
				canvas.drawText(key,
						Math.round(centerX + circ_pos * Math.sin(0.3926991f * i) - bounds.width() / 2f),
						Math.round(centerY + circ_pos * -Math.cos(0.3926991f * i) + bounds.height() / 2f),
						clock);
			} else {
				canvas.drawArc(outerCircle, angle, sweep, false, paint);
			}
			if (signals) {
				if (sunArc.y > 0) {
					// Selects the segments between set (sunHour.y) and rise (sunHour.x). When y <
					// x these are the segments overlapping [y, x); otherwise the range wraps past
					// 16. Example rise 6, set 18: x 4, y 12, so segments 12 to 15 and 0 to 3 are
					// drawn, the daylight half.
					if (sunHour.y < sunHour.x && i + 1 > sunHour.y && i < sunHour.x
							|| sunHour.y >= sunHour.x && (i + 1 > sunHour.y || i < sunHour.x)) {
						boolean isStart = i == Math.floor(sunHour.y);
						boolean wraps = sunHour.y >= sunHour.x;
						float scaleStart = sunHour.y - (float) Math.floor(sunHour.y);
						float scaleEnd;
						float sweepStart = angle;
						// The segment holding the rise ends at its fraction, e.g. x 4.25 ends a
						// quarter of the way in. If the same segment also holds the set and the
						// range wraps, the piece before the rise is drawn here and the piece after
						// the set below.
						if (i == Math.floor(sunHour.x)) {
							scaleEnd = sunHour.x - (float) Math.floor(sunHour.x);
							if (isStart && wraps) {
								canvas.drawArc(innerCircle, angle, sweep * scaleEnd, false, orange);
							}
						} else {
							scaleEnd = 1.0f;
						}
						// The segment holding the set starts at its fraction; when the range wraps
						// it then runs to the segment's end, giving sweep * (1 - fraction).
						if (isStart) {
							sweepStart += scaleStart * sweep;
							if (wraps) scaleEnd = 1.0f;
							scaleEnd -= scaleStart;
						}
						canvas.drawArc(innerCircle, sweepStart, sweep * scaleEnd, false, orange);
					}
				}
			}
		}
		// The short hand moves a sixteenth of a turn per whole unit of uh, while the long hand
		// turns about 6.94 times (1000/144) as the fraction of uh goes from 0 to 1.
		double hour = Math.floor(uh) % 16 * Math.PI * 2;
		double minute = (float) ((uh % 1f) * Math.PI * 2000 / 144);
		//long hand
		float minutesX = (float) -Math.sin(minute) * radius * 0.8f;
		float minutesY = (float) -Math.cos(minute) * radius * 0.8f;
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(centerX, centerY, centerX + minutesX, centerY + minutesY, paint);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		// Short square tail, a fifth of the hand length, on the opposite side of the centre.
		canvas.drawLine(centerX, centerY, centerX - minutesX * 0.2f, centerY - minutesY * 0.2f, paint);
		//short thick hand
		paint.setStrokeWidth(strokeStroke * 2);
		// The minute angle divided by 16 adds part of one step to the hour hand.
		double handAngle = (float) ((hour + minute) / 16.0);
		float hoursX = (float) -Math.sin(handAngle) * radius * 0.5f;
		float hoursY = (float) -Math.cos(handAngle) * radius * 0.5f;
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(centerX, centerY, centerX + hoursX, centerY + hoursY, paint);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		canvas.drawLine(centerX, centerY, centerX - hoursX * 0.2f, centerY - hoursY * 0.2f, paint);
		Typeface cyrOldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Cyr_Old.ttf");
		paint.setTypeface(cyrOldTypeface);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(adjustColor(0xFF4B63D8, colorTop, true));
		paint.setTextSize(widgetW / 15.0f);
		//draw Sorok
		paint.setTextAlign(Paint.Align.LEFT );
		orange.setAlpha(0xFF);
		orange.setTypeface(cyrOldTypeface);
		orange.setSubpixelText(true);
		orange.setTextSize(widgetW / 15f);
		orange.setStyle(Paint.Style.FILL);
		orange.setColor(adjustColor(0xFFD93232, colorTop, true));
		orange.setTextAlign(Paint.Align.LEFT );
		orange.setFakeBoldText(true);
		// Formats uh with three decimals in the device locale, then replaces the single separator
		// character with a backtick: 5.127 becomes "5`127, ".
		String time = String.format(context.getResources().getConfiguration().locale, "%.3f", uh);
		time = time.substring(0, time.length() - 4) + "`" + time.substring(time.length() - 3) + ", ";
		String bottomRow = Sorok + " ";
		String dayRow = state.dayOfMonth + "-е,";
		String preBottomRow = " " + state.year;
		// A trailing dot is added when leapFlag is 1.
		if (state.leapFlag == 1) preBottomRow = preBottomRow + " ·";
		canvas.drawText(time, leftRight, day_y, paint);
		canvas.drawText(bottomRow, leftRight, sorok_y, paint);
		float dayDel = leftRight + paint.measureText(bottomRow);
		float hourDel;
		// The day number uses the accent paint when today has a header; its measured width decides
		// where the year starts.
		if (!Header.equals("")) {
			//current sign - orange color
			canvas.drawText(dayRow, dayDel, sorok_y, orange);
			hourDel = dayDel + orange.measureText(dayRow);
		} else {
			canvas.drawText(dayRow, dayDel, sorok_y, paint);
			hourDel = dayDel + paint.measureText(dayRow);
		}
		canvas.drawText(preBottomRow, hourDel, sorok_y, paint);
		// The weekday name follows the time string; weekday values 2, 6 and 8 get the accent
		// paint.
		float weekDel = leftRight + paint.measureText(time);
		//change color marks
		if (state.weekday == 2 || state.weekday == 6 || state.weekday == 8) {
			//red color
			canvas.drawText(Day, weekDel, day_y, orange);
		} else {
			canvas.drawText(Day, weekDel, day_y, paint);
		}
		//outline the same texts for contrast
		paint.setStyle(Paint.Style.STROKE);
		// Second pass: the same texts at the same positions get a 1-pixel outline in lighter
		// tints, drawn after the fill so it sits on top.
		paint.setStrokeWidth(1);
		paint.setColor(adjustColor(0xFF04C4D9, colorTop, true));
		orange.setStyle(Paint.Style.STROKE);
		orange.setStrokeWidth(1);
		orange.setColor(adjustColor(0xFFF2B705, colorTop, true));
		if (state.weekday == 2 || state.weekday == 6 || state.weekday == 8) {
			canvas.drawText(Day, weekDel, day_y, orange);
		} else {
			canvas.drawText(Day, weekDel, day_y, paint);
		}
		
		canvas.drawText(time, leftRight, day_y, paint);
		canvas.drawText(bottomRow, leftRight, sorok_y, paint);
		if (Header.equals("")) {
			canvas.drawText(dayRow, dayDel, sorok_y, paint);
		} else {
			canvas.drawText(dayRow, dayDel, sorok_y, orange);
		}
		canvas.drawText(preBottomRow, hourDel, sorok_y, paint);
		// The cycle year is shown modulo 16 and in full, e.g. 35 gives "3 (35)".
		String toPrint1 = letoPrefix + " " + state.cycleYear % 16 + " (" + state.cycleYear + "): " + Leto;
		String toPrint2 = chertogPrefix + " " + ChertogLeto + " (" + (state.phaseIndex + 1) + "): " + Cherta;
		//count of stored events, up to 9
		int eventCount = 0;
		String todayLine = "";
		// Event keys join the day key and a counter, e.g. day key "105" and event 3 read
		// "kdar_ev_1053". Counting stops at the first missing number, so events after a gap are
		// not counted; with ten present the loop ends at 10 and the decrement leaves 9.
		do {
			eventCount++;
			String hValue = widgetPrefs.getString("kdar_ev_" + key0 + eventCount, "");
			if (hValue.equals("")) break;
		} while (eventCount < 10);
		eventCount--;
		// The count prefix is added even to an empty header, so stored events alone produce a
		// today line and also block the quote further down.
		if(eventCount>0) Header = "[" + eventCount + "] " + Header;
		if(!Header.equals("")) todayLine = SegodnaStr + ": " + Header;
		
		eventCount = 0;
		String tomorrowLine = "";
		do {
			eventCount++;
			String hValue = widgetPrefs.getString("kdar_ev_" + key1 + eventCount, "");
			if (hValue.equals("")) break;
		} while (eventCount < 10);
		eventCount--;
		if(eventCount>0) HeaderTomorrow = "[" + eventCount + "] " + HeaderTomorrow;
		if(!HeaderTomorrow.equals("")) tomorrowLine = ZavtraStr + ": " + HeaderTomorrow;
		clock.setTypeface(peroTypeface);
		clock.setTextSize(widgetW / 16.0f);
		canvas.drawText(toPrint1, leftRight, 0.5f * widgetH, clock);
		canvas.drawText(toPrint2, leftRight, 0.62f * widgetH, clock);
		canvas.drawText(todayLine, leftRight, 0.74f * widgetH, clock);
		canvas.drawText(tomorrowLine, leftRight, 0.86f * widgetH, clock);
		// The location text is wrapped to the dial's width plus margins and centred above the
		// dial.
		toPrint1 = widgetPrefs.getString("kdar_loc_" + appWidgetId, "");
		clock.setTextAlign(Paint.Align.CENTER );
		StaticLayout locationLayout = new StaticLayout(
				toPrint1,
				clock,
				2 * radius + 2 * leftRight,
				Layout.Alignment.ALIGN_NORMAL,
				0.7f,
				0f,
				false);
		float dawn_y = 0.26f * widgetH;
		float chas_y;
		canvas.save();
		// A layout taller than 14% of the height is moved up and the hour text below pushed down
		// by 4% of the height so they do not overlap; save and restore keep the translation from
		// affecting later drawing.
		if (locationLayout.getHeight()>0.14f * widgetH){
			canvas.translate(centerX, 0.01f * widgetH);
			chas_y = widgetH * 0.04f + dawn_y;
		} else {
			canvas.translate(centerX, 0.05f * widgetH);
			chas_y = dawn_y;
		}
		locationLayout.draw(canvas);
		canvas.restore();
		//Chas
		canvas.drawText(Chas, centerX, chas_y, clock);
		// The colour changes only after the hour text is drawn, so the celebration line alone uses
		// this tint.
		clock.setColor(adjustColor(0xFF4B63D8, colorTop, true));
		if (!Celebrate.equals(""))
			canvas.drawText("-" + Celebrate + "-", centerX, 0.5f * widgetH, clock);
		// The quote is drawn only when today's and tomorrow's header lines are both empty, event
		// counts included, and quotes are enabled for this widget.
		boolean quotesEnabled = widgetPrefs.getBoolean("kdar_pre_" + appWidgetId, false);
		int quoteDay = widgetPrefs.getInt("kdar_crd_" + appWidgetId, -1);
		int quoteIndex = widgetPrefs.getInt("kdar_crp_" + appWidgetId, -1);
		//if no events today
		if (Header.equals("") && HeaderTomorrow.equals("") )
			if (quotesEnabled) {
				//random quotes
				Typeface altType = null;
				if(!altFont) {
					altType =  Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
				} else {
					altType = robotoTypeface;
				}
				String[] quotes = context.getResources().getStringArray(R.array.quotes);
				//previous saved
				if (quoteIndex >= 0 && quoteDay >= 0) {
					//is it a new random quote?
					if (quoteDay != state.dayOfMonth) {
						// A new random quote is picked when none is stored or the stored day of
						// month differs from the current one; the choice is written back so
						// redraws on the same day show the same quote. Only the day of month is
						// compared.
						quoteIndex = random.nextInt(quotes.length);
						SharedPreferences.Editor editor = widgetPrefs.edit();
						editor.putInt("kdar_crd_" + appWidgetId, state.dayOfMonth);
						editor.putInt("kdar_crp_" + appWidgetId, quoteIndex);
						editor.apply();
					}
				} else {
					//if no one: draw first
					quoteIndex = random.nextInt(quotes.length);
					SharedPreferences.Editor editor = widgetPrefs.edit();
					editor.putInt("kdar_crd_" + appWidgetId, state.dayOfMonth);
					editor.putInt("kdar_crp_" + appWidgetId, quoteIndex);
					editor.apply();
				}
				TextPaint quotePaint = new TextPaint();
				quotePaint.setTypeface(altType);
				quotePaint.setTextSize(widgetW / (altFont ? 33.0f:42.0f));
				quotePaint.setTextAlign(Paint.Align.LEFT );
				quotePaint.setColor(adjustColor(0xFF263238, colorTop, true));
				quotePaint.setAntiAlias(true);
				quotePaint.setSubpixelText(true);
				// First tries the width left of the dial; if the text is taller than dawn_y plus a
				// margin, it is laid out again across nearly the full width.
				StaticLayout quoteLayout = new StaticLayout(
						quotes[quoteIndex],
						quotePaint,
						(int) widgetW - circWide - circWide - Math.round(2.25f * leftRight),
						Layout.Alignment.ALIGN_NORMAL,
						1.0f,
						0, false);
				if (quoteLayout.getHeight() > dawn_y + leftRight)
					quoteLayout = new StaticLayout(
							quotes[quoteIndex],
							quotePaint,
							(int) widgetW - leftRight - leftRight,
							Layout.Alignment.ALIGN_NORMAL,
							1.0f,
							0, false);
				canvas.save();
				// Drawn from the today-line position, which is free because no header lines were
				// printed.
				canvas.translate(leftRight, 0.74f * widgetH - leftRight);
				quoteLayout.draw(canvas);
				canvas.restore();
			}
		}
		// Runs even when drawing was skipped, sending whatever widgetBitmap holds.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.arc_widget_layout);
		views.setImageViewBitmap(R.id.widget_bitmap, widgetBitmap);
		Intent configIntent = new Intent(context, Kld_activity.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id as request code keeps one PendingIntent per widget, so each click opens
		// Kld_activity with its own id. FLAG_IMMUTABLE is added above Android 11, since Android 12
		// and later require a mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE :PendingIntent.FLAG_UPDATE_CURRENT);
		if (pendingIntent != null)
			views.setOnClickPendingIntent(R.id.widget_bitmap, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	protected static void startUpdateService(Context context) {
		Intent serviceIntent = new Intent(context, kdaWidgetUpdate.class);
		// On Android 8 and later the service is started as a foreground service. Where the system
		// refuses that start, the widgets are redrawn directly instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				ContextCompat.startForegroundService(context, serviceIntent);
			} catch (Exception refused) { updateAllWidgets(context); }
		} else {
			context.startService(serviceIntent);
		}
	}

	protected static void stopUpdateService(Context context) {
		context.stopService(new Intent(context, kdaWidgetUpdate.class));
	}

	public static void updateAllWidgets(Context context) {
		// Width is computed once, 30 pixels narrower than the display, and shared by all widgets.
		if (widgetWidth == 0)  {
			WindowManager window = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			if (window != null) {
				Display display = window.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				widgetWidth = metrics.widthPixels - 30;
			}
		}
		ComponentName thisWidget = new ComponentName(context, wg_prdr.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Every widget id of this provider is redrawn using the same preferences file.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		SharedPreferences mPrefs = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, mPrefs, appWidgetId);
		}
	}

	public static int getWidgetCount(Context context) {
		ComponentName thisWidget = new ComponentName(context, wg_prdr.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		return appWidgetIds.length;
	}

	/**
	 * Left empty: ACTION_APPWIDGET_UPDATE is handled in onReceive after super.onReceive has
	 * dispatched here.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Removes only per-widget keys; keys ending in _0 and the per-day event keys stay.
		SharedPreferences.Editor editor = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE).edit();
		for (int appWidgetID : appWidgetIds) {
			editor.remove("kdar_loc_" + appWidgetID);
			editor.remove("kdar_lat_" + appWidgetID);
			editor.remove("kdar_lon_" + appWidgetID);
			editor.remove("kdar_zon_" + appWidgetID);
			editor.remove("kdar_hue_" + appWidgetID);
			editor.remove("kdar_sat_" + appWidgetID);
			editor.remove("kdar_lum_" + appWidgetID);
			editor.remove("kdar_lim_" + appWidgetID);
			editor.remove("kdar_crd_" + appWidgetID);
			editor.remove("kdar_crp_" + appWidgetID);
			editor.remove("kdar_pre_" + appWidgetID);
			editor.remove("kdar_sli_" + appWidgetID);
			editor.remove("kdar_dig_" + appWidgetID);
		}
		editor.apply();
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		// super.onReceive calls this before onReceive recomputes notificationsReady for the
		// enabled broadcast, so here the flag may still hold its earlier value.
		if(Kld_activity.notificationsReady) startUpdateService(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Counted before the broadcast is handled and used by the stop check below.
		int nbWidgets = getWidgetCount(context);
		String action = intent.getAction();
		if (action != null) {
			try {
				// Any of these broadcasts triggers a redraw, through the service or directly;
				// exceptions are swallowed so a failing redraw does not stop the rest of
				// onReceive.
				if (action.equals(Intent.ACTION_USER_PRESENT)
						|| action.equals(Intent.ACTION_BOOT_COMPLETED)
						|| action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
						|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
						|| action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				) {
					if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
						// Below Android 13 no runtime permission is needed, so notifications count
						// as ready.
						Kld_activity.notificationsReady = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
					}
					if(Kld_activity.notificationsReady) startUpdateService(context);
						else updateAllWidgets(context);
				}
			} catch (Exception ignored) {
			}
		}
		// Five service intervals, 187,500 ms, so the stop check runs at most once in that time.
		// The service is stopped only when both notification options are off and no widget
		// remains.
		if (SystemClock.elapsedRealtime() - lastUpdate >= 5 * kdaWidgetUpdate.interval) {
			SharedPreferences mPrefs = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
			boolean nf1 = mPrefs.getBoolean("kdar_nf1_0", false);
			boolean nf2 = mPrefs.getBoolean("kdar_nf2_0", false);
			if (!nf1 && !nf2 && nbWidgets == 0) stopUpdateService(context);
			lastUpdate = SystemClock.elapsedRealtime();
		}
		try {
			// Notifications are rescheduled after a reboot or an app update.
			if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
				SkyCalc.scheduleNotifications(context);
			}
		} catch (Exception ignored) { }
	}
}
