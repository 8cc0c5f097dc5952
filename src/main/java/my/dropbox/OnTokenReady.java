/*
 * UI-thread callback for a successful replace-mode token request; it binds the save and cancel
 * handlers only when a token was actually obtained.
 */
package my.dropbox;

import neo.maruglobal.R;

class OnTokenReady implements Runnable {
	final TokenAuthTask task;

	OnTokenReady(TokenAuthTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.statusText.setText(R.string.reauth_desc3);
		if (task.activity.token != null) {
			task.username.setText(task.activity.email);
			task.activity.saveButton.setOnClickListener(new SaveClickListener(
					OnTokenReady.this));
			task.activity.closeButton.setText(R.string.cnl);
			task.activity.closeButton.setOnClickListener(new CloseClickListener(
					OnTokenReady.this));
		}
	}
}
