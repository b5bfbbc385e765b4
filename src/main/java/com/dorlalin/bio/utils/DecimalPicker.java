/*
 * Builds a horizontal row in code, with no layout file: a minus button, a centred number and a
 * plus button. Every path that sets the number goes through change. change clamps the value to
 * min..max and redraws the text. When asked, and only if the value really moved, it passes the old
 * and new values to the listener.
 */
package com.dorlalin.bio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A whole number between a minus and a plus button. The buttons and setNumber keep the number
 * within the range given to setRange; until then any number is allowed. The listener hears each
 * change made by the buttons, and by setNumber(String, true).
 */
public class DecimalPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(DecimalPicker picker, int oldVal, int newVal);
    }

    private final TextView numberText;
    private int number = 0;
    /**
     * The defaults span every int, so clamping changes nothing until setRange is called. setRange
     * only stores the bounds, and the current number is clamped at the next change.
     */
    private int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
    private OnValueChangeListener listener;

    public DecimalPicker(Context context) {
        this(context, null);
    }

    public DecimalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(v -> change(number - 1, true));
        numberText = new TextView(context);
        numberText.setGravity(Gravity.CENTER);
        numberText.setMinEms(3);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> change(number + 1, true));
        addView(minus);
        addView(numberText);
        addView(plus);
        numberText.setText(getNumber());
    }

    public String getNumber() {
        return String.valueOf(number);
    }

    public void setNumber(String number) {
        setNumber(number, false);
    }

    /**
     * Surrounding spaces are trimmed, so " 7 " sets 7. Text that is not an integer throws
     * NumberFormatException.
     */
    public void setNumber(String number, boolean notifyListener) {
        change(Integer.parseInt(number.trim()), notifyListener);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private void change(int value, boolean notifyListener) {
        int oldVal = number;
        // Clamps into the range: after setRange(1, 10), pressing plus at 10 asks for 11 and keeps
        // 10.
        number = Math.max(min, Math.min(max, value));
        numberText.setText(getNumber());
        // Because the value must differ from the old one, a press at a bound, or setting the
        // number already shown, reports nothing.
        if (notifyListener && listener != null && number != oldVal) {
            listener.onValueChange(this, oldVal, number);
        }
    }
}
