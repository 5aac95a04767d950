// The start: Robolectric, the app's host here, launches the manifest's launcher activity with the
// stand-in server serving stubs/host/sample.json, and prints what the screen then shows. Not part
// of the app.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launch() throws Exception {
		final StandInServer server = StandInServer.start(new File("stubs/host/sample.json"));
		try {
			Host.prepare();
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			Host.idleUntil(() -> !server.requests().isEmpty());
			Thread.sleep(500);
			Host.idleUntil(() -> true);
			System.out.println("The screen of " + launcher.getSimpleName() + " shows:");
			System.out.print(Host.visibleTexts(activity.getWindow().getDecorView()));
		} finally {
			server.stop();
		}
	}
}
