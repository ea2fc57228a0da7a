/*
 * Checks that createInternetMapInfo turns its arguments into the map's fields and a TileFactory of
 * TileDownloaders, then runs one served and one missing tile through it on the worker threads,
 * with MapView collecting the answers.
 */
package us.ba3.me.virtualmaps;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.ba3.me.MapView;

@RunWith(RobolectricTestRunner.class)
public class MapFactoryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private TileServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void internetMapLoadsTilesInTheBackground() throws Exception {
		server = new TileServer();
		server.files.put("/2/3/5.png", TileServer.png(4, 4));
		MapView mapView = new MapView();
		// Traced against the assertions below: 18 becomes maxLevel, 3 zOrder and 2 the number of
		// workers.
		VirtualMapInfo map = MapFactory.createInternetMapInfo(temp.getRoot(), mapView, "Test Map",
				server.url() + "/{z}/{x}/{y}.png", "", 18, 3, 2, true, false);
		assertEquals("Test Map", map.name);
		assertEquals(3, map.zOrder);
		assertEquals(18, map.maxLevel);
		assertEquals("grayGrid", map.defaultTileName);
		assertTrue(map.isSphericalMercator);
		TileFactory factory = (TileFactory) map.getTileProvider();
		assertEquals(2, factory.workers.size());
		// Every worker shares one cache folder, named from the map name with the space turned to
		// an underscore: Test Map gives Test_Map.
		File cacheFolder = new File(temp.getRoot(), "Test_Map");
		for (TileWorker worker : factory.workers) {
			assertEquals(cacheFolder, ((TileDownloader) worker).cacheFolder);
		}

		TileProviderRequest served = TileServer.request(2, 3, 5);
		TileProviderRequest missing = TileServer.request(2, 3, 6);
		factory.requestTile(served);
		factory.requestTile(missing);
		// Answers arrive from worker threads in either order, so both are awaited before either
		// request is checked by reference.
		for (int i = 0; i < 2; i++) {
			assertNotNull(mapView.completedRequests.poll(20, TimeUnit.SECONDS));
		}
		assertEquals(TileProviderResponse.kTileResponseRenderFilename, served.responseType);
		File file = new File(cacheFolder, "z2x3y5.png");
		assertEquals(file.getAbsolutePath(), served.sphericalMercatorRasterTiles[0].fileName);
		assertTrue(file.isFile());
		assertEquals(TileProviderResponse.kTileResponseNotAvailable, missing.responseType);
	}
}
