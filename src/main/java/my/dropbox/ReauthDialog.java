/*
 * Shown when a Drive token needs user action; its getCurrentPath callback stores the account link
 * in DriveAuth.pendingAccount, then starts sign-in so onSignInResult can verify the chosen email.
 */
package my.dropbox;

import android.app.Activity;

import my.dialog.ShowAgainDialog;

class ReauthDialog extends ShowAgainDialog {
    final ReauthRunnable runnable;

    ReauthDialog(ReauthRunnable runnable, Activity activity,
                 CharSequence title, CharSequence desc, CharSequence buttonText) {
        super(activity, title, desc, buttonText);
        this.runnable = runnable;
    }

    @Override
    public void getCurrentPath() {
        DriveAuth.pendingAccount = runnable.account;
        DriveAuth.startSignIn(runnable.activity);
    }
}
