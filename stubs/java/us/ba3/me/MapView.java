package us.ba3.me;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import us.ba3.me.virtualmaps.TileProviderRequest;

/**
 * STAND-IN for the map engine's view, a native renderer that is not part of this library. It
 * takes every tile as needed and keeps each finished request in completedRequests, where a caller
 * can wait for it and read it. It draws nothing.
 */
public class MapView {
	public final BlockingQueue<TileProviderRequest> completedRequests = new LinkedBlockingQueue<TileProviderRequest>();

	public boolean tileIsNeeded(TileProviderRequest request) {
		return true;
	}

	public void tileLoadComplete(TileProviderRequest request) {
		completedRequests.add(request);
	}
}
