/*
 * Renders one reference page at a time as generated HTML in a WebView, selected by an integer info
 * code that packs a category and an item. For example, 1305 is category 1, item 305, while 21–29,
 * 30, 50 and 999 are categories by themselves. onCreate and onOptionsItemSelected decode the code
 * into category and itemIndex, and renderPage builds the page for that pair. leftClick, rightClick
 * and horizontal flings step the item or category and render again in the same window. Links
 * inside a page are intercepted: they reopen this activity with a new code, open a dialog that
 * edits day events stored in the "kdar_set" preferences, or hand the URL to the system. Static
 * fields share the date, text zoom, scroll target and weak references to the content tables of
 * stacked windows, which the enter and exit animations fade and scale between.
 */
package ru.renmetix.kda;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Обработка информации в разных разделах, выделенных кодом
 */

public class info_window extends AppCompatActivity {

    /**
     * Weak reference to the content table of the topmost info window. onCreate reads it as the
     * table to fade when this window was opened from another info window, then replaces it with
     * its own table. onBackPressed puts prevTableRef back.
     */
    public static WeakReference tableRef;
    /**
     * The tableRef value that was in place before this window replaced it. It is restored on back,
     * so the window underneath becomes the topmost again. Only one level is remembered.
     */
    public static WeakReference prevTableRef;
    /**
     * Vertical scroll position applied once a page has finished loading. -1 means no scroll and is
     * set before following a link. 0 scrolls to the top after navigation inside the window. A
     * saved value restores the position after recreation.
     */
    public static int scrollTarget;
    /**
     * Built by the category-1 page as 10 × second digit sum + first digit sum, so sums 4 and 7
     * give 47. The action_jumps_line1_cD menu item turns it into info code 9047.
     */
    public static int dayCode;
    /**
     * True when windows enter and leave by scaling from a cell of the main board instead of
     * sliding in from the right. Reset to false in each onCreate and then read from the "zoom"
     * extra.
     */
    private static boolean zoomEnabled;
    private static Typeface typeface;

    /**
     * Theme bits read from "kdar_nht_0". Bit value 1 selects the dark theme. Bit value 2, honoured
     * from API 29 on, lets the system night mode decide bit 1.
     */
    private static int themeFlags;

    /**
     * Colors resolved from theme attributes in onCreate. They are used for the toolbar, the page
     * CSS, the event dialog and the WebView background.
     */
    private static int titleColor, textColor, backgroundColor, messageColor, linkColor;

    /**
     * Date shared by all info windows. The category-1 render rewrites its month, year and day in
     * place, and menu items read its weekday, month, phase and year fields to build codes.
     */
    public static SkyCalc.SlavicDate currentDate;
    /**
     * Working copy of currentDate that day-by-day navigation moves forward and back. renderPage
     * then writes the chosen day into currentDate through the item code.
     */
    private static SkyCalc.SlavicDate selectedDate = new SkyCalc.SlavicDate();
    /**
     * Text zoom factor persisted under "kdar_zoo_0". It is multiplied by 100 for the WebView text
     * zoom, and the pinch handler keeps it between 0.25 and 8.
     */
    public static float textZoom = 1.0f;

    TableLayout contentTable;
    private WebView webView;
    private EditText eventInput;
    /**
     * Full code of the page on screen, such as 1305 or 23. It is saved in the instance state and
     * rebuilt by navigation.
     */
    private int infoCode;
    /**
     * Category decoded from infoCode. Codes above 99 are divided by 1000, except 999, which stays
     * as it is.
     */
    private int category;
    /**
     * Item within the category: infoCode minus category × 1000, for categories below 20 and for
     * 40. For category 1 it is month (1-based) × 100 + day.
     */
    private int itemIndex;
    private float latitude, longitude, utcOffset;
    private String locationName;
    /**
     * For category 1, the julian day minus the day of month; renderPage adds the item's day back.
     * For example, item 305 with extra jday J stores J − 5.
     */
    private double julianDay;
    private int widgetId;
    private ScaleGestureDetector scaleDetector;
    /**
     * Scale factor of the running pinch, relative to textZoom. It is reset to 1 when the gesture
     * ends.
     */
    private float pinchScale;
    /**
     * Time of day at the chosen location, computed by the category-1 page. Its integer part picks
     * the hour text and the "i2" link.
     */
    float currentTime;
    /**
     * Set when Enter saves an event, so further key-down events on the same dialog do not save it
     * a second time.
     */
    private boolean inputSubmitted;
    private AlertDialog eventDialog;
    private ZoomAnimation zoomAnim;
    private SlideAnimation slideInAnim;
    private Animation activeAnim, fadeAnim;
    private TableLayout previousTable, incomingTable;
    /**
     * Board cell used as the zoom pivot: column = animIndex % 9, row = animIndex / 9. The default
     * 22 is column 4, row 2.
     */
    private int animIndex;
    private GestureDetector gestureDetector;
    /**
     * Marks that back has been pressed, so a second back press starts no second exit animation.
     */
    private boolean finishing, resumePending;
    private TextView titleView, subtitleView;
    private TableRow navRow;
    private ImageButton prevButton;
    private ImageButton nextButton;
    /**
     * Minimum horizontal fling speed in pixels per second. It is replaced by three times the
     * content table width whenever window focus or configuration changes.
     */
    private int flingThreshold = 500;

    @Override
    public void onBackPressed() {
        Kld_activity.restartRender();
        // Holds how far the entry animation got, from 0 to 1, or -1 when there is no entry
        // animation to reverse.
        float anim;
        if (zoomAnim != null) {
            // Only an entering zoom, one that scales up to 1, is reversed. Its last recorded
            // progress tells how large the table is right now.
            anim = zoomAnim.getToX() == 1 ? zoomAnim.getProgress() : -1;
        } else if (slideInAnim != null && slideInAnim.getToXValue() == 0) {
            anim = slideInAnim.getProgress();
        } else {
            anim = -1;
        }
        // The exit animation starts from the point the entry reached, so a back press during entry
        // reverses smoothly instead of jumping. Within this method, finish() is reached only from
        // the exit animation's end listener.
        if (anim >= 0 && !finishing) {
            if (zoomEnabled) {
                // Maps progress onto the current scale of the entering zoom, which runs from 0.08
                // to 1: progress 0.5 gives 0.54, and the table then shrinks to 0.08. For animIndex
                // 22 the pivot is boardX + boardWidth × (4 × 0.12 + 0.02) = boardX + 0.5 ×
                // boardWidth, and boardY + 0.35 × boardHeight.
                anim = 0.92f * anim + 0.08f;
                activeAnim =
                        new ZoomAnimation(anim, 0.08f, anim, 0.08f,
                                Kld_activity.boardX +
                                        Kld_activity.boardWidth * ((animIndex % 9) * 0.12f + 0.02f),
                                Kld_activity.boardY +
                                        Kld_activity.boardHeight * ((animIndex / 9) * 0.175f));
            } else {
                // The slide-in moved from 1.0 to 0.0 of the parent width, so after progress p the
                // table sits at 1 − p. The exit slides from there back to 1.0, accelerating.
                activeAnim = new SlideAnimation(Animation.RELATIVE_TO_PARENT, 1 - anim,
                        Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
                activeAnim.setInterpolator(new AccelerateInterpolator());
            }
            // Fill-after keeps the table at its final, off-screen or tiny state between the end of
            // the animation and the closing of the window, instead of snapping back.
            activeAnim.setFillAfter(true);
            activeAnim.setDuration(550);
            activeAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Makes the main activity's table visible again; onCreate may have hidden it
                    // behind this window.
                    if (previousTable != null) {
                        previousTable.setAlpha(1.0f);
                    }
                    finish();
                    // Zero transitions, so the system adds no second animation on top of the
                    // custom one.
                    overridePendingTransition(0, 0);
                }
            });

