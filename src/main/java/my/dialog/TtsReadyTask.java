/*
 * Passes the activity's loaded languages to done.onLinesLoaded, posted on the activity's UI
 * thread.
 */
package my.dialog;

class TtsReadyTask implements Runnable {

	final TtsInitListener listener;

	TtsReadyTask(TtsInitListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.loader.done.onLinesLoaded(listener.loader.activity.languages);
	}
}
