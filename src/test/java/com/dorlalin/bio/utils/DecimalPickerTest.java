/*
 * Checks that DecimalPicker keeps its number within the set range and reports only changes to its
 * listener. The picker's children are used by position: 0 and 2 are clicked as the step buttons,
 * and 1 is the text showing the number.
 */
package com.dorlalin.bio.utils;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecimalPickerTest {

    @Test
    public void buttonsAndSetNumberStayInRangeAndReportChanges() {
        DecimalPicker picker = new DecimalPicker(RuntimeEnvironment.getApplication());
        List<String> changes = new ArrayList<>();
        // The number is set before the range and the listener, so it is never reported.
        picker.setNumber("11");
        picker.setRange(10, 12);
        picker.setOnValueChangeListener((p, oldVal, newVal) -> changes.add(oldVal + ">" + newVal));

        picker.getChildAt(2).performClick();
        // The second click at the upper bound 12 changes nothing and reports nothing, which leaves
        // a single 11>12.
        picker.getChildAt(2).performClick();
        assertEquals("12", picker.getNumber());
        assertEquals("12", ((TextView) picker.getChildAt(1)).getText().toString());

        // The only report after the increments is 12>10: across setNumber("5", true) and a
        // decrement, the number ends at the lower bound 10 with exactly one report.
        picker.setNumber("5", true);
        picker.getChildAt(0).performClick();
        // setNumber without the flag changes the number to 11 but adds no report.
        picker.setNumber("11");

        assertEquals("11", picker.getNumber());
        assertEquals(List.of("11>12", "12>10"), changes);
    }
}