            // The window underneath fades back in from the opacity that matches the reverse
            // progress, over the same 550 ms as the exit.
            if (incomingTable != null) {
                fadeAnim = new AlphaAnimation(1 - anim, 1.0f);
                fadeAnim.setDuration(550);
                fadeAnim.setFillAfter(false);
                fadeAnim.setInterpolator(new AccelerateInterpolator());
                fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        View parent = (View) incomingTable.getParent();
                        if (parent != null && parent.getId() == R.id.vp_pager) {
                            // After the fade, the pager background goes back to fully transparent
                            // ARGB 00000000, undoing the opaque black set below.
                            parent.setBackgroundColor(Color.parseColor("#00000000"));
                        }
                    }
                });
                incomingTable.setAlpha(1.0f);
                View parent = (View) incomingTable.getParent();
                if (parent != null && parent.getId() == R.id.vp_pager) {
                    // Opaque black behind the pager while its table fades, so nothing shows
                    // through the half-transparent table.
                    parent.setBackgroundColor(Color.parseColor("#FF000000"));
                }
                incomingTable.startAnimation(fadeAnim);
            }
            contentTable.startAnimation(activeAnim);
        }
        // Runs even when no animation was started. The previous table reference becomes the
        // topmost again.
        finishing = true;
        tableRef = prevTableRef;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reuses the focus handler to recompute flingThreshold from the table width after rotation
        // or resize.
        onWindowFocusChanged(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, because the theme has to be chosen before the
        // activity builds anything from it.
        Bundle extras = this.getIntent().getExtras();
        infoCode = 0;
        itemIndex = 0;
        julianDay = 0;
        pinchScale = 1f;
        finishing = false;
        resumePending = false;

        // The first info window in the process seeds the shared date from the main activity's
        // today.
        if (info_window.currentDate == null) {
            info_window.currentDate = Kld_activity.getToday();
        }

        widgetId = 0;

        SharedPreferences prefs = getSharedPreferences("kdar_set",
                MODE_PRIVATE);
        textZoom = prefs.getFloat("kdar_zoo_0", textZoom);
        themeFlags = prefs.getInt("kdar_nht_0", 0);
        // Определение ночного режима
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                (themeFlags & 2) > 0) {
            // With system-follow on, night-mode "no" keeps only bit value 2, which clears the dark
            // bit, and "yes" sets the dark bit. Any other mode leaves the stored bits.
            switch (getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    themeFlags = themeFlags & 2;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    themeFlags = themeFlags | 1;
                    break;
            }
        }
        // Runs before super.onCreate and setContentView, so the attributes resolved below and the
        // inflated views use this theme.
        setTheme((themeFlags & 1) > 0 ? R.style.AppTheme_Dark : R.style.AppTheme);
        zoomEnabled = false;
        TypedValue colorAttr = new TypedValue();
        Resources.Theme theme = this.getTheme();
        theme.resolveAttribute(R.attr.bar_background, colorAttr, true);
        // colorAttr is reused for every attribute, so each value is copied out before the next
        // resolve overwrites it.
        int infoHeaderColor = colorAttr.data;
        theme.resolveAttribute(R.attr.bar_title_color, colorAttr, true);
        titleColor = colorAttr.data;
        theme.resolveAttribute(R.attr.text_color, colorAttr, true);
        textColor = colorAttr.data;
        theme.resolveAttribute(R.attr.alert_text_color, colorAttr, true);
        messageColor = colorAttr.data;
        theme.resolveAttribute(R.attr.link_color, colorAttr, true);
        linkColor = colorAttr.data;
        theme.resolveAttribute(R.attr.info_back_color, colorAttr, true);
        backgroundColor = colorAttr.data;

        // Default pivot cell used when the intent carries no "anim" extra.
        animIndex = 22;
        boolean exiting, fromParent;
        if (extras != null) {
            infoCode = extras.getInt("info", 0);
            latitude = extras.getFloat("lat", 0);
            longitude = extras.getFloat("lon", 0);
            locationName = extras.getString("loc", "Лукоморье");
            utcOffset = extras.getFloat("zon", 0);
            julianDay = extras.getDouble("jday", 0);
            exiting = extras.getBoolean("exit", false);
            zoomEnabled = extras.getBoolean("zoom", false);
            // "from" true means the window was opened from the main activity. Links inside an info
            // window pass false, so the fade targets the previous info window instead.
            fromParent = extras.getBoolean("from", true);
            animIndex = extras.getInt("anim", animIndex);
            widgetId = extras.getInt("appWidgetId", 0);
        } else {
            exiting = false;
            fromParent = true;
        }
        incomingTable = null;
        // Read before tableRef is replaced below. When this window was opened from another info
        // window, this is that window's table.
        incomingTable = (TableLayout) (fromParent ? Kld_activity.contentRef : tableRef).get();
        super.onCreate(savedInstanceState);

        // After recreation, the saved code, day and scroll position take precedence over the
        // intent extras.
        if (savedInstanceState != null) {
            infoCode = savedInstanceState.getInt("info", infoCode);
            julianDay = savedInstanceState.getDouble("jday", julianDay);
            scrollTarget = savedInstanceState.getInt("scroll", 0);
        }

        // Decoding examples: 1305 gives category 1, item 305; 17532 gives category 17, item 532;
        // 23 gives category 23 with item 0; 999 stays 999.
        category = infoCode;
        if (category > 99 && category != 999) {
            category /= 1000;
        }
        if (category < 20 || category == 40) {
            itemIndex = infoCode - category * 1000;
        }
        if (category == 1) {
            // Subtracts the day of month (item % 100), so item 305 gives julianDay − 5. This
            // matches the convention of the julianDay field.
            julianDay = julianDay - itemIndex + ((int) Math.floor(itemIndex / 100.0f)) * 100;
        }

        // Day navigation works on this copy; see selectedDate.
        selectedDate = new SkyCalc.SlavicDate(currentDate.dayOfMonth, currentDate.month,
                currentDate.year);

        setContentView(R.layout.info_layout);
        // Transparent window background, so the table underneath shows through during the enter
        // animation.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        navRow = findViewById(R.id.nav);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        webView = findViewById(R.id.myWebView);

        contentTable = findViewById(R.id.woodenData);
        // Makes this window's table the topmost one, while keeping the previous reference for
        // onBackPressed.
        prevTableRef = tableRef;
        tableRef = new WeakReference(contentTable);
        previousTable = null;
        // The main activity's table. It is hidden during entry when it is not the fading table,
        // and restored on exit.
        previousTable = (TableLayout) Kld_activity.contentRef.get();

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back_btn);
        toolbar.setTitleTextColor(titleColor);
        toolbar.setBackgroundColor(infoHeaderColor);
        toolbar.setPopupTheme(R.style.c_popup_menu_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
        }
        TypedValue tv = new TypedValue();
        int actionBarHeight;
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        // Keeps the layout height as a fallback for when the theme has no actionBarSize.
        actionBarHeight = lp.height;
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            lp.height =
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                            getResources().getDisplayMetrics());
            toolbar.setLayoutParams(lp);
        }
        // The arrow buttons take the toolbar height. Both buttons share the same params object.
        lp = prevButton.getLayoutParams();
        lp.height = actionBarHeight;
        prevButton.setLayoutParams(lp);
        nextButton.setLayoutParams(lp);

        zoomAnim = null;
        slideInAnim = null;
        // Only one of the two entry animations is created. onBackPressed checks which one is
        // non-null to decide how to reverse.
        if (zoomEnabled) {
            zoomAnim =
                    new ZoomAnimation(0.08f, 1.0f, 0.08f, 1.0f,
                            Kld_activity.boardX +
                                    Kld_activity.boardWidth *
                                            ((animIndex % 9) * 0.12f + 0.02f),
                            Kld_activity.boardY + Kld_activity.boardHeight * ((animIndex / 9) * 0.175f)
                    );
            zoomAnim.setDuration(550);
            zoomAnim.setFillAfter(false);
            zoomAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Redraws the WebView after the scale ends, so its content is repainted at
                    // full size.
                    webView.postInvalidate();
                }
            });
        } else {
            slideInAnim =
                    new SlideAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 0.0f);
            slideInAnim.setDuration(550);
            slideInAnim.setFillAfter(false);
            slideInAnim.setInterpolator(new DecelerateInterpolator());
        }
        // "exit" true, set by the reset-to-today restart, skips the fade-out of the window
        // underneath.
        if (incomingTable != null && !exiting) {
            // The table underneath fades from opaque to transparent while this window enters.
            fadeAnim = new AlphaAnimation(1.0f, 0.0f);
            fadeAnim.setDuration(550);
            fadeAnim.setFillAfter(false);
            fadeAnim.setInterpolator(new DecelerateInterpolator());

            incomingTable.setAlpha(1.0f);
            if (previousTable != null & previousTable != incomingTable) {
                // When another info window's table is the one fading, the main activity's table is
                // hidden, so only one table shows behind this window.
                previousTable.setAlpha(0.0f);
            }
            View parent = (View) incomingTable.getParent();
            if (parent != null && parent.getId() == R.id.vp_pager) {
                parent.setBackgroundColor(Color.parseColor("#FF000000"));
            }
            incomingTable.startAnimation(fadeAnim);
        }
        // contentTable animates in either from the board cell or from the right edge of the
        // parent.
        contentTable.startAnimation(zoomEnabled ? zoomAnim : slideInAnim);
        // Every link is intercepted and true is returned, so the WebView never navigates by
        // itself. The URL host encodes the action.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Ссылки вида http://iN..., где N — раздел, и http://d... — праздник
                String host = Uri.parse(url).getHost();
                // sc is the first character of the host and subc the second. Both stay empty for a
                // URL without a host, which then falls to the default branch.
                String sc = "", subc = "";
                if (host != null) {
                    sc = host.length() > 0 ? host.substring(0, 1) : "";
                    subc = host.length() > 1 ? host.substring(1, 2) : "";
                }
                Intent intent = new Intent(view.getContext(), info_window.class);
                int number = 0;
                // "d" hosts carry a holiday key. "d305" gives 305 + 40000 = 40305, which opens
                // category 40, item 305. An unparsable number leaves 40000.
                if (sc.equals("d")) {
                    try {
                        number = Integer.parseInt(host.substring(1));
                    } catch (NumberFormatException e) {
                    }
                    number += 40000;
                    intent.putExtra("info", number);
                } else {
                    switch (subc) {
                        case "0":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            // "i0" hosts carry a date key and a slot: "i03054" parses to 3054,
                            // which opens the dialog for date key 305, slot 4. No new window is
                            // started.
                            showEventDialog(info_window.this, number / 10, number % 10);
                            intent = null;
                            break;
                        case "1":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            // The digit after "i" selects the category: "i1" … "i8" add 2000 …
                            // 9000 and "i9" adds 10000. So "i13" opens code 2003, and "i97532"
                            // opens 17532, which decodes to category 17.
                            number += 2000;
                            intent.putExtra("info", number);
                            break;
                        case "2":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 3000;
                            intent.putExtra("info", number);
                            break;
                        case "3":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 4000;
                            intent.putExtra("info", number);
                            break;
                        case "4":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 5000;
                            intent.putExtra("info", number);
                            break;
                        case "5":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 6000;
                            intent.putExtra("info", number);
                            break;
                        case "6":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 7000;
                            intent.putExtra("info", number);
                            break;
                        case "7":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 8000;
                            intent.putExtra("info", number);
                            break;
                        case "8":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 9000;
                            intent.putExtra("info", number);
                            break;
                        case "9":
                            try {
                                number = Integer.parseInt(host.substring(2));
                            } catch (NumberFormatException e) {
                            }
                            number += 10000;
                            intent.putExtra("info", number);
                            break;
                        case "l":
                            // External links are handed to whatever app can view the URL.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            break;
                        // An unknown host still starts a new info window, but with no "info"
                        // extra, so it decodes to category 0.
                        default:
                            break;
                    }
                }
                if (intent != null) {
                    // Location, day and widget extras travel with each new info window. "from"
                    // false makes the new window fade this window's table.
                    if (!subc.equals("t") && !subc.equals("0")) {
                        intent.putExtra("lat", latitude);
                        intent.putExtra("lon", longitude);
                        intent.putExtra("loc", locationName);
                        intent.putExtra("zon", utcOffset);
                        intent.putExtra("jday", julianDay);
                        intent.putExtra("from", false);
                        intent.putExtra("appWidgetId", widgetId);
                    }
                    invalidateOptionsMenu();
                    // The new window starts without an automatic scroll; see scrollTarget.
                    scrollTarget = -1;
                    info_window.this.startActivity(intent);
                    // Suppresses the system transition, because the new window runs its own enter
                    // animation.
                    overridePendingTransition(0, 0);
                }
                return true;
            }

        });
        // Scrolling waits until the page reports 100 percent progress; scrollWebView then waits a
        // further 300 ms.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (view.getProgress() == 100) {
                    int target = scrollTarget;
                    if (target >= 0) scrollWebView(target);
                }
            }
        });
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // setSupportZoom(false) turns off page zoom in the WebView. Size changes come only from
        // the pinch handler below, which changes the text zoom.
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        gestureDetector = new GestureDetector(new SwipeListener());
        scaleDetector =
                new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
                    private float minScale;
                    private float maxScale;
                    boolean busy = false;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // These limits keep textZoom × pinch within 0.25–8. With textZoom 2, the
                        // pinch factor may range from 0.125 to 4.
                        minScale = 0.25f / textZoom;
                        maxScale = 8.0f / textZoom;
                        busy = false;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Because onScale returns false, the detector keeps accumulating, so this
                        // factor is relative to the start of the gesture rather than to the
                        // previous event.
                        pinchScale = detector.getScaleFactor();
                        if (pinchScale < minScale) pinchScale = minScale;
                        if (pinchScale > maxScale) pinchScale = maxScale;
                        // Throttles WebView relayout to at most one text-zoom change per 200 ms.
                        // The clamped factor is still stored for onScaleEnd.
                        if (busy) return false;
                        busy = true;
                        webView.getSettings().setTextZoom((int) (textZoom * pinchScale * 100.0f));
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                            }
                        }, 200);
                        return false;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Commits the final factor: textZoom 1.5 and pinch 2 give 3.0. The stored
                        // zoom is then clamped to 0.25–8.
                        webView.getSettings().setTextZoom((int) (textZoom * 100.0f * pinchScale));
                        textZoom *= pinchScale;
                        pinchScale = 1.0f;
                        if (textZoom < 0.25f) {
                            textZoom = 0.25f;
                        }
                        if (textZoom > 8.0f) {
                            textZoom = 8.0f;
                        }
                    }
                });
        // Both detectors see every touch. Returning false lets the WebView still scroll and follow
        // links.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                gestureDetector.onTouchEvent(ev);
                scaleDetector.onTouchEvent(ev);
                return false;
            }
        });

        // Kept in a static, so the event dialog and the menu titles can reuse the same face.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        if (Kld_activity.useCustomFont) {
            // Шрифт заголовка toolbar'а
            for (int j = 0; j < toolbar.getChildCount(); j++) {
                View v = toolbar.getChildAt(j);
                if (v instanceof TextView) {
                    TextView titleText = ((TextView) v);
                    if (titleText.getText().equals(toolbar.getTitle())) {
                        titleText.setTypeface(
                                Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf"));
                        j = toolbar.getChildCount();
                    }
                }
            }
            titleView.setTypeface(typeface);
            subtitleView.setTypeface(typeface);
        }

        // Draws the first page. The menu is built afterwards by onCreateOptionsMenu from the same
        // category.
        renderPage(this, category, itemIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        // The menu depends on the category. Categories 1, 30, 50 and 999 use the list menu, 21–29
        // the section menu, and 2–19 the info menu. Categories 0, 20 and 40 get no menu.
        switch (category) {
            case 1:
            case 30:
            case 50:
            case 999:
                menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.info_menu_lists, menu);
                break;
            default:
                if (category > 20 && category < 30) {
                    menuInflater = getMenuInflater();
                    menuInflater.inflate(R.menu.info_menu_sections, menu);
                } else {
                    if (category > 1 && category < 20) {
                        menuInflater = getMenuInflater();
                        menuInflater.inflate(R.menu.info_menu, menu);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is not a case in the switch below. After starting the exit animation, it also falls
        // through to the default branch.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        switch (id) {
            case R.id.action_change_city: {
                // Opens wg_config with this widget id on top of the current window, which stays
                // open.
                Intent intent = new Intent(this, wg_config.class);
                intent.putExtra("appWidgetId", widgetId);
                intent.putExtra("from", false);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.time_fadein_now, R.anim.time_fadeout_now);
            }
            return true;
            case R.id.action_clocks: {
                Intent intent = new Intent(this, Clock_Activity.class);
                intent.putExtra("appWidgetId", widgetId);
                intent.putExtra("from", false);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.time_fadein_now, R.anim.time_fadeout_now);
            }
            return true;
            case R.id.action_reset_to_today: {
                // Возврат к сегодняшнему дню с перезапуском окна
                activeAnim = zoomEnabled
                        ? new ZoomAnimation(1.0f, 0.08f, 1.0f, 0.08f,
                        Kld_activity.boardX +
                                Kld_activity.boardWidth * ((animIndex % 9) * 0.12f + 0.02f),
                        Kld_activity.boardY +
                                Kld_activity.boardHeight * ((animIndex / 9) * 0.175f))
                        : new SlideAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
                // Fill-after keeps the table hidden until the restarted window replaces it.
                activeAnim.setFillAfter(true);
                activeAnim.setDuration(550);
                activeAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Recomputes today, points the intent at today's day page and restarts
                        // this activity, instead of rendering in place.
                        Kld_activity.updateToday();
                        currentDate = Kld_activity.getToday();
                        double nowJd = SkyCalc.currentJulianDay(0.0f);
                        SkyCalc.SlavicDate nowDate = new SkyCalc.SlavicDate();
                        nowDate.setJulianDay(nowJd);
                        // For example, day 5 of month index 2 gives item 305 and info code 1305.
                        itemIndex = currentDate.dayOfMonth + (currentDate.month + 1) * 100;
                        infoCode = itemIndex + 1000;
                        category = 1;
                        // Same convention as the julianDay field: today's julian day, shifted by
                        // the gap between currentDate and the date built from it, minus the day of
                        // month. The "jday" extra below adds the day back, and onCreate subtracts
                        // it again.
                        julianDay = nowJd + currentDate.julianDay(false) - nowDate.julianDay(false)
                                - currentDate.dayOfMonth;
                        scrollTarget = 0;
                        if (previousTable != null) {
                            previousTable.setAlpha(0.3f);
                        }
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.removeExtra("info");
                        intent.putExtra("info",
                                currentDate.dayOfMonth + 1000 + (currentDate.month + 1) * 100);
                        intent.removeExtra("jday");
                        intent.putExtra("jday", julianDay + currentDate.dayOfMonth);
                        // "exit" true stops the restarted window from fading the table underneath.
                        intent.putExtra("exit", true);
                        intent.removeExtra("anim");
                        intent.removeExtra("mina");
                        // Today's cell in a nine-column grid. Day 12 with weekday 3 gives 3 + (12
                        // − 3 + 7) / 9 × 9 = 3 + 9 = 12, which is column 3, row 1.
                        animIndex = currentDate.weekday
                                + (currentDate.dayOfMonth - currentDate.weekday + 7) / 9 * 9;
                        intent.putExtra("anim", animIndex);
                        // Hides this table and shows the main one again right before the restart.
                        contentTable.setAlpha(0.0f);
                        if (previousTable != null) {
                            previousTable.setAlpha(1.0f);
                        }
                        // finish runs before startActivity, so the old and new windows do not
                        // stack.
                        finish();
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });
                contentTable.startAnimation(activeAnim);
                overridePendingTransition(0, 0);
            }
            return true;
            // From here on, each item only sets infoCode. The shared tail below decodes it and
            // renders in this same window.
            case R.id.action_day_info:
                currentDate = Kld_activity.getToday();
                selectedDate = new SkyCalc.SlavicDate(currentDate.dayOfMonth, currentDate.month,
                        currentDate.year);
                // For example, month index 2 and day 5 give 1305.
                infoCode = currentDate.dayOfMonth + 1000 + 100 * (currentDate.month + 1);
                break;
            case R.id.action_juliancalendar_window_k:
                // Month index 0–8 becomes 6001–6009, which is category 6, items 1–9.
                infoCode = 6001 + currentDate.month;
                break;
            case R.id.action_waxingmoon_window:
                // phaseIndex is 0-based while items start at 1, so phaseIndex 0 gives 5001.
                infoCode = 5001 + currentDate.phaseIndex;
                break;
            case R.id.action_waxingmoon_window_wa:
                infoCode = 4001 + currentDate.phaseIndex;
                break;
            case R.id.action_juliancalendar_window:
                infoCode = 2001 + currentDate.weekday;
                break;
            case R.id.action_jumps_line3:
                // The category-7 item is the cycle year itself.
                infoCode = 7000 + currentDate.cycleYear;
                break;
            case R.id.action_jumps_line6:
                // 10000 + year. Years from 1000 upward land in categories 11–19; year 7532 gives
                // 17532.
                infoCode = 10000 + currentDate.year;
                break;
            case R.id.action_jumps_line5d:
                infoCode = 8000 + Kld_activity.lookupDayMark(getApplicationContext(),
                        currentDate.dayOfMonth, currentDate.month + 1);
                break;
            case R.id.action_sunmoon_window: {
                Time time = new Time();
                time.setToNow();
                // Hour index at the location. Local milliseconds since midnight are shifted by the
                // location offset minus the device offset and taken as a fraction of a day. That
                // fraction goes through SkyCalc.normalizeHour and is floored. Adding 3000 gives a
                // category-3 code.
                infoCode = 3000 + ((int) Math.floor(
                        SkyCalc.normalizeHour(((time.toMillis(true) + 1000l * time.gmtoff) %
                                (1000l * 24 * 3600) + (utcOffset * 3600 - time.gmtoff) * 1000.0f) /
                                (24 * 3600 * 1000.0f), 0.0f)));
            }
            break;
            case R.id.action_jumps_line1_cD:
                // Uses dayCode from the most recent category-1 render.
                infoCode = 9000 + dayCode;
                break;
            case R.id.action_sunmoon_window_al:
                // Codes below 100 are categories by themselves: 50 is the event list, 30 the
                // holiday list and 21–29 the sections.
                infoCode = 50;
                break;
            case R.id.action_sunmoon_window_az:
                infoCode = 30;
                break;
            case R.id.action_sunmoon_window_sunrise:
                infoCode = 21;
                break;
            case R.id.action_sunmoon_window_sunset:
                infoCode = 22;
                break;
            case R.id.action_sunmoon_window_daytime:
                infoCode = 23;
                break;
            case R.id.action_sunmoon_window_dawncivil:
                infoCode = 24;
                break;
            case R.id.action_sunmoon_window_duskcivil:
                infoCode = 25;
                break;
            case R.id.action_sunmoon_window_altazimuthsun:
                infoCode = 26;
                break;
            case R.id.action_sunmoon_window_sunriseequatorial:
                infoCode = 27;
                break;
            case R.id.action_sunmoon_window_altazimuthmoon:
                infoCode = 28;
                break;
            case R.id.action_sunmoon_window_moonriseequatorial:
                infoCode = 29;
                break;
            case R.id.action_settings_k:
                // 999 is excluded from the divide-by-1000 step and stays its own category.
                infoCode = 999;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        itemIndex = 0;

        category = infoCode;
        if (category > 99 && category != 999) {
            category /= 1000;
        }
        // Unlike in onCreate, category 40 is not decoded here; no menu item sets a 4xxxx code.
        if (category < 20) {
            itemIndex = infoCode - category * 1000;
        }
        if (category == 1) {
            // Today's julian day, shifted by the gap between currentDate and todayDate, then
            // reduced by the day of month to follow the julianDay convention.
            double jd = SkyCalc.currentJulianDay(0.0f) + currentDate.julianDay(false)
                    - Kld_activity.todayDate.julianDay(false);
            julianDay = jd - itemIndex + ((int) Math.floor(itemIndex / 100.0f)) * 100;
        }

        // The menu depends on the category, so it is rebuilt.
        invalidateOptionsMenu();
        scrollTarget = 0;
        renderPage(this, category, itemIndex);
        return true;
    }

    /**
     * Builds the title, subtitle and HTML body for one category and item, then loads them into the
     * WebView. Each case fills some of htmlString, titleId, name, additionalTitleId and subTitle.
     * After the switch, the title string goes in front of name and the additional text is appended
     * to the body; categories 21–29 append their numbered resource list. Text comes from string
     * resources looked up by composed names, and a missing resource (id 0) leaves its part out.
     * When the body stays empty, nothing is loaded and the previous page remains.
     */
    private void renderPage(Context context, int category, int code) {
        String htmlString = "";
        int titleId = 0, additionalTitleId = 0;
        String subTitle = "", name = "", zap = "";

        // The list and about pages have no neighbours, so both arrows are dimmed and disabled.
        // This also blocks flings, which check isEnabled.
        switch (category) {
            case 30:
            case 50:
            case 999:
                prevButton.setImageResource(R.drawable.arrow_left_off);
                nextButton.setImageResource(R.drawable.arrow_right_off);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                break;
            default:
                prevButton.setImageResource(R.drawable.arrow_left);
                nextButton.setImageResource(R.drawable.arrow_right);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                break;
        }

        switch (category) {
            case 0:
                name = "?";
                break;
            case 40: {
                // code is month × 100 + day, so 305 gives month 3, day 5. Days above 41 are shown
                // as 0.
                int calMonth = code / 100;
                int calDay = code - calMonth * 100;
                if (calDay > 41) {
                    calDay = 0;
                }
                int hi = context.getResources().getIdentifier("h" + code, "string",
                        context.getPackageName());
                int di = context.getResources().getIdentifier("d" + code, "string",
                        context.getPackageName());
                String dd = di != 0 ? context.getString(di) : "";
                // The holiday line is bold only when its "d" marker string is non-empty and
                // entirely upper case in the current locale.
                boolean upper = !dd.isEmpty()
                        && dd.equals(dd.toUpperCase(context.getResources().getConfiguration().locale));
                String head = "<div style=\"min-width: 100px; width: 100%;\"><div style=\"text-align:justify;\">";
                if (hi != 0) {
                    String holiday = context.getString(hi);
                    htmlString = head + "<div style=\"text-align:center;\">"
                            + (upper ? "<b>" + holiday + "</b>" : holiday)
                            + "<br><br clear=\"all\" /><hr style=\"border-width:0.1em;\" /></div>";
                } else {
                    htmlString = head;
                }
                titleId = context.getResources().getIdentifier("Sorok" + calMonth, "string",
                        context.getPackageName());
                name = " " + calDay + "-\u0435";
                additionalTitleId = context.getResources().getIdentifier("od" + code, "string",
                        context.getPackageName());
            }
            break;
            case 30: {
                StringBuilder content = new StringBuilder(
                        "<table border=\"0\" width=\"100%\">");
                boolean hasMark;
                String code1;
                int j;
                // Scans months 1–9 and days 1–41, building keys such as "305", and lists each day
                // that has an "h" string. A rule separates the months, except after the last one.
                for (int i = 1; i < 10; i++) {
                    for (j = 1; j < 42; j++) {
                        code1 = i + String.format("%02d", j);
                        String dd = context.getResources().getIdentifier("d" + code1, "string",
                                context.getPackageName()) != 0 ?
                                context.getString(
                                        context.getResources().getIdentifier("d" + code1,
                                                "string", context.getPackageName())) : "";

                        int hd = context.getResources().getIdentifier("h" + code1, "string",
                                context.getPackageName());
                        // hasMark requires one non-digit, optionally followed by one digit. Bold
                        // needs both this shape and all upper case.
                        hasMark = dd.matches("\\D\\d?");
                        if (hd != 0) {
                            boolean upper = dd.toUpperCase(context.getResources()
                                    .getConfiguration().locale).equals(dd) & hasMark;
                            content.append("<tr><td width=\"1%\">").append(i)
                                    .append("\u00bb").append(j).append(":&nbsp;</td><td>");
                            int oi = context.getResources().getIdentifier("od" + code1, "string",
                                    context.getPackageName());
                            // A "d" link, which opens category 40, is added only when the day has
                            // an "od" description.
                            if (oi != 0) {
                                content.append("<a href=\"").
                                        append("http://").
                                        append("d").append(code1).append("\">");
                            }
                            if (upper) content.append("<b>");
                            content.append(context.getString(hd));
                            if (upper) content.append("</b>");
                            if (oi != 0) {
                                content.append("</a>");
                            }
                            content.append("</td></tr>");
                        }
                    }
                    if (i < 9) {
                        content.append(
                                "<tr><td colspan=\"2\">")
                                .append("<hr style=\"border-width:0.1em;\" />")
                                .append("</td></tr>");
                    }
                }
                content.append("</table>");
                htmlString = content.toString();
                titleId = context.getResources().getIdentifier("action_holidays", "string",
                        context.getPackageName());
            }
            break;
            case 1: {
                // code is month (1-based) × 100 + day. The shared date takes month index code /
                // 100 − 1 and day code % 100.
                int calMonth = code / 100;
                int newMonth = calMonth - 1;
                int monthShift = newMonth - currentDate.month;
                currentDate.month = newMonth;
                // The year changes only for a month jump of 8 or more. Going from index 8 to 0,
                // the shift −8 gives −1 and the year increases by one; going from 0 to 8, it
                // decreases by one.
                currentDate.year -= Integer.signum(monthShift / 8);
                currentDate.dayOfMonth = code % 100;
                double jd = currentDate.julianDay(false);
                currentDate.setJulianDay(jd);

                // Перевод юлианского дня в календарную дату
                int alpha = 0;
                // The century correction is applied only from julian day 2421639.0 onward. Earlier
                // days convert without it.
                if (jd >= 2421639.0) {
                    alpha = (int) Math.floor((jd - 1867216.25) / 36524.25);
                    alpha = alpha - alpha / 4 + 1;
                }
                int b = (int) jd + alpha + 1524;
                int c = (int) Math.floor((b - 122.1) / 365.25);
                int d = b - (int) Math.floor(c * 365.25);
                int e = (int) Math.floor(d / 30.6001);
                int day = d - (int) Math.floor(e * 30.6001);
                // For example, e = 14 gives month (12 % 12) + 1 = 1 and adds one to the year
                // through e / 14.
                int month = (e - 2) % 12 + 1;
                int year = c - 4716 + e / 14;
                int firstDigit, secondDigit;
                // Years below 1 are lowered by one before summing, so 0 becomes −1.
                firstDigit = SkyCalc.digitSum(day, month, year < 1 ? year - 1 : year);
                secondDigit = SkyCalc.digitSum(currentDate.dayOfMonth,
                        currentDate.month + 1,
                        currentDate.year);
                Time tNow = new Time();
                tNow.setToNow();
                // utchour is passed to the rise/set search. currentHour is utchour minus the
                // device's own offset in hours and is used to place the found times.
                float utchour = utcOffset + 6.0f;
                float currentHour =
                        utchour - tNow.gmtoff / 3600.0f;

                // Adds the day back onto the julianDay field: code 305 with a stored J − 5 gives
                // J.
                double dayJd = (code - calMonth * 100) + julianDay;

                // Rise and set pairs for the three kinds 0, 1 and 2. A negative component means no
                // event and prints noRiseSetText.
                PointF moonRiseSet = SkyCalc.findRiseSet(0, latitude, longitude, dayJd, utchour);
                PointF sunRiseSet = SkyCalc.findRiseSet(1, latitude, longitude, dayJd, utchour);
                PointF dawnDuskRiseSet = SkyCalc.findRiseSet(2, latitude, longitude, dayJd, utchour);
                String sun, moon;

                // For example, sums 4 and 7 give 47. The "i8" link below carries the same two
                // digits, so it opens code 9047.
                dayCode = 10 * secondDigit + firstDigit;

                sun = String.valueOf(secondDigit);
                moon = String.valueOf(firstDigit);

                int noRiseSetId =
                        context.getResources().getIdentifier("text_noriset", "string",
                                context.getPackageName());
                String noRiseSetText = noRiseSetId != 0 ? context.getString(noRiseSetId) : "no";

                // The age is computed from the fractional part of the julianDay field and is shown
                // plus one.
                float moonage = SkyCalc.moonAge((float) (julianDay % 1.0), latitude, longitude, dayJd, 0) + 1;

                StringBuilder htmlStringBuilder = new StringBuilder(
                        "<div style=\"min-width: 100px; width: 100%;\"><div style=\"text-align:justify;\">");
                // Event key prefix: month (1-based) followed by the two-digit day, such as "305".
                // Events live under "kdar_ev_3051" … "kdar_ev_3059".
                String keyDate = (currentDate.month + 1)
                        + String.format("%02d", currentDate.dayOfMonth);
                String desc = "";
                titleId =
                        context.getResources().getIdentifier("h" + keyDate, "string",
                                context.getPackageName());
                if (titleId != 0) {
                    desc = context.getString(titleId);
                    htmlStringBuilder.append("<div style=\"text-align:center;\">")
                            .append("<b>").append(desc).append("</b>")
                            .append("<br clear=\"all\" />")
                            .append("<hr style=\"border-width:0.1em;\" />")
                            .append("</div>");
                }
                SharedPreferences prefs = getSharedPreferences("kdar_set",
                        MODE_PRIVATE);

                htmlStringBuilder.append("<div style=\"clear: both;\">");
                htmlStringBuilder.append("</div>");
                htmlStringBuilder.append("<div style=\"text-align:left;\">");
                String record;
                String eventText;
                int j = 1;
                // Lists the filled slots from 1 and stops at the first empty one. Each entry is
                // HTML-escaped and links to the edit dialog through host "i0" + key + slot.
                do {
                    record = String.valueOf(j);
                    eventText = prefs.getString("kdar_ev_" + keyDate + record, "");
                    if (!eventText.isEmpty()) {
                        htmlStringBuilder.append("[").append(record).append("]: ")
                                .append("<a href=\"").append("http://").append("i0")
                                .append(keyDate).append(record).append("\">")
                                .append(TextUtils.htmlEncode(eventText)).append("</a>");
                        // No line break is added after slot 9, the last possible slot.
                        if (j < 9) {
                            htmlStringBuilder.append("<br>");
                        }
                    }
                } while (++j < 10 && !eventText.isEmpty());
                // The "[+]" link points at the first empty slot, held in record; with slots 1–3
                // filled it targets slot 4. When all nine are filled, the last slot read is not
                // empty and no link is added.
                if (eventText.isEmpty()) {
                    htmlStringBuilder.append("<a href=\"").append("http://").append("i0")
                            .append(keyDate).append(record).append("\">").append("[+]").append("</a>");
                }
                htmlStringBuilder.append("</div>");

                htmlStringBuilder
                        .append("<hr style=\"border-width:0.1em;\" />");
                // The location block uses floating divs of 34, 33 and 33 percent as a three-column
                // grid. Each "clear: both" starts a new row.
                htmlStringBuilder.append(
                        "<div style=\"clear: both;\"></div><div style=\"width: 34%; float: left; text-align: ");
                htmlStringBuilder.append("center;\">");
                htmlStringBuilder.append(locationName);

                htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: center;\">");
                int vi = context.getResources().getIdentifier("text_vochod", "string", context.getPackageName());
                if (vi != 0) {
                    htmlStringBuilder.append(context.getString(vi));
                }
                vi = context.getResources().getIdentifier("text_zakat", "string", context.getPackageName());
                if (vi != 0) {
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: center;\">");
                    htmlStringBuilder.append(context.getString(vi));
                }
                vi = context.getResources().getIdentifier("text_yarilo", "string", context.getPackageName());
                if (vi != 0) {
                    htmlStringBuilder.append("</div>");
                    htmlStringBuilder.append(
                            "<div style=\"clear: both;\"></div><div style=\"width: 34%; float: left; text-align: left;\">");
                    htmlStringBuilder.append(context.getString(vi));
                }
                htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                if (sunRiseSet.x < 0) {
                    htmlStringBuilder.append(noRiseSetText);
                } else {
                    // The hour is shown with three decimals, after SkyCalc.normalizeHour is
                    // applied to the fraction of a day and currentHour.
                    htmlStringBuilder.append(String.format("%.3f",
                            SkyCalc.normalizeHour(sunRiseSet.x / 24.0f, currentHour)));
                }
                htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                if (sunRiseSet.y < 0) {
                    htmlStringBuilder.append(noRiseSetText);
                } else {
                    htmlStringBuilder.append(String.format("%.3f",
                            SkyCalc.normalizeHour(sunRiseSet.y / 24.0f, currentHour)));
                }
                htmlStringBuilder.append("</div>");

                htmlStringBuilder.append(
                        "<div style=\"clear: both;\"></div><div style=\"width: 34%; float: left; text-align: left;\">");
                vi = context.getResources().getIdentifier("text_sumerki", "string", context.getPackageName());
                if (vi != 0) {
                    htmlStringBuilder.append(context.getString(vi));
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                }
                if (dawnDuskRiseSet.x < 0) {
                    htmlStringBuilder.append(noRiseSetText);
                } else {
                    htmlStringBuilder.append(String.format("%.3f",
                            SkyCalc.normalizeHour(dawnDuskRiseSet.x / 24.0f, currentHour)));
                }
                htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                if (dawnDuskRiseSet.y < 0) {
                    htmlStringBuilder.append(noRiseSetText);
                } else {
                    htmlStringBuilder.append(String.format("%.3f",
                            SkyCalc.normalizeHour(dawnDuskRiseSet.y / 24.0f, currentHour)));
                }
                htmlStringBuilder.append("</div>");

                htmlStringBuilder.append(
                        "<div style=\"clear: both;\"></div><div style=\"width: 34%; float: left; text-align: left;\">");
                vi = context.getResources().getIdentifier("text_mesaq", "string", context.getPackageName());
                if (vi != 0) {
                    htmlStringBuilder.append(context.getString(vi));
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                }
                if (moonRiseSet.x < 0) {
                    htmlStringBuilder.append(noRiseSetText);
                } else {
                    htmlStringBuilder.append(String.format("%.3f",
                            SkyCalc.normalizeHour(moonRiseSet.x / 24.0f, currentHour)));
                }
                htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                if (moonRiseSet.y < 0) {
                    htmlStringBuilder.append(noRiseSetText);
                } else {
                    htmlStringBuilder.append(String.format("%.3f",
                            SkyCalc.normalizeHour(moonRiseSet.y / 24.0f, currentHour)));
                }
                htmlStringBuilder.append("</div>");

                htmlStringBuilder.append(
                        "<div style=\"clear: both;\"></div><div style=\"width: 34%; float: left; text-align: left;\">");
                vi = context.getResources().getIdentifier("text_vozrastm", "string", context.getPackageName());
                if (vi != 0) {
                    htmlStringBuilder.append(context.getString(vi));
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">&nbsp;");
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                    htmlStringBuilder.append(String.format("%.1f", moonage));
                }
                htmlStringBuilder.append("</div>");

                htmlStringBuilder.append(
                        "<div style=\"clear: both;\"></div><div style=\"width: 34%; float: left; text-align: left;\">");
                vi = context.getResources().getIdentifier("text_chpoyas", "string", context.getPackageName());
                // The pattern prints an explicit plus for non-negative offsets and at most one
                // decimal: 3 becomes "+3" and -4.5 becomes "-4.5".
                NumberFormat nf = new DecimalFormat("'+'#.#;-#.#");

                if (vi != 0) {
                    htmlStringBuilder.append(context.getString(vi));
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">&nbsp;");
                    htmlStringBuilder.append("</div><div style=\"width: 33%; float: left; text-align: right;\">");
                    htmlStringBuilder.append(nf.format(utcOffset));
                    htmlStringBuilder.append("</div><div style=\"clear: both;\"></div>");
                    htmlStringBuilder.append("</div><div style=\"clear: both;\"></div>");
                }

                // The table links each value to its category page: i1 weekday, i2 hour, i5 month,
                // i8 number, i3 and i4 phase, i9 year, i6 cycle year, i7 day type.
                htmlStringBuilder
                        .append("<hr style=\"border-width:0.1em;\" />")
                        .append("<table border=\"0\" cellpadding=\"3\" width=\"100%\">")
                        .append("<tr><td width=\"50%\"")
                        .append(" style=\"text-align:right; padding-right:5%;vertical-align:bottom;\">")
                        .append("<a href=\"").append("http://").append("i1")
                        .append(currentDate.weekday + 1)
                        .append("\">");
                int res =
                        context.getResources().getIdentifier(
                                "Den" + (currentDate.weekday + 1), "string",
                                context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                Time time = new Time();
                time.setToNow();
                // Time of day at the location, by the same formula as the sunmoon_window menu
                // item.
                currentTime = SkyCalc.normalizeHour(((time.toMillis(true) + 1000l * time.gmtoff)
                                % (1000l * 24 * 3600) + (utcOffset * 3600 - time.gmtoff) * 1000.0f) /
                                (24 * 3600 * 1000.0f),
                        0.0f);
                String currentTimeText =
                        String.format(context.getResources().getConfiguration().locale, "%.3f",
                                currentTime);
                // Replaces the decimal separator with a backtick, whichever separator the locale
                // uses: "7.254" and "7,254" both become "7`254".
                currentTimeText =
                        currentTimeText.substring(0, currentTimeText.length() - 4) +
                        "`" +
                                currentTimeText.substring(currentTimeText.length() - 3);
                htmlStringBuilder
                        .append("</a></td><td width=\"50%\">")
                        .append(currentTimeText)
                        .append(": ")
                        .append("<a href=\"").append("http://").append("i2")
                        .append((int) Math.floor(currentTime))
                        .append("\">");
                res =
                        context.getResources().getIdentifier(
                                "Chas" + ((int) currentTime), "string",
                                context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                htmlStringBuilder
                        .append("</a></td><tr><tr><td")
                        .append(" style=\"text-align:right; padding-right:5%;vertical-align:bottom;\">")
                        .append("<a href=\"").append("http://").append("i5")
                        .append(currentDate.month + 1)
                        .append("\">");
                res =
                        context.getResources().getIdentifier(
                                "Sorok" + (currentDate.month + 1), "string",
                                context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                htmlStringBuilder.append("</a></td><td>");
                res =
                        context.getResources().getIdentifier(
                                "prefix_number", "string",
                                context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res)).append(": ");
                }
                htmlStringBuilder.append("<a href=\"").append("http://").append("i8")
                        .append(sun).append(moon).append("\">").append(sun)
                        .append(" | ").append(moon).append("</a></td></tr>");
                htmlStringBuilder.append("<tr><td")
                        .append(" style=\"text-align:right; padding-right:5%;vertical-align:bottom;\">");
                res =
                        context.getResources().getIdentifier(
                                "prefix_chertog", "string",
                                context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res)).append(" ");
                    htmlStringBuilder.append("<a href=\"").append("http://").append("i3")
                            .append(currentDate.phaseIndex + 1).append("\">");
                }
                res =
                        context.getResources().getIdentifier(
                                "chertog" + (currentDate.phaseIndex + 1),
                                "string", context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                htmlStringBuilder
                        .append("</a>: </td><td>").append("<a href=\"")
                        .append("http://").append("i4")
                        .append(currentDate.phaseIndex + 1).append("\">");
                res =
                        context.getResources().getIdentifier(
                                "cher" + (currentDate.phaseIndex + 1),
                                "string", context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                htmlStringBuilder.append("</a></td></tr>");
                htmlStringBuilder
                        .append("<tr><td ")
                        .append(" style=\"text-align:right; padding-right:5%;vertical-align:bottom;\">");
                res =
                        context.getResources().getIdentifier("prefix_leto",
                                "string", context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                htmlStringBuilder.append(" ");
                htmlStringBuilder.append("<a href=\"").append("http://").append("i9")
                        .append(currentDate.year).append("\">")
                        .append(currentDate.year).append("</a>: ")
                        .append(currentDate.cycleYear % 16).append(" (")
                        .append(currentDate.cycleYear)
                        .append(") ");
                htmlStringBuilder.append("</td><td>");
                htmlStringBuilder.append("<a href=\"").append("http://").append("i6")
                        .append(currentDate.cycleYear).append("\">");
                res =
                        context.getResources().getIdentifier(
                                "Leto" + currentDate.cycleYear, "string",
                                context.getPackageName());
                if (res != 0) {
                    htmlStringBuilder.append(context.getString(res));
                }
                htmlStringBuilder.append("</a>");

                res =
                        context.getResources().getIdentifier(
                                "d" + (currentDate.dayOfMonth + (currentDate.month + 1) * 100), "string",
                                context.getPackageName());
                String text = res != 0 ? context.getString(res) : "";
                String upperText = text.toUpperCase(context.getResources()
                        .getConfiguration().locale);
                String dcode = "";
                // Each of five fixed characters found in the upper-cased day marker adds its
                // dcode1–dcode5 label. The labels are comma-joined, and the final ", " is replaced
                // by a line break.
                if (upperText.contains("\u041f") &&
                        (res =
                                context.getResources().getIdentifier(
                                        "dcode1", "string", context.getPackageName())) != 0) {
                    dcode += context.getString(res) + ", ";
                }
                if (upperText.contains("\u041d") &&
                        (res =
                                context.getResources().getIdentifier(
                                        "dcode2", "string", context.getPackageName())) != 0) {
                    dcode += context.getString(res) + ", ";
                }
                if (upperText.contains("\u0414") &&
                        (res =
                                context.getResources().getIdentifier(
                                        "dcode3", "string", context.getPackageName())) != 0) {
                    dcode += context.getString(res) + ", ";
                }
                if (upperText.contains("\u0420") &&
                        (res =
                                context.getResources().getIdentifier(
                                        "dcode4", "string", context.getPackageName())) != 0) {
                    dcode += context.getString(res) + ", ";
                }
                if (upperText.contains("\u0421") &&
                        (res =
                                context.getResources().getIdentifier(
                                        "dcode5", "string", context.getPackageName())) != 0) {
                    dcode += context.getString(res) + ", ";
                }
                if (!dcode.isEmpty()) {
                    dcode = dcode.substring(0, dcode.length() - 2) + "<br>";
                }
                // The last character of the marker is its day type. A non-digit parses to type 0
                // but still shows the type row, because the text is not empty.
                int len = text.length();
                if (len > 1) {
                    text = text.substring(len - 1);
                }
                int dayTypeNumber = 0;
                try {
                    if (!text.isEmpty()) {
                        dayTypeNumber = Integer.parseInt(text);
                    }
                } catch (NumberFormatException ex) {
                    dayTypeNumber = 0;
                }
                int typeTextId;
                if (dayTypeNumber > 0 || !text.isEmpty()) {
                    typeTextId =
                            context.getResources().getIdentifier("Post" + dayTypeNumber,
                                    "string", context.getPackageName());
                    htmlStringBuilder.append(
                            "</td></tr><tr><td colspan=\"2\" align=\"center\">");
                    if (!dcode.isEmpty()) {
                        htmlStringBuilder.append(dcode);
                    }
                    htmlStringBuilder.append("<a href=\"").append("http://")
                            .append("i7").append(dayTypeNumber).append("\">");
                    if (typeTextId != 0) {
                        htmlStringBuilder.append(context.getString(typeTextId));
                    }
                    htmlStringBuilder.append("</a> ");
                    // Type 0 gets no "text_post" suffix.
                    if (dayTypeNumber > 0) {
                        typeTextId =
                                context.getResources().getIdentifier(
                                        "text_post", "string",
                                        context.getPackageName());
                        if (typeTextId != 0) {
                            htmlStringBuilder.append(context
                                    .getString(typeTextId));
                        }
                    }
                }
                htmlStringBuilder.append("</td></tr></table>");
                htmlStringBuilder
                        .append("<hr style=\"border-width:0.1em;\" />");
                // The holiday line shown at the top is repeated at the bottom, without bold.
                if (!desc.isEmpty()) {
                    htmlStringBuilder
                            .append("<div style=\"text-align:center;\">")
                            .append(desc)
                            .append("<br><br clear=\"all\" />")
                            .append("</div>");
                }
                htmlString = htmlStringBuilder.toString();
                // The title is the month string followed by the day number and a suffix. The day's
                // "od" text is appended after the body.
                titleId =
                        context.getResources().getIdentifier("Sorok" + (currentDate.month + 1),
                                "string", context.getPackageName());
                name = " " + currentDate.dayOfMonth + "-\u0435";
                additionalTitleId =
                        context.getResources().getIdentifier("od" + keyDate, "string",
                                context.getPackageName());
            }
            break;
            case 2:
                // Out-of-range items fall back to 0. Navigation keeps weekdays within 1–9 and
                // hours and phases within 1–16.
                if (code > 9) {
                    code = 0;
                }
                titleId =
                        context.getResources().getIdentifier("Den" + code, "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("oDen" + code, "string",
                                context.getPackageName());
                break;
            case 3:
                if (code > 16) {
                    code = 0;
                }
                titleId =
                        context.getResources().getIdentifier("Chas" + code, "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("oChas" + code, "string",
                                context.getPackageName());
                name = ": " + code + " \u0447";
                break;
            case 4:
                if (code > 16) {
                    code = 0;
                }
                titleId =
                        context.getResources().getIdentifier("chertog" + code,
                                "string", context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("tree" + code,
                                "string", context.getPackageName());
                // Phase pages show the "tree" string as the subtitle, which also makes the nav row
                // visible. The "title_Chertog" prefix is added after the switch.
                subTitle = additionalTitleId != 0 ? context.getString(additionalTitleId) : "";
                name = " (" + code + ")";
                additionalTitleId =
                        context.getResources().getIdentifier("oCher" + code,
                                "string", context.getPackageName());
                break;
            case 5:
                if (code > 16) {
                    code = 0;
                }
                titleId =
                        context.getResources().getIdentifier("cher" + code, "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("oBoge" + code, "string",
                                context.getPackageName());
                name = " (" + code + ")";
                break;
            case 6:
                if (code > 9) {
                    code = 0;
                }
                titleId =
                        context.getResources().getIdentifier("Sorok" + code, "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("SorokName" + code,
                                "string", context.getPackageName());
                name = " (" + code + ")";
                // Adds the character with code point code + 1168, set in the rune font that the
                // page head defines for the "r" tag.
                htmlString =
                        (additionalTitleId != 0 ? context.getString(additionalTitleId) + "<br><br>" :
                                "")
                                + "<r>&#" + (code + 1168) + ";</r><br>";
                additionalTitleId =
                        context.getResources().getIdentifier("oSorok" + code, "string",
                                context.getPackageName());
                break;

            case 7:
                if (code > 144) {
                    code = 0;
                }
                titleId =
                        context.getResources().getIdentifier("Leto" + code, "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("oLete" + code, "string",
                                context.getPackageName());
                // Shows the position in a 16-year cycle and the full number: 37 gives "5 (37)".
                name = ": " + ((code - 1) % 16 + 1) + " (" + code + ")";
                break;
            case 8:
                // Items above 6 fall back to 1. Item 6 is shown without a number.
                if (code > 6) {
                    code = 1;
                }
                String postName = "";
                additionalTitleId = context.getResources().getIdentifier("text_post", "string", context.getPackageName());
                if (additionalTitleId != 0) {
                    postName = " " + context.getString(additionalTitleId);
                }
                if (code < 6) {
                    name = postName + " (" + code + ")";
                } else {
                    name = postName;
                }
                titleId =
                        context.getResources().getIdentifier("Post" + code, "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("oPost" + code, "string",
                                context.getPackageName());
                htmlString =
                        (additionalTitleId != 0 ? context.getString(additionalTitleId) : "");
                // oPost7 is appended after the text of every type page.
                additionalTitleId =
                        context.getResources().getIdentifier("oPost7", "string", context.getPackageName());
                break;
            case 9:
                // The item holds two digits; take 47 as an example. Digit 4 picks the title number
                // and the "duhN" and "oDuhN" texts. Digit 7 picks the subtitle and the "dusN" and
                // "oDusN" texts.
                int duh = code / 10;
                int dus = code % 10;
                name = ": " + duh;
                titleId =
                        context.getResources().getIdentifier("name_chisloDuh", "string",
                                context.getPackageName());
                additionalTitleId =
                        context.getResources().getIdentifier("name_chisloDus", "string",
                                context.getPackageName());
                subTitle = additionalTitleId != 0 ? context.getString(additionalTitleId) + ": " + dus : "";
                additionalTitleId =
                        context.getResources().getIdentifier("duhN" + duh, "string",
                                context.getPackageName());
                htmlString = (additionalTitleId != 0 ? "<h3>" + context.getString(additionalTitleId) + "</h3>" : "");
                additionalTitleId =
                        context.getResources().getIdentifier("oDuhN" + duh, "string",
                                context.getPackageName());
                htmlString += (additionalTitleId != 0 ?
                        context.getString(additionalTitleId) + "<br><hr style=\"border-width:0.1em;\" />" : "");
                additionalTitleId =
                        context.getResources().getIdentifier("dusN" + dus, "string",
                                context.getPackageName());
                htmlString += (additionalTitleId != 0 ?
                        "<h3>" + context.getString(additionalTitleId) + "</h3>" : "");
                additionalTitleId =
                        context.getResources().getIdentifier("oDusN" + dus, "string",
                                context.getPackageName());
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                // Four-digit epoch from category and item: category 17, item 532 gives 7532.
                // Outside 1–9999 the page stays empty.
                int epoch = (category - 10) * 1000 + code;
                if (epoch >= 1 && epoch <= 9999) {
                    StringBuilder content = new StringBuilder();
                    String digit = "";
                    for (int i = 1; i < 16; i++) {
                        int resId =
                                context.getResources().getIdentifier(
                                        "Y" + i,
                                        "string", context.getPackageName());
                        int oResId =
                                context.getResources().getIdentifier(
                                        "oY" + i,
                                        "string", context.getPackageName());
                        if (resId != 0) {
                            digit = context.getString(resId);
                        }
                        // Each "Y" string holds a number. A line shows that number plus the epoch,
                        // followed by the matching "oY" text, so 40 with epoch 7532 prints 7572.
                        // Lines are written only where an "oY" string exists.
                        int start = Integer.parseInt(digit);
                        if (oResId != 0) {
                            content.append(start + epoch).append("-\u0435 ")
                                    .append(context.getString(oResId)).append(";<br><br>");
                        }
                    }
                    htmlString = content.toString();
                    titleId = context.getResources().getIdentifier(
                            "title_Epoh",
                            "string", context.getPackageName());
                    name = ":";
                }
            }
            break;
            case 50:
                SharedPreferences prefs = getSharedPreferences("kdar_set",
                        MODE_PRIVATE);
                StringBuilder content = new StringBuilder(
                        "<table border=\"0\" width=\"100%\">");
                StringBuilder st = new StringBuilder();
                String eventText, record, code1;
                int i, j;
                // Event list over every day key from 101 to 941. st collects one day's rows, and
                // the day cell spans them with rowspan k − 1.
                for (i = 1; i < 10; i++) {
                    for (j = 1; j < 42; j++) {
                        code1 = i + String.format("%02d", j);
                        int k = 0;
                        do {
                            k++;
                            record = String.valueOf(k);
                            eventText = prefs.getString("kdar_ev_" + code1 + record, "");
                            if (!eventText.isEmpty()) {
                                // The first event row shares the row that was opened with the day
                                // cell, so only later rows open their own.
                                if (k > 1) {
                                    st.append("<tr>");
                                }
                                st.append("<td width=\"1%\">[").append(record)
                                        .append("]:&nbsp;</td><td>")
                                        .append("<a href=\"")
                                        .append("http://").append("i0")
                                        .append(code1).append(record)
                                        .append("\">")
                                        .append(TextUtils.htmlEncode(eventText)).append("</a></td></tr>");
                            }
                        } while (k < 10 && !eventText.isEmpty());
                        if (k > 1) {
                            content.append("<tr><td width=\"1%\" rowspan=\"")
                                    .append(k - 1)
                                    .append("\" valign=\"top\">").append(i)
                                    .append("\u00bb").append(j)
                                    .append("&nbsp;</td>")
                                    .append(st);
                        }
                        // st is cleared and reused for the next day.
                        st.setLength(0);
                    }
                    if (i < 9) {
                        content.append(
                                "<tr><td colspan=\"3\">")
                                .append("<hr style=\"border-width:0.1em;\" />")
                                .append("</td></tr>");
                    }
                }
                content.append("</table>");
                htmlString = content.toString();
                titleId = context.getResources().getIdentifier("action_events", "string",
                        context.getPackageName());
                break;
            // Sections 21–29 only set a resource prefix here. After the switch, its numbered
            // strings prefix1, prefix2 … are appended until one is missing, and the title is
            // replaced.
            case 21:
                name = "zSvaroga";
                break;
            case 22:
                name = "zPeruna";
                break;
            case 23:
                name = "zTarha1";
                break;
            case 24:
                name = "zLadaada";
                break;
            case 25:
                name = "zOdina";
                break;
            case 26:
                name = "zRamhata";
                break;
            case 27:
                name = "zStriboga";
                break;
            case 28:
                name = "zBogorod";
                break;
            case 29:
                name = "zChisloboga";
                break;
            case 999:
                titleId = context.getResources().getIdentifier("name_about", "string",
                        context.getPackageName());
                additionalTitleId = context.getResources().getIdentifier("info_about", "string",
                        context.getPackageName());
                break;
            default:
                break;
        }
        // The title string goes in front of whatever suffix the case put in name.
        if (titleId != 0) {
            name = context.getString(titleId) + name;
        }
        if (category == 4) {
            int chertogTitleId =
                    context.getResources().getIdentifier("title_Chertog",
                            "string", context.getPackageName());
            if (chertogTitleId != 0) {
                name = context.getString(chertogTitleId) + " " + name;
            }
        }
        if (additionalTitleId != 0) {
            htmlString += context.getString(additionalTitleId);
        }
        if (category > 20 && category < 30) {
            // At most 39 numbered paragraphs, stopping at the first missing resource.
            for (int i = 1; i < 40; i++) {
                int res =
                        context.getResources().getIdentifier(
                                name + i,
                                "string", context.getPackageName());
                if (res == 0) {
                    break;
                }
                htmlString += i + ". " +
                        context.getString(res) + "<br><br>";
            }
            int res =
                    context.getResources().getIdentifier("zap" + (category - 20),
                            "string", context.getPackageName());
            int res2 =
                    context.getResources().getIdentifier("title_Zap",
                            "string", context.getPackageName());
            if (res2 != 0) {
                zap = context.getString(res2) + " ";
            }
            // Section title: the "title_Zap" text, a space, then "zap" + section number, so
            // category 23 uses zap3.
            name = res != 0 ? zap + context.getString(res) : zap;
        }
        // The nav row shows only when there is a subtitle.
        if (subTitle.isEmpty()) {
            navRow.setVisibility(View.GONE);
        } else navRow.setVisibility(View.VISIBLE);
        subtitleView.setText(subTitle);
        titleView.setText(name);
        // Text zoom is reapplied on every render, because the pinch handler may have changed
        // textZoom.
        webView.getSettings().setTextZoom((int) (textZoom * 100));
        webView.setBackgroundColor(backgroundColor);
        String headString;
        // The custom-font head declares regular and bold faces from the assets. Both heads declare
        // the rune face used by the "r" tag.
        if (Kld_activity.useCustomFont) {
            headString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html>\n" +
                    "<head><style type=\"text/css\">@font-face {font-family:MyFontRune; src:url(\"file:///android_asset/fonts/Cyr_Old.ttf\")} " +
                    "r {font-family:MyFontRune; font-size:xx-large;} " +
                    "@font-face {font-family:MyFont; src:url(\"file:///android_asset/fonts/Roboto-Regular.ttf\")} " +
                    "@font-face {font-family:MyFontBold; src:url(\"file:///android_asset/fonts/Roboto-Black.ttf\")} " +
                    "b {font-family:MyFontBold; font-size:normal;} " +
                    "body {font-family:MyFont; font-size:normal; ";
        } else {
            headString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html>\n" +
                    "<head><style type=\"text/css\">@font-face {font-family:MyFontRune; src:url(\"file:///android_asset/fonts/Cyr_Old.ttf\")} " +
                    "r {font-family:MyFontRune; font-size:xx-large;} " +
                    "body {";
        }
        // Colors keep only their low 24 bits as six hex digits, dropping alpha: 0xFF202020 becomes
        // "202020".
        String qualString = headString +
                "text-align:justify; align:center; background-color:#" +
                String.format("%06X", 0xFFFFFF & backgroundColor) + " ; " +
                "color:#" +
                String.format("%06X", 0xFFFFFF & messageColor) + ";} " +
                "a:link {color:#" +
                String.format("%06X", 0xFFFFFF & linkColor) + "}" +
                "</style>" +
                "</head>\n<body>" +
                "<div style=\"width:97%; align:center; padding-left:7px; padding-right:10px;\">" +
                htmlString +
                "</div>" +
                "</body>\n</html>";
        if (!htmlString.isEmpty()) {
            webView.loadDataWithBaseURL(null, qualString, "text/html", "utf-8", null);
        }
    }

    /**
     * Steps to the next item of the current category, wrapping at its end, then updates infoCode
     * and renders. It is called by the right arrow and by leftward flings; leftClick mirrors it.
     */
    public void rightClick(View view) {
        switch (category) {
            case 1:
                // Moves selectedDate one day forward. itemIndex and julianDay are rebuilt with the
                // same convention as in onCreate.
                double jd = selectedDate.julianDay(false) + 1;
                selectedDate.setJulianDay(jd);
                itemIndex = selectedDate.dayOfMonth +
                        100 * (selectedDate.month + 1);
                julianDay = jd - selectedDate.dayOfMonth;
                break;
            case 0:
                break;
            case 9:
                int duh = itemIndex / 10;
                int dus = itemIndex % 10;
                // Both digits advance together and wrap from 9 to 1: 47 becomes 58 and 99 becomes
                // 11.
                itemIndex = (duh + 1 > 9 ? 1 : duh + 1) * 10 +
                        (dus + 1 > 9 ? 1 : dus + 1);
                break;
            case 40:
                // Moves to the next day that has an "h" string, scanning days 1–41 and then the
                // next month, wrapping after month 9 to month 1. From 305 it tries 306, 307 … then
                // 401. The scan gives up after 1000 tries.
                int mt = itemIndex / 100 * 100;
                int i = 0;
                itemIndex -= mt;
                do {
                    i++;
                    itemIndex++;
                    if (itemIndex > 41) {
                        itemIndex = 1;
                        mt += 100;
                        if (mt > 900) {
                            mt = 100;
                        }
                    }
                } while (this.getResources().getIdentifier("h" + (itemIndex + mt), "string", this.getPackageName()) == 0 &&
                        i < 1000);
                itemIndex += mt;
                break;
            case 2:
            case 6:
                ++itemIndex;
                if (itemIndex > 9) {
                    itemIndex = 1;
                }
                break;
            case 3:
            case 4:
            case 5:
                ++itemIndex;
                if (itemIndex > 16) {
                    itemIndex = 1;
                }
                break;
            case 8:
                ++itemIndex;
                if (itemIndex > 6) {
                    itemIndex = 1;
                }
                break;
            case 7:
                ++itemIndex;
                if (itemIndex > 144) {
                    itemIndex = 1;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                ++itemIndex;
                // Items run from 0 to 999 in each category, so 10/999 steps to 11/000, which is
                // epoch 1000. After 19/999 it wraps to 10/001, epoch 1.
                if (itemIndex > 999) {
                    itemIndex = 0;
                    category++;
                    if (category > 19) {
                        category = 10;
                        itemIndex = 1;
                    }
                }
                infoCode = category * 1000 + itemIndex;
                break;
            case 30:
            case 50:
            case 999:
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // Section categories cycle 21 … 29 and back to 21; 20 steps to 21.
                ++category;
                if (category > 29) {
                    category = 21;
                }
                infoCode = category;
                break;
        }
        // Replaces the item part of infoCode: 2005 with item 6 becomes 2006. The other categories
        // set infoCode directly above.
        if (category < 10 || category == 40) {
            infoCode = ((int) Math.floor(infoCode / 1000.0f)) * 1000 +
                    itemIndex;
        }
        // A new page starts at the top.
        scrollTarget = 0;
        renderPage(this, category, itemIndex);
    }

    /**
     * Steps to the previous item of the current category, wrapping at its start. It is called by
     * the left arrow and by rightward flings.
     */
    public void leftClick(View view) {
        switch (category) {
            case 1:
                double jd = selectedDate.julianDay(false) - 1;
                selectedDate.setJulianDay(jd);
                itemIndex = selectedDate.dayOfMonth +
                        100 * (selectedDate.month + 1);
                julianDay = jd - selectedDate.dayOfMonth;
                break;
            case 0:
                break;
            case 9:
                int duh = itemIndex / 10;
                int dus = itemIndex % 10;
                // Both digits step back together and wrap from 1 to 9: 47 becomes 36 and 11
                // becomes 99.
                itemIndex = (duh - 1 < 1 ? 9 : duh - 1) * 10 +
                        (dus - 1 < 1 ? 9 : dus - 1);
                break;
            case 40:
                int mt = itemIndex / 100 * 100;
                int i = 0;
                // Scans backward for the previous day with an "h" string, wrapping from day 1 to
                // day 41 of the previous month and from month 1 to month 9.
                itemIndex -= mt;
                do {
                    i++;
                    itemIndex--;
                    if (itemIndex < 1) {
                        itemIndex = 41;
                        mt -= 100;
                        if (mt < 100) {
                            mt = 900;
                        }
                    }
                } while (this.getResources().getIdentifier("h" + (itemIndex + mt), "string", this.getPackageName()) == 0 &&
                        i < 1000);
                itemIndex += mt;
                break;
            case 2:
            case 6:
                --itemIndex;
                if (itemIndex < 1) {
                    itemIndex = 9;
                }
                break;
            case 3:
            case 4:
            case 5:
                --itemIndex;
                if (itemIndex < 1) {
                    itemIndex = 16;
                }
                break;
            case 8:
                --itemIndex;
                if (itemIndex < 1) {
                    itemIndex = 6;
                }
                break;
            case 7:
                --itemIndex;
                if (itemIndex < 1) {
                    itemIndex = 144;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                --itemIndex;
                // Category 10 has no item 0, which would be epoch 0, so 10/001 steps to 19/999
                // (epoch 9999). Other categories go from item 0 to 999 of the category before.
                if (itemIndex < 0 || (itemIndex < 1 && category < 11)) {
                    itemIndex = 999;
                    --category;
                    if (category < 10) {
                        category = 19;
                    }
                }
                infoCode = category * 1000 + itemIndex;
                break;
            case 30:
            case 50:
            case 999:
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                --category;
                if (category < 21) {
                    category = 29;
                }
                infoCode = category;
                break;
        }
        if (category < 10 || category == 40) {
            infoCode = ((int) Math.floor(infoCode / 1000.0f)) * 1000 +
                    itemIndex;
        }
        scrollTarget = 0;
        renderPage(this, category, itemIndex);
    }

    /**
     * Stores the dialog text into one slot of a day's event list; an empty text deletes the slot
     * instead. code is the date key, such as 305, and number is the slot.
     */
    private void saveEvent(int code, int number) {
        SharedPreferences prefs = getSharedPreferences("kdar_set",
                MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String eventText = eventInput.getText().toString();
        if (eventText.isEmpty()) {
            // Пустой текст удаляет событие со сдвигом следующих
            String nextText;
            int i = number;
            // Each slot from number onward takes the text of the next slot, and the last filled
            // one is removed. With slots 1–3 filled, deleting 2 moves 3 into 2 and removes 3.
            // Reads come from the stored values, not from the pending edits.
            do {
                nextText = prefs.getString("kdar_ev_" + code + (i + 1), "");
                if (nextText.isEmpty()) {
                    ed.remove("kdar_ev_" + code + (i));
                } else {
                    ed.putString("kdar_ev_" + code + (i), nextText);
                }
            } while (++i < 10 && !nextText.isEmpty());
        } else {
            ed.putString("kdar_ev_" + code + (number), eventText);
        }
        // apply updates the in-memory preferences at once, so the render that callers run right
        // after already sees the change.
        ed.apply();
    }

    private void scrollWebView(final int scrollY) {
        // Scrolls 300 ms after the call.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.scrollTo(0, scrollY);
            }
        }, 300);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("info", infoCode);
        outState.putDouble("jday", julianDay);
        // Captures the live scroll position, which also updates the static target.
        scrollTarget = webView.getScrollY();
        outState.putInt("scroll", scrollTarget);
    }

    /**
     * Only the text zoom is persisted. It is called from onPause and from onStop.
     */
    public static void saveSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kdar_set",
                MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("kdar_zoo_0", textZoom);
        ed.apply();
    }

    /**
     * Only flings are acted on. Every callback returns false, so touches keep flowing to the scale
     * detector and the WebView.
     */
    class SwipeListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // Only horizontal-dominant flings count. A rightward fling (positive speed) goes back
            // and a leftward one goes forward, each only while the matching arrow is enabled.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX > flingThreshold && prevButton.isEnabled()) {
                    leftClick(prevButton);
                }
                if (velocityX < -flingThreshold && nextButton.isEnabled()) {
                    rightClick(nextButton);
                }

            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // For example, a table 1080 px wide needs a fling faster than 3240 px/s. Before the first
        // focus change, the default of 500 applies.
        flingThreshold = contentTable.getWidth() * 3;
    }

    /**
     * Opens an editor for one event slot of a day. code is month × 100 + day, so 305 gives month
     * 3, day 5, and number is the slot. Save or Enter stores through saveEvent, delete shifts the
     * later slots down, and each then re-renders the current page with code as the item.
     */
    private void showEventDialog(final Context context, final int code, final int number) {
        String dialogTitle = "";
        int mm = code / 100;
        int dd = code - mm * 100;

        int id = context.getResources().getIdentifier("title_Event", "string",
                context.getPackageName());
        if (id != 0) {
            dialogTitle = context.getString(id) + " " + number;
        }

        // Kept in a field, so saveEvent can read it when the dialog's buttons fire.
        eventInput = new EditText(context);

        SharedPreferences prefs = context.getSharedPreferences("kdar_set",
                MODE_PRIVATE);
        String eventText = prefs.getString("kdar_ev_" + code + number, "");

        eventInput.setText(eventText);

        int hi = context.getResources().getIdentifier("event_description",
                "string", context.getPackageName());
        if (hi != 0) {
            eventInput.setHint(context.getString(hi));
        }

        id = context.getResources().getIdentifier("Sorok" + mm, "string",
                context.getPackageName());
        // The date line uses the month name and the day. It is empty when no month string exists.
        String dateText = id != 0 ? "\u043e\u0442\u044a " + context.getString(id) + " " + dd + "-\u0433\u043e" : "";

        // The same delete-and-shift as saveEvent's empty-text branch, but done whatever text is
        // typed.
        DialogInterface.OnClickListener deleteEvent = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences("kdar_set",
                        MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                String nextText;
                int i = number;
                do {
                    nextText = prefs.getString("kdar_ev_" + code + (i + 1), "");
                    if (nextText.isEmpty()) {
                        ed.remove("kdar_ev_" + code + (i));
                    } else {
                        ed.putString("kdar_ev_" + code + (i), nextText);
                    }
                } while (++i < 10 && !nextText.isEmpty());
                ed.apply();
                // In category 1, code has the same month × 100 + day form that renderPage expects.
                // In category 50 the item is not used.
                renderPage(context, category, code);
            }
        };
        DialogInterface.OnClickListener addEvent = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                saveEvent(code, number);
                renderPage(context, category, code);
            }
        };
        String saveText = "";
        id = context.getResources().getIdentifier("action_save",
                "string", context.getPackageName());
        if (id != 0) {
            saveText = context.getString(id);
        }
        String deleteText = "";
        id = context.getResources().getIdentifier("action_delete",
                "string", context.getPackageName());
        if (id != 0) {
            deleteText = context.getString(id);
        }

        // Reset for each new dialog; see inputSubmitted.
        inputSubmitted = false;
        eventDialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_event)
            .setTitle(dialogTitle)
            .setMessage(dateText)
            .setView(eventInput)
            .setNegativeButton(deleteText, deleteEvent)
            .setPositiveButton(saveText, addEvent)
            .show();
        // Window, button and text styling is done after show(), once the dialog's views exist.
        Window eventDialogWindow = eventDialog.getWindow();
        if (eventDialogWindow != null) {
            eventDialogWindow.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        eventInput.setLayoutParams(params);
        eventInput.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filters = new InputFilter[1];
        // Events are limited to 63 characters on a single line.
        filters[0] = new InputFilter.LengthFilter(63);
        eventInput.setFilters(filters);
        eventInput.setMaxLines(1);
        eventInput.setTextColor(textColor);
        eventInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter saves and closes once. inputSubmitted stops repeated key-down events from
                // saving again.
                if (!inputSubmitted && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            inputSubmitted = true;
                            saveEvent(code, number);
                            if (eventDialog != null) {
                                eventDialog.dismiss();
                            }
                            renderPage(context, category, code);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        if (Kld_activity.useCustomFont) {
            eventInput.setTypeface(typeface);
        }
        // 8 dp in pixels, rounded: a density of 2.75 gives 22.5, which becomes 22.
        int padding = (int)(8 * getResources().getDisplayMetrics().density + 0.5f);
        eventInput.setPadding(padding, padding, padding, padding + padding / 2);

        Button posButton = eventDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negButton = eventDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        ViewGroup.LayoutParams plp = posButton.getLayoutParams();
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) plp;
        // Equal weights give both buttons equal width. One params object is shared by the two
        // buttons.
        llp.weight = 10;
        posButton.setLayoutParams(llp);
        negButton.setLayoutParams(llp);

        if (Kld_activity.useCustomFont) {
            posButton.setTypeface(typeface);
            negButton.setTypeface(typeface);
        }

        TextView mt = (TextView) eventDialog.findViewById(android.R.id.message);
        if (mt != null) {
            mt.setGravity(Gravity.CENTER);
            mt.setTextColor(messageColor);
            if (Kld_activity.useCustomFont) {
                mt.setTypeface(typeface);
            }
        }
        TextView tt = (TextView) eventDialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (tt != null) {
            tt.setGravity(Gravity.CENTER);
            tt.setTextColor(textColor);
            if (Kld_activity.useCustomFont) {
                tt.setTypeface(typeface);
            }
        }
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus and the soft keyboard are requested 100 ms after the dialog is shown.
            eventInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eventInput.requestFocus();
                    imm.showSoftInput(eventInput, 0);
                }
            }, 100);
        }
    }

    /**
     * Replaces a menu title with a spanned copy in the loaded font, or in the default normal face
     * when none was loaded.
     */
    private void applyFontToItem(MenuItem item) {
        String menuItemName = item.getTitle().toString();
        SpannableString newTitle = new SpannableString(menuItemName);
        newTitle.setSpan((typeface != null ?
                        new Kld_activity.TypefaceSpan(typeface) :
                        new Kld_activity.TypefaceSpan(Typeface.defaultFromStyle(Typeface.NORMAL))), 0,
                menuItemName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        item.setTitle(newTitle);
    }

    @Override
    protected void onPause() {
        saveSettings(getApplicationContext());
        super.onPause();
    }

    @Override
    protected void onStop() {
        saveSettings(getApplicationContext());
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown. The titles of top-level items and of their submenu items
        // get the font.
        if (Kld_activity.useCustomFont) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        applyFontToItem(subMenu.getItem(j));
                    }
                }
                applyFontToItem(item);
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (resumePending) {
            resumePending = false;
        }
    }

    /**
     * A TranslateAnimation that records its last interpolated time. onBackPressed reads it to
     * learn how far an entry got and starts the reverse from there; toXValue 0 marks an entering
     * slide.
     */
    public static class SlideAnimation extends TranslateAnimation {

        float progress = 0;
        float toXValue;
        float toYValue;

        private float getProgress() {
            return progress;
        }

        private float getToXValue() {
            return toXValue;
        }

        SlideAnimation(int fromXType, float fromXValue,
                       int toXType, float toXValue,
                       int fromYType, float fromYValue,
                       int toYType, float toYValue) {

            super(fromXType, fromXValue, toXType, toXValue,
                    fromYType, fromYValue, toYType, toYValue);
            this.toXValue = toXValue;
            this.toYValue = toYValue;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // progress is the value after the interpolator, so under a decelerating interpolator
            // half the duration already shows more than half the distance.
            progress = interpolatedTime;
            super.applyTransformation(interpolatedTime, t);
        }

    }

    /**
     * A ScaleAnimation with an absolute pivot in pixels that records progress the same way. toX 1
     * marks an entering zoom.
     */
    public static class ZoomAnimation extends ScaleAnimation {
        float progress = 0;
        float toX;
        float toY;

        /**
         * The private constructor is still reachable from the enclosing activity, which is the
         * only place that creates these.
         */
        private ZoomAnimation(float fromX, float toX,
                              float fromY, float toY,
                              float pivotXValue,
                              float pivotYValue) {
            super(fromX, toX, fromY, toY, pivotXValue, pivotYValue);
            this.toX = toX;
            this.toY = toY;
        }

        private float getProgress() {
            return progress;
        }

        private float getToX() {
            return toX;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            super.applyTransformation(interpolatedTime, t);
        }
    }


}
