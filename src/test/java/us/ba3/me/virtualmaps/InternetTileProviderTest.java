/*
 * Calls InternetTileProvider on the test thread and checks the request right after requestTile
 * returns, so the provider must answer before returning. Its cache names put x, y, z in that order
 * under the folder given third: tile z2 x3 y5 becomes osm/3_5_2.png.
 */
package us.ba3.me.virtualmaps;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetTileProviderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private TileServer server;
	private InternetTileProvider provider;

	@Before
	public void startServer() throws Exception {
		server = new TileServer();
		server.files.put("/2/3/5.png", TileServer.png(4, 4));
		provider = new InternetTileProvider(temp.getRoot(), server.url(), "osm", "png");
	}

	@Test
	public void downloadsMissingTilesAndServesCachedOnesWithoutTheServer() {
		TileProviderRequest request = TileServer.request(2, 3, 5);
		provider.requestTile(request);
		File file = new File(temp.getRoot(), "osm/3_5_2.png");
		assertEquals(TileProviderResponse.kTileResponseRenderFilename, request.responseType);
		assertEquals(file.getAbsolutePath(), request.sphericalMercatorRasterTiles[0].fileName);
		assertTrue(file.isFile());
		assertEquals(Arrays.asList("/2/3/5.png"), server.requested);

		// With the server down, the second answer can come only from the cached file.
		server.stop();
		TileProviderRequest again = TileServer.request(2, 3, 5);
		provider.requestTile(again);
		assertEquals(TileProviderResponse.kTileResponseRenderFilename, again.responseType);
		assertEquals(file.getAbsolutePath(), again.sphericalMercatorRasterTiles[0].fileName);
	}

	@Test
	public void stopsAtTheFirstFailure() {
		// 2/3/6 is not served, so the first tile gets a 404; the expected log shows 2/3/5 is then
		// never fetched, and its fileName stays null.
		TileProviderRequest request = TileServer.request(2, 3, 6, 2, 3, 5);
		provider.requestTile(request);
		server.stop();
		assertEquals(TileProviderResponse.kTileResponseNotAvailable, request.responseType);
		assertEquals(Arrays.asList("/2/3/6.png"), server.requested);
		assertNull(request.sphericalMercatorRasterTiles[1].fileName);
	}
}
