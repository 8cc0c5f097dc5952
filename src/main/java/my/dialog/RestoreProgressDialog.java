/*
 * Restore dialog whose yes-button label doubles as its state. The first press in getPosition
 * relabels the button copying and runs RestoreWorkerRunnable with RestoreStatusUpdater. Later
 * presses act on the label those steps set: restartme restarts the app, ook stops after
 * listEntries, and showing or copying are ignored.
 */
package my.dialog;

import android.app.Activity;

import neo.maruglobal.R;

class RestoreProgressDialog extends ShowAgainDialog {

	final int highlightColor;
	final RestoreConfirmRunnable confirm;
	
	RestoreProgressDialog(RestoreConfirmRunnable confirmRunnable, 
                          Activity context, CharSequence url, CharSequence msg,
                          CharSequence proceed, boolean withCamera,
                          boolean withNew, boolean noNext, CharSequence nameTaken,
                          boolean delete, int highlightColor) {
		super(context, url, msg, proceed, withCamera, withNew, noNext,
				nameTaken, delete);
		confirm = confirmRunnable;
		this.highlightColor = highlightColor;
	}

	@Override
	public void getUri() {
		// getUri acts only when the button reads yes_close, and then finishes the activity.
		if (yesButton.getText().toString().equals(confirm.listener.activity.getString(R.string.yes_close))) {
			listEntries();
			confirm.listener.activity.finish();
		}
	}
	
	@Override
	public void getPosition() {
		String btn = yesButton.getText().toString();
		if (btn.equals(confirm.listener.activity.getString(R.string.restartme))) {
			listEntries();
			confirm.listener.activity.restartApp(null);
			return;
		} else if (btn.equals(confirm.listener.activity.getString(R.string.ook))) {
			listEntries();
			return;
		} else if (btn.equals(confirm.listener.activity.getString(R.string.showing)) ||
				btn.equals(confirm.listener.activity.getString(R.string.copying))) {
			// Ignoring presses during showing or copying keeps a second restore from starting on
			// the same dialog.
			return;
		}
		yesButton.setText(R.string.copying);
		setHighlight(false, highlightColor);
		// RestoreWorkerRunnable leaves result[0] null on success or stores text that
		// RestoreStatusUpdater shows as a failure.
		final String[] result = new String[1];
		AppUtils.runInBackground(new RestoreWorkerRunnable(this, result), 
				new RestoreStatusUpdater(this, result), confirm.listener.activity);		
	}
	
}
