/*
 * Builds a spherical-Mercator internet map description whose tiles come from a TileFactory fed by
 * numWorkers TileDownloader instances sharing one URL template and cache folder.
 */
package us.ba3.me.virtualmaps;

import java.io.File;

import us.ba3.me.MapView;

public class MapFactory {
	public static VirtualMapInfo createInternetMapInfo(File cacheDir, MapView mapView, String mapName, String urlTemplate, String subDomains, int maxLevel, int zOrder, int numWorkers, boolean useCache, boolean enableAlpha) {
		// Spaces become underscores so the map name can serve as a cache folder name, e.g. "Street
		// Map" becomes "Street_Map".
		String cacheFolderName = mapName.replace(' ', '_');
		TileFactory tileFactory = new TileFactory(mapView);
		for (int i=0; i < numWorkers; i++) {
			TileDownloader downloadWorker = new TileDownloader(cacheDir, cacheFolderName, urlTemplate, subDomains, useCache, enableAlpha);
			tileFactory.addWorker(downloadWorker);
		}
		VirtualMapInfo mapInfo = new VirtualMapInfo();
		mapInfo.name = mapName;
		mapInfo.zOrder = zOrder;
		mapInfo.maxLevel = maxLevel;
		mapInfo.defaultTileName = "grayGrid";
		mapInfo.isSphericalMercator = true;
		mapInfo.setTileProvider(tileFactory);
		return mapInfo;
	}
}
