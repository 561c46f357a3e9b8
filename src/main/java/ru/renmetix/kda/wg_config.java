/*
 * Activity that edits either the settings of one home-screen widget, when it is started with an
 * app-widget id, or the app-wide settings, when no id is given (INVALID_APPWIDGET_ID, which is 0).
 * onCreate resolves the theme colours and the night-mode bits, fills every control from the
 * "kdar_set" preferences, whose keys end in the widget id (or 0), and fades a table taken from a
 * static Reference. Four seek bars and a hex field edit one ARGB colour in both directions,
 * through seekListener and the hex TextWatcher, and whichever view has focus decides which side
 * drives. Going back compares each control with its stored value and, if any differ, offers save,
 * discard or stay. Saving runs validateAndSave, which writes the preferences and redraws widgets
 * through wg_prdr; the back path then closes through playExitAnimation.
 */
package ru.renmetix.kda;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works in two modes chosen by widgetId: widget mode writes per-widget keys and returns a result
 * to the widget host, and app mode also writes the global night-mode and font flags.
 */
public class wg_config extends AppCompatActivity {

    /**
     * INVALID_APPWIDGET_ID means app mode; the value is also the key suffix, so app-level keys end
     * in "_0".
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Holds the resolved mode, not the stored one: bit value 1 selects the dark theme after
     * onCreate has applied the follow-system bit (2).
     */
    public static int nightMode = 0;

    /**
     * These colours are read from the current theme's attributes in onCreate and reused later by
     * the back-press dialog and the error banner.
     */
    private static int toolbarBackColor;
    private static int toolbarTextColor;
    private static int textColor;
    private static int windowBackColor;
    private static int errorBackColor;
    private static int dialogTextColor;

    /**
     * The labels assume a hue range of 0..1530 and a range of 0..255 for the other three bars,
     * while the colour math divides by getMax().
     */
    private SeekBar hueSeek;
    private SeekBar satSeek;
    private SeekBar lumSeek;
    /**
     * Sets transparency rather than opacity: alpha is 255 minus its progress.
     */
    private SeekBar limSeek;
    private TextView colorPreview;
    private TextView satText;
    private TextView lumText;
    private TextView limText;
    private TextView hueText;
    private EditText locationEdit;
    private EditText latitudeEdit;
    private EditText longitudeEdit;
    private EditText hexEdit;
    /**
     * Tri-state box: in app mode checked maps to bit 1 and indeterminate to bit 2 of kdar_nht_0;
     * in widget mode only checked is used, stored as kdar_pre_<id>.
     */
    private CheckBox3 presetCheck;
    private CheckBox sliderCheck;
    private CheckBox digitalCheck;
    private CheckBox notify1Check;
    private CheckBox notify2Check;
    private CheckBox notifyMainCheck;

    private Spinner timeZoneSpinner;

    private static Typeface robotoTypeface;
    /**
     * Text of colorPreview as laid out; colorizeTitle cuts it at offsets 5, 9 and 12, so it needs
     * at least 12 characters.
     */
    private static String degreeText;
    /**
     * Last ARGB colour built by seekListener; colorizeTitle reads it for the title tint.
     */
    private int currentColor;

    /**
     * Created only in widget mode, so in app mode setResult receives null here.
     */
    private Intent resultIntent;

    private Animation exitAnimation;
    private Animation fadeAnimation;

    /**
     * sourceTable always comes from Kld_activity.contentRef, while targetTable comes from that
     * reference or from info_window.tableRef, depending on the "from" extra.
     */
    private TableLayout sourceTable;
    private TableLayout targetTable;

    RelativeLayout rootLayout;

    private boolean hasWidget;

    /**
     * Kept in a field so the button handlers can hide the dialog they belong to.
     */
    private AlertDialog dialog;

    public TextView errorText;

    /**
     * Pending auto-hide of errorText; showError cancels it so an older countdown cannot hide a
     * newer message.
     */
    private CountDownTimer hideTimer;

    /**
     * Slides rootLayout sideways with parent-relative arguments from 0.0 to 1.0 over 550 ms, then
     * finishes the activity. At the same time the target table fades back in from transparent over
     * a black backdrop, undoing the fade-out started in onCreate.
     */
    private void playExitAnimation() {
        exitAnimation = new info_window.SlideAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        exitAnimation.setInterpolator(new AccelerateInterpolator());
        // Fill-after keeps the layout at its end position, so it does not jump back into view in
        // the moment before finish() takes effect.
        exitAnimation.setFillAfter(true);
        exitAnimation.setDuration(550);
        exitAnimation.setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                }

                @Override
                    public void onAnimationEnd(Animation animation) {
                    // The fade below does not fill after, so the table's alpha property is set to
                    // 1 here to keep it visible once this screen is gone.
                    if (targetTable != null) {
                        targetTable.setAlpha(1);
                }
                    // The slide has already played, so overridePendingTransition(0, 0) turns off
                    // the default close animation.
                    finish();
                    overridePendingTransition(0, 0);
            }

