/*
 * Save handler for add mode: it checks a public address, stores the entry through saveStorage with
 * the path URL-encoded, caches the token for the account and returns the URL as RESULT_OK.
 */
package my.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import my.dialog.ActivityBinder;

import neo.maruglobal.R;

class SaveAndCacheListener implements OnClickListener {
	final OnTokenSimpleReady ready;

	SaveAndCacheListener(OnTokenSimpleReady ready) {
		this.ready = ready;
	}

	@Override
	public void onClick(View v) {
		final String scheme = ready.task.activity.getPrefix();
		final String path;
		if (scheme.equals("gdr3://")) {
			path = ready.task.activity.addressInput.getText().toString();
			// Public entries must use a Drive web address; anything else shows the folder-id
			// message and nothing is saved.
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
		if (url == null) {
			return;
		}
		// The token is cached only after saveStorage has succeeded, so rejected input caches
		// nothing.
		DriveAuth.cacheAccessToken(ready.task.activity.email, ready.task.activity.token);
		Intent i = new Intent();
		i.putExtra("url", url);
		ready.task.activity.setResult(Activity.RESULT_OK, i);
		ready.task.activity.finish();
	}
}
