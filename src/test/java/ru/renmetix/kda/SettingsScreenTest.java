/*
 * Drives the settings screen wg_config, opened either from the main menu (widget id 0) or as a
 * widget's configuration. It checks what each screen shows from the "kdar_set" preferences and
 * what it writes back. Every key ends in the widget id, and 0 is used for the app's own settings.
 * Tests cover loading and saving with validation, reset to defaults, saving to all widgets, and
 * the save prompt on back. They also cover the colour fields kept in step with the hex text, the
 * three-state preset box, and the result a widget host receives.
 */
package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        Host.setNow(Host.DEC_16_2026);
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("kdar_set", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The flag is static, so it is reset before every test rather than left with an earlier
        // test's value.
        Kld_activity.notificationsReady = false;
    }

    /** Opens the settings as the main screen's menu does (widget id 0) or as the widget host does. */
    private static wg_config open(int widgetId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wg_config.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // From the menu the intent carries "from" and widget id 0; from a widget host it carries
        // the configure action and the widget's id.
        if (widgetId == 0) {
            intent.putExtra("from", true);
        } else {
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        }
        return Robolectric.buildActivity(wg_config.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static SeekBar bar(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * CheckBox3 is the three-state box that holds the preset choice.
     */
    private static CheckBox3 preset(Activity screen) {
        return screen.findViewById(R.id.presetCheck);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void appSettingsShowTheStoredValuesAndSaveValidInput() {
        // Hue 0, saturation 255, lum 255 and lim 0 are pure opaque red, and nht 2 is the preset
        // box's indeterminate state.
        prefs.edit().putString("kdar_loc_0", "Москва").putString("kdar_lat_0", "55.75")
                .putString("kdar_lon_0", "37.62").putString("kdar_zon_0", "3.0").putInt("kdar_hue_0", 0)
                .putInt("kdar_sat_0", 255).putInt("kdar_lum_0", 255).putInt("kdar_lim_0", 0)
                .putInt("kdar_nht_0", 2).putBoolean("kdar_fnt_0", true).putBoolean("kdar_nf1_0", true).apply();
        Kld_activity.notificationsReady = true;
        wg_config screen = open(0);
        assertEquals("Настройки", screen.getTitle().toString());
        assertEquals("Москва", text(screen, R.id.locationEdit));
        assertEquals("55.75", text(screen, R.id.latitudeEdit));
        assertEquals("37.62", text(screen, R.id.longitudeEdit));
        assertEquals("3.0", ((Spinner) screen.findViewById(R.id.timeZoneSpinner)).getSelectedItem());
        // The hex field is ARGB: lim 0 goes with alpha ff here, as lim 50 goes with cd in the
        // defaults below.
        assertEquals("ffff0000", text(screen, R.id.hexEdit));
        assertEquals("0", text(screen, R.id.hueText));
        // Saturation 255 shows as 100.
        assertEquals("100", text(screen, R.id.satText));
        assertEquals(0xffff0000, ((ColorDrawable) screen.findViewById(R.id.colorPreview).getBackground()).getColor());
        assertTrue(preset(screen).isIndeterminate());
        assertFalse(preset(screen).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.digitalCheck)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.notify1Check)).isChecked());
        // The slider option is hidden on the app's own settings and is shown only for a widget.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sliderCheck).getVisibility());

        type(screen, R.id.locationEdit, "Казань");
        type(screen, R.id.longitudeEdit, "49.1");
        click(screen, R.id.notify2Check);
        // Only the changed fields differ; fields not touched, such as the zone and the preset
        // bits, are saved with their loaded values.
        shadowOf(screen).clickMenuItem(R.id.t_Save);
        assertTrue(screen.isFinishing());
        assertEquals("Казань", prefs.getString("kdar_loc_0", ""));
        assertEquals("49.1", prefs.getString("kdar_lon_0", ""));
        assertEquals("3.0", prefs.getString("kdar_zon_0", ""));
        assertTrue(prefs.getBoolean("kdar_nf2_0", false));
        assertEquals(2, prefs.getInt("kdar_nht_0", 0));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // With notificationsReady set, saving starts the update service.
        assertEquals(kdaWidgetUpdate.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void saveRejectsAPlaceOrPositionOutOfRange() {
        // Each case is a place, latitude and longitude, and the error that Save must show. A
        // longitude that is not a number gets the same message as one out of range.
        String[][] cases = {{"Очень длинное название места, больше тридцати девяти знаков", "69.53", "73.22",
                "Название места длиннее 39 знаков"}, {"Лукоморье", "90.5", "73.22", "Широта должна быть от -90 до 90"},
                {"Лукоморье", "69.53", "-181", "Долгота должна быть от -180 до 180"},
                {"Лукоморье", "69.53", "восток", "Долгота должна быть от -180 до 180"}};
        for (String[] c : cases) {
            wg_config screen = open(0);
            type(screen, R.id.locationEdit, c[0]);
            type(screen, R.id.latitudeEdit, c[1]);
            type(screen, R.id.longitudeEdit, c[2]);
            shadowOf(screen).clickMenuItem(R.id.t_Save);
            // A rejected save keeps the screen open, shows the error and writes no key at all.
            assertFalse(screen.isFinishing());
            assertEquals(c[3], text(screen, R.id.errorText));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.errorText).getVisibility());
            assertFalse(prefs.contains("kdar_loc_0"));
        }
    }

    @Test
    public void defaultSaveAllAndLeave() {
        // Two placed widgets, one with its own place stored, so the test can see what Save All
        // leaves alone.
        int[] placed = widgets.createWidgets(wg_prdr.class, R.layout.arc_widget_layout, 2);
        prefs.edit().putString("kdar_loc_" + placed[0], "Омск").apply();
        Kld_activity main = Robolectric.buildActivity(Kld_activity.class).setup().get();
        wg_config screen = open(0);
        // The main table fades out behind a black backdrop.
        assertEquals(Color.BLACK, ((ColorDrawable) main.findViewById(R.id.root_bg).getBackground()).getColor());
        bar(screen, R.id.hueSeek).setProgress(100);
        click(screen, R.id.digitalCheck);
        click(screen, R.id.presetCheck);
        type(screen, R.id.locationEdit, "Тверь");
        shadowOf(screen).clickMenuItem(R.id.t_Default);
        // Default puts the appearance back: hue 790, lim 50, hex cd91f4ff, digital off and the
        // preset box unchecked. The typed place stays as it is.
        assertEquals(790, bar(screen, R.id.hueSeek).getProgress());
        assertEquals(50, bar(screen, R.id.limSeek).getProgress());
        assertEquals("cd91f4ff", text(screen, R.id.hexEdit));
        assertFalse(((CheckBox) screen.findViewById(R.id.digitalCheck)).isChecked());
        assertFalse(preset(screen).isChecked());
        assertFalse(preset(screen).isIndeterminate());
        assertEquals("Тверь", text(screen, R.id.locationEdit));

        bar(screen, R.id.satSeek).setProgress(200);
        // Save All stays open and writes the look to the app (0) and to every placed widget.
        shadowOf(screen).clickMenuItem(R.id.t_SaveAll);
        assertFalse(screen.isFinishing());
        for (int id : new int[] {0, placed[0], placed[1]}) {
            assertEquals(200, prefs.getInt("kdar_sat_" + id, 0));
            assertEquals(790, prefs.getInt("kdar_hue_" + id, 0));
        }
        // The place is not copied: the widget keeps Омск, and no app place is written.
        assertEquals("Омск", prefs.getString("kdar_loc_" + placed[0], ""));
        assertFalse(prefs.contains("kdar_loc_0"));
        for (int id : placed) {
            // Every placed widget is redrawn with a bitmap.
            assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_bitmap)).getDrawable());
        }

        shadowOf(screen).clickMenuItem(R.id.t_NoSave);
        // Leaving without saving closes the screen and writes nothing.
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("kdar_loc_0"));
    }

    /** Saves the screen as it stands, then reopens it, changes it and goes back. */
    private boolean asksOnBack(int widgetId, Consumer<wg_config> change) {
        // Saving first makes the stored values equal to what the screen shows, so only the change
        // that follows can trigger the prompt.
        shadowOf(open(widgetId)).clickMenuItem(R.id.t_Save);
        wg_config screen = open(widgetId);
        change.accept(screen);
        screen.onBackPressed();
        Host.idle(1000);
        // Returns true when back left the screen open, that is, when it asked whether to save.
        return !screen.isFinishing();
    }

    @Test
    public void backSeesAChangeToEachKindOfControl() {
        int widget = widgets.createWidgets(wg_prdr.class, R.layout.arc_widget_layout, 1)[0];
        // For the app's settings every kind of field counts as a change, except the slider box,
        // which the app's screen does not show.
        assertFalse(asksOnBack(0, screen -> { }));
        assertTrue(asksOnBack(0, screen -> type(screen, R.id.locationEdit, "Тула")));
        assertTrue(asksOnBack(0, screen -> type(screen, R.id.latitudeEdit, "54.2")));
        assertTrue(asksOnBack(0, screen -> ((Spinner) screen.findViewById(R.id.timeZoneSpinner)).setSelection(20)));
        assertTrue(asksOnBack(0, screen -> bar(screen, R.id.limSeek).setProgress(10)));
        assertTrue(asksOnBack(0, screen -> click(screen, R.id.notifyMainCheck)));
        assertTrue(asksOnBack(0, screen -> click(screen, R.id.digitalCheck)));
        assertTrue(asksOnBack(0, screen -> click(screen, R.id.presetCheck)));
        assertFalse(asksOnBack(0, screen -> click(screen, R.id.sliderCheck)));

        // For a widget the slider box counts too.
        assertFalse(asksOnBack(widget, screen -> { }));
        assertTrue(asksOnBack(widget, screen -> click(screen, R.id.sliderCheck)));
        assertTrue(asksOnBack(widget, screen -> click(screen, R.id.presetCheck)));
        assertTrue(asksOnBack(widget, screen -> click(screen, R.id.digitalCheck)));
        assertTrue(asksOnBack(widget, screen -> type(screen, R.id.longitudeEdit, "30")));
    }

    private static AlertDialog backWithAChange(wg_config screen) {
        type(screen, R.id.locationEdit, "Псков");
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Сохранить?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void backAsksWhetherToSaveAChange() {
        wg_config screen = open(0);
        // The positive button keeps the screen open for more editing and saves nothing.
        backWithAChange(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1000);
        assertFalse(screen.isFinishing());
        assertFalse(prefs.contains("kdar_loc_0"));

        // The negative button leaves without saving.
        backWithAChange(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(1000);
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("kdar_loc_0"));

        screen = open(0);
        // The neutral button saves and leaves.
        backWithAChange(screen).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle(1000);
        assertTrue(screen.isFinishing());
        assertEquals("Псков", prefs.getString("kdar_loc_0", ""));
    }

    @Test
    public void hexAndBarsFollowEachOther() {
        wg_config screen = open(0);
        EditText hex = screen.findViewById(R.id.hexEdit);
        // The hex field has focus while it is typed into, and the bars follow the parsed value.
        hex.requestFocus();
        hex.setText("ff00ff00");
        // Pure green, ff00ff00, sets hue to 510, shown as 120, with full saturation and lum and
        // lim 0.
        assertEquals(510, bar(screen, R.id.hueSeek).getProgress());
        assertEquals(255, bar(screen, R.id.satSeek).getProgress());
        assertEquals(255, bar(screen, R.id.lumSeek).getProgress());
        assertEquals(0, bar(screen, R.id.limSeek).getProgress());
        assertEquals("120", text(screen, R.id.hueText));

        SeekBar lum = bar(screen, R.id.lumSeek);
        long down = SystemClock.uptimeMillis();
        // A drag from the bar's right end to its left padding, with one down time for all three
        // events, takes lum to 0 and turns the hex to opaque black.
        Host.touch(lum, MotionEvent.ACTION_DOWN, down, lum.getWidth() - 1, lum.getHeight() / 2f);
        Host.touch(lum, MotionEvent.ACTION_MOVE, down, lum.getPaddingLeft(), lum.getHeight() / 2f);
        Host.touch(lum, MotionEvent.ACTION_UP, down, lum.getPaddingLeft(), lum.getHeight() / 2f);
        assertEquals(0, lum.getProgress());
        assertEquals("ff000000", text(screen, R.id.hexEdit));
    }

    @Test
    public void presetBoxCyclesThroughItsStatesAndStoresThemAsBits() {
        wg_config screen = open(0);
        CheckBox3 box = preset(screen);
        // From the first state each click moves the box on: indeterminate, checked, unchecked.
        // Each state is saved as 2, 1 and 0 in nht, and the reopened screen shows it, so the next
        // click carries on from there.
        String[] states = {"indeterminate", "checked", "unchecked"};
        int[] bits = {2, 1, 0};
        for (int i = 0; i < 3; i++) {
            box.performClick();
            assertEquals(states[i], box.isIndeterminate() ? "indeterminate" : box.isChecked() ? "checked" : "unchecked");
            shadowOf(screen).clickMenuItem(R.id.t_Save);
            assertEquals(bits[i], prefs.getInt("kdar_nht_0", -1));
            screen = open(0);
            box = preset(screen);
        }

        int widget = widgets.createWidgets(wg_prdr.class, R.layout.arc_widget_layout, 1)[0];
        // On a widget's settings the box has only two states, and clicks switch it between checked
        // and unchecked.
        box = preset(open(widget));
        box.performClick();
        assertTrue(box.isChecked());
        assertFalse(box.isIndeterminate());
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(box.isIndeterminate());
    }

    @Test
    public void widgetConfigurationHandsItsResultToTheHost() {
        int widget = widgets.createWidgets(wg_prdr.class, R.layout.arc_widget_layout, 1)[0];
        // An app-wide nht is stored so the test can see that the widget's screen does not show it.
        prefs.edit().putInt("kdar_nht_0", 1).apply();
        wg_config screen = open(widget);
        assertEquals("Виджет." + widget, screen.getTitle().toString());
        // The zone reads in the dark theme's colours, though the main screen never ran in that theme.
        assertEquals(0xffeceff1, ((TextView) ((Spinner) screen.findViewById(R.id.timeZoneSpinner)).getSelectedView()).getCurrentTextColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sliderCheck).getVisibility());
        assertEquals("Изречение, когда нет праздника", text(screen, R.id.presetCheck));
        // Until Save, the result is RESULT_CANCELED carrying the widget id, so leaving without
        // saving reports a cancelled configuration to the host.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        type(screen, R.id.locationEdit, "Дом");
        click(screen, R.id.sliderCheck);
        shadowOf(screen).clickMenuItem(R.id.t_Save);
        assertTrue(screen.isFinishing());
        // Save changes the result to RESULT_OK with the same id.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widget, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("Дом", prefs.getString("kdar_loc_" + widget, ""));
        assertTrue(prefs.getBoolean("kdar_sli_" + widget, false));
        // Nothing was stored for this widget's colour, so it gets the default hue 790, and no
        // app-wide place is written.
        assertEquals(790, prefs.getInt("kdar_hue_" + widget, 0));
        assertNull(prefs.getString("kdar_loc_0", null));
        // Saving draws the widget's bitmap at once.
        assertNotNull(((ImageView) widgets.getViewFor(widget).findViewById(R.id.widget_bitmap)).getDrawable());
    }
}
