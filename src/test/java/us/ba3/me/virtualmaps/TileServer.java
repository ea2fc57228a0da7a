/*
 * Serves test tiles over a JDK HttpServer on a free localhost port, logging every path asked for,
 * found or not, so tests can compare the log with the fetches they expect. png makes valid tile
 * bodies, and request packs z, x, y triples into a TileProviderRequest.
 */
package us.ba3.me.virtualmaps;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** A tile server on localhost for the tests: serves the bytes put under a path, 404 otherwise. */
class TileServer {
	/**
	 * Concurrent collections, since the handler runs on the server's thread while the test thread
	 * writes files and reads the log.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	TileServer() throws IOException {
		// Port 0 lets the system pick a free port, which url then reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			byte[] body = files.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	static TileProviderRequest request(int... zxy) {
		TileProviderRequest request = new TileProviderRequest();
		// Integer division drops a partial triple: seven ints make two tiles.
		request.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[zxy.length / 3];
		for (int i = 0; i < zxy.length / 3; i++) {
			SphericalMercatorRasterTile smTile = new SphericalMercatorRasterTile();
			smTile.slippyZ = zxy[3 * i];
			smTile.slippyX = zxy[3 * i + 1];
			smTile.slippyY = zxy[3 * i + 2];
			request.sphericalMercatorRasterTiles[i] = smTile;
		}
		return request;
	}
}
