/*
 * Requests an OAuth token for the activity's email and posts the result to the UI thread. On
 * success it posts OnTokenSimpleReady and on any exception ShowNotGDriveSimpleError; in both cases
 * authPending is cleared.
 */
package my.dropbox;

import android.accounts.Account;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

class TokenAuthSimpleTask implements Runnable {
	final AddGDriveActivity activity;
	final EditText username;

	TokenAuthSimpleTask(AddGDriveActivity activity, EditText username) {
		this.activity = activity;
		this.username = username;
	}

	@Override
	public void run() {
		try {
			// Uses a standard Google account type with the profile and email scope; the token is
			// stored straight into the activity.
			activity.token = GoogleAuthUtil.getToken(
					activity.getApplicationContext(), new Account(
							activity.email, "com.google"),
					"oauth2:profile email");
			activity.runOnUiThread(new OnTokenSimpleReady(
					TokenAuthSimpleTask.this));
		} catch (Exception e) {
			activity.runOnUiThread(new ShowNotGDriveSimpleError(
					TokenAuthSimpleTask.this));
		} finally {
			activity.authPending = false;
		}
	}
}
