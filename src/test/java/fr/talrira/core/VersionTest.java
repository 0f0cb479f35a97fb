/*
 * Drives Version's choice of a data source: choose() posts the event that App's start posts and
 * waits until getDelegate is the expected Requests. Network state and files under the version
 * folder decide between online, offline and none. Further tests check that a request made before
 * the choice is answered after it, that the first launch deletes the older v-folders but not other
 * folders, and that createWeb builds a booking page.
 */
package fr.talrira.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import fr.talrira.core.json.builders.WebBuilder;
import fr.talrira.core.json.requests.None;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Web;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What App's start sets going: the choice of the data source, and the first launch of this version. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	@Rule
	public final Answers answers = new Answers();

	/** Posts what App's start posts, and waits for Version to take the source. */
	private static void choose(Requests source) throws InterruptedException {
		Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
		// Polls up to 500 × 10 ms = 5 s while running the main looper, because Version makes its
		// switch there.
		for(int i = 0; i < 500 && Version.CURRENT.getDelegate() != source; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(source, Version.CURRENT.getDelegate());
	}

	@Test
	@Config(application = LaterLaunchApp.class)
	public void choosesOnlineElseOfflineWithDataElseNone() throws Exception {
		choose(Online.DATA);
		// With no active network the choice falls to None.DATA, whose loads answer with a null
		// item (a failure through Answers.creator).
		shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		choose(None.DATA);
		assertNull(answers.load("/1001"));

		File folder = new File(App.get().getFilesDir(), "v82/data/lyon-2024");
		assertTrue(folder.mkdirs());
		// The file name is the URL-safe Base64 of the item's full id inside a dated data folder,
		// and its content is a whole JSON reply as the server would send it.
		try(FileOutputStream out = new FileOutputStream(new File(folder, B64.URL_SAFE.encode("talrira:/77")))) {
			out.write("{\"status\":{\"success\":true},\"result\":{\"type\":\"sheet\",\"id\":\"77\",\"name\":\"Gardé\"}}"
					.getBytes(StandardCharsets.UTF_8));
		}
		// Availability follows the folder name: only "lyon-2024" has data.
		assertTrue(Offline.DATA.isAvailable("lyon-2024"));
		assertFalse(Offline.DATA.isAvailable("other"));
		choose(Offline.DATA);
		assertEquals("Gardé", answers.<Sheet.Detailed>load("/77").getName());
		// Offline answers only for items found on disk; 1001 has no file, so it loads as null.
		assertNull(answers.load("/1001"));
	}

	@Test
	public void answersAnItemAskedBeforeTheChoice() throws Exception {
		// Resetting mReady through reflection puts Version back before its choice: requestItem
		// returns 0 and posts nothing within 300 ms, and the held request is answered once the
		// event arrives.
		Field ready = Version.class.getDeclaredField("mReady");
		ready.setAccessible(true);
		((AtomicBoolean) ready.get(Version.CURRENT)).set(false);
		assertEquals(0, Version.CURRENT.requestItem("talrira", null, "/1002", Answers.<Item.Detailed>creator()));
		assertTrue(answers.none(300));
		Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
		assertEquals("Musée de la Soie", answers.<Sheet.Detailed>item().getName());
	}

	@Test
	public void firstLaunchDeletesOlderVersionFolders() throws Exception {
		File files = App.get().getFilesDir(), old = new File(files, "v81/offline/map"), older = new File(files, "v9");
		File other = new File(files, "videos");
		assertTrue(old.mkdirs() && older.mkdirs() && other.mkdirs());
		choose(Online.DATA);
		// choose() does not wait for the deletion, so this loop polls up to 5 s until v81 and v9
		// are gone; videos must remain.
		for(int i = 0; i < 500 && (older.exists() || new File(files, "v81").exists()); i++)
			Thread.sleep(10);
		assertFalse(older.exists() || new File(files, "v81").exists());
		assertTrue(other.exists());

		// Not the first launch once this version has its folder.
		assertTrue(new File(files, "v82").mkdir() && old.mkdirs());
		choose(Online.DATA);
		Thread.sleep(300);
		assertTrue(old.exists());
	}

	@Test
	public void createWebMakesTheBookingPage() {
		// The page's full id joins the source with the given id "reserver", and the item id passed
		// in becomes its parent id.
		Web.Prebuilt web = Version.CURRENT.createWeb("talrira", "talrira:/1003", "reserver", "Réserver",
				"https://booking.lyon-guide.example/hotel-des-deux-rives", true);
		assertEquals("Réserver", web.getName());
		assertEquals("https://booking.lyon-guide.example/hotel-des-deux-rives", web.getUrl());
		assertEquals("talrira:/reserver", web.getFullId());
		assertEquals("talrira:/1003", ((WebBuilder.Prebuilt) web).getParentId());
	}
}
