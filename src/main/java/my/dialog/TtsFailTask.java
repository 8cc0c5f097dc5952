/*
 * Handles a non-success TTS init status: runs loader.onReady when it is set, then shows the TTS
 * error on the host.
 */
package my.dialog;

class TtsFailTask implements Runnable {

	final TtsInitListener listener;

	TtsFailTask(TtsInitListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener.loader.onReady != null)
			listener.loader.onReady.run();
		ActivityBinder.showTtsError(listener.loader.host);
	}
}
