/*
 * Builds dialogs from Builder settings: the setters store title, message, up to two buttons and
 * cancelability, each returning the builder for chaining, and create applies them to a new
 * AGMDialog. A button is added only when its text was set, and a touch outside never closes the
 * dialog.
 */
package com.norlavex.manager.bean;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The platform's dialog: a title, a message and up to two buttons.
 */
public class AGMDialog extends AlertDialog {

    protected AGMDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults to true, so Back closes the dialog unless setCancelable(false) was called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AGMDialog create() {
            // Each create call returns a new dialog, so one Builder can make several.
            AGMDialog dialog = new AGMDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // A button appears only when its text is non-null; with a null listener the button
            // only closes the dialog, as AlertDialog buttons do after a click.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            // Applied after cancelable, so touches outside never close the dialog even when Back
            // can.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
