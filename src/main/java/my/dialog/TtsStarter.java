package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

/**
 * Creates the engine. The init callback can run before the constructor's result is stored in tts,
 * which is why the listener polls that field.
 */
class TtsStarter implements Runnable {

	TextToSpeech tts;
	final BaseTextView textView;
	final Activity activity;
	final TtsOptions.LineListener lineListener;
	final Runnable onDone;

	TtsStarter(BaseTextView textView, Activity activity, TtsOptions.LineListener lineListener, Runnable onDone) {
		this.textView = textView;
		this.activity = activity;
		this.lineListener = lineListener;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		BaseTextView.audioManager = ((AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE));
		tts = new TextToSpeech(this.activity.getApplicationContext(), new TtsInitListener(this));
	}
}
