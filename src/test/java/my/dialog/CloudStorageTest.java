package my.dialog;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
	@Test
	public void probe() throws Exception {
		MainActivity act = MainActivityTest.launch();
		my.dropbox.DriveAuth.startSignIn(act);
		Intent next = Shadows.shadowOf(act).getNextStartedActivityForResult().intent;
		System.out.println("PROBE " + next + " " + next.getExtras());
	}
}
