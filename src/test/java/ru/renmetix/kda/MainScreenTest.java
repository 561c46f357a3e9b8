package ru.renmetix.kda;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startsOnToday() {
        Kld_activity activity = Robolectric.buildActivity(Kld_activity.class).setup().get();
        Time now = new Time();
        now.setToNow();
        SkyCalc.SlavicDate today = new SkyCalc.SlavicDate();
        today.setJulianDay(SkyCalc.currentJulianDay(now.gmtoff / 3600f));

        assertEquals(today.dayOfMonth - 1, ((Spinner) activity.findViewById(R.id.spinnerDay)).getSelectedItemPosition());
        assertEquals(today.month, ((Spinner) activity.findViewById(R.id.spinnerWeek)).getSelectedItemPosition());
        assertEquals(String.valueOf(today.year), ((EditText) activity.findViewById(R.id.editTextYear)).getText().toString());
        assertEquals(now.monthDay - 1, ((Spinner) activity.findViewById(R.id.spinnerMonth)).getSelectedItemPosition());
        assertEquals(now.month, ((Spinner) activity.findViewById(R.id.spinnerYear)).getSelectedItemPosition());
        assertEquals(String.valueOf(now.year), ((EditText) activity.findViewById(R.id.editTextYear2)).getText().toString());
    }
}
