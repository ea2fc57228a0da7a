/*
 * Calls TileDownloader's doWorkFile and doWorkMemory straight on the test thread, so each request
 * is filled when the call returns. Cache files go to the temporary folder's tiles directory, named
 * z2x3y5.png for tile z2 x3 y5.
 */
package us.ba3.me.virtualmaps;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileDownloaderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private TileServer server;

	@Before
	public void startServer() throws Exception {
		server = new TileServer();
		server.files.put("/2/3/5.png", TileServer.png(4, 3));
		server.files.put("/2/3/7.png", TileServer.png(4, 3));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private TileDownloader downloader(String subDomains, boolean useCache) {
		// Subdomains add a {s} segment ahead of z/x/y, so with a,b,c a tile 1/0/0 fetched via b is
		// asked for at /b/1/0/0.png.
		String template = server.url() + (subDomains.isEmpty() ? "" : "/{s}") + "/{z}/{x}/{y}.png";
		return new TileDownloader(temp.getRoot(), "tiles", template, subDomains, useCache, false);
	}

	@Test
	public void subDomainsAreTakenInTurn() {
		// The four tiles copy the 2/3/5 bytes so every fetch succeeds; the expected turn starts at
		// b, goes to c, wraps to a, then b again.
		for (String path : Arrays.asList("/b/1/0/0.png", "/c/1/0/1.png", "/a/1/1/0.png", "/b/1/1/1.png")) {
			server.files.put(path, server.files.get("/2/3/5.png"));
		}
		TileProviderRequest request = TileServer.request(1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1);
		downloader("a,b,c", false).doWorkFile(request);
		assertEquals(TileProviderResponse.kTileResponseRenderFilename, request.responseType);
		assertEquals(Arrays.asList("/b/1/0/0.png", "/c/1/0/1.png", "/a/1/1/0.png", "/b/1/1/1.png"), server.requested);
	}

	@Test
	public void cachedTileIsReusedUnlessItWontDecodeOrCacheIsOff() throws Exception {
		TileDownloader downloader = downloader("", true);
		TileProviderRequest request = TileServer.request(2, 3, 5);
		downloader.doWorkFile(request);
		File file = new File(temp.getRoot(), "tiles/z2x3y5.png");
		assertEquals(TileProviderResponse.kTileResponseRenderFilename, request.responseType);
		assertEquals(file.getAbsolutePath(), request.sphericalMercatorRasterTiles[0].fileName);
		assertTrue(file.isFile());

		// Same tile again with the file on disk: no new fetch, the log still holds one path.
		downloader.doWorkFile(TileServer.request(2, 3, 5));
		assertEquals(1, server.requested.size());

		// A cached file that won't decode is not reused: the tile is fetched again and the file
		// rewritten with the server's PNG.
		Files.write(file.toPath(), "not an image".getBytes());
		downloader.doWorkFile(TileServer.request(2, 3, 5));
		assertEquals(2, server.requested.size());
		assertArrayEquals(server.files.get("/2/3/5.png"), Files.readAllBytes(file.toPath()));

		// With useCache false the valid file on disk is ignored and the server is hit a third
		// time.
		downloader("", false).doWorkFile(TileServer.request(2, 3, 5));
		assertEquals(3, server.requested.size());
	}

	@Test
	public void failedDownloadLeavesNoFileAndStopsAtThatTile() {
		// 2/3/6 has no file on the server; 2/3/7 does, yet it is never asked for, so work stops at
		// the first failure.
		TileProviderRequest request = TileServer.request(2, 3, 5, 2, 3, 6, 2, 3, 7);
		downloader("", true).doWorkFile(request);
		assertEquals(TileProviderResponse.kTileResponseNotAvailable, request.responseType);
		assertFalse(new File(temp.getRoot(), "tiles/z2x3y6.png").exists());
		assertEquals(Arrays.asList("/2/3/5.png", "/2/3/6.png"), server.requested);
		assertNull(request.sphericalMercatorRasterTiles[2].fileName);
	}

	@Test
	public void doWorkMemoryDecodesTilesAndDeletesOnesThatWontDecode() {
		TileProviderRequest request = TileServer.request(2, 3, 5);
		downloader("", true).doWorkMemory(request);
		assertEquals(TileProviderResponse.kTileResponseRenderImage, request.responseType);
		assertEquals(4, request.sphericalMercatorRasterTiles[0].image.width);
		assertEquals(3, request.sphericalMercatorRasterTiles[0].image.height);
		// 4 × 3 pixels at 4 bytes each make 48 bytes.
		assertEquals(4 * 3 * 4, request.sphericalMercatorRasterTiles[0].image.imageData.length);

		server.files.put("/2/3/6.png", "not an image".getBytes());
		TileProviderRequest bad = TileServer.request(2, 3, 6);
		downloader("", true).doWorkMemory(bad);
		assertEquals(TileProviderResponse.kTileResponseNotAvailable, bad.responseType);
		assertFalse(new File(temp.getRoot(), "tiles/z2x3y6.png").exists());
	}
}
