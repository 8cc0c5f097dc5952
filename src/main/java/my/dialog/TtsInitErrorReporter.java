/*
 * Run on the UI thread when collecting languages throws: shows a short init-error toast, then
 * sends an error mail with the engine's string form and the stack trace.
 */
package my.dialog;

import android.widget.Toast;

import neo.maruglobal.R;

class TtsInitErrorReporter implements Runnable {

	final Exception error;
	final TtsStarter.TtsInitListener listener;

	TtsInitErrorReporter(TtsStarter.TtsInitListener listener, Exception error) {
		this.listener = listener;
		this.error = error;
	}

	@Override
	public void run() {
		Toast.makeText(this.listener.starter.activity, R.string.tts_initerror, Toast.LENGTH_SHORT).show();
		AppUtils.sendErrorMail(this.listener.starter.activity, "tts=" + this.listener.starter.tts + "\n" + AppUtils.stackTraceToString(this.error), R.string.errormail_title);
	}
}
