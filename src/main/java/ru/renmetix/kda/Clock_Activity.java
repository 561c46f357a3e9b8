/*
 * Shows a full-screen analog clock with a sixteen-hour dial over the screen that opened it, fading
 * that screen's table out on open and sliding itself away on back. onCreate reads the saved
 * switches, colour and time zone from the "kdar_set" preferences and adds a ClockView. onResume
 * starts a ClockRedrawTask that invalidates the view about every 28 ms and refreshes the date
 * labels about once a second until the static isActive flag turns false. Static fields carry
 * screen size, zone offset, typefaces and labels between the activity, the static task and the
 * view. The chime is armed and started from onDraw, and its completion listener replays it once
 * for each remaining strike.
 */
package ru.renmetix.kda;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import static android.graphics.Paint.Cap.ROUND;
import static android.graphics.Paint.Style.FILL;
import static android.graphics.Paint.Style.STROKE;

public class Clock_Activity extends AppCompatActivity
{
	FrameLayout rootFrame;
	/**
	 * Full display size in pixels, set in onWindowFocusChanged; onDraw centres and sizes the dial
	 * from these, not from the view's own size.
	 */
	private static int screenWidth, screenHeight;
	/**
	 * Hours east of UTC chosen by the user; onDraw and ClockRedrawTask both add (this * 3600 -
	 * gmtoff) seconds to local time, and it is static so the static task can read it.
	 */
	private static float timeZoneOffset;
	private final Handler handler = new Handler();
	/**
	 * Strikes left in the current chime: armed in onDraw, decremented by the completion listener,
	 * zeroed by onDraw while inactive.
	 */
	private int chimeCount = 0;
	private boolean chimePlaying = false;
	/**
	 * True for 500 ms starting startDelay after each strike begins; onDraw then draws the centre
	 * dot three times larger.
	 */
	private boolean tickFlash = false;
	private ImageView rootImage;
	private View controlsView;
	private boolean controlsVisible;
	private TableLayout animatedTable;
	private MediaPlayer tickPlayer;
	private FrameLayout clockContainer;
	/**
	 * Cleared by onPause, onStop and the end of the back animation; this ends ClockRedrawTask's
	 * loop and makes onDraw clear chimeCount.
	 */
	private static boolean isActive;
	private Animation hideAnimation;
	private Animation fadeAnimation;
	private TableLayout secondTable;
	public static Typeface numberTypeface;
	public static Typeface textTypeface;
	public static String firstLabel;
	public static String secondLabel;
	/**
	 * Filled from a Julian day by ClockRedrawTask, which reads only its dayOfMonth and month.
	 */
	private static final SkyCalc.SlavicDate timeState = new SkyCalc.SlavicDate();
	private static ClockRedrawTask redrawTask;
	private static ClockView clockView;
	private Button numeralsButton, digitsButton, dayButton, chimeButton, lightButton, plainButton;
	private boolean numeralsEnabled = false;
	private boolean digitsEnabled = false;
	private boolean dayEnabled = false;
	private boolean chimeEnabled = false;
	private boolean lightEnabled = false;
	private int handColor;
	/**
	 * Delay in ms from the start of a strike to the centre flash.
	 */
	private final int startDelay = 1500;
	private final int endDelay = 500;
	/**
	 * Button text colours: the theme's accent for an enabled switch, its textColor attribute
	 * otherwise.
	 */
	int activeColor,inactiveColor;
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
	final Bundle extras = getIntent().getExtras();
	final TableLayout table;
	// A false "from" extra means the clock was opened over info_window; otherwise, including when
	// there are no extras, the table comes from Kld_activity. That table is faded out here and
	// faded back in by onBackPressed.
	if (extras != null && !extras.getBoolean("from", true)) table = (TableLayout) info_window.tableRef.get();
	else table = (TableLayout) Kld_activity.contentRef.get();
	animatedTable = table;
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_clock);
	Window window=getWindow();
	window.setBackgroundDrawable(new ColorDrawable(0));
	controlsVisible=true;
	controlsView=findViewById(R.id.client_actions);
	rootImage= findViewById(R.id.clock);
	numeralsButton=findViewById(R.id.bookv);
	digitsButton=findViewById(R.id.cipher);
	dayButton=findViewById(R.id.dayte);
	chimeButton=findViewById(R.id.qoock);
	lightButton=findViewById(R.id.light);
	plainButton=findViewById(R.id.R);
	clockContainer=findViewById(R.id.clock_container);
	rootFrame=findViewById(R.id.root);
	// Always the Kld_activity table; below it is set to alpha 0 only when it is not the launching
	// table.
	secondTable=(TableLayout) Kld_activity.contentRef.get();
	isActive=true;
	chimeCount = 0;
	chimePlaying = false;
	tickFlash = false;
	TypedValue typedValue=new TypedValue();
	Resources.Theme theme=this.getTheme();

	theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
	activeColor = typedValue.data;
	theme.resolveAttribute(R.attr.textColor, typedValue, true);
	inactiveColor = typedValue.data;

	clockContainer.setOnClickListener(new View.OnClickListener()
	  {
		@Override
		public void onClick(View view)
		  {
			toggleControls();
		  }
	  });
	final Time time=new Time();
	time.setToNow();
	SharedPreferences prefs = getSharedPreferences("kdar_set", MODE_PRIVATE);
	// The default zone is the device's current offset in hours, e.g. gmtoff 10800 gives "3.0"; a
	// stored string that is not a number makes Float.parseFloat throw.
	timeZoneOffset = Float.parseFloat(prefs.getString("kdar_zon_0", String.valueOf((float) time.gmtoff / (float) 3600)));
	numberTypeface=Typeface.createFromAsset(getAssets(), "fonts/Cyr_Old.ttf");
	if (prefs.getBoolean("kdar_fnt_0", false) ) {
	   textTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
	} else {
	   textTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
	}
	// Each switch is restored and its button styled bold in the accent colour when on and normal
	// in textColor when off; the click handlers at the end repeat this styling.
	numeralsEnabled=prefs.getBoolean("kdar_clb",false);
	if (numeralsEnabled) { numeralsButton.setTypeface(textTypeface, Typeface.BOLD); numeralsButton.setTextColor(activeColor); } else { numeralsButton.setTypeface(textTypeface, Typeface.NORMAL); numeralsButton.setTextColor(inactiveColor); }
	digitsEnabled=prefs.getBoolean("kdar_cld",false);
	if (digitsEnabled) { digitsButton.setTypeface(textTypeface, Typeface.BOLD); digitsButton.setTextColor(activeColor); } else { digitsButton.setTypeface(textTypeface, Typeface.NORMAL); digitsButton.setTextColor(inactiveColor); }
	dayEnabled=prefs.getBoolean("kdar_clm",false);
	if (dayEnabled) { dayButton.setTypeface(textTypeface, Typeface.BOLD); dayButton.setTextColor(activeColor); } else { dayButton.setTypeface(textTypeface, Typeface.NORMAL); dayButton.setTextColor(inactiveColor); }
	chimeEnabled=prefs.getBoolean("kdar_clq",false);
	if (chimeEnabled) { chimeButton.setTypeface(textTypeface, Typeface.BOLD); chimeButton.setTextColor(activeColor); } else { chimeButton.setTypeface(textTypeface, Typeface.NORMAL); chimeButton.setTextColor(inactiveColor); }
	lightEnabled=prefs.getBoolean("kdar_cll",false);
	if (lightEnabled) { lightButton.setTypeface(textTypeface, Typeface.BOLD); lightButton.setTextColor(activeColor); } else { lightButton.setTypeface(textTypeface, Typeface.NORMAL); lightButton.setTextColor(inactiveColor); }
	plainButton.setTypeface(textTypeface, Typeface.NORMAL);
	if (numeralsEnabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	int hue=prefs.getInt("kdar_hue_0",0);
	int sat=prefs.getInt("kdar_sat_0",0);
	int lum=prefs.getInt("kdar_lum_0",0);
	int alp=prefs.getInt("kdar_lim_0",0);
	// Clamps stored values to their slider ranges: hue 0..1530 maps to 0..360 degrees (765 gives
	// 180), saturation and value map to 0..1, and the stored alpha is inverted so 0 means fully
	// opaque 255.
	if (hue<0) hue=0; if (hue>1530) hue=1530;
	if (sat<0) sat=0; if (sat>255) sat=255;
	if (lum<0) lum=0; if (lum>255) lum=255;
	if (alp<0) alp=0; if (alp>255) alp=255; alp=255-alp;
	handColor=Color.HSVToColor(alp, new float[]{(float)hue*360.0f/1530.0f,(float)sat/255f,(float)lum/255f});
	// The view is added before controlsView is brought to front, so the controls are drawn above
	// the dial.
	clockView = new ClockView(this);
	clockContainer.addView(clockView);
	controlsView.bringToFront();
	// Each strike plays this sound once; the completion listener decides whether to play it again.
	tickPlayer = MediaPlayer.create(this , R.raw.tick);
	tickPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	  {
		@Override
		public void onCompletion (MediaPlayer mediaPlayer)
		  {
			// Each finished play uses one strike; while strikes remain the sound restarts at once
			// and the centre flashes startDelay later for 500 ms. Example: chimeCount 3 plays at
			// counts 3, 2 and 1, then the listener clears chimePlaying at 0.
			tickFlash = false;
			chimeCount -= 1;
			if (chimeCount > 0)
			  {
				rootImage.postDelayed(new Runnable()
				  {
					@Override
					public void run ()
					  {
						tickFlash = true;
						rootImage.postDelayed(new Runnable()
						  {
							@Override
							public void run ()
							  {
								tickFlash = false;
							  }
						  }, 500);
					  }
				  }, startDelay);
				mediaPlayer.start();
			  }
			else
			  {
				chimePlaying = false;
			  }
		  }
	  });
	// Without a launching table the clock opens with no fade.
	if (table != null)
	  {
		// Fades the launching table from 1 to 0 over 550 ms; with setFillAfter(false) the animated
		// opacity is not held once the animation ends.
		fadeAnimation = new AlphaAnimation (1.0f, 0.0f);
		fadeAnimation.setDuration(550);
		fadeAnimation.setFillAfter(false);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		final boolean notExecuted = secondTable != null & (secondTable != table);
		if (notExecuted) secondTable.setAlpha(0.0f);
		// The table's parent, when it is the root_bg view, turns opaque black here; onBackPressed
		// makes it transparent again after the table fades back in.
		final View rootBGView = (View) table.getParent();
		if ( (rootBGView != null) && (rootBGView.getId() == R.id.root_bg) ) rootBGView.setBackgroundColor(Color.parseColor("#FF000000"));
		table.startAnimation(fadeAnimation);
	  }
  }

  public void onCloseClick (View view)
  {
	// Closes through the same slide-out path as the back key.
	onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
	// Refreshes the static screen size after rotation or another configuration change, so the next
	// frame recentres the dial.
	onWindowFocusChanged(true);
  }

  @Override
  public void onStop()
  {
	super.onStop();
	// Stops the redraw loop; onResume sets the flag again and starts a new task.
	isActive = false;
  }

  @Override
  public void onPause()
  {
	super.onPause();
	isActive = false;
  }

  @Override
  public void onDestroy()
  {
	super.onDestroy();
	// Stops a strike in progress before the player is released.
	if (tickPlayer.isPlaying()) tickPlayer.stop();
	tickPlayer.release();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Hides the controls 100 ms after creation, leaving the dial full screen.
    scheduleAutoHide(100);
  }
  private void scheduleAutoHide(int delay) {
    // Cancelling first leaves only the latest hide request pending.
    handler.removeCallbacks(hideControlsRunnable);
    handler.postDelayed(hideControlsRunnable, delay);
  }

  /**
   * Run 300 ms after hideControls: low-profile, fullscreen, hidden navigation and sticky immersive
   * mode.
   */
  private final Runnable hideUiRunnable = new Runnable() {@Override public void run() {rootImage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}};

  private final Runnable showUiRunnable = new Runnable() {@Override public void run() {ActionBar ab = getSupportActionBar(); if (ab != null) ab.show(); controlsView.setVisibility(View.VISIBLE);}};
  
   private final Runnable hideControlsRunnable = new Runnable() {@Override public void run() {hideControls();}};
   
  private void showControls() {
  // On API 16 and up this keeps only the layout flags and drops fullscreen, hide-navigation and
  // immersive, so the system bars come back.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) rootImage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	controlsVisible = true;
	// Removing the opposite pending runnable stops a quick second tap from having the older change
	// land after the newer one.
	handler.removeCallbacks(hideUiRunnable);
	handler.postDelayed(showUiRunnable, 300);
  }
  
   private void hideControls() {
	ActionBar ab = getSupportActionBar(); if (ab != null) ab.hide();
	controlsView.setVisibility(View.GONE);
	controlsVisible = false;
	handler.removeCallbacks(showUiRunnable);
	handler.postDelayed(hideUiRunnable, 300);
  }
  
  private void toggleControls() {
    if (controlsVisible) hideControls(); else showControls();
  }
  

  @Override
  protected void onResume()
  {
	super.onResume();
	isActive = true;
	// Keep-screen-on follows the light switch each time the activity returns.
	if (lightEnabled) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
	// A fresh task on each resume, since the previous one left its loop when isActive went false;
	// this one runs until the next pause or stop.
	redrawTask = new ClockRedrawTask(clockView);
	redrawTask.execute();
  }
  @Override
  public void onWindowFocusChanged (boolean hasFocus)
  {
	super.onWindowFocusChanged(hasFocus);
	// getRealSize on API 17 and up includes the system bars; older versions fall back to the
	// display's width and height.
	Display screen = getWindowManager().getDefaultDisplay();
	Point screenPoint = new Point();
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	  {
		screen.getRealSize(screenPoint);
	  }
	else
	  {
		screenPoint.x = screen.getWidth();
		screenPoint.y = screen.getHeight();
	  }
		screenWidth = screenPoint.x;
		screenHeight = screenPoint.y;
  }

  @Override
  public void onBackPressed()
  {
	// Built with x going from 0.0 to 1.0 relative to the parent and y fixed at 0, over 550 ms and
	// held at its end. Only when it ends is the table restored to alpha 1, the redraw loop stopped
	// and the activity finished with no window transition.
	hideAnimation = new info_window.SlideAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	hideAnimation.setInterpolator(new AccelerateInterpolator());
	hideAnimation.setFillAfter(true);
	hideAnimation.setDuration(550);
	hideAnimation.setAnimationListener(new Animation.AnimationListener()
	  {
		@Override
		public void onAnimationStart (Animation animation)
		{
		}

		@Override
		public void onAnimationEnd (Animation animation)
		{
          if (animatedTable != null) animatedTable.setAlpha(1.0f);
		  isActive = false;
		  finish();
		  overridePendingTransition(0, 0);
		}

		@Override
		public void onAnimationRepeat (Animation animation)
		{
		}
	  });
    if (animatedTable != null)
	  {
		// Meanwhile the launching table fades back in from 0 to 1 over a black root_bg, which
		// turns transparent again when this fade ends.
		fadeAnimation = new AlphaAnimation (0.0f, 1.0f);
		fadeAnimation.setDuration(550);
		fadeAnimation.setFillAfter(false);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		fadeAnimation.setAnimationListener(new Animation.AnimationListener()
		  {
			@Override
			public void onAnimationStart (Animation animation)
			{
			}

			@Override
			public void onAnimationEnd (Animation animation)
			{
			  View rootBG = (View) animatedTable.getParent();
			  if ( (rootBG != null) && (rootBG.getId() == R.id.root_bg) ) rootBG.setBackgroundColor(Color.parseColor("#00000000"));
			}

			@Override
			public void onAnimationRepeat (Animation animation)
			{
			}
		  });
		View rootBGView = (View) animatedTable.getParent();
		if ( (rootBGView != null) && (rootBGView.getId() == R.id.root_bg) ) rootBGView.setBackgroundColor(Color.parseColor("#FF000000"));
		animatedTable.startAnimation(fadeAnimation);
	  }
	rootFrame.startAnimation(hideAnimation);
  }



  /**
   * Draws the whole dial on each invalidate from ClockRedrawTask, reusing its paints and
   * rectangles and resetting their sizes and colours at the top of onDraw.
   */
  private class ClockView extends View
  {
	Paint fillPaint = new Paint();
	Paint strokePaint = new Paint();
	Paint numberPaint = new Paint();
	TextPaint labelPaint=new TextPaint();
	final RectF arcRect= new RectF();
	Time time = new Time();
	Rect textBounds= new Rect();
	Rect charBounds = new Rect();

	public ClockView (Context context)
	  {
		super(context);
	  }

	@Override
	protected void onDraw (Canvas canvas)
	  {
		// The dial radius is 5/12 of the shorter screen side: a 1080 x 2340 screen gives r = 450,
		// strokeWidth 15 and centre (540, 1170).
		int r = 5 * Math.min(screenWidth, screenHeight) / 12;
		int cX = screenWidth / 2;
		int cY = screenHeight / 2;
		float strokeWidth = (float) r / 30f;

		// дуги и риски на циферблате
		fillPaint.setStyle(FILL);
		fillPaint.setAlpha(255);
		fillPaint.setColor(handColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(STROKE);
		strokePaint.setAlpha(255);
		strokePaint.setColor(wg_prdr.adjustColor(0xFF4B63D8, handColor, true));

		// date labels
		numberPaint.setAntiAlias(true);
		numberPaint.setStyle(FILL);
		numberPaint.setAlpha(255);
		numberPaint.setTextSize((float) r/2.5f);
		numberPaint.setColor(wg_prdr.adjustColor(0xFFD93232, handColor, true));
		numberPaint.setTypeface(numberTypeface);

		// hour labels around the dial
		labelPaint.setTypeface(textTypeface);
		labelPaint.setTextSize((float)r/6);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(wg_prdr.adjustColor(0xFF4B63D8, handColor, true));
		labelPaint.setStyle(FILL);
		labelPaint.setAntiAlias(true);
		labelPaint.setSubpixelText(true);
                // Bounds of the first marker character, used to raise it above the hour labels.
                labelPaint.getTextBounds(""+SkyCalc.marker.charAt(0), 0, 1, charBounds);
                

		// Half the gap between arcs, in the degrees that drawArc takes. With r = 450 and
		// strokeWidth 15, atan(1/30) * 60 is about 2.0, so each of the 16 arcs spans 22.5 - 4 =
		// 18.5 degrees, starting 2 degrees past its sector edge.
		float slavicGap = (float) Math.atan(strokeWidth / (float) r) * 60f;
		arcRect.set(cX - r, cY - r, cX + r, cY + r);
		final float labelRadius = 1.05f * (float) r;

			
		clockContainer.setBackgroundColor(handColor);
		for (int i = 0; i < 16; i++) {
			final float startAngle = slavicGap + 360f / 16f * (float) i;
            final float arc = 360f / 16f - slavicGap - slavicGap;
			if (numeralsEnabled) {
			   // Label 16 - i sits at index i, with x following sin and y following -cos of the
			   // angle, so i = 0 draws 16 at the top and i = 1 draws 15 to its right. The hour
			   // hand turns the other way and points at label h for hour h.
			   int label= (16-i);
			   String labelStr;
			   if (digitsEnabled  ) labelStr = String.valueOf(label); else labelStr = SkyCalc.toSlavicNumeral(label);
			   labelPaint.getTextBounds(labelStr, 0, labelStr.length(), textBounds);
			   // Subtracting half the text size centres each label on a point 1.05r from the
			   // centre.
			   float labelX = Math.round((double)cX + labelRadius * Math.sin((float)i * 0.3926991f) - (double)((textBounds.width() / 2f)));
			   float labelY =  Math.round((double)cY - labelRadius * Math.cos((float)i * 0.3926991f) + (double)((textBounds.height() / 2f)));
			   canvas.drawText(labelStr, labelX ,labelY, labelPaint );
			   if ( ! digitsEnabled )
			       canvas.drawText("\u2004"+SkyCalc.marker.charAt(0), labelX + (textBounds.width() / 2f), labelY - 1.2f*charBounds.height(), labelPaint);
			} else canvas.drawArc(arcRect, startAngle, arc, false, strokePaint);
		}

		// Current time of day, shifted to the chosen time zone
		time.setToNow();
		long currentTime = System.currentTimeMillis();
		// Local milliseconds since midnight plus the shift from the device zone to the chosen one.
		// With gmtoff 10800 and timeZoneOffset 5 the shift is +7200000 ms, so the sum can pass a
		// full day or drop below zero.
		float dtime = (currentTime + time.gmtoff * 1000) % (24 * 3600000)+((timeZoneOffset*3600f-(float)time.gmtoff)*1000f);
		float slavicTime = SkyCalc.normalizeHourPrecise((float) dtime / 86400000f, 0f);
		// The integer part is the hour. Its fraction holds the part of the hour, 0 to 143, in
		// thousandths, so dtime runs from 0 to 144: the minute hand makes one turn per hour, and the
		// dot at 0.9r makes one turn per part. Example: part 72 gives minuteFraction 0.5.
		int slavicHour = (int) Math.floor((double) slavicTime);
        float remainder = slavicTime % 1.0f;
		dtime = remainder * 1000f;

		remainder = dtime % 1.0f;
        float partAngle = remainder * (float)Math.PI * 2f;
		float minuteFraction = (float) Math.floor((double) dtime) / 144f;
        float minuteHand = (float) ((double) minuteFraction * Math.PI * 2.0);
		remainder = (float) (Math.floor((double) slavicTime) % 16.0);
		// Within the hour the hour hand advances by minuteHand / 16: hour 5 at part 72 gives (5 *
		// 2π + π) / 16 = 11π/16.
		float hourHand = (float) (((double) remainder * Math.PI * 2.0 + (double) minuteHand) / 16.0);

		// bits of the corners covered by the hour and minute hands
		int sectorMask = 1 << (int)(remainder) / 4 | 1 << (int) (minuteFraction * 4f);

		// Start the ticker and the chime when reaches the appropriate hour
		if (isActive)
		  {
			// While active and not striking, the second half of each hour arms chimeCount with the
			// current hour. Inactivity clears it, so a chime only follows an hour whose second
			// half the clock was showing.
			if (! chimePlaying & minuteFraction > 0.5f ) chimeCount = (int) slavicHour;
		  }
		else chimeCount=0;
		// Strikes at part 0 of the next hour, re-reading the hour so that hour 3 gives 3 plays.
		// chimePlaying keeps the many frames of part 0 from restarting it, and after the last play
		// chimeCount is 0, so it does not fire again.
		if ((chimeCount > 0) & (Math.floor(minuteFraction * 144f) == 0) & chimeEnabled & ! chimePlaying )
		  {
			chimeCount = (int) slavicHour;

			chimePlaying = true;
			rootImage.postDelayed(new Runnable()
			  {
				@Override
				public void run ()
				  {
					tickFlash = true;
					rootImage.postDelayed(new Runnable()
					  {
						@Override
						public void run ()
						  {
							tickFlash = false;
						  }
					  }, 500);
				  }
			  }, startDelay);
			tickPlayer.start();
		  }

		// Draw the two date labels in the first two corners
		// (top left, top right, bottom left, bottom right)
		// that are not covered by the hands.

		if ( dayEnabled && firstLabel != null && secondLabel != null )
		{
		// Each corner label is centred 0.4r from the centre on both axes, e.g. ±180 px for r =
		// 450, by the left/right and top/bottom formulas below.
		float distance = 0.8f * (float) r;
        int pos=0;
        int labelCount=0;
        // Corners are tried top-left, top-right, bottom-left, bottom-right; pos is the sectorMask
        // bit for a hand in that corner's quadrant (quadrant 0 top-left, 1 bottom-left, 2
        // bottom-right, 3 top-right). Hour 5 at part 72 gives quadrants 1 and 2 and mask 0b110, so
        // both bottom corners are skipped and the top two used.
        for(int sectType=0;sectType<4;sectType++)
          {
			switch (sectType)
			  {
				case 0:
                    pos=0b01;
					break;
				case 1:
                    pos=0b1000;
					break;
				case 2:
                    pos=0b10;
					break;
				case 3:
                    pos=0b100;
					break;
			  }

			String screenString;

			// Skips corners covered by a hand and draws at most two labels.
			if ( labelCount >= 2 | (sectorMask & pos) != 0) continue;
			if (labelCount < 1) {
			   screenString = firstLabel;
			} else {
			   screenString = secondLabel;
                   // The second label is drawn larger; the size goes back to r/2.5 at the start of
                   // the next frame.
                   numberPaint.setTextSize((float) r / 2f);
			}
            // firstLabel and secondLabel must be non-empty and no longer than marker here. Both
            // are filled by ClockRedrawTask; until its first pass no label is drawn.
            numberPaint.getTextBounds(screenString, 0, screenString.length(), textBounds);
			numberPaint.getTextBounds("" + SkyCalc.marker.charAt(screenString.length() - 1), 0, 1, charBounds);
            float textXPos,textYPos;
			if ((sectType & 1) == 0)
			  {
				textXPos = (float) cX - ((distance + (float) textBounds.width()) * 0.5f);
			  }
			else
			  {
				textXPos = (float) cX + ((distance - (float) textBounds.width()) * 0.5f);
			  }
			if (sectType < 2)
			{       textYPos=(float) cY - ((distance - (float) textBounds.height()) * 0.5f);
            }
			else
			{
				textYPos=(float) cY + ((distance + (float) textBounds.height()) * 0.5f);
			}
			canvas.drawText(screenString, textXPos, textYPos, numberPaint);
			// The first label gets a marker character, chosen by the label's length, drawn over it
			// and centred on the text's width.
			if (labelCount < 1) 	canvas.drawText(""+SkyCalc.marker.charAt(screenString.length()-1), textXPos-(charBounds.width()-(float)textBounds.width())/2f, textYPos, numberPaint);
            labelCount++;
          }
		} 
		// The part dot at 0.9r turns once per part, starting at the top and moving left as
		// partAngle grows, the same way as the hands.
		float partX = -(float) Math.sin(partAngle) * (float)r * 0.9f;
		float partY = -(float) Math.cos(partAngle) * (float)r * 0.9f;
		canvas.drawCircle(cX + partX, cY + partY, strokeWidth, strokePaint);

		// Середина циферблата ненадолго вспыхивает, когда проигрывается звук часов.
		if (tickFlash)
		{ canvas.drawCircle(cX, cY, strokeWidth * 3, strokePaint); }
		else
		{ canvas.drawCircle(cX, cY, strokeWidth, strokePaint); }
		// The minute hand runs from 0.425r to 0.85r; the hour hand below runs from 0.1r to 0.5r at
		// twice the stroke width, which onDraw resets on the next frame.
		final float minuteX = -(float) Math.sin(minuteHand) * (float)r * 0.85f;
		final float minuteY = -(float) Math.cos(minuteHand) * (float)r * 0.85f;

		strokePaint.setStrokeCap(ROUND);
		canvas.drawLine(cX + minuteX * 0.5f, cY + minuteY * 0.5f, cX + minuteX, cY + minuteY, strokePaint);
		strokePaint.setStrokeWidth(strokeWidth * 2f);
		final float hourX = -(float) Math.sin(hourHand) * (float)r * 0.5f;
		final float hourY = -(float) Math.cos(hourHand) * (float)r * 0.5f;
		canvas.drawLine(cX + hourX * 0.2f, cY + hourY * 0.2f, cX + hourX, cY + hourY, strokePaint);

	  }
  }



  /**
   * Holds the view only through a weak reference and reads only static activity state, so it keeps
   * no reference to the activity itself.
   */
  private static class ClockRedrawTask extends AsyncTask<Integer, Integer, Void>
  {
	/**
	 * Counts down passes until the next label refresh; starting at 0 makes the first pass compute
	 * the labels at once.
	 */
	private int tickCounter = 0;
	private final WeakReference<ClockView> viewRef;
    Time time=new Time();
	private ClockRedrawTask (ClockView clockView)
	  {
		viewRef = new WeakReference<> (clockView);
	  }

	@Override
	protected Void doInBackground (Integer... params)
	  {
		if (viewRef != null)
		{

		  final ClockView clockView = viewRef.get();
		  // Each pass posts an invalidate and sleeps 28 ms; the body runs at least once, and the
		  // loop ends at the first check after isActive is false.
		  do
          {
			clockView.postInvalidate();
			tickCounter--;
			if (tickCounter < 0)
			  {
				// Resetting to 33 recomputes the labels on every 34th pass, about once a second.
				tickCounter = 33;
				time.setToNow();
				long currentTime = System.currentTimeMillis();
				// Julian day number of the local date plus the day fraction in the chosen zone.
				// With gmtoff 10800, timeZoneOffset 5 and local 23:00, dtime is 90000000 ms and
				// the fraction 1.0417, so the date moves to the next day.
				float dtime = (currentTime + time.gmtoff * 1000) % (24 * 3600000) ;
				double julianDay = Time.getJulianDay(currentTime , time.gmtoff);
				dtime += (timeZoneOffset*3600f  - (float) time.gmtoff ) * 1000f;
				julianDay += (double) ( dtime / 86400000f );
				timeState.setJulianDay(julianDay);
				// onDraw reads these two static strings; they stay null, and no date is drawn,
				// until this first runs.
				firstLabel = SkyCalc.toSlavicNumeral(timeState.dayOfMonth);
				secondLabel = (char) (timeState.month + 1169) + "\u0490";

			  }
			SystemClock.sleep(28);
		  } while (isActive);
		}

		return null;
	  }
  }
  
/**
 * Each switch handler flips its flag, restyles its button as onCreate does and saves the value
 * under the key onCreate reads; onDraw uses the new flag on the next frame.
 */
public void onBookvClick(View view)
{
   numeralsEnabled=!numeralsEnabled;
   if (numeralsEnabled) { numeralsButton.setTypeface(textTypeface, Typeface.BOLD); numeralsButton.setTextColor(activeColor); } else { numeralsButton.setTypeface(textTypeface, Typeface.NORMAL); numeralsButton.setTextColor(inactiveColor); };
   saveFlag(numeralsEnabled,"kdar_clb");
}

public void onCipherClick(View view)
{
   digitsEnabled=!digitsEnabled;
   if (digitsEnabled) { digitsButton.setTypeface(textTypeface, Typeface.BOLD); digitsButton.setTextColor(activeColor); } else { digitsButton.setTypeface(textTypeface, Typeface.NORMAL); digitsButton.setTextColor(inactiveColor); };
   saveFlag(digitsEnabled,"kdar_cld");
} 

public void onDayteClick(View view)
{
   dayEnabled=!dayEnabled;
   if (dayEnabled) { dayButton.setTypeface(textTypeface, Typeface.BOLD);dayButton.setTextColor(activeColor); } else { dayButton.setTypeface(textTypeface, Typeface.NORMAL);dayButton.setTextColor(inactiveColor); };
   saveFlag(dayEnabled,"kdar_clm");
}

public void onQoockClick(View view)
{
   chimeEnabled=!chimeEnabled;
   if (chimeEnabled) { chimeButton.setTypeface(textTypeface, Typeface.BOLD);chimeButton.setTextColor(activeColor); } else { chimeButton.setTypeface(textTypeface, Typeface.NORMAL);chimeButton.setTextColor(inactiveColor); };
   saveFlag(chimeEnabled,"kdar_clq");
}

public void onLightClick(View view)
{
    lightEnabled=!lightEnabled;
	// Also applies keep-screen-on at once rather than waiting for onResume.
	if (lightEnabled) { lightButton.setTypeface(textTypeface, Typeface.BOLD); lightButton.setTextColor(activeColor); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } else { lightButton.setTypeface(textTypeface, Typeface.NORMAL); lightButton.setTextColor(inactiveColor); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
	saveFlag(lightEnabled,"kdar_cll");
}

/**
 * apply() updates the in-memory preferences at once and writes them to disk in the background.
 */
private void saveFlag(boolean value, String name){
    SharedPreferences settings = getSharedPreferences("kdar_set",MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(name, value);
    editor.apply();
}

}
