// Stand-in for RatingReviews: keeps the rating bars it is given (labels and values), draws nothing.
package com.taufiqrahman.reviewratings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

public class RatingReviews extends View {
    private String[] barLabels = new String[0];
    private int[] barValues = new int[0];

    public RatingReviews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One bar a label, each with its value out of maxBarValue; the colours are not used. */
    public void createRatingBars(int maxBarValue, String[] labels, Pair<Integer, Integer>[] colors, int[] values) {
        barLabels = labels.clone();
        barValues = values.clone();
        invalidate();
    }

    public String[] getBarLabels() {
        return barLabels;
    }

    public int[] getBarValues() {
        return barValues;
    }
}
