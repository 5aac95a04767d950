package com.talravia.wnutter;

import android.app.Application;

import com.vk.sdk.VKAccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.StandInServer;

/** Each test on the host's state, with the stand-in server of its own data when it asks for one. */
@RunWith(RobolectricTestRunner.class)
public abstract class WnutterTestCase {
	protected Application app;
	protected StandInServer server;

	@Before
	public void prepareHost() {
		app = RuntimeEnvironment.getApplication();
		Host.prepare();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Serves the data, written with ' for " to keep the tests short. */
	protected StandInServer serve(String data) throws Exception {
		stopServer();
		server = StandInServer.start(data.replace('\'', '"'));
		return server;
	}

	/** Stores the token as a signed-in user has it. */
	protected void signIn(String accessToken) {
		VKAccessToken token = new VKAccessToken();
		token.accessToken = accessToken;
		token.saveTokenToSharedPreferences(app, LoginActivity.PREF_TOKEN);
	}
}
