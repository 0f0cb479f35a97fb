/*
 * Checks the Facebook.VIA_FLUX relay: the credential check before and after login, logout, and
 * posting a sheet. Login is done by fetching the login URI with OkHttp, as the browser would, and
 * every result is read as an event by the Answers rule, which is registered on Events.MAIN for
 * each test.
 */
package fr.talrira.core.json.requests;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import fr.talrira.core.Answers;
import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.types.Sheet;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Facebook relay's jobs, answered by the replacement server's stand-in of the relay. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Registered in listenToMain and unregistered in stopListening, so no rule stays on the shared
	 * bus after its test.
	 */
	@Rule
	public final Answers answers = new Answers();

	/** Facebook's answers come on Events.MAIN, but a post's on Events.DATA. */
	@Before
	public void listenToMain() {
		Events.MAIN.register(answers);
	}

	@After
	public void stopListening() {
		Events.MAIN.unregister(answers);
	}

	/** Opens the login page, as the browser does when the user logs in. */
	private static void logIn() throws Exception {
		// The response body is only closed, to release the connection; its status is not checked.
		new OkHttpClient().newCall(new Request.Builder().url(Facebook.VIA_FLUX.getLoginUri()).build()).execute().close();
	}

	@Test
	public void checksLogsInAndLogsOut() throws Exception {
		Fragment asking = new Fragment();
		// With true and a fragment, the reply asks for credentials and carries back that same
		// fragment; with false and null it only reports that the user is not connected.
		int id = Facebook.VIA_FLUX.checkCredentials(App.get(), true, asking);
		Facebook.NeedCredentialEvent need = answers.next(Facebook.NeedCredentialEvent.class);
		assertEquals(id, need.requestId);
		assertSame(asking, need.fragment);
		id = Facebook.VIA_FLUX.checkCredentials(App.get(), false, null);
		assertEquals(id, answers.next(Facebook.NotConnectedEvent.class).requestId);

		// The login URI carries the install's UUID from the default shared preferences, so the
		// fetch logs this install in.
		String uuid = PreferenceManager.getDefaultSharedPreferences(App.get()).getString("UUID", null);
		assertEquals("https://auth.app.example/facebook/login.php?uuid=" + uuid, Facebook.VIA_FLUX.getLoginUri());
		logIn();
		id = Facebook.VIA_FLUX.checkCredentials(App.get(), true, asking);
		assertEquals(id, answers.next(Facebook.ConnectedEvent.class).requestId);

		// After logout, a new check reports not connected again.
		id = Facebook.VIA_FLUX.logout(App.get());
		Facebook.DisconnectedEvent out = answers.next(Facebook.DisconnectedEvent.class);
		assertEquals(id, out.requestId);
		assertTrue(out.isDisconnected);
		Facebook.VIA_FLUX.checkCredentials(App.get(), false, null);
		answers.next(Facebook.NotConnectedEvent.class);
	}

	@Test
	public void sharesASheetOnceLoggedIn() throws Exception {
		Sheet.Detailed sheet = answers.load("/1002");
		Facebook.VIA_FLUX.post(App.get(), sheet);
		// PostEvent results are shared constants compared by identity: a post fails before login
		// and succeeds after it.
		assertSame(Facebook.PostEvent.FAILURE, answers.next(Facebook.PostEvent.class));
		logIn();
		Facebook.VIA_FLUX.post(App.get(), sheet);
		assertSame(Facebook.PostEvent.SUCCESS, answers.next(Facebook.PostEvent.class));
	}
}