            @Override
                public void onAnimationRepeat(Animation animation)
            {
            }
        });
        // With no table reference (none set, or the referent cleared) only the slide runs.
        if (targetTable != null) {
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(550);
            fadeAnimation.setFillAfter(false);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    View animatedView = (View)targetTable.getParent();
                    // The black backdrop is needed only while the table fades; afterwards the
                    // parent goes transparent again. The parent is changed only when it is the
                    // view with id root_bg.
                    if (animatedView != null && animatedView.getId() == R.id.root_bg) {
                        animatedView.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }

                @Override
                    public void onAnimationRepeat(Animation animation)
                {
                }
            });
            // The backdrop is set before the fade starts, so the table fades in against black; the
            // listener above turns it transparent again.
            View animatedView = (View)targetTable.getParent();
            if (animatedView != null && animatedView.getId() == R.id.root_bg) {
                animatedView.setBackgroundColor(Color.parseColor("#FF000000"));
            }
            targetTable.startAnimation(fadeAnimation);
        }
        rootLayout.startAnimation(exitAnimation);
    }

    /**
     * One listener serves all four bars. Whichever bar moves, the HSV colour is rebuilt from all
     * three colour bars and alpha from limSeek. Worked example with the defaults (hue 790 of 1530,
     * sat 110, lum 255, lim 50): hue 185.9°, labels 185 / 43 / 100 / 19, alpha 205.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Uses float division, so the hue keeps its fraction; the labels below use integer
            // division and truncate, for example 790 * 360 / 1530 = 185.
            float[] hsv = {360.0f * hueSeek.getProgress() / hueSeek.getMax(),
                    (float) satSeek.getProgress() / satSeek.getMax(),
                    (float) lumSeek.getProgress() / lumSeek.getMax()};
            if (seekBar == hueSeek) {
                // Moving focus to the bar takes it from hexEdit, whose watcher acts only while it
                // has focus, so rewriting the hex text below does not feed back into the bars.
                if (fromUser) {
                    hueSeek.requestFocus();
                }
                hueText.setText(String.valueOf(hueSeek.getProgress() * 360 / 1530));
            }
            if (seekBar == satSeek) {
                if (fromUser) {
                    satSeek.requestFocus();
                }
                satText.setText(String.valueOf(satSeek.getProgress() * 100 / 255));
            }
            if (seekBar == lumSeek) {
                if (fromUser) {
                    lumSeek.requestFocus();
                }
                lumText.setText(String.valueOf(lumSeek.getProgress() * 100 / 255));
            }
            if (seekBar == limSeek) {
                if (fromUser) {
                    limSeek.requestFocus();
                }
                limText.setText(String.valueOf(limSeek.getProgress() * 100 / 255));
            }
            int alpha = 255 - limSeek.getProgress();
            currentColor = Color.HSVToColor(alpha, hsv);
            colorPreview.setBackgroundColor(currentColor);
            // Programmatic changes made by the hex watcher arrive with fromUser false, so the text
            // being typed is not overwritten mid-edit.
            if (fromUser) {
                // Pads to eight hex digits, because toHexString drops leading zeros: 0x05FF0000
                // gives "5ff0000", and the last 8 characters of the padded string give "05ff0000".
                String code = "0000000" + Integer.toHexString(currentColor);
                hexEdit.setText(code.substring(code.length() - 8));
                colorizeTitle(colorPreview, currentColor);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Decides whether to leave at once or to ask first. Each control is compared with its stored
     * value: the notification flags always, the font flag and night bits only in app mode, the
     * per-id fields always, and the preset, slider and digital flags only in widget mode. The
     * fallbacks here are "" and 0, while onCreate shows other defaults for location, latitude,
     * longitude and the colour bars, so before the first save the screen always counts as changed.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences settings = getSharedPreferences("kdar_set", MODE_PRIVATE);
        int storedNightMode = settings.getInt("kdar_nht_0", 0);

        boolean modified = false;
        boolean sourceChecked = notify1Check.isChecked();
        boolean savedChecked = settings.getBoolean("kdar_nf1_0", false);
        if (sourceChecked != savedChecked) {
            modified = true;
        }
        sourceChecked = notify2Check.isChecked();
        savedChecked = settings.getBoolean("kdar_nf2_0", false);
        if (sourceChecked != savedChecked) {
            modified = true;
        }
        sourceChecked = notifyMainCheck.isChecked();
        savedChecked = settings.getBoolean("kdar_nfm_0", false);
        if (sourceChecked != savedChecked) {
            modified = true;
        }
        sourceChecked = digitalCheck.isChecked();
        savedChecked = settings.getBoolean("kdar_fnt_0", false);
        if ((sourceChecked != savedChecked) && !hasWidget) {
            modified = true;
        }
        sourceChecked = presetCheck.isChecked();
        // kdar_nht_0 packs two flags: bit value 1 matches checked and bit value 2 matches
        // indeterminate.
        savedChecked = (storedNightMode & 1) > 0;
        if ((sourceChecked != savedChecked) && !hasWidget) {
            modified = true;
        }
        sourceChecked = presetCheck.isIndeterminate();
        savedChecked = (storedNightMode & 2) > 0;
        if ((sourceChecked != savedChecked) && !hasWidget) {
            modified = true;
        }
        String selectedLocation = locationEdit.getText().toString();
        String storedLocation = settings.getString("kdar_loc_" + widgetId, "");
        if (!selectedLocation.equals(storedLocation)) {
            modified = true;
        }
        String selectedLat = latitudeEdit.getText().toString();
        String storedLat = settings.getString("kdar_lat_" + widgetId, "");
        if (!selectedLat.equals(storedLat)) {
            modified = true;
        }
        String selectedLon = longitudeEdit.getText().toString();
        String storedLon = settings.getString("kdar_lon_" + widgetId, "");
        if (!selectedLon.equals(storedLon)) {
            modified = true;
        }
        String selectedZone = timeZoneSpinner.getSelectedItem().toString();
        String storedZone = settings.getString("kdar_zon_" + widgetId, "");
        if (!selectedZone.equals(storedZone)) {
            modified = true;
        }
        int selectedHue = hueSeek.getProgress();
        int storedHue = settings.getInt("kdar_hue_" + widgetId, 0);
        if (selectedHue != storedHue) {
            modified = true;
        }
        int selectedSat = satSeek.getProgress();
        int storedSat = settings.getInt("kdar_sat_" + widgetId, 0);
        if (selectedSat != storedSat) {
            modified = true;
        }
        int selectedLum = lumSeek.getProgress();
        int storedLum = settings.getInt("kdar_lum_" + widgetId, 0);
        if (selectedLum != storedLum) {
            modified = true;
        }
        int selectedLim = limSeek.getProgress();
        int storedLim = settings.getInt("kdar_lim_" + widgetId, 0);
        if (selectedLim != storedLim) {
            modified = true;
        }
        sourceChecked = presetCheck.isChecked();
        savedChecked = settings.getBoolean("kdar_pre_" + widgetId, false);
        if ((sourceChecked != savedChecked) && hasWidget) {
            modified = true;
        }
        sourceChecked = sliderCheck.isChecked();
        savedChecked = settings.getBoolean("kdar_sli_" + widgetId, false);
        if ((sourceChecked != savedChecked) && hasWidget) {
            modified = true;
        }
        sourceChecked = digitalCheck.isChecked();
        savedChecked = settings.getBoolean("kdar_dig_" + widgetId, false);
        if ((sourceChecked != savedChecked) && hasWidget) {
            modified = true;
        }
        if (!modified) {
            playExitAnimation();
        } else {
            // Strings are looked up by name at run time; an id of 0 (not found) leaves that text
            // empty rather than throwing.
            int titleId = getResources().getIdentifier("title_Quest", "string", getPackageName());
            int labelId = getResources().getIdentifier("label_Quest", "string", getPackageName());
            int actionYesId = getResources().getIdentifier("action_yes", "string", getPackageName());
            int actionNoId = getResources().getIdentifier("action_no", "string", getPackageName());
            int actionDoubtId = getResources().getIdentifier("action_doubt", "string", getPackageName());
            String title = "";
            String message = "";
            String actionYes = "";
            String actionNo = "";
            String actionDoubt = "";
            if (titleId != 0) {
                title = getString(titleId);
            }
            if (labelId != 0) {
                message = getString(labelId);
            }
            if (actionYesId != 0) {
                actionYes = getString(actionYesId);
            }
            if (actionNoId != 0) {
                actionNo = getString(actionNoId);
            }
            if (actionDoubtId != 0) {
                actionDoubt = getString(actionDoubtId);
            }
            // The labels do not follow the button roles: the neutral button carries actionYes and
            // saves, the negative button carries actionNo and discards, and the positive button
            // carries actionDoubt and only hides the dialog so editing can go on.
            dialog = new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(actionYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            // When validation fails, the dialog is hidden so that the error banner
                            // shown by validateAndSave is visible, and the activity stays open.
                            if (validateAndSave()) {
                                wg_prdr.updateAllWidgets(getApplicationContext());

                                setResult(RESULT_OK, resultIntent);
                                playExitAnimation();
                            } else {
                                if (dialog != null) {
                                    dialog.hide();
                                }
                            }
                        }
                    })
                    .setNegativeButton(actionNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            setResult(RESULT_CANCELED, resultIntent);
                            playExitAnimation();
                        }
                    })
                    .setPositiveButton(actionDoubt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            if (dialog != null) {
                                dialog.hide();
                            }
                        }
                    })
                    .show();
            // getWindow() and getButton() return real views only after show(), so all styling
            // comes after it.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(windowBackColor));
            }
            // Despite its name, actionButtonYes holds the positive button (the actionDoubt label).
            // One LayoutParams object with weight 10 is given to all three buttons, so they split
            // the row equally.
            Button actionButtonYes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button actionButtonNo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button actionButtonDoubt = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionButtonYes.getLayoutParams();
            params.weight = 10;
            actionButtonYes.setLayoutParams(params);
            actionButtonNo.setLayoutParams(params);
            actionButtonDoubt.setLayoutParams(params);
            if (Kld_activity.useCustomFont) {
                actionButtonYes.setTypeface(robotoTypeface);
                actionButtonNo.setTypeface(robotoTypeface);
                actionButtonDoubt.setTypeface(robotoTypeface);
            }
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(dialogTextColor);
                if (Kld_activity.useCustomFont) {
                    textView.setTypeface(robotoTypeface);
                }
            }
            // alertTitle is the AppCompat title view; it gets the theme text colour, while the
            // message gets the dialog text colour.
            textView = dialog.findViewById(R.id.alertTitle);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(textColor);
                if (Kld_activity.useCustomFont) {
                    textView.setTypeface(robotoTypeface);
                }
            }
        }
    }

    /**
     * Shrinks the view to its centre over 300 ms. Fill-after is off, so the view would spring back
     * to full size when the animation ends; onAnimationEnd therefore sets alpha 0 and GONE, and
     * showError has to undo both.
     */
    private static void hideWithScale(final TextView view) {

        Animation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, view.getWidth() * 0.5f, view.getHeight() * 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @SuppressLint("Recycle")
                    @Override
                    public void onAnimationEnd(Animation animation1) {
                        view.setAlpha(0);
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        view.startAnimation(scaleAnimation);
    }

    /**
     * Only stages values in editor, and the caller must apply. alphaAllowed gates the location,
     * latitude, longitude and zone, so Save All copies only the look to every widget. Id 0 is
     * INVALID_APPWIDGET_ID, the app-level entry, which stores no preset, slider or digital flags.
     */
    private void saveSettings(int widgetId, SharedPreferences.Editor editor, boolean alphaAllowed) {
        if (alphaAllowed) {
            editor.putString("kdar_loc_" + widgetId, locationEdit.getText().toString());
            editor.putString("kdar_lat_" + widgetId, latitudeEdit.getText().toString());
            editor.putString("kdar_lon_" + widgetId, longitudeEdit.getText().toString());
            editor.putString("kdar_zon_" + widgetId, timeZoneSpinner.getSelectedItem().toString());
        }
        editor.putInt("kdar_hue_" + widgetId, hueSeek.getProgress());
        editor.putInt("kdar_sat_" + widgetId, satSeek.getProgress());
        editor.putInt("kdar_lum_" + widgetId, lumSeek.getProgress());
        editor.putInt("kdar_lim_" + widgetId, limSeek.getProgress());
        if (widgetId != 0) {
            editor.putBoolean("kdar_pre_" + widgetId, presetCheck.isChecked());
            editor.putBoolean("kdar_sli_" + widgetId, sliderCheck.isChecked());
            editor.putBoolean("kdar_dig_" + widgetId, digitalCheck.isChecked());
        }
    }

    /**
     * Returns false without writing anything when the location has more than 39 characters, or
     * when latitude or longitude is unparsable (left at 1000) or outside ±90 or ±180. Each failing
     * check overwrites the message, so only one is shown, in the priority longitude, then
     * latitude, then location: lat "abc" with lon "200" reports longitude.
     */
    private boolean validateAndSave() {
        String message;
        String locText = "";
        float latitude = 1000;
        float longitude = 1000;
        try {
            locText = locationEdit.getText().toString();
            latitude = Float.parseFloat(latitudeEdit.getText().toString());
        } catch (Exception ignored) {
            // invalid numbers stay out of range and are reported below
        }
        try {
            longitude = Float.parseFloat(longitudeEdit.getText().toString());
        } catch (Exception ignored) {
        }
        if (locText.length() > 39 || (Math.abs(latitude) > 90) || (Math.abs(longitude) > 180)) {
            message = "";
            if (locText.length() > 39) {
                message = getString(getResources().getIdentifier("error_location", "string", getPackageName()));
            }
            if (Math.abs(latitude) > 90) {
                message = getString(getResources().getIdentifier("error_latitude", "string", getPackageName()));
            }
            if (Math.abs(longitude) > 180) {
                message = getString(getResources().getIdentifier("error_longitude", "string", getPackageName()));
            }
            if (!message.equals("")) {
                showError(errorText, message);
            }
            return false;
        } else {
            SharedPreferences settings = getSharedPreferences("kdar_set", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // The notification flags are global (suffix 0) and are saved in both modes.
            editor.putBoolean("kdar_nf1_0", notify1Check.isChecked());
            editor.putBoolean("kdar_nf2_0", notify2Check.isChecked());
            editor.putBoolean("kdar_nfm_0", notifyMainCheck.isChecked());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            saveSettings(widgetId, editor, true);
            // apply() updates the in-memory preferences at once, so wg_prdr.updateWidget reads the
            // new values from settings right after it.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Encodes the tri-state box: checked plus indeterminate gives 1 + 2 = 3, and
                // unchecked plus indeterminate gives 2.
                editor.putInt("kdar_nht_0", (presetCheck.isChecked() ? 1 : 0) + (presetCheck.isIndeterminate() ? 2 : 0));
                editor.putBoolean("kdar_fnt_0", digitalCheck.isChecked());
                editor.apply();
            } else {
                editor.apply();
                wg_prdr.updateWidget(this, appWidgetManager, settings, widgetId);
            }
            return true;
        }
    }

    /**
     * Splits the sample text into four runs, at offsets 5, 9 and 12. Each run gets one fixed base
     * colour passed through wg_prdr.adjustColor together with the chosen colour. Masking with
     * 0xFFFFFF drops alpha, so "%06X" always yields six digits for the HTML font tags.
     */
    private void colorizeTitle(TextView titleView, int currentColor) {

        String text1 = degreeText.substring(0, 5);
        String text2 = degreeText.substring(5, 9);
        String text3 = degreeText.substring(9, 12);
        String text4 = degreeText.substring(12);

        String color1 = String.format("#%06X", (0xFFFFFF & wg_prdr.adjustColor(-11836456, currentColor, true)));
        String color2 = String.format("#%06X", (0xFFFFFF & wg_prdr.adjustColor(-2543054, currentColor, true)));
        String color3 = String.format("#%06X", (0xFFFFFF & wg_prdr.adjustColor(-16544628, currentColor, true)));
        String color4 = String.format("#%06X", (0xFFFFFF & wg_prdr.adjustColor(-14273992, currentColor, true)));
        titleView.setText(Html.fromHtml("<font color=" + color1 + ">" + text1 + "</font><font color=" + color2 + ">" + text2 + "</font><font color=" + color3 + ">" + text3 + "</font><font color=" + color4 + ">" + text4 + "</font>"));
    }

    /**
     * Shows message on the banner: a 300 ms fade-in, then a 2250 ms countdown, then the scale-out.
     * The countdown is created only when the fade ends, so the cancel below stops a countdown left
     * by an earlier message.
     */
    private void showError(final TextView errorText, String message) {
        errorText.setText(message);

        Animation fadeAnimation = new AlphaAnimation(0, 1);
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @SuppressLint("Recycle")
                    @Override
                    public void onAnimationEnd(Animation animation1) {

                        hideTimer = new CountDownTimer(2250, 1) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                hideWithScale(errorText);
                            }
                        };
                        hideTimer.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        // Undoes what hideWithScale left behind (GONE, alpha 0) and drops any running animation
        // before fading in again.
        errorText.setVisibility(View.VISIBLE);
        errorText.setAlpha(1F);
        errorText.clearAnimation();
        errorText.startAnimation(fadeAnimation);
    }

    /**
     * Setup order matters: the table reference and theme are chosen before setContentView, views
     * are bound, listeners are attached before stored values are loaded so the labels follow, and
     * the enter fade starts last.
     */
    @SuppressLint({"InflateParams", "ApplySharedPref", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without extras the activity runs in app mode and uses Kld_activity.contentRef; "from"
        // defaults to true, and only an explicit false switches to info_window.tableRef.
        Bundle extras = getIntent().getExtras();
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Reference reference = Kld_activity.contentRef;
        if (extras != null) {
            boolean fromApp = extras.getBoolean("from", true);
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (!fromApp) {
                reference = info_window.tableRef;
            }
        }
        // Reference.get() returns null once the referent is cleared, so targetTable is
        // null-checked wherever it is used.
        targetTable = (TableLayout) reference.get();
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences settings = getSharedPreferences("kdar_set", MODE_PRIVATE);
        // On Android 10+ with bit value 2 set, the system night mode replaces bit 1: stored 2 with
        // system night gives 3 (dark), and stored 3 with system day gives 2 (light). Below Android
        // 10 the stored bit 1 alone decides.
        nightMode = settings.getInt("kdar_nht_0", 0);
        // bit 1: dark theme, bit 2: follow the system setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ((nightMode & 2) > 0) {
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_NO:
                        nightMode = nightMode & 2;
                        break;

                    case Configuration.UI_MODE_NIGHT_YES:
                        nightMode = nightMode | 1;
                        break;
                }
            }
        }
        // The theme must be set before setContentView and before the attributes below are
        // resolved, or the views and colours would come from the default theme.
        setTheme((nightMode & 1) > 0
                ? R.style.Theme_AppCompat_Dialog_Alert_Night
                : R.style.Theme_AppCompat_Dialog_Alert_Day);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        Kld_activity.readThemeColors(theme);
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        toolbarBackColor = typedValue.data;
        theme.resolveAttribute(R.attr.tooltipForegroundColor, typedValue, true);
        toolbarTextColor = typedValue.data;
        theme.resolveAttribute(R.attr.text_color, typedValue, true);
        textColor = typedValue.data;
        theme.resolveAttribute(R.attr.error_background, typedValue, true);
        errorBackColor = typedValue.data;
        theme.resolveAttribute(R.attr.alert_text_color, typedValue, true);
        dialogTextColor = typedValue.data;
        theme.resolveAttribute(R.attr.popup_background, typedValue, true);
        windowBackColor = typedValue.data;
        theme.resolveAttribute(R.attr.info_back_color, typedValue, true);

        setContentView(R.layout.config_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_01);
        toolbar.setTitleTextColor(toolbarTextColor);
        toolbar.setBackgroundColor(toolbarBackColor);
        toolbar.setPopupTheme(R.style.popupMenuStyle);
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_ATOP);
        }

        // The arrow goes through onBackPressed, so the unsaved-changes check applies here too.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TypedValue tv = new TypedValue();
        // Forces the toolbar to the theme's actionBarSize, converting the complex dimension to
        // pixels for this display.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {

            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            toolbar.setLayoutParams(params);
        }

        rootLayout = findViewById(R.id.rootLayout);
        // Always the main activity's table, whatever "from" said; if it differs from targetTable
        // it is hidden at the end of onCreate.
        sourceTable = (TableLayout) Kld_activity.contentRef.get();
        hueSeek = findViewById(R.id.hueSeek);
        satSeek = findViewById(R.id.satSeek);
        lumSeek = findViewById(R.id.lumSeek);
        limSeek = findViewById(R.id.limSeek);
        colorPreview = findViewById(R.id.colorPreview);
        satText = findViewById(R.id.satText);
        lumText = findViewById(R.id.lumText);
        limText = findViewById(R.id.limText);
        hueText = findViewById(R.id.hueText);
        TextView pos3Text = findViewById(R.id.pos3Text);
        TextView pos2Text = findViewById(R.id.pos2Text);
        TextView pos1Text = findViewById(R.id.pos1Text);
        TextView pos0Text = findViewById(R.id.pos0Text);
        TextView pos1LText = findViewById(R.id.pos1LText);
        TextView pos2LText = findViewById(R.id.pos2LText);
        TextView pos3LText = findViewById(R.id.pos3LText);
        TextView pos0LText = findViewById(R.id.pos0LText);
        locationEdit = findViewById(R.id.locationEdit);
        latitudeEdit = findViewById(R.id.latitudeEdit);
        longitudeEdit = findViewById(R.id.longitudeEdit);
        hexEdit = findViewById(R.id.hexEdit);
        ImageView presetImage = findViewById(R.id.presetImage);
        presetCheck = findViewById(R.id.presetCheck);
        sliderCheck = findViewById(R.id.sliderCheck);
        digitalCheck = findViewById(R.id.digitalCheck);
        notify1Check = findViewById(R.id.notify1Check);
        notify2Check = findViewById(R.id.notify2Check);
        notifyMainCheck = findViewById(R.id.notifyMainCheck);
        timeZoneSpinner = findViewById(R.id.timeZoneSpinner);

        // Drives the bars from typed hex only while hexEdit has focus. Input is left-padded and
        // its last 8 digits are read as #AARRGGBB, and unparsable text becomes 0. Typing "ff0000"
        // yields "00ff0000": alpha 0, so limSeek goes to its maximum (fully transparent red).
        hexEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (hexEdit.hasFocus()) {
                    float[] hsv = new float[3];
                    String code = "0000000" + s.toString();
                    int color1;
                    try {
                        color1 = Color.parseColor("#" + code.substring(code.length() - 8));
                    } catch (Exception excp) {
                        color1 = 0;
                    }
                    Color.colorToHSV(color1, hsv);
                    // These setProgress calls reach seekListener with fromUser false, which
                    // updates the preview and labels but leaves the typed text alone.
                    hueSeek.setProgress((int)(hsv[0]*hueSeek.getMax()/360f));
                    satSeek.setProgress((int)(hsv[1]*satSeek.getMax()));
                    lumSeek.setProgress((int)(hsv[2]*lumSeek.getMax()));
                    limSeek.setProgress((255-Color.alpha(color1))*limSeek.getMax()/255);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        hasWidget = (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID);

        presetImage.setImageDrawable(null);

        @SuppressLint("WrongConstant") Typeface peroTypeface = Typeface.createFromAsset(getAssets(), "fonts/Pero.ttf");
        colorPreview.setTypeface(peroTypeface);
        degreeText = (String) colorPreview.getText();

        // Used only for gmtoff, the local UTC offset in seconds, which gives the default time zone
        // below (for example 10800 → 3.0).
        Time now = new Time();
        now.setToNow();

        ArrayAdapter<String> adapter;
        @SuppressLint("WrongConstant") Typeface robotoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoTypeface = robotoBoldTypeface;
        List<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.timezone)));

        if (Kld_activity.useCustomFont) {
            TextView textView;
            // Finds the toolbar's title view by matching its text against the title and gives it
            // the bold font; setting i to the child count ends the loop after the first match.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView) {
                    textView = (TextView) view;
                    if (textView.getText().equals(toolbar.getTitle())) {
                        textView.setTypeface(
                                Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf"));
                        i = toolbar.getChildCount();
                    }
                }
            }
            locationEdit.setTypeface(robotoTypeface);
            latitudeEdit.setTypeface(robotoTypeface);
            longitudeEdit.setTypeface(robotoTypeface);
            // The adapter type follows the font setting: StyledAdapter with the custom font,
            // PlainAdapter otherwise.
            adapter = new Kld_activity.StyledAdapter(this, android.R.layout.simple_spinner_item, items);
            pos0Text.setTypeface(robotoTypeface);
            pos1Text.setTypeface(robotoTypeface);
            pos2Text.setTypeface(robotoTypeface);
            pos3Text.setTypeface(robotoTypeface);
            satText.setTypeface(robotoTypeface);
            lumText.setTypeface(robotoTypeface);
            limText.setTypeface(robotoTypeface);
            hueText.setTypeface(robotoTypeface);
            pos0LText.setTypeface(robotoTypeface);
            pos1LText.setTypeface(robotoTypeface);
            pos2LText.setTypeface(robotoTypeface);
            pos3LText.setTypeface(robotoTypeface);
            presetCheck.setTypeface(robotoTypeface);
            sliderCheck.setTypeface(robotoTypeface);
            digitalCheck.setTypeface(robotoTypeface);
            notify1Check.setTypeface(robotoTypeface);
            notify2Check.setTypeface(robotoTypeface);
            notifyMainCheck.setTypeface(robotoTypeface);
        } else {
            adapter = new Kld_activity.PlainAdapter(this, android.R.layout.simple_spinner_item, items);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeZoneSpinner.setAdapter(adapter);

        // Every focus direction from digitalCheck leads to hueSeek, and every direction from
        // notifyMainCheck leads to sliderCheck, which fixes the keyboard and D-pad order at these
        // two points.
        digitalCheck.setNextFocusDownId(R.id.hueSeek);
        digitalCheck.setNextFocusForwardId(R.id.hueSeek);
        digitalCheck.setNextFocusLeftId(R.id.hueSeek);
        digitalCheck.setNextFocusRightId(R.id.hueSeek);
        digitalCheck.setNextFocusUpId(R.id.hueSeek);

        notifyMainCheck.setNextFocusDownId(R.id.sliderCheck);
        notifyMainCheck.setNextFocusForwardId(R.id.sliderCheck);
        notifyMainCheck.setNextFocusLeftId(R.id.sliderCheck);
        notifyMainCheck.setNextFocusRightId(R.id.sliderCheck);
        notifyMainCheck.setNextFocusUpId(R.id.sliderCheck);

        pos0Text.setTextColor(textColor);
        pos1Text.setTextColor(textColor);
        pos2Text.setTextColor(textColor);
        pos3Text.setTextColor(textColor);
        hueText.setTextColor(textColor);
        satText.setTextColor(textColor);
        lumText.setTextColor(textColor);
        limText.setTextColor(textColor);
        hexEdit.setTextColor(textColor);

        String message;
        errorText = findViewById(R.id.errorText);
        errorText.setBackgroundColor(errorBackColor);
        errorText.setTextColor(toolbarTextColor);

        // Widget mode: RESULT_CANCELED with the widget id is set up front, so leaving without a
        // successful save reports cancellation to the widget host.
        if (hasWidget) {
            int widgetTitleId = getResources().getIdentifier("config_name", "string", getPackageName());
            setTitle(getString(widgetTitleId) + "." + widgetId);

            resultIntent = new Intent();
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_CANCELED, resultIntent);

            presetCheck.setText(getResources().getString(R.string.wcPreset));
            int[] cycleWidget = {1, 0, 1, 0};
            presetCheck.setCycle(cycleWidget);

            boolean isPreset = settings.getBoolean("kdar_pre_" + widgetId, false);
            // Widget mode never uses the indeterminate state; only checked is loaded and saved.
            presetCheck.setIndeterminate(false);
            presetCheck.setChecked(isPreset);

            boolean isDigital = settings.getBoolean("kdar_dig_" + widgetId, false);
            digitalCheck.setText(getResources().getString(R.string.config_digital));
            digitalCheck.setChecked(isDigital);

            sliderCheck.setVisibility(View.VISIBLE);
            message = getResources().getString(R.string.text_Frame);
        } else {
            int appNameId = getResources().getIdentifier("config_name2", "string", getPackageName());
            setTitle(getString(appNameId));

            presetCheck.setText(getResources().getString(R.string.appPreset));
            // The app-mode cycle array differs only on Android 10 and later, the same versions on
            // which onCreate honours bit value 2 of kdar_nht_0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int[] cycleApp = {1, 1, 1, 0};
                presetCheck.setCycle(cycleApp);
            } else {
                int[] cycleApp = {1, 0, 1, 0};
                presetCheck.setCycle(cycleApp);
            }
            int presetValue = settings.getInt("kdar_nht_0", 0);
            presetCheck.setChecked((presetValue & 1) > 0);
            presetCheck.setIndeterminate((presetValue & 2) > 0);
            boolean isDigital = settings.getBoolean("kdar_fnt_0", false);
            digitalCheck.setText(getResources().getString(R.string.main_digital));
            digitalCheck.setChecked(isDigital);

            sliderCheck.setVisibility(View.INVISIBLE);
            message = getResources().getString(R.string.text_App);
        }
	
        pos3Text.setText(message);

        String prefValue = settings.getString("kdar_loc_" + widgetId, "Лукоморье");
        // Clearing first and then appending leaves the cursor after the loaded text instead of at
        // its start.
        locationEdit.setText("");
        locationEdit.append(prefValue);

        prefValue = settings.getString("kdar_lat_" + widgetId, "69.53");
        latitudeEdit.setText("");
        latitudeEdit.append(prefValue);

        prefValue = settings.getString("kdar_lon_" + widgetId, "73.22");
        longitudeEdit.setText("");
        longitudeEdit.append(prefValue);

        // Selects the spinner entry whose numeric value equals the stored zone, or the local
        // offset if none is stored. Entries that are not numbers are skipped by the catch, the
        // last match wins, and with no match the spinner keeps its first item.
        float currentZone = Float.parseFloat(settings.getString("kdar_zon_" + widgetId, String.valueOf(now.gmtoff / 3600.0f)));
        for (int i = 0; i < timeZoneSpinner.getCount(); i++) {
            try {
                float itemZone = Float.parseFloat(timeZoneSpinner.getItemAtPosition(i).toString());
                if (itemZone == currentZone) {
                    timeZoneSpinner.setSelection(i);
                }
            } catch (Exception ignored) {
            }
        }
	
        boolean isSlider = settings.getBoolean("kdar_sli_" + widgetId, false);
        sliderCheck.setChecked(isSlider & hasWidget);

        boolean isNotify = settings.getBoolean("kdar_nf1_0", false);
        notify1Check.setChecked(isNotify);

        isNotify = settings.getBoolean("kdar_nf2_0", false);
        notify2Check.setChecked(isNotify);

        isNotify = settings.getBoolean("kdar_nfm_0", false);
        notifyMainCheck.setChecked(isNotify);

        // Focusable in touch mode is required for the requestFocus calls in seekListener to take
        // effect on touch screens.
        hueSeek.setFocusable(true);
        hueSeek.setFocusableInTouchMode(true);
        satSeek.setFocusable(true);
        satSeek.setFocusableInTouchMode(true);
        lumSeek.setFocusable(true);
        lumSeek.setFocusableInTouchMode(true);
        limSeek.setFocusable(true);
        limSeek.setFocusableInTouchMode(true);

        hueSeek.setOnSeekBarChangeListener(seekListener);
        satSeek.setOnSeekBarChangeListener(seekListener);
        lumSeek.setOnSeekBarChangeListener(seekListener);
        limSeek.setOnSeekBarChangeListener(seekListener);
	
        // Stored values outside 0..max are ignored and the bar keeps its layout progress. The
        // fallbacks 790 / 110 / 255 / 50 match the Default menu action.
        int value = settings.getInt("kdar_hue_" + widgetId, 790);
        if (value >= 0 && value <= hueSeek.getMax()) {
            hueSeek.setProgress(value);
        }
        value = settings.getInt("kdar_sat_" + widgetId, 110);
        if (value >= 0 && value <= satSeek.getMax()) {
            satSeek.setProgress(value);
        }
        value = settings.getInt("kdar_lum_" + widgetId, 255);
        if (value >= 0 && value <= lumSeek.getMax()) {
            lumSeek.setProgress(value);
        }
        value = settings.getInt("kdar_lim_" + widgetId, 50);
        if (value >= 0 && value <= limSeek.getMax()) {
            limSeek.setProgress(value);
        }
	
        // Acts as a user change so that hexEdit and the title are filled. setProgress does not
        // call the listener when the value is unchanged, so the labels are also set directly. The
        // focus taken by satSeek is moved to locationEdit just after.
        seekListener.onProgressChanged(satSeek, satSeek.getProgress(), true);
        hueText.setText(String.valueOf(hueSeek.getProgress() * 360 / 1530));
        lumText.setText(String.valueOf(lumSeek.getProgress() * 100 / 255));
        limText.setText(String.valueOf(limSeek.getProgress() * 100 / 255));
        locationEdit.requestFocus();

        colorizeTitle(colorPreview, currentColor);

        presetImage.setBackgroundColor(windowBackColor);

        // Enter effect: the target table fades from opaque to transparent over 550 ms against a
        // black backdrop, and a distinct source table is made fully transparent; playExitAnimation
        // reverses both on the way out.
        if (targetTable != null) {
            fadeAnimation = new AlphaAnimation(1, 0);
            fadeAnimation.setDuration(550);
            fadeAnimation.setFillAfter(false);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            if (sourceTable != null && sourceTable != targetTable) {
                sourceTable.setAlpha(0);
            }
            View animatedView = (View) targetTable.getParent();
            if (animatedView != null && animatedView.getId() == R.id.root_bg) {
                animatedView.setBackgroundColor(Color.parseColor("#FF000000"));
            }
            targetTable.startAnimation(fadeAnimation);
        }

    }

    @SuppressWarnings("RedundantSuppression")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.configure_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any menu action first closes the soft keyboard and clears focus from the location field.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ApplySharedPref")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (locationEdit != null && imm != null) {
            imm.hideSoftInputFromWindow(locationEdit.getApplicationWindowToken(), 0);
            locationEdit.clearFocus();
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Resets the colour bars to the same values onCreate falls back to and clears the
            // three boxes. Nothing is written until a save.
            case R.id.t_Default:
                hueSeek.setProgress(790);
                satSeek.setProgress(110);
                lumSeek.setProgress(255);
                limSeek.setProgress(50);
                seekListener.onProgressChanged(satSeek, satSeek.getProgress(), true);

                lumText.setText(String.valueOf(lumSeek.getProgress() * 100 / 255));
                limText.setText(String.valueOf(limSeek.getProgress() * 100 / 255));
                presetCheck.setChecked(false);
                sliderCheck.setChecked(false);
                digitalCheck.setChecked(false);
                return true;
	
            // On success, redraws all widgets, starts the update service when
            // Kld_activity.notificationsReady is set, reports OK and finishes without the exit
            // animation; on failure the screen stays open with the error banner.
            case R.id.t_Save:
                if (validateAndSave()) {
                    wg_prdr.updateAllWidgets(getApplicationContext());
                    if (Kld_activity.notificationsReady) {
                        wg_prdr.startUpdateService(getApplicationContext());
                    }
                    setResult(RESULT_OK, resultIntent);
                    finish();
      	    } else {
                    super.onOptionsItemSelected(item);
      	    }
                return true;
	
            // Copies the current colour and flags to the app entry (id 0) and to every widget of
            // the wg_prdr provider. Location fields are left untouched, nothing is validated, and
            // one apply() comes before the redraw loop so each widget reads the new values.
            case R.id.t_SaveAll:
                SharedPreferences settings = getSharedPreferences("kdar_set", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                ComponentName provider = new ComponentName(this, wg_prdr.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

                saveSettings(0, editor, false);
                for (int widgetId : appWidgetIds) {
                    saveSettings(widgetId, editor, false);
                }
                editor.apply();
                for (int widgetId : appWidgetIds) {
                    wg_prdr.updateWidget(this, appWidgetManager, settings, widgetId);
                }
                return true;

            // Closes without saving. In widget mode the RESULT_CANCELED set in onCreate still
            // stands.
            case R.id.t_NoSave:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With the custom font on, every item title is wrapped in a span using robotoTypeface, or the
     * default normal typeface if it has not been loaded. Returning true keeps the menu shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Kld_activity.useCustomFont) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);

                // applying a font to each menu item ...
                String mTitle = mi.getTitle().toString();
                Spannable mNewTitle = new SpannableString(mTitle);
                mNewTitle.setSpan(robotoTypeface != null ? new Kld_activity.TypefaceSpan(robotoTypeface) : new Kld_activity.TypefaceSpan(Typeface.defaultFromStyle(Typeface.NORMAL)), 0, mTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mi.setTitle(mNewTitle);
            }
        }
        return true;
    }
}
