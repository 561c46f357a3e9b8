/*
 * Runs a screen that converts dates between a nine-month calendar, held in SkyCalc.SlavicDate with
 * 40- or 41-day months, and the Gregorian calendar, and shows a draggable 3×3 board of month
 * grids. Edits to the day and month spinners and the two year fields queue delayed messages on
 * InputHandler, which validates them and calls refreshFromJulian or refreshFromGregorian. Both of
 * those go through a Julian day number, rewrite the other side's fields under the spinnerSuppress
 * flags, and then either restart RenderTask or just move the day highlight. RenderTask paints the
 * nine tiles into static bitmaps off the UI thread, and BoardView draws them under a drag offset,
 * turning each whole tile of drag or fling into a year or month step. Most state is static and
 * shared by the activity, the task, the view and other screens, and onWindowFocusChanged must size
 * the bitmaps and paints before the board can render.
 */
package ru.renmetix.kda;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Kld_activity extends AppCompatActivity
{
/**
 * Runs once at class load, before any instance exists; onCreate repeats the same call.
 */
static
	{AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);};
	/**
	 * Base for the year-field watchers made in attachRangeWatcher; it only carries the two bounds,
	 * and each subclass supplies the TextWatcher methods.
	 */
	private abstract static class RangeTextWatcher implements TextWatcher
	{
		int minValue, maxValue;

		private RangeTextWatcher(int minValue, int maxValue)
		{
			this.minValue = minValue;
			this.maxValue = maxValue;
		}
	}
	// activity
	private int widgetId = 0;
	/**
	 * False after each onCreate; the first onWindowFocusChanged sets it, so board sizing, paint
	 * setup and the first render run once per onCreate.
	 */
	private static boolean boardBusy;
	/**
	 * Time zone in hours used for every current Julian day computed in this screen.
	 */
	private static float timeZoneHours;
	private static String locationName;
	/**
	 * Message prefixes read in onCreate and shown by InputHandler when a typed year is clamped,
	 * unparsable or zero.
	 */
	private static String underflowText, overflowText, unallowedText, zeroText;
	private static float latitude, longitude;
	/**
	 * Two density-independent pixels converted to screen pixels, used as the stroke width when
	 * RenderTask outlines a day number.
	 */
	public static float strokeDp;

	// notification channels
	public static NotificationChannel channelMain, channelService;
	/**
	 * Set by the delayed start-up runnable in onCreate; from API level TIRAMISU it stays false
	 * until the notification permission is held, and then no channels are made and the update
	 * service is not started.
	 */
	public static boolean notificationsReady;

	// theme colors
	private static int primaryColor,accentColor,adapterTextColor,dropDownBackColor,adapterBackColor,
		gridTextColor,circleColor,selectedNumberColor,holidayColor,altSelectedColor,
		defaultNumberColor,labelColor,altLabelColor,selectedLabelColor,weekLabelColor,borderColor;

	// board geometry
	private static int cellWidth, cellHeight;
	/**
	 * Board position in the window and its size in pixels, taken on the first focus change and
	 * public for other screens.
	 */
	public static int boardX, boardY, boardWidth, boardHeight;
	/**
	 * Scale applied to tile bitmaps when drawn; each board setup resets it to 1, so tiles are
	 * drawn at the view's own size.
	 */
	public static float boardScale = 1.f;

	// background bitmap
	private static Bitmap boardBitmap = null;
	/**
	 * The one render task in use; every restart cancels it and makes a new one, because an
	 * AsyncTask can be executed only once.
	 */
	private static RenderTask renderTask;

	/**
	 * True while the shrink animation of fadeOutView runs, so showDayOffset does not start a
	 * second fade.
	 */
	private static boolean flashShowing = false;

	// color theme behavior (1|2 - automatic night mode support)
	public static int themeFlags;

	// font flag
	public static boolean useCustomFont;
	private static Typeface boldTypeface;

	// date storage
	public static SkyCalc.SlavicDate currentDateRef = new SkyCalc.SlavicDate();
	/**
	 * Day offset from today last shown by showDayOffset; a message appears only when a new date
	 * changes it.
	 */
	public static int lastDayOffset = 0;
	// Today in the main screen's time zone, set without the main screen too.
	public static SkyCalc.SlavicDate todayDate = getToday();

	// board layout state
	private static int originIndex;
	/**
	 * Together with originIndex and originYear, the day number, month index and year of the
	 * top-left cell of the centre tile; RenderTask writes them and taps and long presses read them
	 * to turn a cell position into a date.
	 */
	private static int originMonth;
	private static int originYear;
	/**
	 * Length of originMonth; cell numbers past it belong to the next month.
	 */
	private static int rowLength;
	/**
	 * Length of the month the centre tile last rolled over into, which is the target month; a
	 * second roll-over subtracts it.
	 */
	private static int rowLengthAlt;

	// drag and fling state
	private static float dragX, dragY;
	/**
	 * dragX/dragY hold the part of a drag not yet turned into year or month steps, kept under
	 * about two thirds of a tile step by scrollBoard; lastStepX/lastStepY hold the fling position
	 * already applied, so each frame scrolls only the difference.
	 */
	private static float lastStepX, lastStepY;

	// spinner suppress flags
	private static final boolean[] spinnerSuppress = new boolean[7];
	/**
	 * Highlight oval of the chosen day in undragged centre-tile coordinates; onDraw copies it into
	 * highlightCopy and shifts the copy by the drag, leaving the original intact.
	 */
	private static RectF highlightRect, highlightCopy;

	// tile cache
	private static final Bitmap[] tileBitmaps = new Bitmap[9];

	// re drawing cache
	private static int renderedYear = 0, renderedMonth = 0;
	/**
	 * Month index (0–8) and year the board should show; renderedMonth/renderedYear hold those last
	 * drawn, and any difference means a render is still owed.
	 */
	private static int yearValue = 0, monthValue = 0;
	/**
	 * Asks the render task to zero the drag and reset the transform once the centre tile is drawn,
	 * so the new month appears centred.
	 */
	private static boolean pendingRecenter = false;
	/**
	 * Set by taps so the snap animation that follows does not call refreshFromJulian; cleared when
	 * that animation ends.
	 */
	private static boolean suppressFlash = false;

	// paints
	private static final Paint numberPaint = new Paint();
	/**
	 * Shared paints configured in onWindowFocusChanged and used by RenderTask on its worker
	 * thread, which changes their colour, alpha and style while drawing.
	 */
	private static final Paint labelPaint = new Paint();
	private static final Paint gridPaint = new Paint();
	private static final Paint circlePaint = new Paint();

	/**
	 * Static weak links to the input views, so static methods and the render task reach them
	 * without holding the activity itself.
	 */
	private static WeakReference spinnerDayRef;
	private static WeakReference spinnerGregorianDayRef;
	private static WeakReference spinnerMonthRef;
	private static WeakReference spinnerGregorianMonthRef;
	private static WeakReference yearTextRef;
	private static WeakReference gregorianYearTextRef;
	/**
	 * Non-null once onCreate has attached the board; onWindowFocusChanged checks it before setting
	 * the board up.
	 */
	private static WeakReference boardContainerRef;
	// Empty until the main screen runs; screens opened without it read it first.
	public static WeakReference contentRef = new WeakReference(null);
	/**
	 * The main content table; its postDelayed calls start other screens 250 ms later.
	 */
	public TableLayout contentTable;
	public TextView statusText;
	/**
	 * Static so static methods such as resetToToday and restartRender can start renders for it;
	 * each onCreate replaces it.
	 */
	private static BoardView boardView;

	/**
	 * Digit sum of the Gregorian fields through SkyCalc.digitSum, with an unparsable year counted
	 * as 0; the 9000-range menu code adds it.
	 */
	public static int currentJulianOffset()
	{
		int gregorianYear = 0;
		EditText editGregorianYear = (EditText)gregorianYearTextRef.get();
		try
		{gregorianYear = Integer.parseInt(editGregorianYear.getText().toString());} catch (NumberFormatException e)
		{}
		// Shifts negative years up by one, so -1 becomes 0 and -44 becomes -43, matching the
		// handler that never lets 0 stand.
		if (gregorianYear < 0) gregorianYear++;
		Spinner spinGregorianDay = (Spinner)spinnerGregorianDayRef.get();
		Spinner spinGregorianMonth = (Spinner)spinnerGregorianMonthRef.get();

		// Spinner positions are zero-based, so position 0 is day 1 and month 1.
		int gregorianDay = spinGregorianDay.getSelectedItemPosition() + 1;
		int gregorianMonth = spinGregorianMonth.getSelectedItemPosition() + 1;
		return SkyCalc.digitSum(gregorianDay, gregorianMonth, gregorianYear);
	}

	/**
	 * Converts the Gregorian fields to a Julian day, stores it in currentDateRef, mirrors the
	 * result into the nine-month fields and updates the board; InputHandler messages 5, 6 and 7
	 * call it.
	 */
	private void refreshFromGregorian(Context context)
	{
		int gregorianYear = 0;
		EditText editGregorianYear = (EditText)gregorianYearTextRef.get();
		try
		{gregorianYear = Integer.parseInt(editGregorianYear.getText().toString());} catch (NumberFormatException e)
		{}
		if (gregorianYear < 0) gregorianYear++;
		Spinner spinDay = (Spinner)spinnerDayRef.get();
		Spinner spinGregorianDay = (Spinner)spinnerGregorianDayRef.get();
		Spinner spinMonth = (Spinner)spinnerMonthRef.get();
		Spinner spinGregorianMonth = (Spinner)spinnerGregorianMonthRef.get();
		EditText editYear = (EditText)yearTextRef.get();
		int gregorianMonth = spinGregorianMonth.getSelectedItemPosition() + 1;
		int gregorianDay = spinGregorianDay.getSelectedItemPosition() + 1;
		// Days before 14 in February 1918 are forced to 14, and the suppress flag is cleared so
		// the spinner's own listener queues another check for the new day.
		if ((gregorianYear == 1918) && (gregorianMonth == 2) && (gregorianDay < 14))
		{
			spinnerSuppress[4] = false;
			spinGregorianDay.setSelection(13, true);
			gregorianDay = 14;
		}

		// Julian day from a calendar date, with January and February counted as the 13th and 14th
		// months of the previous year: 2024-03-01 gives gregorianA 0 and gregorianU 2024, while
		// 2024-01-15 gives gregorianA 1 and gregorianU 2023.
		int gregorianA = (14 - gregorianMonth) / 12;
		int gregorianU = gregorianYear - gregorianA;
		int century = gregorianU / 100;
		// Century correction, e.g. for gregorianU 2024 the century is 20, so 2 - 20 + 20 / 4 =
		// -13.
		int gregorianTa = 2 - century + century / 4;
		double gregorianDd = Math.floor((double)(gregorianU + 4716) * 365.25d)
			+ Math.floor((double)(12 * gregorianA + gregorianMonth + 1) * 30.6001d)
			+ (double)gregorianDay - 1524.0d;
		// Only Julian days above 2421639 get the century correction; earlier dates are read as
		// Julian-calendar dates.
		if (gregorianDd > 2421639.0d) gregorianDd += (double)gregorianTa;
		// Negative results are clamped to Julian day 0.
		if (gregorianDd < 0.0d) gregorianDd = 0.0d;
		currentDateRef.setJulianDay(gregorianDd);
		int di = currentDateRef.dayOfMonth;
		int mi = currentDateRef.month;
		int yi = currentDateRef.year;
		// The target month and year are set before the offset message and the board update, which
		// both read them.
		monthValue = mi;
		yearValue = yi;

		// The offset message shows the digit sums of the nine-month date, with the month made
		// one-based, and of the Gregorian date.
		showDayOffset(context, gregorianDd, SkyCalc.digitSum(di, mi + 1, yi),
			SkyCalc.digitSum(gregorianDay, gregorianMonth, gregorianYear));

		int wi = di - 1;
		// Each field is changed only when it differs and the index fits its adapter, and its
		// suppress flag is set first so this change does not queue another conversion.
		if ((spinDay.getSelectedItemPosition() != wi) && (wi >= 0) && (wi < spinDay.getAdapter().getCount()))
		{
			spinnerSuppress[0] = true;
			spinDay.setSelection(wi, false);
		}
		if ((spinMonth.getSelectedItemPosition() != mi) && (mi >= 0) && (mi < spinMonth.getAdapter().getCount()))
		{
			spinnerSuppress[1] = true;
			spinMonth.setSelection(mi, false);
		}
		if (!editYear.getText().toString().equals(String.valueOf(yi)))
		{
			// Only the written year is clamped to 798–10000; yearValue keeps the converted value.
			if (yi < 798) yi = 798;
			if (yi > 10000) yi = 10000;
			spinnerSuppress[2] = true;
			editYear.setText("");
			editYear.append(String.valueOf(yi));
		}
		// A different month or year needs new tiles; otherwise only the highlight moves to the new
		// day within the current centre tile.
		if ((renderedMonth != monthValue) || (renderedYear != yearValue))
		{
			renderTask.cancel(true);
			renderTask = new RenderTask(boardView);
			renderTask.execute(10 * yearValue + monthValue);
		}
		else
		{
			float aMonth = cellWidth * 0.11f;
			float bMonth = cellHeight * 0.165f;
			float gwt = gridPaint.getStrokeWidth() * 0.25f * boardScale;
			// cellIndex counts cells from the top-left of the centre tile; when the grid starts
			// with the previous month's tail those cells come first: originIndex 38 with rowLength
			// 41 gives four tail cells (38–41), so day 1 lands in cell 4.
			int cellIndex = currentDateRef.dayOfMonth - 1;
			if (originMonth != monthValue)
				cellIndex = cellIndex + rowLength - originIndex + 1;

			// Nine cells per row, so cell 20 is row 2, column 2.
			int iMonth = cellIndex / 9;
			int iMonthI = cellIndex % 9;

			// The oval spans from -0.05 to +0.86 of a cell across and 0.15 to 0.95 down; with
			// aMonth 110 and gwt 5, column 2 runs from 219.5 to 319.6.
			highlightRect.left = ((float)iMonthI - 0.05f) * aMonth + gwt;
			highlightRect.top = (0.15f + (float)iMonth) * bMonth;
			highlightRect.right = aMonth * ((float)iMonthI + 0.86f) + gwt;
			highlightRect.bottom = bMonth * ((float)iMonth + 0.95f);

			boardView.invalidate();
		}
	}

	// numeric day offset check & display
	private void showDayOffset(Context context, double jd, int gDay, int oldJulianDay)
	{
		String text1 = "";
		double jdNow = SkyCalc.currentJulianDay(timeZoneHours);
		// Whole days between the chosen Julian day and the current one shifted by a quarter day,
		// both floored; jd 2460000.5 against a shifted now of 2459998.9 gives 2460000 - 2459998 =
		// 2.
		int dayOffset = (int)(Math.floor(jd) - Math.floor(jdNow + 0.25d));
		// Nothing is shown when the offset equals the last one, so repeated refreshes of the same
		// date stay quiet; an offset of 0 hides the status line unless a fade is already running.
		if (lastDayOffset != dayOffset)
		{
			lastDayOffset = dayOffset;
			if (dayOffset == 0)
			{
				if (!flashShowing) fadeOutView(statusText);
			}
			else
			{
				String tds;
				// Picks one of three stored word forms by the last digits: 1, 21 and 101 use
				// text_den1; 2–4 and 22–24 use text_den2; 0, 5–20 and 25–30 use text_den3.
				// Resources are found by name, and a missing one gives an empty word.
				int rsrc = 0, a1 = Math.abs(dayOffset) % 100;
				if (a1 > 19)
					a1 = a1 % 10;
				switch (a1)
				{
					case 1:
						rsrc = context.getResources().getIdentifier("text_den1", "string", context.getPackageName());
						break;
					case 2:
					case 3:
					case 4:
						rsrc = context.getResources().getIdentifier("text_den2", "string", context.getPackageName());
						break;
					default:
						rsrc = context.getResources().getIdentifier("text_den3", "string", context.getPackageName());
				}
				if (rsrc != 0)
					tds = context.getString(rsrc);
				else tds = "";
				rsrc = context.getResources().getIdentifier("text_otsel", "string", context.getPackageName());
				if (rsrc != 0)
				{
					// %+,1d always prints the sign and groups thousands, so -1234 reads -1,234 in
					// an English locale; nothing is shown if text_otsel is missing.
					text1 = String.format("%+,1d", dayOffset) + " " + tds + " " + context.getString(rsrc)+
						" (" + gDay + "|" + oldJulianDay + ")";
					showFlashMessage(statusText, text1);
				}
			}
		} 
	}

	/**
	 * Converts the nine-month fields to a Julian day through SkyCalc.SlavicDate, mirrors the
	 * Gregorian date into the other fields and updates the board; it runs for messages 1 and 2,
	 * for a valid year in message 3 and at the end of a fling.
	 */
	private void refreshFromJulian(Context context)
	{
		EditText editYear = (EditText)yearTextRef.get();
		int yearInt = 0;
		try
		{yearInt = Integer.parseInt(editYear.getText().toString());} catch (NumberFormatException e)
		{}
		Spinner spinDay = (Spinner)spinnerDayRef.get();
		Spinner spinGregorianDay = (Spinner)spinnerGregorianDayRef.get();
		Spinner spinMonth = (Spinner)spinnerMonthRef.get();
		Spinner spinGregorianMonth = (Spinner)spinnerGregorianMonthRef.get();
		EditText editGregorianYear = (EditText)gregorianYearTextRef.get();
		int dayInt = spinDay.getSelectedItemPosition() + 1;
		int monthInt = spinMonth.getSelectedItemPosition();
		// Day 41 exists only in even-indexed months and in years divisible by 16, matching
		// RenderTask's month lengths; month 1 of year 7530 (7530 % 16 = 10) is cut to day 40.
		if (dayInt >= 41 && monthInt % 2 != 0 && yearInt % 16 != 0)
		{
			spinnerSuppress[0] = true;
			spinDay.setSelection(39, true);
			dayInt = 40;
		}
		// A new object rather than an update, so anything holding the previous currentDateRef
		// keeps its value.
		currentDateRef = new SkyCalc.SlavicDate(dayInt, monthInt, yearInt);
		double jd = currentDateRef.julianDay(false);
		int a;
		// Inverse of the conversion in refreshFromGregorian: the century correction a applies only
		// from Julian day 2421639, so earlier days come out as Julian-calendar dates.
		if (jd >= 2421639.0d)
		{
			int d = (int)Math.floor((jd - 1867216.25d) / 36524.25d);
			a = d - d / 4 + 1;
		}
		else a = 0;
		// Julian day to Gregorian date
		int b = (int)jd + a + 1524;
		int c = (int)Math.floor(((double)b - 122.1d) / 365.25d);
		int e = b - (int)Math.floor((double)c * 365.25d);
		// monthFactor runs 4–15: March to December come out as 4–13, January and February as 14
		// and 15, and monthFactor / 14 then moves those two into the next year.
		int monthFactor = (int)Math.floor((double)e / 30.6001d);
		int dayOfMonth = e - (int)Math.floor((double)monthFactor * 30.6001d);
		int dayIndex = dayOfMonth - 1;
		int year = c - 4716 + monthFactor / 14;
		// Zero-based month: monthFactor 4 gives 2 (March), 14 gives 0 (January).
		int monthIndex = (monthFactor - 2) % 12;
		// Back to numbering with no year 0: year 0 becomes -1 and -43 becomes -44.
		if (year < 1) year--;

		monthValue = currentDateRef.month;
		yearValue = currentDateRef.year;
		showDayOffset(context, jd, SkyCalc.digitSum(currentDateRef.dayOfMonth, monthValue + 1,
			yearValue), SkyCalc.digitSum(dayOfMonth, monthIndex + 1, year));

		// The same guarded and suppressed update as in refreshFromGregorian, applied to the
		// Gregorian fields.
		if ((spinGregorianDay.getSelectedItemPosition() != dayIndex) && (dayIndex >= 0) && (dayIndex < spinGregorianDay.getAdapter().getCount()))
		{
			spinnerSuppress[4] = true;
			spinGregorianDay.setSelection(dayIndex, false);
		}
		if ((spinGregorianMonth.getSelectedItemPosition() != monthIndex) && (monthIndex >= 0) && (monthIndex < spinGregorianMonth.getAdapter().getCount()))
		{
			spinnerSuppress[5] = true;
			spinGregorianMonth.setSelection(monthIndex, false);
		}
		if (!editGregorianYear.getText().toString().equals(String.valueOf(year)))
		{
			int yi = year;
			// The shown year is clamped to -4712–4491.
			if (yi < -4712) yi = -4712;
			if (yi > 4491) yi = 4491;
			spinnerSuppress[6] = true;
			editGregorianYear.setText("");
			editGregorianYear.append(String.valueOf(yi));
		}
		if ((renderedMonth != monthValue) || (renderedYear != yearValue))
		{
			renderTask.cancel(true);
			renderTask = new RenderTask(boardView);
			renderTask.execute(10 * yearValue + monthValue);
		}
		else
		{
			float aMonth = cellWidth * 0.11f;
			float bMonth = cellHeight * 0.165f;
			float gwt = gridPaint.getStrokeWidth() * 0.25f * boardScale;
			int cellIndex = currentDateRef.dayOfMonth - 1;
			if (originMonth != monthValue)
				cellIndex = cellIndex + rowLength - originIndex + 1;

			int iMonth = cellIndex / 9;
			int iMonthI = cellIndex % 9;

			highlightRect.left = ((float)iMonthI - 0.05f) * aMonth + gwt;
			highlightRect.top = (0.15f + (float)iMonth) * bMonth;
			highlightRect.right = aMonth * ((float)iMonthI + 0.86f) + gwt;
			highlightRect.bottom = bMonth * ((float)iMonth + 0.95f);

			boardView.invalidate();
		}
	}

	/**
	 * Moves every field and the board to today: the nine-month side from the Julian day in
	 * timeZoneHours, the Gregorian side from the device clock's own date.
	 */
	public static void resetToToday()
	{
		Time now = new Time();
		now.setToNow();
		currentDateRef.setJulianDay(SkyCalc.currentJulianDay(timeZoneHours));
		lastDayOffset = 0;
		yearValue = currentDateRef.year;
		monthValue = currentDateRef.month;
		EditText editYear = (EditText)yearTextRef.get();
		EditText editGregorianYear = (EditText)gregorianYearTextRef.get();

		editYear.setText("");
		editYear.append(String.valueOf(yearValue));
		spinnerSuppress[2] = true;
		Spinner spinDay = (Spinner)spinnerDayRef.get();
		Spinner spinGregorianDay = (Spinner)spinnerGregorianDayRef.get();
		Spinner spinMonth = (Spinner)spinnerMonthRef.get();
		Spinner spinGregorianMonth = (Spinner)spinnerGregorianMonthRef.get();

		spinnerSuppress[1] = true;
		spinMonth.setSelection(monthValue, false);

		spinnerSuppress[0] = true;
		spinDay.setSelection(currentDateRef.dayOfMonth - 1, false);
		spinnerSuppress[6] = true;
		editGregorianYear.setText("");
		editGregorianYear.append(String.valueOf(now.year));
		spinnerSuppress[5] = true;
		spinGregorianMonth.setSelection(now.month, false);

		spinnerSuppress[4] = true;
		spinGregorianDay.setSelection(now.monthDay - 1, false);

		// The transform is reset at once, and pendingRecenter makes the task zero the drag after
		// it draws the centre tile.
		pendingRecenter = true;
		renderTask.cancel(true);
		boardView.transform.reset();
		renderTask = new RenderTask(boardView);
		renderTask.execute(10 * yearValue + monthValue);
	}

	/**
	 * Draws the nine month-grid tiles for a target packed as 10 × year + month into the static
	 * tileBitmaps, then repeats while the target keeps changing. Each tile is first covered with
	 * the background bitmap, then gets numbers and marks, and side tiles get a year and month
	 * caption.
	 */
	private static class RenderTask extends AsyncTask<Integer, Void, Void>
	{
		private final WeakReference viewRef;
		private final String[] monthNames;
		private final String[] dayKindNames;
		/**
		 * Resource arrays are read here, on the UI thread, before the task runs: week_names gives
		 * the month captions and namesArray2 the names picked by label digits.
		 */
		private RenderTask(BoardView view)
		{
			viewRef = new WeakReference<BoardView>(view);
			Context ctx = view.getContext();
			monthNames = ctx.getResources()
				.getStringArray(R.array.week_names);
			dayKindNames = ctx.getResources()
				.getStringArray(R.array.namesArray2);
		};
		protected Void doInBackground(Integer... params)
		{
			int ii = 0;
			// Unpacks the target: 75304 gives month 4 and year 7530; a single digit is enough
			// because months run 0–8.
			int i1 = Math.abs(params[0]);
			int monthInt = i1 % 10;
			int yearInt = (i1 - monthInt) / 10;
			final float gwt = gridPaint.getStrokeWidth() * 0.25f;
			Paint copyPaint = new Paint();
			copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			if (viewRef != null)
			{
				BoardView view2 = (BoardView)viewRef.get();
				Context context2 = view2 != null ? view2.getContext() : null;
				// The preferences hold the per-day event texts counted below; without the view or
				// its context nothing is drawn.
				SharedPreferences prefs2 = context2 != null ? context2.getSharedPreferences("kdar_set", MODE_PRIVATE) : null;
				if (view2 != null && context2 != null && prefs2 != null)
				{
					while (true)
					{
						final Rect rect1 = new Rect();
						final Rect rect2 = new Rect();
						// Tile geometry from the view size: aMonth and bMonth are one cell (0.11
						// of the width, 0.165 of the height), aMonthY1 is the centre of a number
						// in its cell and aMonthIi a point further right for labels. Width 1000
						// with gwt 5 gives aMonth 110, aMonthY1 50 and aMonthIi 93.75.
						int width = (int)(cellWidth / boardScale);
						int height = (int)(cellHeight / boardScale);
						float aMonth = 0.11f * (float)width;
						float bMonth = 0.165f * (float)height;
						float aMonthY1 = 0.045f * (float)width + gwt;
						float aMonthIi = aMonthY1 + aMonthY1 - 1.25f * gwt;
						numberPaint.getTextBounds("8", 0, 1, rect1);
						numberPaint.setStrokeWidth(strokeDp);
						float numberDy = 0.092f * (float)height + rect1.height() * 0.45f;
						labelPaint.getTextBounds("\u041f", 0, 1, rect2);
						float labelDy = 0.022f * (float)height + rect2.height();
						float holidayDy = 0.16f * (float)height;
						float circleDx = (float)width * 0.5f;
						float bottomDy = 0.65f * (float)height;
						float labelDy2 = (float)height * 0.45f;
						// Cleared so the first cell of the centre tile in this pass records the
						// origin again.
						originIndex = 0;

						// ii runs 0–8 but maps to tiles 4, 3, 2, 1, 0, 5, 6, 7, 8, so the centre
						// tile is drawn first and its origin is known early.
						int cycle = 4;
						for (; ii < 9; ii++)
						{
							if (!isCancelled() && tileBitmaps[ii] != null)
							{
								cycle = (ii < 5)
									? 4 - ii
									: ii;
								// Tile rows: cycle % 3 is 0 for the month above, 1 for the target
								// month and 2 for the month below; cycle / 3 picks the column,
								// whose year is one less, the same or one more.
								int monthRow = cycle % 3;
								Canvas canvas2 = new Canvas(tileBitmaps[cycle]);
								if (boardBitmap != null) canvas2.drawBitmap(boardBitmap, 0, 0, copyPaint);
								int tileYear = yearInt - 1 + cycle / 3;
								// The grid starts in the month before the tile's own month, so the
								// first row can show that month's tail. The label month is
								// monthInt - 1 + monthRow, as in the bottom label below.
								int cellMonth = monthInt - 2 + monthRow;
								int cellYear;
								// A month below 0 wraps to the end of the previous year: monthInt
								// 0 in the centre row gives cellMonth -1, read as month 8 of
								// tileYear - 1.
								if (cellMonth < 0)
								{
									cellMonth += 9;
									cellYear = tileYear - 1;
								}
								else cellYear = tileYear;

								// first cell of the tile's month grid
								int yearInCircle = cellYear % 16;
								// sixteenthYear is 1 only when the year divides by 16, and
								// ordinaryYear is its complement; since ordinaryYear is 0 or 1,
								// ordinaryYear & cellMonth is the low bit of the month, so odd
								// months of ordinary years have 40 days and all others 41. Year
								// 7521 has yearInCircle 1, so its month 3 has 40 days.
								int sixteenthYear = (16 - yearInCircle) / 16;
								int ordinaryYear = 1 - sixteenthYear;
								int monthLength = 41 - (ordinaryYear & cellMonth);
								// Counts days with 5844 per 16-year cycle (fifteen 365-day years
								// and one of nine 41-day months), 365 per year in the cycle plus 4
								// when this is not the first, longer year, 81 or 82 per month pair
								// and 41 for an even month before an odd one. Taken mod 9 it sets
								// where the month starts in the nine-cell rows, and calculatedDate
								// lands 0–8 below monthLength.
								int calculatedDate = monthLength - (cellYear / 16 * 5844 + yearInCircle * 365
									+ (cellMonth >> 1) * (sixteenthYear + 81) + (ordinaryYear << 2)
									+ (cellMonth & 1) * 41 + monthLength + 3) % 9;
								// For the tiles above and below (monthRow 0 or 2) cellIndex is
								// moved by whole rows of nine, keeping each day in its column; in
								// the centre row scheduleLength is 0 and calculatedDate is used as
								// is.
								final int scheduleLength = Math.abs(monthRow - 1) * 9;
								final int row = monthRow >> 1;
								int cellIndex = calculatedDate - scheduleLength * ((calculatedDate
									- ((cellMonth >> (monthRow + 3)) | (sixteenthYear & (1 - row)))) / 37 + 1 - monthRow - row);

								// Six rows of nine cells; cellIndex is incremented before use, so
								// calculatedDate 38 makes the first cell show 39.
								for (int rowIndex = 0; rowIndex < 6; rowIndex++)
								{
									for (int colIndex = 0; colIndex < 9; colIndex++)
									{
										cellIndex++;
										// The first cell of the centre tile fixes the origin
										// before any roll-over, so originIndex can exceed
										// rowLength when the grid starts on day 1 of the next
										// month.
										if ((cycle == 4) && (originIndex == 0))
										{
											originIndex = cellIndex;
											originMonth = cellMonth;
											originYear = cellYear;
											rowLength = monthLength;
										}
										// Roll-over into the next month: day 42 of a 41-day month
										// becomes day 1, month 8 wraps to month 0 of the next
										// year, and the new length is recomputed with the same
										// rule.
										if (cellIndex > monthLength)
										{
											if (cycle == 4) rowLengthAlt = monthLength;
											cellIndex -= monthLength;
											int nextMonth = cellMonth + 1;
											if (nextMonth > 8)
											{
												cellMonth -= 8;
												cellYear++;
											}
											else cellMonth = nextMonth;
											monthLength = 41 - ((1 - (16 - cellYear % 16) / 16) & cellMonth);
										}

										// Days of the target month take the selected colour, and
										// the chosen day also places the highlight oval, scaled by
										// boardScale.
										if ((cellMonth == monthInt) && (cellYear == yearInt))
										{
											numberPaint.setColor(selectedNumberColor);
											if (cellIndex == currentDateRef.dayOfMonth)
											{
												highlightRect.left = (((float)colIndex - 0.05f) * aMonth + gwt) * boardScale;
												highlightRect.top = ((float)rowIndex + 0.15f) * bMonth * boardScale;
												highlightRect.right = (((float)colIndex + 0.86f) * aMonth + gwt) * boardScale;
												highlightRect.bottom = ((float)rowIndex + 0.95f) * bMonth * boardScale;
											}
										}
										else numberPaint.setColor(defaultNumberColor);
										// Labels, holiday marks and event counts are drawn only on
										// the centre tile.
										if (cycle == 4)
										{
											// int + int + String adds the one-based month first
											// and then joins the two-digit day, so month index 2
											// and day 7 give "307", used as keys d307 and h307 and
											// as the event prefix.
											String dds = cellMonth + 1 + String.format("%02d", cellIndex);
											int rsrc = context2.getResources().getIdentifier("d" + dds, "string",
												context2.getPackageName());
											int hsrc = context2.getResources().getIdentifier("h" + dds, "string",
												context2.getPackageName());
											String ds = "";
											if (rsrc != 0)
											{
												ds = context2.getString(rsrc);
											}
											labelPaint.setColor(cellMonth == monthInt ? selectedLabelColor : weekLabelColor);
											// A day gets marks when it has an h-resource or a
											// non-empty d-string.
											if ((hsrc != 0) || !ds.isEmpty())
											{
												boolean prepend = false;
												// One specific leading letter is stripped here and
												// drawn separately. Of the rest, the first character
												// is the label and the second, if present, a digit
												// selecting a name from dayKindNames.
												if (!ds.isEmpty() && ds.charAt(0) == '\u0441')
												{
													ds = ds.substring(1);
													prepend = true;
												}
												String kindDigit;
												if (ds.length() > 1)
												{
													kindDigit = ds.substring(1, 2);
													ds = ds.substring(0, 1);
												}
												else kindDigit = ds;
												String ds2 = ds.toUpperCase(context2.getResources().getConfiguration().locale);
												// singleLetter is true only when the label is exactly one
												// non-digit character.
												boolean singleLetter = ds.matches("\\D");
												// With an h-resource, a single letter that is
												// already upper case also gets its number outlined
												// in the alternate colour before the normal fill,
												// which then uses the holiday colour.
												if ((hsrc != 0) || singleLetter)
												{
													if ((hsrc != 0))
													{
														if (singleLetter && ds2.equals(ds))
														{
															numberPaint.setColor(cellMonth == monthInt ? altSelectedColor : altLabelColor);
															numberPaint.setAlpha(160);
															numberPaint.setStyle(Paint.Style.STROKE);
															if (!isCancelled())
																canvas2.drawText(String.valueOf(cellIndex),
																	colIndex * aMonth + aMonthY1,
																	rowIndex * bMonth + numberDy, numberPaint);
															numberPaint.setAlpha(255);
														}
														numberPaint.setColor(cellMonth == monthInt ? holidayColor : labelColor);
													}
													// The upper-cased letter goes in the label slot
													// unless it is one particular letter.
													if (singleLetter && !ds2.equals("\u0412") && !isCancelled())
														canvas2.drawText(ds2, colIndex * aMonth + aMonthIi,
															rowIndex * bMonth + labelDy, labelPaint);
												}
												if (!isCancelled() & prepend)
													canvas2.drawText("\u0421",
														colIndex * aMonth + aMonthY1,
														rowIndex * bMonth + labelDy, labelPaint);
												// Only a single decimal digit picks a name, drawn
												// below the label.
												if (kindDigit.matches("\\d"))
												{
													// Digit n selects dayKindNames[n - 1].
													int kindIndex = Integer.parseInt(kindDigit) - 1;
													if (kindIndex < dayKindNames.length && !isCancelled())
														canvas2.drawText(String.valueOf(dayKindNames[kindIndex]),
															colIndex * aMonth + aMonthIi,
															rowIndex * bMonth + holidayDy, labelPaint);
												}
											}
											// count stored events of the day
											int eventCount = 0;
											// Counts consecutive stored events kdar_ev_<dds>1, 2
											// and on, at most 9, stopping at the first empty one,
											// so a gap hides the later ones.
											while (true)
											{
												int next = eventCount + 1;
												String etxt = prefs2.getString("kdar_ev_" + dds + next, "");
												if (next >= 10 || etxt.isEmpty())
													break;
												eventCount = next;
											}
											if (eventCount > 0 && !isCancelled())
												canvas2.drawText("[" + eventCount + "]", colIndex * aMonth + aMonthY1,
													rowIndex * bMonth + holidayDy, labelPaint);
										}
										// Each number ends with the fill pass, which restores FILL
										// after the outline left numberPaint in STROKE.
										numberPaint.setStyle(Paint.Style.FILL);
										if (!isCancelled())
											canvas2.drawText(String.valueOf(cellIndex), colIndex * aMonth + aMonthY1,
												rowIndex * bMonth + numberDy, numberPaint);
									}
								}

								// Side tiles get a caption with year and month name; the month,
								// monthInt - 1 + monthRow, is wrapped into 0–8 and the year moved
								// to match.
								if (cycle != 4)
								{
									int bottomMonth = monthInt - 1 + monthRow;
									if (bottomMonth < 0)
									{
										bottomMonth += 9;
										tileYear--;
									}
									if (bottomMonth > 8)
									{
										bottomMonth -= 9;
										tileYear++;
									}
									// Each caption is drawn twice: a semi-transparent outline
									// first, then the fill in the grid text colour.
									gridPaint.setStyle(Paint.Style.STROKE);
									gridPaint.setColor(defaultNumberColor);
									gridPaint.setAlpha(160);
									if (!isCancelled())
									{
										canvas2.drawText(String.valueOf(tileYear), circleDx, bottomDy, gridPaint);
										canvas2.drawText(monthNames[bottomMonth], circleDx, labelDy2, gridPaint);

										gridPaint.setStyle(Paint.Style.FILL);
										gridPaint.setColor(gridTextColor);
										gridPaint.setAlpha(255);
										canvas2.drawText(String.valueOf(tileYear), circleDx, bottomDy, gridPaint);
										canvas2.drawText(monthNames[bottomMonth], circleDx, labelDy2, gridPaint);
									}
								}
							}
							// The rendered month and year are marked after each tile, not only at
							// the end of the pass.
							if (!isCancelled())
							{
								renderedMonth = monthInt;
								renderedYear = yearInt;
								view2.transform.postTranslate(0, 0);
								// The recentre waits for the centre tile, so the reset view shows
								// a finished tile.
								if ((cycle == 4) && pendingRecenter)
								{
									dragX = 0;
									dragY = 0;
									lastStepX = 0;
									lastStepY = 0;
									view2.transform.reset();
									pendingRecenter = false;
									view2.postInvalidate();
								}
							}
						}
						// Picks up the newest target chosen while rendering. Another pass runs
						// when renderedMonth or renderedYear differs from it and the task is not
						// cancelled.
						monthInt = monthValue;
						yearInt = yearValue;
						if (isCancelled() || renderedMonth == monthValue && renderedYear == yearValue)
							break;
						ii = 0;
					}
				}
				// Any requested recentre is dropped here and the view redrawn, also after
				// cancellation.
				pendingRecenter = false;
				if (view2 != null)
					view2.postInvalidate();
			}
			return null;
		}
	};

	/**
	 * Shows the 3×3 tiles under a translation matrix, turns drags and flings into year and month
	 * steps through scrollBoard, and snaps back to a tile boundary when motion ends.
	 */
	private class BoardView extends View
	{
		/**
		 * Receives the values of transform; indices 2 and 5 are the X and Y translation.
		 */
		float[] boardValues = new float[9];

		private final Matrix transform = new Matrix();
		private final Matrix tmpMatrix = new Matrix(); 

		/**
		 * Fling state: times are wall-clock milliseconds, the start values are the distance that
		 * follows the fling velocity, and the dist values the snap added after it.
		 */
		private long flingStartTime, flingEndTime;
		private float flingStartX = 0.0f, flingStartY = 0.0f;
		private float flingDistX = 0.0f, flingDistY = 0.0f;
		private final AccelerateInterpolator accelerateInterp = new AccelerateInterpolator();
		private final DecelerateInterpolator decelerateInterp = new DecelerateInterpolator();
		private final OvershootInterpolator overshootInterp = new OvershootInterpolator();

		/**
		 * One frame of motion, posted again until t reaches 2, so motion lasts twice the given
		 * duration. From t 0 to 1 it decelerates to flingStart, from 1 to 1.5 accelerates through
		 * half the snap, and from 1.5 to 2 overshoots into the rest; the phases meet at t 1 and
		 * 1.5, and at t 2 the position is flingStart + flingDist.
		 */
		private void animateFling()
		{
			long now = System.currentTimeMillis();
			float t = (float)(now - flingStartTime) / (flingEndTime - flingStartTime);
			float fx, fy;
			if (t < 1.0f)
			{
				float f = decelerateInterp.getInterpolation(t);
				fx = flingStartX * f;
				fy = f * flingStartY;
			}
			else if (t < 1.5f)
			{
				float f = accelerateInterp.getInterpolation(t + t - 2);
				fx = flingDistX * f * 0.5f + flingStartX;
				fy = f * flingDistY * 0.5f + flingStartY;
			}
			else
			{
				float f = overshootInterp.getInterpolation(t + t - 3) + 1.0f;
				fx = flingDistX * f * 0.5f + flingStartX;
				fy = f * flingDistY * 0.5f + flingStartY;
			}

			// Only the change since the previous frame is scrolled.
			if (fx != 0 || fy != 0)
			{
				scrollBoard(fx - lastStepX, fy - lastStepY);
				lastStepX = fx;
				lastStepY = fy;
			} 
			if (t < 2.0f)
			{
				post(new Runnable()
					{
						public void run()
						{
							animateFling();
						}
					});
			}
			else
			{
				// End of motion: the drag is zeroed, and the tiles are redrawn if the target month
				// or year moved during it; otherwise the view just redraws.
				flingStartX = flingStartY = flingDistX = flingDistY = 0;
				pendingRecenter = true;
				dragX = dragY = 0;
				lastStepX = lastStepY = 0;
				transform.reset();
				if ((renderedMonth != monthValue) || (renderedYear != yearValue))
				{
					renderTask.cancel(true);
					renderTask = new RenderTask(boardView);
					renderTask.execute(10 * yearValue + monthValue);
				}
				else
				{
					pendingRecenter = false;
					invalidate();
				}
				// After a tap suppressFlash skips this refresh, because the tap queues its own.
				if (!suppressFlash) refreshFromJulian(getContext());
				suppressFlash = false;
			}
		}

		/**
		 * Sets a fling of (vx, vy) pixels plus a snap so the whole motion ends on a tile step:
		 * with cellStartX 1100, dragX 0 and vx 1500, endI is 1 and flingDistX -400, so the board
		 * moves 1100 in all.
		 */
		public void startFling(float vx, float vy, final long duration)
		{
			flingStartTime = System.currentTimeMillis();
			flingEndTime = flingStartTime + duration;
			flingStartX = vx;
			flingStartY = vy;

			float cellStartX = cellWidth * 1.1f;
			float cellStartY = cellHeight * 1.1f;
			int endI = Math.round((vx - dragX) / cellStartX);
			int endJ = Math.round((vy - dragY) / cellStartY);
			flingDistX = endI * cellStartX - vx + dragX;
			flingDistY = endJ * cellStartY - vy + dragY;
			lastStepX = lastStepY = 0;
			post(new Runnable()
				{
					public void run()
					{
						animateFling();
					}
				});
		}

		private final GestureDetector gestureDetector;
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// The detector runs first, so a fling found on this event has already set flingStartX
			// before the release branch checks it.
			boolean result = gestureDetector.onTouchEvent(event);
			// A new touch zeroes all fling amounts so a running animation stops moving the board,
			// and sets its clock to the start of the second phase.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				flingEndTime = System.currentTimeMillis();
				flingStartTime = flingEndTime - 15000;
				flingStartX = 0;
				flingStartY = 0;
				flingDistX = 0;
				flingDistY = 0;
				lastStepX = 0;
				lastStepY = 0;
				hideKeyboard((Kld_activity)getContext());
				return true;
			}
			// Release without a fling snaps the leftover drag back over 500 ms: dragX % cellStartX
			// is what is scrolled away, so a leftover dragX of 300 returns to 0.
			if (event.getAction() == MotionEvent.ACTION_UP)
				if (flingStartX == 0 && flingStartY == 0)
				{
				flingEndTime = System.currentTimeMillis();
				flingStartTime = flingEndTime - 500;
				float cellStartY = cellHeight * 1.1f;
				float cellStartX = cellWidth * 1.1f;
				if (flingDistX == 0 && flingDistY == 0)
				{
					flingDistX = dragX % cellStartX;
					flingDistY = dragY % cellStartY;
					post(new Runnable()
						{
							public void run()
							{
								animateFling();
							}
						});
				}
				return true;
			}

			return result;
		}

		/**
		 * Applies a scroll in pixels: drag beyond two thirds of a tile step becomes whole month
		 * steps vertically and year steps horizontally, the rest stays in dragX/dragY, and the
		 * target and fields follow.
		 */
		public void scrollBoard(float distX, float distY)
		{
			float cellStartY = cellHeight * 1.1f;
			int yearOffset, monthOffset;
			dragY -= distY;
			boolean updateTransform = false;
			yearOffset = yearValue;
			monthOffset = monthValue;

			// The test |3 × dragY| > 2 × step: with cellHeight 1000 the step is 1100 and the
			// switch comes past 733.3 px; dragY -800 rounds to -1, one month back, leaving dragY
			// at 300.
			if (Math.abs(dragY + dragY + dragY) > cellStartY + cellStartY)
			{
				float df = (float)Math.round(dragY / cellStartY);
				monthOffset += (int)df;
				// Months wrap into 0–8: -1 gives year - 1 and (-1 + 9999) % 9 = 8, while 9 gives
				// year + 1 and month 0.
				if (monthOffset < 0)
				{
					yearOffset = yearOffset - monthOffset / 9 - 1;
					monthOffset = (monthOffset + 9999) % 9;
				}
				if (monthOffset > 8)
				{
					yearOffset += monthOffset / 9;
					monthOffset = monthOffset % 9;
				}
				dragY -= df * cellStartY;
				updateTransform = true;
			}

			dragX -= distX;
			float cellStartX = cellWidth * 1.1f;
			if (Math.abs(dragX + dragX + dragX) > cellStartX + cellStartX)
			{
				float df = (float)(Math.round(dragX / cellStartX));
				yearOffset += (int)df;
				dragX -= df * cellStartX;
				updateTransform = true;
			}

			Spinner spinMonth = (Spinner)spinnerMonthRef.get();
			EditText editYear = (EditText)yearTextRef.get();
			final int tS = spinMonth.getSelectedItemPosition();
			// If the year field does not parse, 799 is assumed.
			int yearInt = 799;
			try
			{yearInt = Integer.valueOf(editYear.getText().toString());} catch (NumberFormatException e)
			{};
			// The target changes only when a step happened and the new month or year differs from
			// the fields.
			if (((yearInt != yearOffset) || (tS != monthOffset)) && updateTransform)
			{
				// Year clamped to 799–9999, the range of the year field.
				if (yearOffset < 799) yearOffset = 799;
				yearValue = yearOffset > 9999 ? 9999 : yearOffset;
				monthValue = monthOffset;

				// A running task picks up the new yearValue/monthValue itself at the end of its
				// pass, so only an idle task is replaced.
				if (renderTask.getStatus() != AsyncTask.Status.RUNNING)
				{
					renderTask.cancel(true);
					renderTask = new RenderTask(boardView);
					renderTask.execute(10 * yearValue + monthValue);
				}
				Spinner spinDay = (Spinner)spinnerDayRef.get();
				// Position 40 is day 41, which the new month may lack, so it is cut to day 40.
				if ((spinDay.getSelectedItemPosition() >= 40) && (monthValue % 2 != 0) && (yearValue % 16 != 0))
				{
					spinnerSuppress[0] = true;
					spinDay.setSelection(39, false);
				}

				if ((tS != monthValue) && (monthValue >= 0) && (monthValue < spinMonth.getAdapter().getCount()))
				{
					spinnerSuppress[1] = true;
					spinMonth.setSelection(monthValue, false);
				}
				if ((yearInt != yearValue) && (yearValue >= 799) && (yearValue <= 9999))
				{
					spinnerSuppress[2] = true;
					editYear.setText("");
					editYear.append(String.valueOf(yearValue));
				}
			}
			// The translation is the negative of the leftover drag.
			transform.setTranslate(-dragX, -dragY);
			invalidate();
		}

		/**
		 * Clears drag and fling state and shows the centre tile untranslated.
		 */
		public void resetBoard()
		{
			dragX = 0.0f;
			dragY = 0.0f;
			lastStepX = 0.0f;
			lastStepY = 0.0f;
			flingStartX = 0.0f;
			flingStartY = 0.0f;
			flingDistX = 0.0f;
			flingDistY = 0.0f;
			transform.reset();
			invalidate();
		}
		/**
		 * The drag state is static, so each new view starts it from zero.
		 */
		public BoardView(Context context)
		{
			super(context);
			dragX = 0.0f;
			dragY = 0.0f;
			lastStepX = 0.0f;
			lastStepY = 0.0f;
			flingStartX = 0.0f;
			flingStartY = 0.0f;
			flingDistX = 0.0f;
			flingDistY = 0.0f;
			gestureDetector = new GestureDetector(context, new BoardGestureListener(this));
		}

		/**
		 * Draws tiles around the translation: the centre column when |x| is below a tile width,
		 * the left column (previous year) for positive x up to two steps and the right column for
		 * negative x; in each column the row above shows for positive y and the row below for
		 * negative y. The highlight is drawn only with the centre tile, shifted by the same
		 * offset.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			transform.getValues(boardValues);
			int bW = Math.round(cellWidth * 1.1f);
			int bH = Math.round(cellHeight * 1.1f);

			final int b2W = bW + bW;
			final int b2H = bH + bH;
			float xOffset = boardValues[2];
			float yOffset = boardValues[5];

			for (int index = 0; index < 9; index++)
			{
				if (Math.abs(xOffset) < cellWidth)
				{
					tmpMatrix.set(transform);
					tmpMatrix.preScale(boardScale, boardScale);
					// center
					if ((Math.abs(yOffset) < bH) && (tileBitmaps[4] != null))
					{
						canvas.drawBitmap(tileBitmaps[4],
							tmpMatrix, null);
						highlightCopy.set(highlightRect);
						highlightCopy.offset(xOffset, yOffset);
						canvas.drawOval(highlightCopy, circlePaint);
					}
					if (yOffset > 0 && yOffset < b2H && tileBitmaps[3] != null)
					{
						tmpMatrix.postTranslate(0, -bH);
						// up
						canvas.drawBitmap(tileBitmaps[3],
							tmpMatrix, null);
					}
					if (yOffset < 0 && yOffset > -b2H && tileBitmaps[5] != null)
					{
						tmpMatrix.set(transform);
						tmpMatrix.preScale(boardScale, boardScale);
						tmpMatrix.postTranslate(0, bH);
						// down
						canvas.drawBitmap(tileBitmaps[5],
							tmpMatrix, null);
					} 
				}
				if (xOffset > 0 && xOffset < b2W)
				{
					tmpMatrix.set(transform);
					tmpMatrix.preScale(boardScale, boardScale);
					tmpMatrix.postTranslate(-bW, 0);
					// center
					if ((Math.abs(yOffset) < bH) && (tileBitmaps[1] != null))
					{
						canvas.drawBitmap(tileBitmaps[1],
							tmpMatrix, null);
					}
					if (yOffset > 0 && yOffset < b2H && tileBitmaps[0] != null)
					{
						tmpMatrix.postTranslate(0, -bH);
						// up
						canvas.drawBitmap(tileBitmaps[0],
							tmpMatrix, null);
					}
					if (yOffset < 0 && yOffset > -b2H && tileBitmaps[2] != null)
					{
						tmpMatrix.set(transform);
						tmpMatrix.preScale(boardScale, boardScale);
						tmpMatrix.postTranslate(-bW, bH);
						// down
						canvas.drawBitmap(tileBitmaps[2],
							tmpMatrix, null);
					} 
				};
				if (xOffset < 0 && xOffset > -b2W)
				{
					tmpMatrix.set(transform);
					tmpMatrix.preScale(boardScale, boardScale);
					tmpMatrix.postTranslate(bW, 0);
					// center
					if ((Math.abs(yOffset) < bH) && (tileBitmaps[7] != null))
					{
						canvas.drawBitmap(tileBitmaps[7],
							tmpMatrix, null);
					}
					if (yOffset > 0 && yOffset < b2H && tileBitmaps[6] != null)
					{
						tmpMatrix.postTranslate(0, -bH);
						// up
						canvas.drawBitmap(tileBitmaps[6],
							tmpMatrix, null);
					}
					if (yOffset < 0 && yOffset > -b2H && tileBitmaps[8] != null)
					{
						tmpMatrix.set(transform);
						tmpMatrix.preScale(boardScale, boardScale);
						tmpMatrix.postTranslate(bW, bH);
						// down
						canvas.drawBitmap(tileBitmaps[8],
							tmpMatrix, null);
					} 
				} 
			};
			// Past one tile step, plain background bitmaps fill the space beyond the month grids
			// at offsets taken modulo the step, so the board looks endless: xOffset 1500 with bW
			// 1100 gives aj 400 and aj2 -700.
			if (Math.abs(xOffset) > (float)bW || Math.abs(yOffset) > bH)
			{
				float aj, aj2;
				float bj, bj2;
				aj = xOffset % (float)bW;
				bj = yOffset % (float)bH;
				aj2 = aj - Math.signum(xOffset) * bW;
				bj2 = bj - Math.signum(yOffset) * bH;
				if (boardBitmap != null)
				{
					// background tiles beyond the month grids
					if (Math.abs(xOffset) > (float)b2W || Math.abs(yOffset) > b2H)
					{
						tmpMatrix.reset();
						tmpMatrix.preScale(boardScale, boardScale);
						tmpMatrix.postTranslate(aj, bj);
						canvas.drawBitmap(boardBitmap, tmpMatrix, null);
					}
					tmpMatrix.reset();
					tmpMatrix.preScale(boardScale, boardScale);
					tmpMatrix.postTranslate(aj2, bj2);
					canvas.drawBitmap(boardBitmap, tmpMatrix, null);
					if (Math.abs(xOffset) > (float)bW || Math.abs(yOffset) > b2H)
					{
						tmpMatrix.reset();
						tmpMatrix.preScale(boardScale, boardScale);
						tmpMatrix.postTranslate(aj2, bj);
						canvas.drawBitmap(boardBitmap, tmpMatrix, null);
					}
					if (Math.abs(yOffset) > (float)bH || Math.abs(xOffset) > (float)b2W)
					{
						tmpMatrix.reset();
						tmpMatrix.preScale(boardScale, boardScale);
						tmpMatrix.postTranslate(aj, bj2);
						canvas.drawBitmap(boardBitmap, tmpMatrix, null);
					}
				};
			};
		};
	} 
	/**
	 * Gesture callbacks for the board: scrolls and flings move it, a long press opens the day's
	 * info, a single tap picks a day and a double tap returns to today.
	 */
	private class BoardGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		BoardView boardView;

		private BoardGestureListener(BoardView bv)
		{
			boardView = bv;
		}

		/**
		 * Returning true on down lets the detector go on to report scrolls, flings and taps.
		 */
		public boolean onDown(MotionEvent arg0)
		{
			return true;
		}

		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3)
		{
			// Half the fling velocity in px/s is used as a distance in pixels over 500 ms, with
			// the snap making 1 s in all.
			boardView.startFling(arg2 * 0.5f, arg3 * 0.5f, 500L);
			return true;
		}

		public void onLongPress(MotionEvent arg0)
		{
			// Only when the board is near rest, so a press in the middle of a drag opens nothing.
			if (Math.abs(dragX) < 20.0f && Math.abs(dragY) < 20.0f)
			{
				// Cell under the finger as column + row × 9: x 250 and y 400 with cells of 110 ×
				// 198 give column 2, row 2 and pos 20.
				int pos = (int)Math.floor(arg0.getX(0) / (cellWidth * 0.11f))
					+ (int)Math.floor(arg0.getY(0) / (cellHeight * 0.165f)) * 9;
				int ii = originIndex + pos;
				int cj = originMonth;
				int yearIndex = originYear;
				if (ii > rowLength)
				{
					ii -= rowLength;
					cj++;
					if (ii > rowLengthAlt)
					{
						ii -= rowLengthAlt;
						cj++;
					}
					if (cj > 8)
					{
						cj -= 9;
						yearIndex++;
					}
				};

				Time now = new Time();
				now.setToNow();
				Context context = Kld_activity.this.getApplicationContext();
				SharedPreferences prefs = getSharedPreferences("kdar_set", MODE_PRIVATE);
				// Location and zone are read fresh for widgetId, with fixed defaults when unset,
				// and stored in the shared statics as well.
				Kld_activity.latitude = Float.parseFloat(prefs.getString("kdar_lat_" + widgetId, "69.53"));
				Kld_activity.longitude = Float.parseFloat(prefs.getString("kdar_lon_" + widgetId, "73.22"));
				Kld_activity.locationName = prefs.getString("kdar_loc_" + widgetId, "Лукоморье");
				Kld_activity.timeZoneHours = Float.parseFloat(prefs.getString("kdar_zon_" + widgetId,
					String.valueOf(now.gmtoff / 3600f)));
				Intent intent = new Intent(context, info_window.class);
				// Info code for a day: day + 1000 + 100 × one-based month, so day 7 of month index
				// 2 gives 1307.
				intent.putExtra("info", ii + 1000 + (cj + 1) * 100);
				intent.putExtra("lat", latitude);
				intent.putExtra("lon", longitude);
				intent.putExtra("loc", locationName);
				intent.putExtra("zon", timeZoneHours);
				intent.putExtra("appWidgetId", widgetId);
				double jdNow = SkyCalc.currentJulianDay(timeZoneHours);
				// The target screen takes its date from this static, set before launch, along with
				// a reset scrollTarget.
				info_window.currentDate = new SkyCalc.SlavicDate(ii, cj, yearIndex);
				SkyCalc.SlavicDate now1 = new SkyCalc.SlavicDate();
				now1.setJulianDay(jdNow);
				// Julian day of the chosen date keeping the current time of day: now plus the day
				// difference between the chosen date and today.
				intent.putExtra("jday", jdNow + info_window.currentDate.julianDay(false) - now1.julianDay(false));
				info_window.scrollTarget = 0;
				intent.putExtra("zoom", true);
				intent.putExtra("anim", pos);
				// Request code 1, opened with no transition animation.
				Kld_activity.this.startActivityForResult(intent, 1);
				Kld_activity.this.overridePendingTransition(0, 0);
			};
		}

		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3)
		{
			// The detector reports old minus new positions, so the distances are negated to follow
			// the finger.
			boardView.scrollBoard(-arg2, -arg3);
			return true;
		}

		public void onShowPress(MotionEvent arg0)
		{};

		/**
		 * Returning false leaves single taps to onSingleTapConfirmed, which fires once a double
		 * tap is ruled out.
		 */
		public boolean onSingleTapUp(MotionEvent arg0)
		{
			return false;
		};

		/**
		 * Double tap bounces the board, clears its drag, flashes the reset text and sets all
		 * fields to today; suppressFlash keeps a pending fling end from refreshing over it.
		 */
		public boolean onDoubleTap(MotionEvent obj)
		{
			suppressFlash = true;
			playZoomAnimation();
			boardView.resetBoard();
			showFlashMessage(statusText, getResources().getString(R.string.action_reset_to_today));
			resetToToday();
			return true;
		};

		public boolean onDoubleTapEvent(MotionEvent obj)
		{
			return false;
		};

		/**
		 * Picks the tapped day at once on the board and in the fields, and leaves the full refresh
		 * to message 1 one second later.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			suppressFlash = true;
			float aMonth = cellWidth * 0.11f;
			float bMonth = cellHeight * 0.165f;
			// Cell row and column from the tap; taps outside the 6 × 9 grid do nothing.
			int i = (int)Math.floor(e.getY(0) / bMonth);
			int j = (int)Math.floor(e.getX(0) / aMonth);
			if (i >= 0 && i < 6 && j >= 0 && j < 9)
			{
				// Pending checks are dropped so an older edit does not overwrite the tapped day.
				handler.cancelPendingChecks();

				Spinner spinDay = (Spinner)spinnerDayRef.get();
				Spinner spinMonth = (Spinner)spinnerMonthRef.get();
				EditText editYear = (EditText)yearTextRef.get();

				float gwt = gridPaint.getStrokeWidth() * 0.25f * boardScale;
				highlightRect.left = ((float)j - 0.05f) * aMonth + gwt;
				highlightRect.top = (0.15f + (float)i) * bMonth;
				highlightRect.right = aMonth * ((float)j + 0.86f) + gwt;
				highlightRect.bottom = bMonth * ((float)i + 0.95f);
				Kld_activity.boardView.invalidate();
				// The same origin conversion as in onLongPress, without the year.
				int cellIndex = j + i * 9 + originIndex;
				int cc = originMonth;
				if (cellIndex > rowLength)
				{
					cellIndex -= rowLength;
					cc++;
					if (cellIndex > rowLengthAlt)
					{
						cellIndex -= rowLengthAlt;
						cc++;
					}
				}
				if (cc > 8) cc -= 9;
				// No year is kept per cell, so it is inferred from the jump: a tapped month below
				// 4 while the target is above 4 counts as next year, and the reverse as the
				// previous year; target month 8 with a cell in month 0 gives yearValue + 1.
				if (cc < 4 && monthValue > 4) yearValue++;
				if (cc > 4 && monthValue < 4) yearValue--;

				monthValue = cc;

				if (!editYear.getText().toString().equals(String.valueOf(yearValue)))
					if (yearValue >= 799 && yearValue <= 9999)
					{
						spinnerSuppress[2] = true;
						editYear.setText("");
						editYear.append(String.valueOf(yearValue));
					};

				if (spinMonth.getSelectedItemPosition() != cc)
				{
					spinnerSuppress[1] = true;
					spinMonth.setSelection(cc, false);
				}
				// Left unsuppressed, so its listener may queue message 1 too; the handler removes
				// further copies of message 1 after running one.
				spinDay.setSelection(cellIndex - 1, false);
				handler.sendEmptyMessageDelayed(1, 1000);
				// The date object is also set directly, for code that reads it before the refresh
				// runs.
				currentDateRef = new SkyCalc.SlavicDate(cellIndex, cc, yearValue);
			};
			return false;
		}
	};

	/**
	 * Debounced checks for the input fields, numbered as a field's tag + 1: 1 and 2 refresh from
	 * the nine-month day and month spinners, 3 validates that year, 5 and 6 refresh from the
	 * Gregorian day and month spinners, 7 validates the Gregorian year and 10 hides the status
	 * line. The activity is held weakly, so queued messages do not keep it alive.
	 */
	private class InputHandler extends Handler
	{
		private final WeakReference activityRef;

		private InputHandler(Kld_activity activity)
		{
			activityRef = new WeakReference(activity);
		}

		/**
		 * Drops every queued field check but not message 10, so a shown status still fades.
		 */
		private void cancelPendingChecks()
		{
			removeMessages(1);
			removeMessages(2);
			removeMessages(3);
			removeMessages(5);
			removeMessages(6);
			removeMessages(7);
		}

		@Override
		public void handleMessage(Message msg)
		{
			String s = "";
			final Kld_activity activity = (Kld_activity)activityRef.get();
			// Messages that arrive after the activity is gone, or with a non-positive code, do
			// nothing.
			if (activity != null && msg.what > 0)
			{
				EditText editYear = (EditText)yearTextRef.get();
				EditText editGregorianYear = (EditText)gregorianYearTextRef.get();
				switch (msg.what)
				{
					case 1:
						refreshFromJulian(activity.getApplicationContext());
						removeMessages(1);
						break;
					case 2:
						refreshFromJulian(activity.getApplicationContext());
						removeMessages(2);
						break;
					case 3:
						// Drops duplicates queued before this message ran; a check that the
						// correction below queues is kept.
						removeMessages(3);
						// A year that code has just written is not checked again.
						if (spinnerSuppress[2])
							;
						else
						{
							hideKeyboard(activity);
							String str = editYear.getText().toString();
							try
							{
								int yearInput = Integer.parseInt(str);
								// Out-of-range years are replaced by the nearest bound and the
								// reason is shown.
								if (yearInput < 799)
								{
									editYear.setText("");
									editYear.append(String.valueOf(799));
									s = underflowText + " " + 799;
								}
								else if (yearInput > 9999)
								{
									editYear.setText("");
									editYear.append(String.valueOf(9999));
									s = overflowText + " " + 9999;
								}
								else
								{
									refreshFromJulian(activity.getApplicationContext());
								};
							}
							catch (NumberFormatException e)
							{
								// Unparsable text, an empty field included, is replaced by 799.
								s = unallowedText + " " + str;
								editYear.setText("");
								editYear.append(String.valueOf(799));
							};
						}
						break;
					case 5:
						refreshFromGregorian(activity.getApplicationContext());
						removeMessages(5);
						break;
					case 6:
						refreshFromGregorian(activity.getApplicationContext());
						removeMessages(6);
						break;
					case 7:
						removeMessages(7);
						if (spinnerSuppress[6])
							;
						else
						{
							hideKeyboard(activity);
							String str = editGregorianYear.getText().toString();
							try
							{
								int yearInput = Integer.parseInt(str);
								// The Gregorian year accepts -4711–4490; values outside become the
								// nearest bound.
								if (yearInput < -4711)
								{
									editGregorianYear.setText("");
									editGregorianYear.append(String.valueOf(-4711));
									s = underflowText + " " + -4711;
								}
								else if (yearInput > 4490)
								{
									editGregorianYear.setText("");
									editGregorianYear.append(String.valueOf(4490));
									s = overflowText + " " + 4490;
								}
								else
								{
									// There is no year 0 in this field: 0 becomes -1 and the zero
									// message is shown.
									if (yearInput == 0)
									{
										editGregorianYear.setText("");
										editGregorianYear.append("-1");
										s = zeroText;
									}
									else
									{
										refreshFromGregorian(activity.getApplicationContext());
									}
								};
							}
							catch (NumberFormatException e)
							{
								s = unallowedText + " " + str;
								editGregorianYear.setText("");
								editGregorianYear.append(String.valueOf(-4711));
							};
						}
						break;
					case 10:
						fadeOutView(statusText);
						break;
					default:
						s = "Illegal element id: " + msg;
				}
				// Every handled message clears all suppress flags, so a flag set by code lasts
				// only until the next message.
				Arrays.fill(spinnerSuppress, false);
				if (!s.isEmpty())
				{
					showFlashMessage(statusText, s);
				}
			}
		}

	}

	// handler
	private final InputHandler handler = new InputHandler(this);

	/**
	 * Queues the changed spinner's check one second later and replaces any pending one; spinners
	 * changed by code are skipped through spinnerSuppress, indexed by the view's tag (0, 1, 4 or
	 * 5).
	 */
	private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView parent, View view2,
			int position3, long idItem)
		{
			// Tag 0 becomes message 1, tag 4 message 5, and so on.
			int e = (Integer)parent.getTag();
			if (!spinnerSuppress[e])
			{
				handler.cancelPendingChecks();
				handler.sendEmptyMessageDelayed(++e, 1000);
			}
		};

		public void onNothingSelected(AdapterView parent)
		{
		};
	};

	/**
	 * A touch on a field clears its suppress flag, so a change the user starts is always checked
	 * even when code set the flag before.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				spinnerSuppress[(Integer)v.getTag()] = false;
			};
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.performClick();
			};
			return v.onTouchEvent(event);
		}
	};

	/**
	 * Reads the theme's colours that the board and the spinner adapters draw with. The settings
	 * screen reads them too, for it may open before this screen ever ran.
	 */
	static void readThemeColors(Resources.Theme theme)
	{
		TypedValue taf = new TypedValue();
		theme.resolveAttribute(R.attr.colorPrimary, taf, true);
		primaryColor = taf.data;
		theme.resolveAttribute(R.attr.colorAccent, taf, true);
		accentColor = taf.data;
		theme.resolveAttribute(R.attr.c_item_foreground, taf, true);
		adapterTextColor = taf.data;
		theme.resolveAttribute(R.attr.c_item_drop_bg, taf, true);
		dropDownBackColor = taf.data;
		theme.resolveAttribute(R.attr.c_item_bg, taf, true);
		adapterBackColor = taf.data;
		theme.resolveAttribute(R.attr.c_text_def, taf, true);
		gridTextColor = taf.data;
		theme.resolveAttribute(R.attr.mean_stroke, taf, true);
		circleColor = taf.data;
		theme.resolveAttribute(R.attr.c_text_sel, taf, true);
		selectedNumberColor = taf.data;
		theme.resolveAttribute(R.attr.c_text_hq, taf, true);
		holidayColor = taf.data;
		theme.resolveAttribute(R.attr.c_text_alt_sel, taf, true);
		altSelectedColor = taf.data;
		theme.resolveAttribute(R.attr.c_text_alt, taf, true);
		defaultNumberColor = taf.data;
		theme.resolveAttribute(R.attr.c_line_hq, taf, true);
		labelColor = taf.data;
		theme.resolveAttribute(R.attr.c_line_alt, taf, true);
		altLabelColor = taf.data;
		theme.resolveAttribute(R.attr.c_top_bg, taf, true);
		selectedLabelColor = taf.data;
		theme.resolveAttribute(R.attr.c_line_sel, taf, true);
		weekLabelColor = taf.data;
		theme.resolveAttribute(R.attr.mean_bg, taf, true);
		borderColor = taf.data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		super.onCreate(savedInstanceState);
		strokeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.f, getResources().getDisplayMetrics());

		boardBusy = false;
		suppressFlash = false;
		// The screen opens on today, so the next offset is told even when an earlier run left it.
		lastDayOffset = 0;
		// Fresh rectangles per onCreate; onDraw reads both, while taps, refreshes and renders
		// write highlightRect.
		highlightRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
		highlightCopy = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Bundle extras = getIntent().getExtras();
		// INVALID_APPWIDGET_ID is 0, so without a widget extra widgetId is 0 and the zone choice
		// below uses the device offset.
		widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		if (extras != null)
		{
			widgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		SharedPreferences prefs = getSharedPreferences("kdar_set", MODE_PRIVATE);
		// Bit 1 selects the dark theme and bit 2 follows the system night mode from API level Q:
		// flags 2 with night mode on become 3 (dark), and with it off & 2 clears bit 1.
		themeFlags = prefs.getInt("kdar_nht_0", 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (themeFlags & 2) > 0)
		{
			switch (getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK)
			{
				case Configuration.UI_MODE_NIGHT_YES:
					themeFlags |= 1;
					break;
				case Configuration.UI_MODE_NIGHT_NO:
					themeFlags &= 2;
					break;
			};
		}
		// The theme is set before the colours are read and before setContentView, so both use it.
		setTheme((themeFlags & 1) > 0 ? R.style.AppTheme_Dark
			: R.style.AppTheme);
		readThemeColors(getTheme());
		setContentView(R.layout.activity_calend);
		Toolbar toolbar = findViewById(R.id.idToolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back_btn);
		toolbar.setTitleTextColor(accentColor);
		toolbar.setBackgroundColor(primaryColor);
		toolbar.setPopupTheme(R.style.c_popup_menu_white);
		Drawable drawable1 = toolbar.getOverflowIcon();
		if (drawable1 != null)
		{
			drawable1.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});

		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
			layoutParams.height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			toolbar.setLayoutParams(layoutParams);
		}
		// Year messages are looked up by resource name.
		underflowText = getString(getResources().getIdentifier("year_underflow", "string", getPackageName()));
		overflowText = getString(getResources().getIdentifier("year_overflow", "string", getPackageName()));
		unallowedText = getString(getResources().getIdentifier("year_unallowed", "string", getPackageName()));
		zeroText = getString(getResources().getIdentifier("year_zero", "string", getPackageName()));
		Spinner spinDay, spinGregorianDay, spinMonth, spinGregorianMonth;
		spinDay = findViewById(R.id.spinnerDay);
		// The view with id spinnerMonth serves as the Gregorian day spinner, and spinnerYear below
		// as the Gregorian month spinner.
		spinGregorianDay = findViewById(R.id.spinnerMonth);
		Typeface cyrOldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Cyr_Old.ttf");
		{
			int sid;
			// Applies the asset font to whichever header views dweek1–dweek9 exist.
			for (int p2 = 1; p2 < 10; p2++)
			{
				sid = getResources().getIdentifier("dweek" + p2, "id", getPackageName());
				if (sid != 0)
				{
					TextView tv1 = findViewById(sid);
					tv1.setTypeface(cyrOldTypeface);
				}
			};
		}

		Time now = new Time();
		now.setToNow();

		// Without a widget the device offset is used; a widget uses its stored zone, defaulting to
		// the device offset.
		timeZoneHours = widgetId == 0 ? now.gmtoff / 3600.f
			: Float.parseFloat(prefs.getString("kdar_zon_" + widgetId, String.valueOf(now.gmtoff / 3600f)));
		locationName = prefs.getString("kdar_loc_" + widgetId, "Лукоморье");
		latitude = Float.parseFloat(prefs.getString("kdar_lat_" + widgetId, "69.53"));
		longitude = Float.parseFloat(prefs.getString("kdar_lon_" + widgetId, "73.22"));
		long nowMillis1 = now.toMillis(true);
		// A restored instance returns to its saved Julian day; otherwise the date is today in
		// timeZoneHours.
		if (savedInstanceState != null)
			currentDateRef.setJulianDay(savedInstanceState.getDouble("jday",
				SkyCalc.currentJulianDay(timeZoneHours)));
		else currentDateRef.setJulianDay(SkyCalc.currentJulianDay(timeZoneHours));
		// Shifts now by the zone difference so its fields give the Gregorian date in
		// timeZoneHours; zone 3 h on a device at +2 h moves it 3600 s later.
		now.set(nowMillis1 + Math.round(timeZoneHours * 3600.0f - now.gmtoff) * 1000L);

		spinMonth = findViewById(R.id.spinnerWeek);
		spinGregorianMonth = findViewById(R.id.spinnerYear);
		EditText editYear = findViewById(R.id.editTextYear);
		EditText editGregorianYear = findViewById(R.id.editTextYear2);
		contentTable = findViewById(R.id.tableLayoutCentrum);
		statusText = findViewById(R.id.status_text);
		statusText.setBackgroundColor(selectedLabelColor);
		statusText.setTextColor(accentColor);
		contentRef = new WeakReference(contentTable);
		// Tags are the spinnerSuppress indexes and, plus one, the handler message codes.
		spinDay.setTag(0);
		spinGregorianDay.setTag(4);
		spinMonth.setTag(1);
		spinGregorianMonth.setTag(5);
		editYear.setTag(2);
		editGregorianYear.setTag(6);
		// All flags are set while the fields are filled and cleared once the listeners and
		// watchers are attached.
		Arrays.fill(spinnerSuppress, true);
		editYear.setText("");
		editYear.append(String.valueOf(currentDateRef.year));
		editGregorianYear.setText("");
		editGregorianYear.append(String.valueOf(now.year));

		spinnerDayRef = new WeakReference(spinDay);
		spinnerGregorianDayRef = new WeakReference(spinGregorianDay);
		spinnerMonthRef = new WeakReference(spinMonth);
		spinnerGregorianMonthRef = new WeakReference(spinGregorianMonth);
		yearTextRef = new WeakReference(editYear);
		gregorianYearTextRef = new WeakReference(editGregorianYear);
		spinDay.setOnItemSelectedListener(spinnerListener);
		spinGregorianDay.setOnItemSelectedListener(spinnerListener);
		spinMonth.setOnItemSelectedListener(spinnerListener);
		spinGregorianMonth.setOnItemSelectedListener(spinnerListener);
		spinDay.setOnTouchListener(touchListener);
		spinGregorianDay.setOnTouchListener(touchListener);
		spinMonth.setOnTouchListener(touchListener);
		spinGregorianMonth.setOnTouchListener(touchListener);
		editYear.setOnTouchListener(touchListener);
		editGregorianYear.setOnTouchListener(touchListener);

		// Bounds match the year checks in the handler.
		attachRangeWatcher(editYear, 799, 9999);
		attachRangeWatcher(editGregorianYear, -4711, 4490);

		Arrays.fill(spinnerSuppress, false);

		FrameLayout boardFrame = findViewById(R.id.boardGroup);
		boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		List dayList = new ArrayList<>();
		// Day lists: 1–41 for the nine-month calendar, 1–31 for the Gregorian one.
		for (int i1 = 1; i1 < 42; i1++)
			dayList.add(String.valueOf(i1));
		List gregorianDayList = new ArrayList<>();
		for (int i1 = 1; i1 < 32; i1++)
			gregorianDayList.add(String.valueOf(i1));
		ArrayList monthList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.week_names)));
		ArrayList gregorianMonthList = new ArrayList<>
			(Arrays.asList(getResources().getStringArray(R.array.namesArray)));

		ArrayAdapter dayAdapter, gregorianDayAdapter, monthAdapter, gregorianMonthAdapter;
		useCustomFont = prefs.getBoolean("kdar_fnt_0", false);
		// With the custom font, the toolbar title view, found by matching its text, the year
		// fields and all spinner rows use bundled fonts.
		if (useCustomFont)
		{
			String menuFont3 = "fonts/Roboto-Bold.ttf";
			for (int i2 = 0; i2 < toolbar.getChildCount(); i2++)
			{
				View child = toolbar.getChildAt(i2);
				if (child instanceof TextView)
				{
					TextView titleView = (TextView)child;
					if (titleView.getText().equals(toolbar.getTitle()))
					{
						titleView.setTypeface(Typeface.createFromAsset(getAssets(), menuFont3));
						titleView.setBackgroundColor(primaryColor);
						// Setting i2 to the count ends the search after the first match.
						i2 = toolbar.getChildCount();
					}
				}
			}
			editYear.setTypeface(boldTypeface);
			editGregorianYear.setTypeface(boldTypeface);
			dayAdapter = new StyledAdapter(this, android.R.layout.simple_spinner_item, dayList);
			gregorianDayAdapter = new StyledAdapter(this, android.R.layout.simple_spinner_item, gregorianDayList);
			monthAdapter = new StyledAdapter(this, android.R.layout.simple_list_item_1, monthList);
			gregorianMonthAdapter = new StyledAdapter(this, android.R.layout.simple_list_item_1, gregorianMonthList);
		}
		else
		{
			dayAdapter = new PlainAdapter(this, android.R.layout.simple_spinner_item, dayList);
			gregorianDayAdapter = new PlainAdapter(this, android.R.layout.simple_spinner_item, gregorianDayList);
			monthAdapter = new PlainAdapter(this, android.R.layout.simple_list_item_1, monthList);
			gregorianMonthAdapter = new PlainAdapter(this, android.R.layout.simple_list_item_1, gregorianMonthList);
		}
		dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDay.setAdapter(dayAdapter);

		gregorianDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinGregorianDay.setAdapter(gregorianDayAdapter);

		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMonth.setAdapter(monthAdapter);

		gregorianMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinGregorianMonth.setAdapter(gregorianMonthAdapter);

		spinDay.setSelection(currentDateRef.dayOfMonth - 1, false);
		spinGregorianDay.setSelection(now.monthDay - 1, false);
		spinMonth.setSelection(currentDateRef.month, false);
		spinGregorianMonth.setSelection(now.month, false);
		boardView = new BoardView(this);
		boardFrame.addView(boardView);
		boardContainerRef = new WeakReference(boardFrame);
		boardView.setLongClickable(true);
		renderedYear = 0;
		renderedMonth = 0;
		// This task is never executed here; onWindowFocusChanged cancels it and starts the first
		// render with a new one.
		renderTask = new RenderTask(boardView);
		// Notification setup runs 250 ms after creation: from API level TIRAMISU without the
		// permission it only asks for it and skips the rest; otherwise from API level O it creates
		// a default-importance main channel and a low-importance service channel without badges,
		// then starts the update service.
		contentTable.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					notificationsReady = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						{
							notificationsReady = false;
							if (ContextCompat.checkSelfPermission(Kld_activity.this,
								Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
							{
								String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
								int requestCode = 101;
								ActivityCompat.requestPermissions(Kld_activity.this, permissions,
									requestCode);
							}
							else notificationsReady = true;
						};
						if (notificationsReady)
						{
							channelMain =
								new NotificationChannel("notif_main",
									getString(R.string.notif_main_name),
									NotificationManager.IMPORTANCE_DEFAULT);
							channelMain.setDescription(getString(R.string.notif_main_description));
							channelMain.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
							channelMain.setShowBadge(true);
							channelService =
								new NotificationChannel("notif_service",
									getString(R.string.notif_service_name),
									NotificationManager.IMPORTANCE_LOW);
							channelService.setDescription(getString(R.string.notif_service_description));
							channelService.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
							channelService.setShowBadge(false);
							if (nm != null)
							{
								nm.createNotificationChannel(channelMain);
								nm.createNotificationChannel(channelService);
							}
						}
					};
					if (notificationsReady)
					{
						wg_prdr.startUpdateService(getApplicationContext());
					}
				}
			}, 250);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A 200 ms scale from 0.8 to full size around the board centre, driven by BounceInterpolator
	 * and kept after it ends.
	 */
	private static void playZoomAnimation()
	{
		AnimationSet as = new AnimationSet(true);
		as.setFillAfter(true);
		as.setInterpolator(new BounceInterpolator());
		Animation scaleAnim = new ScaleAnimation(0.8f, 1.f, 0.8f, 1.f,
			boardView.getWidth() * 0.5f, boardView.getHeight() * 0.5f);
		scaleAnim.setDuration(200);
		as.addAnimation(scaleAnim);

		boardView.startAnimation(as);
	};

	/**
	 * Re-titles a menu item with a span in boldTypeface, or in the default normal face when that
	 * is not loaded yet.
	 */
	private void applyMenuFont(MenuItem mi)
	{
		String tt = mi.getTitle().toString();
		SpannableString s = new SpannableString(tt);
		s.setSpan(boldTypeface != null ? new TypefaceSpan(boldTypeface)
			: new TypefaceSpan(Typeface.defaultFromStyle(Typeface.NORMAL)), 0, tt.length(),
			Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		mi.setTitle(s);
	};

	/**
	 * Scans days forward from (day, one-based month) for the first d-string whose second
	 * character, or only character, is a non-zero digit, rolling from day 41 to the next month and
	 * stopping after month 9; returns 1 if none is found. Day 7 of month 3 reads d307, then d308,
	 * and so on.
	 */
	public static int lookupDayMark(Context context, int day, int month)
	{
		String hms, dds;
		int gk, rsrc;
		gk = 0;
		do
		{
			dds = "d" + (100 * month + day);
			rsrc = context.getResources().getIdentifier(dds, "string",
				context.getPackageName());
			hms = "";
			if (rsrc != 0)
			{
				hms = context.getString(rsrc);
			}
			if (hms.length() > 1) hms = hms.substring(1, 2);
			try
			{
				if (!hms.isEmpty()) gk = Integer.parseInt(hms);
			}
			catch (NumberFormatException nfe)
			{};
			day++;
			if (day > 41)
			{
				day = 1;
				month += 1;
			}
		}
		while ((month < 10) && (gk == 0));
		if (gk == 0)
		{
			gk = 1;
		}
		return gk;
	}

	/**
	 * Reads the nine-month fields into a new SlavicDate; an unparsable year becomes 0.
	 */
	public static SkyCalc.SlavicDate currentDate()
	{
		int yearInt = 0;
		EditText editYear = (EditText)yearTextRef.get();
		try
		{yearInt = Integer.parseInt(editYear.getText().toString());} catch (NumberFormatException e)
		{};
		Spinner spinDay = (Spinner)spinnerDayRef.get();
		Spinner spinMonth = (Spinner)spinnerMonthRef.get();
		SkyCalc.SlavicDate sd = new SkyCalc.SlavicDate(spinDay.getSelectedItemPosition() + 1,
			spinMonth.getSelectedItemPosition(), yearInt);
		return sd;
	}

	/**
	 * Today's date in the main screen's time zone, as a new object that the caller may change.
	 * todayDate is brought up to date first, so day arithmetic against it stays right.
	 */
	public static SkyCalc.SlavicDate getToday()
	{
		updateToday();
		return new SkyCalc.SlavicDate(todayDate.dayOfMonth, todayDate.month, todayDate.year);
	}

	/**
	 * A new object replaces todayDate, so references to the old one keep the earlier day; at class
	 * load timeZoneHours is still 0, so the first todayDate is for a zone of 0 hours until this
	 * runs again.
	 */
	public static void updateToday()
	{
		todayDate = new SkyCalc.SlavicDate();
		todayDate.setJulianDay(SkyCalc.currentJulianDay(timeZoneHours));
	}

	/**
	 * Hides the soft keyboard for the whole window, using the year field's window token.
	 */
	private static void hideKeyboard(Kld_activity fla)
	{
		View v = fla.findViewById(R.id.editTextYear);
		InputMethodManager inputManager = (InputMethodManager)
			fla.getSystemService(Context.INPUT_METHOD_SERVICE);
		if ((v != null) && (inputManager != null))
			inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	/**
	 * Shrinks the status line to nothing over 300 ms and then hides it.
	 */
	private void fadeOutView(final TextView tv)
	{
		Animation ai = tv.getAnimation();
		// A running animation is cleared with its listener detached first, so its end callback
		// cannot fire later and schedule or hide anything.
		if (ai != null)
		{
			ai.setAnimationListener(null);
			tv.clearAnimation();
		}
		// A pending timed hide is dropped, since this call hides now.
		handler.removeMessages(10);
		{
			Animation scaleAnim = new ScaleAnimation(1.f, 0.f, 1.f, 0.f,
				tv.getWidth() * 0.5f, tv.getHeight() * 0.5f);
			scaleAnim.setDuration(300);
			scaleAnim.setFillEnabled(true);
			scaleAnim.setFillAfter(false);
			flashShowing = true;
			scaleAnim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						tv.setAlpha(0.f);
						flashShowing = false;
						tv.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation)
					{};
					@Override
					public void onAnimationStart(Animation animation)
					{};
				});
			tv.startAnimation(scaleAnim);
		}
	};

	public static void restartRender()
	{
		// An info page opened without the main screen has no board to render.
		if (renderTask == null) return;
		renderTask.cancel(true);
		renderTask = new RenderTask(boardView);
		renderTask.execute(10 * yearValue + monthValue);
	}

	/**
	 * Debounces typing: each change cancels pending checks and queues the field's check one second
	 * later, so it runs one second after the last keystroke; text written by code under the
	 * suppress flag queues nothing.
	 */
	private void attachRangeWatcher(final EditText field, int minValue, int maxValue)
	{
		field.addTextChangedListener(new RangeTextWatcher(minValue, maxValue)
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					int index = (Integer)field.getTag();
					if (spinnerSuppress[index])
						;
					else
					{
						handler.cancelPendingChecks();
						handler.sendEmptyMessageDelayed(++index, 1000);
					}
				};

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}
			});
	}

	/**
	 * Fades the message in over 300 ms and queues message 10 for 2.25 s later, which fades it out;
	 * a new message first cancels the old animation and the pending hide.
	 */
	private void showFlashMessage(final TextView target, String message)
	{
		final TextView tv = target;
		Animation ai = tv.getAnimation();
		if (ai != null)
		{
			ai.setAnimationListener(null);
			tv.clearAnimation();
		}
		handler.removeMessages(10);
		tv.setText(message);
		Animation aa = new AlphaAnimation(0.f, 1.f);
		aa.setDuration(300);
		aa.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					handler.sendEmptyMessageDelayed(10, 2250);
				}
				@Override
				public void onAnimationRepeat(Animation animation)
				{};
				@Override
				public void onAnimationStart(Animation animation)
				{};
			});
		tv.setVisibility(TextView.VISIBLE);
		tv.setAlpha(1.f);
		tv.startAnimation(aa);
	};

	/**
	 * Spinner adapter with the bundled font and the theme's item colours.
	 */
	public static class StyledAdapter extends ArrayAdapter
	{
		StyledAdapter(Context ctx, int res, List o)
		{
			super(ctx, res, o);
		}

		@Override
		public View getDropDownView(int position, View convertView,
			ViewGroup parent)
		{
			// Drop-down rows come from super.getView, so they use the layout given to the
			// constructor, restyled with the drop-down background.
			TextView view = (TextView)super.getView(position, convertView, parent);
			view.setTypeface(boldTypeface);
			view.setBackgroundColor(dropDownBackColor);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView)super.getView(position, convertView, parent);
			view.setTypeface(boldTypeface);
			view.setTextColor(adapterTextColor);
			view.setBackgroundColor(adapterBackColor);
			return view;
		}
	};

	/**
	 * The same colours as StyledAdapter, with the system font.
	 */
	public static class PlainAdapter extends ArrayAdapter
	{
		PlainAdapter(Context ctx, int res, List o)
		{
			super(ctx, res, o);
		}

		@Override
		public View getDropDownView(int position, View convertView,
			ViewGroup parent)
		{
			TextView view = (TextView)super.getView(position, convertView, parent);
			view.setBackgroundColor(dropDownBackColor);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView)super.getView(position, convertView, parent);
			view.setTextColor(adapterTextColor);
			view.setBackgroundColor(adapterBackColor);
			return view;
		}
	};

	/**
	 * Curve 1 - 0.2 sin(2πt): 1 at t 0, 0.5 and 1, 0.8 at t 0.25 and 1.2 at 0.75, so a 0.8-to-1
	 * scale starts full, dips to 0.96, swells to 1.04 and ends full.
	 */
	public static class BounceInterpolator implements Interpolator
	{
		private BounceInterpolator()
		{}

		@Override
		public float getInterpolation(float t)
		{
			return 1.0f - (float)Math.sin((double)t * 6.283185307179586d) * 0.2f;
		};
	};

	/**
	 * Span that draws text in a given typeface and fakes the bold or italic that the old paint
	 * asked for but the new face lacks.
	 */
	public static class TypefaceSpan extends MetricAffectingSpan
	{
		private final Typeface typeface;

		private void applyTypeface(Paint paint)
		{
			Typeface oldTypeface = paint.getTypeface();
			int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
			// Styles wanted but missing: an old bold-italic face with a plain new face keeps both
			// bits, so fake bold and a -0.25 skew are set.
			int newStyle = oldStyle & ~typeface.getStyle();
			if ((newStyle & Typeface.BOLD) != 0)
			{
				paint.setFakeBoldText(true);
			}
			if ((newStyle & Typeface.ITALIC) != 0)
			{
				paint.setTextSkewX(-0.25f);
			}
			paint.setTypeface(typeface);
		}

		TypefaceSpan(Typeface typeface)
		{
			this.typeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			applyTypeface(ds);
		}

		@Override
		public void updateMeasureState(TextPaint paint)
		{
			applyTypeface(paint);
		}
	}

	/**
	 * With the custom font, every item and sub-item is re-titled through applyMenuFont each time
	 * the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (useCustomFont)
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem mi = menu.getItem(i);
				SubMenu subMenu = mi.getSubMenu();
				if (subMenu != null && subMenu.size() > 0)
				{
					for (int j = 0; j < subMenu.size(); j++)
					{
						MenuItem subMenuItem = subMenu.getItem(j);
						applyMenuFont(subMenuItem);
					}
				}
				applyMenuFont(mi);
			}
		return true;
	}

	/**
	 * Turns a menu item into an integer code for the "info" extra of info_window, or runs the
	 * action directly; the date shown in the fields goes into info_window.currentDate before the
	 * switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Intent intent = new Intent(this, info_window.class);
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
		{
			finish();
		}
		double jdNow = SkyCalc.currentJulianDay(timeZoneHours);
		final SkyCalc.SlavicDate nowDate;
		info_window.currentDate = currentDate();
		nowDate = new SkyCalc.SlavicDate();
		nowDate.setJulianDay(jdNow);

		// Code ranges: 999 settings, 1000 + 100 × month + day for day info, 2001+ weekday, 3000+
		// hour, 4001+ and 5001+ phase, 6001+ month, 7000+ cycle year, 8000+ day mark, 9000+ digit
		// sums, 10000+ year, and 21–30 or 50 for fixed sun and moon pages.
		int resultCode = 0;
		switch (itemId)
		{
			case R.id.action_settings_k:
				resultCode = 999;
				break;
			case R.id.action_change_city:
				// The city and clock screens start 250 ms later, with the widget id and "from" set
				// to true.
				contentTable.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent(Kld_activity.this, wg_config.class);
							intent.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID,
								widgetId);
							intent.putExtra("from", true);
							startActivity(intent);
							Kld_activity.this.overridePendingTransition(R.anim.time_fadein_now,
								R.anim.time_fadeout_now);
						}
					}, 250);
				return true;
			case R.id.action_clocks:
				contentTable.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intentClocks = new Intent(Kld_activity.this, Clock_Activity.class);
							intentClocks.putExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID,
								widgetId);
							intentClocks.putExtra("from", true);
							startActivity(intentClocks);
							Kld_activity.this.overridePendingTransition(R.anim.time_fadein_now,
								R.anim.time_fadeout_now);
						}
					}, 250);
				return true;
			case R.id.action_reset_to_today:
				resetToToday();
				return true;
			case R.id.action_jumps_line1_cD:
				// Digit sum of the chosen date × 10 + 9000 + the Gregorian digit sum, so sums 5
				// and 3 give 9053.
				resultCode = SkyCalc.digitSum(
					info_window.currentDate.dayOfMonth,
					info_window.currentDate.month + 1,
					info_window.currentDate.year) * 10 + 9000 + currentJulianOffset();
				break;
			case R.id.action_juliancalendar_window:
				resultCode = info_window.currentDate.weekday + 2001;
				break;
			case R.id.action_juliancalendar_window_k:
				resultCode = info_window.currentDate.month + 6001;
				break;
			case R.id.action_jumps_line3:
				resultCode = info_window.currentDate.cycleYear + 7000;
				break;
			case R.id.action_jumps_line5d:
				resultCode = Kld_activity.lookupDayMark(getApplicationContext(),
					info_window.currentDate.dayOfMonth, info_window.currentDate.month + 1) + 8000;
				break;
			case R.id.action_jumps_line6:
				resultCode = info_window.currentDate.year + 10000;
				break;
			case R.id.action_day_info:
				resultCode = info_window.currentDate.dayOfMonth + 1000 + (info_window.currentDate.month + 1) * 100;
				break;
			case R.id.action_waxingmoon_window_wa:
				resultCode = info_window.currentDate.phaseIndex + 4001;
				break;
			case R.id.action_waxingmoon_window:
				resultCode = info_window.currentDate.phaseIndex + 5001;
				break;
			case R.id.action_sunmoon_window:
			{
				Time now = new Time();
				now.setToNow();
				SharedPreferences prefs = getSharedPreferences("kdar_set", MODE_PRIVATE);
				// Fraction of the day in timeZoneHours: device-local milliseconds since midnight
				// plus the zone difference, over 86,400,000; 12:00 local with no difference gives
				// 0.5.
				timeZoneHours = widgetId == 0 ? now.gmtoff / 3600.f
					: Float.parseFloat(prefs.getString("kdar_zon_" + widgetId,
						String.valueOf(now.gmtoff / 3600f)));
				long nowMillis = now.toMillis(true);
				long gmtOffset = now.gmtoff;
				float dayFraction = ((nowMillis + 1000L * gmtOffset) % 86400000L
					+ (timeZoneHours * 3600.0f - gmtOffset) * 1000.0f) / 8.64E07f;
				resultCode = (int)Math.floor(SkyCalc.normalizeHour(dayFraction, 0.0f)) + 3000;
				break;
			}
			case R.id.action_sunmoon_window_sunrise:
				resultCode = 21;
				break;
			case R.id.action_sunmoon_window_sunset:
				resultCode = 22;
				break;
			case R.id.action_sunmoon_window_daytime:
				resultCode = 23;
				break;
			case R.id.action_sunmoon_window_dawncivil:
				resultCode = 24;
				break;
			case R.id.action_sunmoon_window_duskcivil:
				resultCode = 25;
				break;
			case R.id.action_sunmoon_window_altazimuthsun:
				resultCode = 26;
				break;
			case R.id.action_sunmoon_window_sunriseequatorial:
				resultCode = 27;
				break;
			case R.id.action_sunmoon_window_altazimuthmoon:
				resultCode = 28;
				break;
			case R.id.action_sunmoon_window_moonriseequatorial:
				resultCode = 29;
				break;
			case R.id.action_sunmoon_window_az:
				resultCode = 30;
				break;
			case R.id.action_sunmoon_window_al:
				resultCode = 50;
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		intent.putExtra("info", resultCode);

		Time now = new Time();
		now.setToNow();
		SharedPreferences prefs = getSharedPreferences("kdar_set", MODE_PRIVATE);
		// Location and zone are reloaded so the launched screen gets the current settings.
		latitude = Float.parseFloat(prefs.getString("kdar_lat_" + widgetId, "69.53"));
		longitude = Float.parseFloat(prefs.getString("kdar_lon_" + widgetId, "73.22"));
		locationName = prefs.getString("kdar_loc_" + widgetId, "Лукоморье");
		timeZoneHours = Float.parseFloat(prefs.getString("kdar_zon_" + widgetId,
			String.valueOf(now.gmtoff / 3600f)));
		intent.putExtra("lat", latitude);
		intent.putExtra("lon", longitude);
		intent.putExtra("zon", timeZoneHours);
		intent.putExtra("loc", locationName);
		// The same time-of-day-preserving Julian day as in onLongPress.
		intent.putExtra("jday", jdNow + info_window.currentDate.julianDay(false) - nowDate.julianDay(false));
		intent.putExtra("scroll", 0);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		info_window.scrollTarget = 0;
		contentTable.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			}, 250);
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		contentTable.setAlpha(1.f);
	}

	/**
	 * Saves the chosen date as a Julian day, which onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putDouble("jday", currentDateRef.julianDay(false));
	}

	/**
	 * Runs the board setup once per onCreate when the view first has its size: measures it, scales
	 * background and tiles to it, sets fonts and sizes, paints the cell ovals and starts the first
	 * render.
	 */
	@Override
	public void onWindowFocusChanged(boolean yes)
	{
		super.onWindowFocusChanged(yes);
		contentTable.setAlpha(1.f);

		suppressFlash = false;
		if (boardContainerRef != null)
		{
			// boardBusy stays true afterwards, so later focus changes only restore alpha and clear
			// suppressFlash.
			if (!boardBusy)
			{
				renderTask.cancel(true);
				boardBusy = true;
				handler.cancelPendingChecks();

				hideKeyboard(this);

				// One tile is the whole view, so cellWidth and cellHeight are the tile size rather
				// than a day cell's.
				cellWidth = boardView.getWidth();
				cellHeight = boardView.getHeight();
				int[] boardWindowPos = new int[2];
				boardView.getLocationInWindow(boardWindowPos);
				boardX = boardWindowPos[0];
				boardY = boardWindowPos[1];
				boardWidth = boardView.getWidth();
				boardHeight = boardView.getHeight();
				int taskXres = cellWidth;
				int taskYres = cellHeight;
				boardScale = 1.f;
				boolean sizeError = true;
				Bitmap b1 = ((BitmapDrawable)getResources()
					.getDrawable(R.drawable.top_k_bg)).getBitmap();
				try
				{
					// The background is reused while its size still matches; any exception while
					// scaling leaves sizeError set and skips the paint and oval setup.
					if ((boardBitmap != null) && !boardBitmap.isRecycled())
					{
						if ((boardBitmap.getWidth() != taskXres)
							|| (boardBitmap.getHeight() != taskYres))
						{
							boardBitmap = Bitmap.createScaledBitmap(
								boardBitmap, taskXres, taskYres, false);
						}
					}
					else
					{
						boardBitmap = Bitmap.createScaledBitmap(b1, taskXres,
							taskYres, false);
					}
					sizeError = false;
				}
				catch (Exception er)
				{
				};

				Typeface cyrOldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Cyr_Old.ttf");
				numberPaint.setTypeface(cyrOldTypeface);
				numberPaint.setSubpixelText(true);
				numberPaint.setStyle(Paint.Style.FILL);
				numberPaint.setTextAlign(Paint.Align.CENTER);
				numberPaint.setAntiAlias(true);
				numberPaint.setColor(selectedNumberColor);
				numberPaint.setAlpha(255);

				gridPaint.setTypeface(cyrOldTypeface);
				gridPaint.setSubpixelText(true);
				gridPaint.setStyle(Paint.Style.FILL);
				gridPaint.setTextAlign(Paint.Align.CENTER);
				gridPaint.setAntiAlias(true);
				gridPaint.setColor(gridTextColor);
				gridPaint.setAlpha(127);

				Configuration conf = getResources().getConfiguration();
				DisplayMetrics dmetrics = getResources().getDisplayMetrics();
				float mm, baseLine, fontSize;
				// Number size is 1/13 of the width in portrait or 1/11 of the height in landscape;
				// header text size is the screen size in dp over 18, so 360 dp gives 20.
				if (conf.orientation != Configuration.ORIENTATION_LANDSCAPE)
				{
					mm = (float)taskXres / 13.0f;
					fontSize = Math.round(((float)dmetrics.widthPixels / dmetrics.density) / 18.f);
					gridPaint.setTextSize((float)taskXres / 4.f);
					baseLine = ((float)taskXres) / 24.f;
				}
				else
				{
					mm = (float)taskYres / 11.0f;
					fontSize = Math.round(((float)dmetrics.heightPixels /dmetrics.density) /18.f);
					gridPaint.setTextSize((float)taskYres / 3.6f);
					baseLine = ((float)taskYres) / 20.f;
				}
				for (int p1, p2 = 1; p2 < 10; p2++)
				{
					p1 = getResources().getIdentifier("dweek" + p2, "id", getPackageName());
					if (p1 != 0)
					{
						TextView tv1 = findViewById(p1);
						tv1.setTextSize(fontSize);
					}
				};
				// Sizes and paints are set, and the ovals drawn, only when the background bitmap
				// exists.
				if ((boardBitmap != null) && !sizeError)
				{
					gridPaint.setStrokeWidth(baseLine);
					numberPaint.setTextSize(mm);
					numberPaint.setStrokeWidth(mm / 8.0f);

					labelPaint.setTypeface(cyrOldTypeface);
					labelPaint.setStyle(Paint.Style.FILL);
					labelPaint.setTextAlign(Paint.Align.CENTER);
					labelPaint.setAntiAlias(true);
					labelPaint.setAlpha(255);
					labelPaint.setTextSize(mm / 2.0f);

					circlePaint.setStyle(Paint.Style.FILL);
					circlePaint.setAntiAlias(true);
					circlePaint.setColor(circleColor);
					circlePaint.setAlpha(255);

					// Background: the theme item colour, then one filled oval per day cell, 9
					// columns by 6 rows at the same 0.11 × 0.165 cell steps RenderTask uses, each
					// 0.09 × 0.13 of the tile.
					Canvas canvas = new Canvas(boardBitmap);
					canvas.drawColor(adapterBackColor, PorterDuff.Mode.SRC);

					RectF ovalRect = new RectF(0, 0, 1, 1);
					float aj, bj, aj2, bj2, ojD, ojw;
					aj = 0.11f * (float)taskXres;
					ojD = (float)taskXres * 0.09f;
					bj = 0.13f * (float)taskYres;
					aj2 = 0.2f * bj;
					bj2 = (float)taskYres * 0.165f;
					ojw = baseLine * 0.25f;
					for (int i = 0; i < 9; i++)
					{
						for (int j = 0; j < 6; j++)
						{
							ovalRect.left = (float)i * aj + ojw;
							ovalRect.top = (float)j * bj2 + aj2;
							ovalRect.right = ovalRect.left + ojD;
							ovalRect.bottom = ovalRect.top + bj;
							canvas.drawOval(ovalRect, circlePaint);
						};
						try
						{
							// Missing or recycled tiles are rebuilt from the resource, others are
							// rescaled only on a size change, and an exception leaves the tile as
							// it was.
							if ((tileBitmaps[i] == null) || tileBitmaps[i].isRecycled())
							{
								tileBitmaps[i] = Bitmap.createScaledBitmap(b1, taskXres, taskYres, false);
							}
							else if ((tileBitmaps[i].getWidth() != taskXres)
								|| (tileBitmaps[i].getHeight() != taskYres))
							{
								tileBitmaps[i] = Bitmap.createScaledBitmap(tileBitmaps[i], taskXres, taskYres, false);
							};
						}
						catch (Exception er)
						{};
					};
					// From here circlePaint draws the highlight as a semi-transparent outline in
					// the border colour.
					circlePaint.setStyle(Paint.Style.STROKE);
					circlePaint.setStrokeWidth(ojw * boardScale * 0.8f);
					circlePaint.setColor(borderColor);
					circlePaint.setAlpha(160);
				}
				Spinner spinMonth = (Spinner)spinnerMonthRef.get();
				EditText editYear = (EditText)yearTextRef.get();
				// The target comes from the fields, and the rendered month and year are set to
				// match before the task runs, so refreshes during this first render only move the
				// highlight.
				monthValue = spinMonth.getSelectedItemPosition();
				try
				{yearValue = Integer.parseInt(editYear.getText().toString());} catch (NumberFormatException e)
				{};
				renderedMonth = monthValue;
				renderedYear = yearValue;
				renderTask = new RenderTask(boardView);
				renderTask.execute(10 * yearValue + monthValue);

				// Drag state is cleared so the board starts centred.
				boardView.resetBoard();
			}
		}
	}

}
