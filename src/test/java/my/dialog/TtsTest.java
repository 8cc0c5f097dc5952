package my.dialog;

import static my.dialog.AppTest.*;
import static my.dialog.TextReaderTest.click;
import static my.dialog.TextReaderTest.main;
import static my.dialog.TextReaderTest.menu;
import static my.dialog.TextReaderTest.open;
import static my.dialog.TextReaderTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Locale;
import neo.maruglobal.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reading aloud and automatic page turning in the text viewer. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {
	private final TextReaderTest reader = new TextReaderTest();

	@Before
	public void fresh() {
		reader.fresh();
		ShadowTextToSpeech.reset();
		MainActivity.speechInfo = "3:0:1:0";
		MainActivity.lastLang = 0;
		MainActivity.fullScreen = 0;
	}

	@After
	public void end() {
		reader.end();
		TextPageView.shutdownTts();
		MainActivity.fullScreenPref = 0;
	}

	/** One display frame: what the main thread has queued runs, then the page is drawn. */
	private static void frame(TextViewActivity viewer) throws Exception {
		idle();
		TextViewView v = viewer.textView;
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		Thread.sleep(5);
	}

	/** The device's engine, which the viewer creates on a thread of its own. */
	private static TextToSpeech engine() throws Exception {
		for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++)
			Thread.sleep(20);
		assertNotNull("no engine created", ShadowTextToSpeech.getLastTextToSpeechInstance());
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/** The viewer's menu, "more", then read aloud: the options dialog, with the engine reporting status. */
	private static TextToSpeech openOptions(TextViewActivity viewer, int status) throws Exception {
		menu(viewer, R.string.ui_more);
		click(null, string(R.string.tts));
		TextToSpeech tts = engine();
		Shadows.shadowOf(tts).getOnInitListener().onInit(status);
		settle();
		return tts;
	}

	/** Opens name from the file list and starts reading it aloud with the options dialog's start button. */
	private static TextToSpeech startReading(String name, String text) throws Exception {
		write(new File(home(), name), text.getBytes("UTF-8"));
		ShadowTextToSpeech.addLanguageAvailability(Locale.US); // the engine has a US English voice
		MainActivity main = main();
		TextViewActivity viewer = open(main, name);
		TextToSpeech tts = openOptions(viewer, TextToSpeech.SUCCESS);
		click(null, string(R.string.execute));
		return tts;
	}

	@Test
	public void readsThePageGoesOnToTheNextPageAndStops() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 100; i++)
			text.append("Line ").append(i).append(" is read. Then this one!\n");
		MainActivity.fileOpt2 = 0x20000; // headset buttons through a media session
		TextToSpeech tts = startReading("t26.txt", text.toString());
		TextViewActivity viewer = TextViewActivity.instance;
		int perPage = viewer.textView.linesPerPage;
		for (int i = 0; i < 400 && Shadows.shadowOf(tts).getSpokenTextList().size() < 2; i++)
			frame(viewer);
		List<String> spoken = Shadows.shadowOf(tts).getSpokenTextList();
		// no sentence-end characters are set: a page is read as one piece
		assertTrue(spoken.get(0).startsWith("Line 0 is read. Then this one! Line 1 is read."));
		assertTrue(spoken.get(0).endsWith("Line " + (perPage - 1) + " is read. Then this one!"));
		assertTrue(spoken.get(1).startsWith("Line " + perPage + " is read.")); // the next page
		assertTrue(viewer.textView.currentPage >= 1);
		assertTrue(viewer.scheduler.mediaSession.isActive());

		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(viewer.ttsPlaying);
		assertEquals(null, viewer.scheduler); // the media session is released
		assertTrue(Shadows.shadowOf(tts).isStopped() || Shadows.shadowOf(tts).isShutdown());
		int spokenWhenStopped = spoken.size();
		for (int i = 0; i < 20; i++)
			frame(viewer);
		assertEquals(spokenWhenStopped, Shadows.shadowOf(tts).getSpokenTextList().size());
	}

	/**
	 * Full screen: reading is paused, the bars come back and take room from the page. Speech
	 * resumed then waits for the page to grow back without holding up the screen, and reads on.
	 */
	@Test
	public void speechResumedWhileTheBarsShowWaitsForThePageWithoutFreezingTheScreen() throws Exception {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putInt("fullScreen", 2).commit(); // bars hidden, a swipe shows them again
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 100; i++)
			text.append("Line ").append(i).append(".\n");
		TextToSpeech tts = startReading("t26f.txt", text.toString());
		TextViewActivity viewer = TextViewActivity.instance;
		List<String> spoken = Shadows.shadowOf(tts).getSpokenTextList();
		for (int i = 0; i < 400 && spoken.isEmpty(); i++)
			frame(viewer);
		viewer.playButton.performClick(); // pause
		for (int i = 0; i < 400 && viewer.ttsPlaying; i++)
			frame(viewer);
		TextViewView v = viewer.textView;
		int height = v.getHeight();
		viewer.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
		v.layout(0, 0, v.getWidth(), height - 60);
		long start = System.currentTimeMillis();
		viewer.playButton.performClick(); // resume, with a new engine
		assertTrue(System.currentTimeMillis() - start < 3000);
		v.layout(0, 0, v.getWidth(), height);
		for (int i = 0; i < 400 && ShadowTextToSpeech.getLastTextToSpeechInstance() == tts; i++)
			frame(viewer);
		TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Thread init = new Thread(() -> Shadows.shadowOf(again).getOnInitListener().onInit(TextToSpeech.SUCCESS));
		init.start(); // the engine reports from a thread of its own
		init.join();
		for (int i = 0; i < 400 && Shadows.shadowOf(again).getSpokenTextList().isEmpty(); i++)
			frame(viewer);
		assertTrue(Shadows.shadowOf(again).getSpokenTextList().get(0).startsWith("Line "));
	}

	@Test
	public void engineThatFailsToStartShowsItsErrorMessage() throws Exception {
		write(new File(home(), "t26e.txt"), "Some text.\n".getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "t26e.txt");
		openOptions(viewer, TextToSpeech.ERROR);
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.tts_initerror2)));
		assertEquals(null, TextPageView.tts);
	}

	@Test
	public void slideshowTurnsThePageAfterItsTimeAndStopsAtTheEnd() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++)
			text.append("P").append(i).append('\n');
		write(new File(home(), "t27.txt"), text.toString().getBytes("UTF-8"));
		MainActivity.fullScreen = 2; // the slideshow starts 200 ms after its dialog closes
		MainActivity main = main();
		TextViewActivity viewer = open(main, "t27.txt");
		assertTrue(viewer.textView.pageCount == 2);
		menu(viewer, R.string.ui_more);
		click(null, string(R.string.slide));
		android.widget.SeekBar speed = ShadowDialog.getLatestDialog().findViewById(R.id.sb1);
		Shadows.shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, speed.getMax(), true);
		click(null, string(R.string.execute));
		long start = System.currentTimeMillis();
		while (viewer.textView.currentPage == 0 && System.currentTimeMillis() - start < 5000)
			frame(viewer);
		assertEquals(1, viewer.textView.currentPage);
		assertTrue(System.currentTimeMillis() - start >= 2000); // a page stays at least two seconds
		while (viewer.autoNextReady && System.currentTimeMillis() - start < 8000)
			frame(viewer);
		assertFalse("stopped at the end", viewer.autoNextReady);
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.islast)));
	}
}
