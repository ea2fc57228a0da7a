package us.ba3.me.virtualmaps;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.ba3.me.MapView;

public class TileFactory implements BackgroundTileProvider {
	private static String TAG = "TileFactory";
	// This list is used as a stack. Most recently added items are at the end.
	volatile List<TileProviderRequest> tileRequests = new ArrayList<TileProviderRequest>();
	List<TileWorker> workers = new ArrayList<TileWorker>();
	protected MapView mapView;
	public TileFactory(MapView mapView) {
		this.mapView = mapView;
	}
	
	/**
	 * Asks mapView about every queued request. Removing through the iterator avoids a
	 * ConcurrentModificationException.
	 */
	public synchronized void deleteStaleRequests() {
		int count = 0;
		// Remove all requests that are no longer needed
		Iterator<TileProviderRequest> iterator = tileRequests.iterator(); 
		while (iterator.hasNext()) {
		   TileProviderRequest request = iterator.next();
		   if (!mapView.tileIsNeeded(request)) {
		       iterator.remove();
		       count +=1;
		   }
		}
		if (count > 0) {
			Log.w(TAG, "Deleted " + count + " stale requests.");
		}
	}
	
	/**
	 * Called from requestTile and from worker threads through finishTile, so it must not hand the
	 * same request out twice.
	 */
	protected synchronized TileProviderRequest getNextRequest() {
		// A synchronized method making sure when one thread is in this
		// method, another cannot be.
		if (tileRequests.size() == 0) {
			return null;
		}
		TileProviderRequest nextRequest = null;
		try {
			// Take from the end of the list first.
			// This means newer tile requests are done before older ones.
			nextRequest = tileRequests.remove(tileRequests.size()-1);
		}
		// On failure, return null so that downloading keeps going.
		catch(Exception ex) {
			Log.w(TAG, "Exception occurred trying get next request on list!!!!!!!!!!!!!");
			nextRequest = null;
		}
		return nextRequest;
	}
	
	private synchronized void queueWork() {
		if (workers.size() == 0) {
			Log.w(TAG, "There are no TileWorkers");
		}
		if (tileRequests.size() == 0) {
			// No tile requests.
			return;
		}
		TileProviderRequest nextRequest = null;
		// Check if any of the workers are available
		for (TileWorker worker: workers) {
			if (worker.isBusy() == false) {
				nextRequest = getNextRequest();
				// Must do this check anyways because something may have already removed
				// the next request!
				if (nextRequest == null) {
					return;
				}
				worker.startTile(nextRequest);
			}
		}
	}
	
	@Override
	public synchronized void requestTile(TileProviderRequest request) {
		// Expects at least one tile in the request; only tile 0 is logged.
		Log.w(TAG, "Requested: z: " + request.sphericalMercatorRasterTiles[0].slippyZ + " x: " + request.sphericalMercatorRasterTiles[0].slippyX + " y: " + request.sphericalMercatorRasterTiles[0].slippyY);
		// Pruning runs before the add, so the new request is never dropped here.
		deleteStaleRequests();
		tileRequests.add(request);	
		// Start a worker if any are available.
		queueWork();
	}
	
	public void addWorker(TileWorker worker) {
		worker.setFactory(this);
		workers.add(worker);
	}
	
	// Workers will call this when work is complete to allow more
	// work to be done.
	public void finishTile(TileProviderRequest request) {
		Log.w(TAG, "finishTile");
		mapView.tileLoadComplete(request);
		queueWork();
	}
}
