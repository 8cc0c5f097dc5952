/*
 * Close-button handler bound after a successful add-mode token request. It saves the entry exactly
 * as the save handler does and caches the token, but it finishes without setting a result.
 */
package my.dropbox;

import android.view.View;
import android.view.View.OnClickListener;

import my.dialog.ActivityBinder;

import neo.maruglobal.R;

class CloseAfterSaveListener implements OnClickListener {
	final OnTokenSimpleReady ready;

	CloseAfterSaveListener(OnTokenSimpleReady ready) {
		this.ready = ready;
	}

	@Override
	public void onClick(View v) {
		final String scheme = ready.task.activity.getPrefix();
		final String path;
		if (scheme.equals("gdr3://")) {
			path = ready.task.activity.addressInput.getText().toString();
			// A public entry needs an address under the Drive web prefix; anything else shows the
			// folder-id message and keeps the screen open.
			if (!path.startsWith("https://drive.google.com/")) {
				ready.task.activity.statusText.setText(ready.task.activity.getString(
								R.string.isempty2).replace("{0}",
								ready.task.activity.getString(R.string.folderid)));
				return;
			}
		} else {
			path = "/";
		}
		String url = ready.task.activity.saveStorage(scheme,
				ActivityBinder.encodeUrl(path), ready.task.activity.token);
		// A null URL means saveStorage has already shown why it refused, so the screen stays open.
		if (url == null) {
			return;
		}
		DriveAuth.cacheAccessToken(ready.task.activity.email, ready.task.activity.token);
		ready.task.activity.finish();
	}
}
