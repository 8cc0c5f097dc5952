/*
 * Creates the text-to-speech engine and handles its init callback. run stores the audio manager
 * and builds the engine with a TtsInitListener. On success the listener collects languages,
 * notifies the line listener and publishes the engine in TextPageView.tts. A failed start goes to
 * TtsFailureHandler, and an exception while collecting goes to TtsInitErrorReporter, both on the
 * UI thread.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

class TtsStarter implements Runnable {

	TextToSpeech tts;
	final TextPageView textView;
	final Activity activity;
	final TtsOptions.LineListener lineListener;
	final Runnable onDone;

	TtsStarter(TextPageView textView, Activity activity, TtsOptions.LineListener lineListener, Runnable onDone) {
		this.textView = textView;
		this.activity = activity;
		this.lineListener = lineListener;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		// A static field, so every TextPageView shares this audio manager.
		TextPageView.audioManager = ((AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE));
		tts = new TextToSpeech(this.activity.getApplicationContext(), new TtsInitListener(this));
	}

	static class TtsInitListener implements TextToSpeech.OnInitListener {

		final TtsStarter starter;

		TtsInitListener(TtsStarter s) {
			this.starter = s;
		}

		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				try {
					// the engine field may not be assigned yet when the callback arrives
					if (this.starter.tts == null) {
						// Up to 20 sleeps of 100 ms, about 2 seconds; after that collectLanguages
						// gets whatever tts holds.
						for(int attempt = 0; attempt < 20; ++attempt) {
							try {
								Thread.sleep(100L);
							} catch (Exception ignored) {
							}

							if (this.starter.tts != null) {
								break;
							}
						}
					}

					this.starter.textView.collectLanguages(this.starter.tts);
				} catch (Exception error) {
					this.starter.activity.runOnUiThread(new TtsInitErrorReporter(this, error));
					return;
				}

				if (this.starter.lineListener != null) {
					this.starter.activity.runOnUiThread(new TtsReadyNotifier(this));
				}

				// Reached only when no exception occurred, so a failed language collection leaves
				// TextPageView.tts unchanged.
				TextPageView.tts = this.starter.tts;
			} else {
				this.starter.activity.runOnUiThread(new TtsFailureHandler(this));
			}

		}
	}
}
