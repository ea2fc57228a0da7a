/*
 * Runs by hand against a live server: every request is sent before any answer is awaited, so
 * downloads can overlap, and answers print in the order they finish. Tiles are cached under the
 * Robolectric app's cache directory.
 */
package us.ba3.me;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.ba3.me.virtualmaps.MapFactory;
import us.ba3.me.virtualmaps.SphericalMercatorRasterTile;
import us.ba3.me.virtualmaps.TileProviderRequest;
import us.ba3.me.virtualmaps.VirtualMapInfo;

/**
 * Does the engine's part: makes an internet map, asks its tile provider for each tile of
 * -Dtiles=z/x/y,... from -Durl=TEMPLATE (and -Dsubdomains=a,b,...), and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetMapExample {
	@Test
	public void run() throws Exception {
		MapView mapView = new MapView();
		// By the argument order MapFactoryTest checks, 20 is the max level, 1 the zOrder and 2 the
		// number of workers.
		VirtualMapInfo map = MapFactory.createInternetMapInfo(RuntimeEnvironment.getApplication().getCacheDir(), mapView,
				"Example Map", System.getProperty("url"), System.getProperty("subdomains", ""), 20, 1, 2, true, false);
		// Without -Dtiles this throws NullPointerException; each entry splits on slashes, so
		// 12/2048/1361 gives z 12, x 2048, y 1361.
		String[] tiles = System.getProperty("tiles").split(",");
		for (String tile : tiles) {
			String[] zxy = tile.split("/");
			SphericalMercatorRasterTile smTile = new SphericalMercatorRasterTile();
			smTile.slippyZ = Integer.parseInt(zxy[0]);
			smTile.slippyX = Integer.parseInt(zxy[1]);
			smTile.slippyY = Integer.parseInt(zxy[2]);
			TileProviderRequest request = new TileProviderRequest();
			request.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[] {smTile};
			map.getTileProvider().requestTile(request);
		}
		for (int i = 0; i < tiles.length; i++) {
			// The 60 s limit is per answer, not for the whole run; poll gives null when it runs
			// out.
			TileProviderRequest request = mapView.completedRequests.poll(60, TimeUnit.SECONDS);
			if (request == null) {
				throw new AssertionError("No answer within 60 s");
			}
			SphericalMercatorRasterTile smTile = request.sphericalMercatorRasterTiles[0];
			System.out.println(smTile.slippyZ + "/" + smTile.slippyX + "/" + smTile.slippyY + " "
					+ request.responseType + " " + smTile.fileName);
		}
	}
}
