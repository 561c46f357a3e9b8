/*
 * A check box that steps through up to four states set by a cycle table, drawing the indeterminate
 * state as a faded check mark. toggle applies the chosen state through setChecked and then
 * setIndeterminate, and the drawable state reports "checked" while indeterminate, so the mark
 * shows.
 */
package ru.renmetix.kda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

/**
 * A CheckBox with a third, indeterminate state, shown as a faded check mark. The cycle says which
 * states a click steps through, indexed (checked ? 2 : 0) + (indeterminate ? 1 : 0): {1, 0, 1, 0}
 * is a plain check box, and {1, 1, 1, 0} goes unchecked, indeterminate, checked.
 */
public class CheckBox3 extends AppCompatCheckBox {
    private int[] cycle = {1, 0, 1, 0};
    private boolean indeterminate;

    public CheckBox3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The array is kept as given and must have four entries, since toggle reads indexes 0 to 3.
     */
    public void setCycle(int[] cycle) {
        this.cycle = cycle;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        Drawable box = CompoundButtonCompat.getButtonDrawable(this);
        if (box != null) {
            // mutate keeps the alpha change on this box's drawable rather than on state it may
            // share with other boxes.
            box.mutate().setAlpha(indeterminate ? 96 : 255);
        }
        refreshDrawableState();
    }

    /** A plain check or uncheck also ends the third state. */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (indeterminate) {
            setIndeterminate(false);
        }
    }

    @Override
    public void toggle() {
        int state = (isChecked() ? 2 : 0) + (indeterminate ? 1 : 0);
        // Tries the three other states in turn and takes the first one the cycle allows: from
        // checked (2) with {1, 1, 1, 0} it skips 3 and lands on 0. If no other state is allowed,
        // nothing changes.
        for (int step = 1; step < 4; step++) {
            int next = (state + step) % 4;
            if (cycle[next] != 0) {
                // setChecked clears the third state, so setIndeterminate has to come after it.
                setChecked((next & 2) != 0);
                setIndeterminate((next & 1) != 0);
                return;
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (indeterminate) {
            mergeDrawableStates(state, new int[] {android.R.attr.state_checked});
        }
        return state;
    }
}
