/*
 * Creates the TextToSpeech engine with the application context and a TtsInitListener bound to this
 * loader. Once init reports, the listener reads tts, activity, host, done and onReady from here.
 */
package my.dialog;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

class TtsLoader implements Runnable {

	TextToSpeech tts;
	final TextRecycleViewActivity activity;
	final Activity host;
	final TtsOptions.LineListener done;
	final Runnable onReady;

	TtsLoader(TextRecycleViewActivity activity, Activity host, TtsOptions.LineListener done, Runnable onReady) {
		this.activity = activity;
		this.host = host;
		this.done = done;
		this.onReady = onReady;
	}

	@Override
	public void run() {
		tts = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(this));
	}
}
