/*
 * Keeps up to three shared progress dialogs in static fields guarded by one lock object: a
 * self-dismissing "please" dialog, a reusable "ready" dialog and a reading dialog set from
 * outside. createDialog builds them from the downloading layout, shows them unless the activity is
 * finishing, and gives null when they cannot be shown. getReadyDialog, getReadingNextDialog and
 * getPleaseTextDialog share the readyDialog slot, changing its text alignment and the visibility
 * of its progress, cancel and description views. dismissAll dismisses and clears every slot so the
 * next getter builds afresh.
 */
package my.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import neo.maruglobal.R;

public class ProgressHelper {

    private static ProgressHelper lock = new ProgressHelper();

    private static Dialog pleaseDialog, readyDialog, readingDialog;

    /**
     * Returns the cached dialog if any; otherwise creates one, which can be null, so callers keep
     * trying to create it until one is shown.
     */
    static Dialog getPleaseDialog(final Activity activity) {
        synchronized (lock) {
            if (pleaseDialog != null) {
                return pleaseDialog;
            } else {
                return pleaseDialog = createDialog(activity, R.string.please, false, true);
            }
        }

    }

    /**
     * An auto dialog is shown only while MainActivity.pendingFlagM is set; the flag is checked
     * again when it shows, and if cleared the dialog dismisses itself together with every cached
     * dialog. header controls the progress, cancel and description views.
     */
    private static Dialog createDialog(final Activity activity, int message, boolean header, final boolean auto) {
        Dialog dialog = new Dialog(activity, 0) {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // In full-screen mode 2 the dialog window is made non-focusable and copies the
                // activity's system UI visibility before showing, so showing it does not disturb
                // the activity's system bars; focusability is given back right after show.
                if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    getWindow().getDecorView()
                            .setSystemUiVisibility(activity.getWindow().getDecorView()
                                    .getSystemUiVisibility());
                }
            }
        };
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (auto && !MainActivity.pendingFlagM) {
                    AppUtils.dismissSafely(dialog);
                    ProgressHelper.dismissAll();
                }
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.downloading);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.txt)).setText(message);
        if (header) {
            dialog.findViewById(R.id.prog).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.desc).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.prog).setVisibility(View.GONE);
            dialog.findViewById(R.id.cnl).setVisibility(View.GONE);
            dialog.findViewById(R.id.desc).setVisibility(View.GONE);
        }
        if (!activity.isFinishing() && !(auto && !MainActivity.pendingFlagM)) {
            try {
                if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
                    dialog.show();
                    dialog.getWindow().
                            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    dialog.show();
                }
                return dialog;
            } catch (Throwable e) {
                AppUtils.dismissSafely(dialog);
                return null;
            }
        } else {
            return null;
        }
    }

    static synchronized void dismissAll() {
        synchronized (lock) {
            if (pleaseDialog != null) {
                AppUtils.dismissSafely(pleaseDialog);
                pleaseDialog = null;
            }
            if (readyDialog != null) {
                AppUtils.dismissSafely(readyDialog);
                readyDialog = null;
            }
            if (readingDialog != null) {
                AppUtils.dismissSafely(readingDialog);
                readingDialog = null;
            }
        }
    }

    /**
     * Set without taking the lock; getPleaseTextDialog returns this dialog ahead of the shared
     * one, and dismissAll clears it.
     */
    static void setReadingDialog(Dialog dialog) {
        readingDialog = dialog;
    }

    static synchronized Dialog getReadyDialog(final Activity activity) {
        synchronized (lock) {
            if (readyDialog == null) {
                // A dialog already in the slot keeps whatever text it shows; only the alignment
                // and the three views are changed for it.
                readyDialog = createDialog(activity, R.string.getready, true, false);
                if (readyDialog == null) {
                    return null;
                }
            }
            TextView txtView = (TextView) readyDialog.findViewById(R.id.txt);
            txtView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            readyDialog.findViewById(R.id.prog).setVisibility(View.VISIBLE);
            readyDialog.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
            readyDialog.findViewById(R.id.desc).setVisibility(View.VISIBLE);
            return readyDialog;
        }
    }

    static synchronized Dialog getReadingNextDialog(final Activity activity) {
        synchronized (lock) {
            if (readyDialog == null) {
                // Shares the readyDialog slot, so it reconfigures whatever dialog is there:
                // centered reading-next text with the progress, cancel and description views
                // hidden.
                readyDialog = createDialog(activity, R.string.readingnext, false, false);
                if (readyDialog == null) {
                    return null;
                }
            }
            TextView txtView = (TextView) readyDialog.findViewById(R.id.txt);
            txtView.setGravity(Gravity.CENTER);
            txtView.setText(R.string.readingnext);
            readyDialog.findViewById(R.id.prog).setVisibility(View.GONE);
            readyDialog.findViewById(R.id.cnl).setVisibility(View.GONE);
            readyDialog.findViewById(R.id.desc).setVisibility(View.GONE);
            return readyDialog;
        }
    }

    static Dialog getPleaseTextDialog(final Activity activity) {
        synchronized (lock) {
            // A reading dialog takes precedence and is returned unchanged. Otherwise a new or
            // existing shared dialog is set to centered "please" text with the extra views hidden.
            if (readingDialog != null) {
                return readingDialog;
            } else if (readyDialog == null) {
                readyDialog = createDialog(activity, R.string.please, false, false);
                if (readyDialog == null) {
                    return null;
                }
            } else {
                TextView txtView = (TextView) readyDialog.findViewById(R.id.txt);
                txtView.setGravity(Gravity.CENTER);
                txtView.setText(R.string.please);
            }
            readyDialog.findViewById(R.id.prog).setVisibility(View.GONE);
            readyDialog.findViewById(R.id.cnl).setVisibility(View.GONE);
            readyDialog.findViewById(R.id.desc).setVisibility(View.GONE);
            return readyDialog;
        }
    }

}
