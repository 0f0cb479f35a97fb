/*
 * Checks OfflineMap.DATA, which scans files/v82/offline/map for MBTiles archives named
 * zone_version, keeps the newest one per zone and serves its tiles, zooms and version, with the
 * app's archive used for zones that have none. archive writes small SQLite archives whose tiles
 * record which archive and zoom served them. Outcome turns download results into latches.
 * duringAStuckDownload holds a download open on a socket that never answers, to test what waits on
 * a running download. Each test first clears the map state and posts a zone list containing
 * "lyon".
 */
package fr.talrira.core.json.requests;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.LaterLaunchApp;
import fr.talrira.core.Locations;
import fr.talrira.core.types.SideMenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = LaterLaunchApp.class)
public class OfflineMapTest {
	private File folder;

	/** An MBTiles archive with one tile at column 1, row 1 (from the top) of each zoom: {mark, zoom}. */
	public static void archive(File file, int minZoom, int maxZoom, byte mark) {
		file.getParentFile().mkdirs();
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
		database.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
			ContentValues tile = new ContentValues();
			tile.put("zoom_level", zoom);
			tile.put("tile_column", 1);
			tile.put("tile_row", (1 << zoom) - 2);
			tile.put("tile_data", new byte[]{mark, (byte) zoom});
			database.insert("tiles", null, tile);
		}
		database.close();
	}

	/** How a download ends: DownloadMapDoneEvent comes on Events.MAIN, DownloadMapFailedEvent on Events.DATA. */
	public static final class Outcome {
		/**
		 * Each latch opens on the first event of its kind.
		 */
		final CountDownLatch done = new CountDownLatch(1), failed = new CountDownLatch(1);

		public void onEvent(OfflineMap.DownloadMapDoneEvent event) { done.countDown(); }
		public void onEvent(OfflineMap.DownloadMapFailedEvent event) { failed.countDown(); }
	}

	@Before
	public void noArchives() {
		// The map data outlives each test's app: start from none, with Lyon among the zones.
		OfflineMap.DATA.clear();
		// Every test uses this folder.
		folder = new File(App.get().getFilesDir(), "v82/offline/map");
		Locations.Coordinates[] area = {new Locations.Coordinates(45.7f, 4.8f)};
		// Makes "lyon" a known zone, with one point, for the fallback and per-zone checks.
		Events.MAIN.post(new SideMenu.ZonesEvent("Rhône", new SideMenu.Zone[]{new SideMenu.Zone("lyon", "Lyon", area, "lyon")}));
	}

	@Test
	public void opensTheNewestArchiveAtStartAndServesItsTiles() {
		// The two names use different date forms; the version read from "2024-01-01" is 20240101,
		// so that archive wins.
		archive(new File(folder, "talrira_20230101.mbtiles"), 8, 9, (byte) 1);
		File newest = new File(folder, "talrira_2024-01-01.mbtiles");
		archive(newest, 10, 12, (byte) 2);
		OfflineMap.DATA.start();

		assertTrue(OfflineMap.DATA.isAvailable());
		assertEquals(20240101, OfflineMap.DATA.getArchiveVersion("talrira"));
		// The size reported is that of the chosen archive only.
		assertEquals(newest.length(), OfflineMap.DATA.getSize());
		assertArrayEquals(new int[]{10, 12}, OfflineMap.DATA.getZooms("talrira"));
		// Tile (1, 1) at zoom 11 holds {2, 11}, while row 2 has no tile and gives null.
		assertArrayEquals(new byte[]{2, 11}, OfflineMap.DATA.getTileData("talrira", 1, 1, 11));
		assertNull(OfflineMap.DATA.getTileData("talrira", 1, 2, 11));
		// A zone without an archive of its own is served from the app's.
		assertArrayEquals(new byte[]{2, 10}, OfflineMap.DATA.getTileData("lyon", 1, 1, 10));
		// A zone served from the app's archive reports zooms 0 to 17, not the archive's 10 to 12.
		assertArrayEquals(new int[]{0, 17}, OfflineMap.DATA.getZooms("lyon"));
	}

	@Test
	public void deletesAllArchives() throws Exception {
		archive(new File(folder, "talrira_20240101.mbtiles"), 10, 10, (byte) 2);
		OfflineMap.DATA.start();
		// Deletion may finish after the post returns, so the loop polls up to 50 times 100 ms,
		// five seconds in all.
		Events.MAIN.post(OfflineMap.DeleteOfflineMapEvent.INSTANCE);
		for (int i = 0; i < 50 && folder.list().length > 0; i++)
			Thread.sleep(100);
		assertFalse(OfflineMap.DATA.isAvailable());
		assertEquals(0, folder.list().length);
		assertEquals(-1, OfflineMap.DATA.getArchiveVersion("talrira"));
	}

	@Test
	public void removesOneZonesArchive() {
		archive(new File(folder, "talrira_20240101.mbtiles"), 10, 10, (byte) 2);
		File lyon = new File(folder, "lyon_20240601.mbtiles");
		archive(lyon, 10, 10, (byte) 3);
		// update() rescans the folder without start().
		OfflineMap.DATA.update();
		assertArrayEquals(new byte[]{3, 10}, OfflineMap.DATA.getTileData("lyon", 1, 1, 10));

		// The clear has taken effect once the post returns: the file is gone and "lyon" falls back
		// to the app's archive, mark 2.
		Events.MAIN.post(new OfflineMap.ClearEvent("lyon"));
		assertFalse(lyon.exists());
		assertEquals(-1, OfflineMap.DATA.getArchiveVersion("lyon"));
		assertArrayEquals(new byte[]{2, 10}, OfflineMap.DATA.getTileData("lyon", 1, 1, 10));
	}

	/** Runs during while a download waits on a server that takes the request and never answers, then aborts it. */
	private static void duringAStuckDownload(Callable<Void> during) throws Exception {
		// Port 0 takes a free port on loopback, and the 20-second timeout bounds the wait in
		// accept().
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(20000);
			Outcome aborted = new Outcome();
			// Registered on Events.DATA, where the failed event comes.
			Events.DATA.register(aborted);
			Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{"http://" + InetAddress.getLoopbackAddress().getHostAddress()
					+ ":" + silent.getLocalPort() + "/lyon_20240701.mbtiles"}, new long[]{7168}, new int[]{20240701}, null));
			// accept() returns once the download has connected, so during runs while the request
			// is in flight.
			try (Socket request = silent.accept()) {
				during.call();
				Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
				assertTrue(aborted.failed.await(20, TimeUnit.SECONDS));
			}
			Events.DATA.unregister(aborted);
		}
	}

	@Test
	public void clearsAndRescansOnlyOnceADownloadEnds() throws Exception {
		File archive = new File(folder, "talrira_20240101.mbtiles");
		archive(archive, 10, 10, (byte) 2);
		OfflineMap.DATA.start();
		// The rescan runs on its own thread so the test can see that it waits.
		Thread rescan = new Thread(OfflineMap.DATA::update);
		duringAStuckDownload(() -> {
			rescan.start();
			Events.MAIN.post(OfflineMap.DeleteOfflineMapEvent.INSTANCE);
			// After 1.5 s the delete has not removed the archive and the rescan is still running,
			// both held back by the download.
			Thread.sleep(1500);
			assertTrue(archive.exists());
			assertTrue(rescan.isAlive());
			return null;
		});
		// Once the abort ends the download, the rescan finishes and the delete empties the folder.
		rescan.join(20000);
		for (int i = 0; i < 50 && folder.list().length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, folder.list().length);
	}

	@Test
	public void downloadsWithProgressResumesAndAborts() throws Exception {
		ReplacementServer.start();
		byte[] whole = Files.readAllBytes(new File("stubs/server/data/maps/lyon_20240601.mbtiles").toPath());
		folder.mkdirs();
		// The first 5000 bytes sit in a .tmp file, from which the download resumes.
		try (FileOutputStream partial = new FileOutputStream(new File(folder, "lyon_20240601.mbtiles.tmp"))) {
			partial.write(whole, 0, 5000);
		}
		List<Long> progress = new CopyOnWriteArrayList<>();
		Outcome resumed = new Outcome();
		Events.MAIN.register(resumed);
		Events.MAIN.post(new OfflineMap.DownloadMapEvent(new String[]{"https://maps.app.example/lyon_20240601.mbtiles"},
				new long[]{whole.length}, new int[]{20240601}, (url, bytes) -> progress.add(bytes)));
		assertTrue(resumed.done.await(20, TimeUnit.SECONDS));
		Events.MAIN.unregister(resumed);
		File archive = new File(folder, "lyon_20240601.mbtiles");
		assertArrayEquals(whole, Files.readAllBytes(archive.toPath()));
		// Progress starts at 5000, the resumed offset, and ends at the full length, and the
		// finished file takes the name without .tmp.
		assertEquals(5000L, (long) progress.get(0));
		assertEquals(whole.length, (long) progress.get(progress.size() - 1));
		assertEquals(20240601, OfflineMap.DATA.getArchiveVersion("lyon"));

		// The abort ends the download, and the complete archives stay and are still served.
		duringAStuckDownload(() -> null);
		assertArrayEquals(whole, Files.readAllBytes(archive.toPath()));
		assertEquals(20240601, OfflineMap.DATA.getArchiveVersion("lyon"));
		// The row is given from the top: 4095 − 2635 turns the stored row at zoom 12, where 4095
		// is 2^12 − 1.
		assertEquals(569, OfflineMap.DATA.getTileData("lyon", 2102, 4095 - 2635, 12).length);
	}
}
