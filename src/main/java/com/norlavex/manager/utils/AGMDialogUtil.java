/*
 * Shows toasts and dialogs built with AGMDialog.Builder, filling in button labels from string
 * resources when the caller passes none. The seven-argument showDialog builds and shows the dialog
 * on the calling thread and stores it in a static field that getEGLSDialog returns. The
 * five-argument overload posts that call to the UI thread with no cancel button. A dialog without
 * a cancel callback gets no negative button and is made non-cancelable.
 */
package com.norlavex.manager.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.norlavex.manager.bean.AGMDialog;
import com.norlavex.manager.bean.AGMProgress;
import com.norlavex.manager.components.AGMSystem;

public class AGMDialogUtil {
    /**
     * Holds the most recent dialog; each showDialog call replaces the reference without touching
     * the previous dialog.
     */
    private static AGMDialog eglsDialog = null;
    private static AGMProgress eglsProgress = null;

    public static void showToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    public static AGMDialog getEGLSDialog() {
        return eglsDialog;
    }

    public static AGMProgress getEGLSProgress() {
        return eglsProgress;
    }

    /**
     * Unlike the five-argument overload, this one does not post to the UI thread, so callers must
     * already be on it.
     */
    public static void showDialog(final Activity activity, final String title,
            final String message, final String okString, final EglsDialogCallBack okCallBack,
            final String cancelString, final EglsDialogCallBack cancelCallBack) {
        // The language type is only logged; labels come from the resources the system resolves.
        String languageType = AGMSystem.getLanguageType(activity);

        AGMDebugUtil.logErrorPrint("languageType = " + languageType);
        AGMDialog.Builder builder = new AGMDialog.Builder(activity);

        builder.setTitle(title == null ? "" : title);
        builder.setMessage(message == null ? "" : message);

        String okText = okString;

        // Fallback chain for the label: the caller's okString, else the egls_agm_text_sure
        // resource, else "Confirm" if the lookup throws and leaves okText null.
        if (okString == null) {
            try {
                okText = activity.getResources().getString(
                        AGMResUtil.getStringId(activity, "egls_agm_text_sure"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        builder.setPositiveButton(okText == null ? "Confirm" : okText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okCallBack != null) {
                            okCallBack.dialogCallBack(dialog, which);
                        }
                    }
                }
        );

        // A cancelString without a cancelCallBack is ignored, because the negative button is only
        // added when there is a callback.
        if (cancelCallBack != null) {
            String cancelText = cancelString;

            if (cancelString == null) {
                try {
                    cancelText = activity.getResources().getString(
                            AGMResUtil.getStringId(activity, "egls_agm_text_cancle"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cancelText == null) {
                    cancelText = "Cancel";
                }
            }

            builder.setNegativeButton(cancelText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelCallBack != null) {
                                cancelCallBack.dialogCallBack(dialog, which);
                            }
                        }
                    }
            );
        } else {
            // With no cancel path offered, Back and outside touches cannot dismiss the dialog.
            builder.setCancelable(false);
        }

        eglsDialog = builder.create();
        eglsDialog.show();
    }

    public static void showDialog(final Activity activity, final String title,
            final String message, final String okString, final EglsDialogCallBack okCallBack) {

        // Passes null for both cancel arguments, so dialogs shown this way always take the
        // non-cancelable branch.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showDialog(activity, title, message, okString, okCallBack, null, null);
            }
        });
    }

    /**
     * Receives the dialog and the button identifier passed to the click listener.
     */
    public interface EglsDialogCallBack {
        void dialogCallBack(DialogInterface dialog, int which);
    }
}
