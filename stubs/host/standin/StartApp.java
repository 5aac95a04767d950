// The start: Robolectric, the app's host here, launches the manifest's launcher activity with the
// stand-in server serving stubs/host/sample.json, and prints what the screen then shows. Not part
// of the app.
package standin;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launch() throws Exception {
		final StandInServer server = StandInServer.start(new File("stubs/host/sample.json"));
		try {
			Host.prepare();
			Activity activity = Host.launchApp();
			Host.idleUntil(() -> !server.requests().isEmpty());
			Thread.sleep(500);
			Host.idleUntil(() -> true);
			System.out.println("The screen of " + activity.getClass().getSimpleName() + " shows:");
			System.out.print(Host.visibleTexts(activity.getWindow().getDecorView()));
		} finally {
			server.stop();
		}
	}
}
