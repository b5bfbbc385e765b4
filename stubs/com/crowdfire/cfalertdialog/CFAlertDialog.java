// Stand-in for CFAlertDialog: its Builder makes a plain android AlertDialog whose button calls the given listener.
package com.crowdfire.cfalertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

public final class CFAlertDialog {
    public enum CFAlertStyle { NOTIFICATION }

    public enum CFAlertActionStyle { POSITIVE }

    public enum CFAlertActionAlignment { CENTER }

    private CFAlertDialog() {
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * The style is ignored and the platform dialog's look is kept, unlike CFAlertDialog, whose
         * style changes the dialog's layout.
         */
        public Builder setDialogStyle(CFAlertStyle style) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            builder.setIcon(icon);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * The gravity is ignored, so the message keeps the platform dialog's alignment.
         */
        public Builder setTextGravity(int gravity) {
            return this;
        }

        /** The colours and alignment are not used; a POSITIVE action is the dialog's positive button. */
        public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style,
                                 CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public AlertDialog show() {
            return builder.show();
        }
    }
}
