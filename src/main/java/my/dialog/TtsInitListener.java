/*
 * Completes TTS setup when the engine reports init. On success it loads languages into the
 * activity, posts TtsReadyTask when done is set, and publishes the engine in
 * TextRecycleViewActivity.tts. Failures go to TtsErrorTask or TtsFailTask on the UI thread.
 */
package my.dialog;

import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {

	final TtsLoader loader;

	TtsInitListener(TtsLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				if (loader.tts == null)
					for (int i = 0; i < 20; i++) { // OnInit보다 생성자가 늦게 끝나는 경우를 처리한다.
						try { Thread.sleep(100); } catch (Exception e) {}
						if (loader.tts != null)
							break;
					}
				loader.activity.loadTtsLanguages(loader.tts);
			} catch (final Exception e) {
				loader.host.runOnUiThread(new TtsErrorTask(this, e));
				return;
			}
			if (loader.done != null)
				loader.activity.runOnUiThread(new TtsReadyTask(this));
			TextRecycleViewActivity.tts = loader.tts;
		}
		else {
			loader.activity.runOnUiThread(new TtsFailTask(this));
		}
	}
}
