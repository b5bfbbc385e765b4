// Stand-in for CountAnimationTextView: a plain TextView, without the counting animation.
package com.daasuu.cat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountAnimationTextView extends TextView {
    public CountAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
