/*
 * Reports an exception caught while loading TTS languages, on the host's UI thread. It shows a
 * short toast, then sends an error mail whose body holds the TextToSpeech instance string followed
 * by the stack trace.
 */
package my.dialog;

import android.widget.Toast;

import neo.maruglobal.R;

class TtsErrorTask implements Runnable {

	final TtsInitListener listener;
	final Exception error;

	TtsErrorTask(TtsInitListener listener, Exception e) {
		this.listener = listener;
		this.error = e;
	}

	@Override
	public void run() {
		Toast.makeText(listener.loader.host, R.string.tts_initerror, Toast.LENGTH_SHORT).show();
		AppUtils.sendErrorMail(listener.loader.host, "tts=" + listener.loader.tts + "\n" + AppUtils.stackTraceToString(error), R.string.errormail_title);
	}
}
