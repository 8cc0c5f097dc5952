/*
 * Run on the UI thread when the speech engine fails to start: calls the starter's onDone if set,
 * then shows the TTS error.
 */
package my.dialog;

class TtsFailureHandler implements Runnable {
	final TtsStarter.TtsInitListener listener;

	TtsFailureHandler(TtsStarter.TtsInitListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (this.listener.starter.onDone != null) {
			this.listener.starter.onDone.run();
		}
		ActivityBinder.showTtsError(this.listener.starter.activity);
	}
}
