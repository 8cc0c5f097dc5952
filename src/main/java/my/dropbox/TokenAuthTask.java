/*
 * Requests a new OAuth token for the entry's email during re-authorization. A failure posts
 * ShowNotGDriveError and returns, while success is posted after the try block, so authPending is
 * already false when OnTokenReady is queued.
 */
package my.dropbox;

import android.accounts.Account;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

class TokenAuthTask implements Runnable {
	final AddGDriveActivity activity;
	final EditText username;

	TokenAuthTask(AddGDriveActivity activity, EditText username) {
		this.activity = activity;
		this.username = username;
	}

	@Override
	public void run() {
		try {
			activity.token = GoogleAuthUtil.getToken(
					activity.getApplicationContext(), new Account(
							activity.email, "com.google"),
					"oauth2:profile email");
		} catch (Exception e) {
			activity.runOnUiThread(new ShowNotGDriveError(TokenAuthTask.this));
			return;
		} finally {
			// Runs on both the failure return and the normal path.
			activity.authPending = false;
		}
		activity.runOnUiThread(new OnTokenReady(TokenAuthTask.this));
	}
}
