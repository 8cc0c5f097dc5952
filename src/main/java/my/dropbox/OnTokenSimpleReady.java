/*
 * UI-thread callback for an add-mode token request. With a token it shows the account, binds the
 * save and close handlers and warns early about a duplicate; without a token it shows the
 * not-Drive error.
 */
package my.dropbox;

import my.dialog.StorageRegistry;

import neo.maruglobal.R;

class OnTokenSimpleReady implements Runnable {
	final TokenAuthSimpleTask task;
	OnTokenSimpleReady(TokenAuthSimpleTask task)
	{
		this.task=task;
	}
	@Override
	public void run() {
		task.activity.statusText.setText("");
		if (task.activity.token != null) {
			task.username.setText(task.activity.email);
			task.activity.saveButton.setOnClickListener(new SaveAndCacheListener(
					OnTokenSimpleReady.this));
			task.activity.closeButton.setOnClickListener(new CloseAfterSaveListener(OnTokenSimpleReady.this));
			// Checks the default private URL, because private is the selection a new entry starts
			// with.
			final String url1 = task.activity.buildUrl("gdrv://",
					 "/", task.activity.token);
			String conflictEnd = StorageRegistry.findNameByUrl(url1);
			if (!task.activity.editMode && conflictEnd != null) {
				task.activity.statusText.setTextColor(task.activity.getResources()
						.getColor(R.color.warn_text));
				task.activity.statusText.setText(task.activity.getString(R.string.samestorage3).replace("{0}", conflictEnd));
			} else {
				task.activity.statusText.setText("");
			}
		} else {
			task.activity.statusText.setTextColor(task.activity.getResources()
					.getColor(R.color.warn_text));
			task.activity.statusText.setText(R.string.addnotgdrive);
		}
	}
}
