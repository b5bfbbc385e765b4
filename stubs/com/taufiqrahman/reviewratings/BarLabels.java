// Stand-in for RatingReviews' BarLabels: the labels of the five star bars, five stars first.
package com.taufiqrahman.reviewratings;

public final class BarLabels {
    public static final String[] STYPE2 = {"5", "4", "3", "2", "1"};

    private BarLabels() {
    }
}
