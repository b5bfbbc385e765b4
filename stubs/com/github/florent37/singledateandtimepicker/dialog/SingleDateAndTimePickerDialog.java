// Stand-in for SingleDateAndTimePickerDialog: shows an android DatePickerDialog and reports the picked date to the listener.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public final class SingleDateAndTimePickerDialog {
    public interface Listener {
        void onDateSelected(Date date);
    }

    private SingleDateAndTimePickerDialog() {
    }

    /** Only the title, the future-only limit and the listener are used; the look is the platform's. */
    public static class Builder {
        private final Context context;
        private String title;
        private boolean mustBeOnFuture;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder bottomSheet() {
            return this;
        }

        public Builder curved() {
            return this;
        }

        /**
         * Ignored, so no hour or minute can be picked and a caller asking for them still gets only
         * a date.
         */
        public Builder displayHours(boolean display) {
            return this;
        }

        public Builder displayMinutes(boolean display) {
            return this;
        }

        public Builder displayYears(boolean display) {
            return this;
        }

        public Builder mustBeOnFuture() {
            mustBeOnFuture = true;
            return this;
        }

        public Builder mainColor(int color) {
            return this;
        }

        public Builder titleTextColor(int color) {
            return this;
        }

        public Builder backgroundColor(int color) {
            return this;
        }

        public Builder todayText(String text) {
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the dialog; the picked day keeps the current time of day. */
        public void display() {
            Calendar now = Calendar.getInstance();
            DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, day);
                if (listener != null) {
                    listener.onDateSelected(picked.getTime());
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            if (mustBeOnFuture) {
                dialog.getDatePicker().setMinDate(now.getTimeInMillis());
            }
            dialog.setTitle(title);
            dialog.show();
        }
    }
}
