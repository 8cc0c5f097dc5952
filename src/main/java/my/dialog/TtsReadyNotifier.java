package my.dialog;

/**
 * Passes the languages collected by the view to the line listener on the UI thread.
 */
class TtsReadyNotifier implements Runnable {

	final TtsStarter.TtsInitListener listener;

	TtsReadyNotifier(TtsStarter.TtsInitListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		TtsStarter s = this.listener.starter;
		s.lineListener.onLinesLoaded(s.textView.ttsLanguages);
	}
}
