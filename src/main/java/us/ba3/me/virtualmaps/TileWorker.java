/*
 * Base worker that runs one tile request at a time on a new thread, calling doWork and then
 * returning the request to its TileFactory through finishTile.
 */
package us.ba3.me.virtualmaps;

import android.util.Log;

public class TileWorker {
	private static String TAG = "TileWorker";
	private volatile TileFactory factory;
	private volatile boolean isBusy;
	
	public void doWork(TileProviderRequest request) {
		Log.w(TAG, " Please implement your own doWork function.");
	}
	
	public TileFactory getFactory() {
	    return factory;
	}
	
	 void setFactory(TileFactory factory) {
		this.factory = factory;
	}
	
	public boolean isBusy() {
		return isBusy;
	}
     
	public void setIsBusy(boolean newValue) {
	    this.isBusy = newValue;
	 }  

	
	private static class TileWorkerTask implements Runnable {
		private final TileProviderRequest tileRequest;
		private final TileWorker tileWorker;

		TileWorkerTask(TileProviderRequest tileRequest, TileWorker tileWorker) {
			this.tileRequest = tileRequest;
			this.tileWorker = tileWorker;
		}
		@Override
		public void run() {
			// Busy is cleared before finishTile, so the factory's next queueWork can give this
			// same worker another request.
			try {
				if (tileWorker.getFactory() != null) {
					// Do the work
					tileWorker.doWork(tileRequest);
				}
			}
			finally {
				// allow work again.
				tileWorker.setIsBusy(false);
				// send tile request back in
				tileWorker.getFactory().finishTile(tileRequest);
			}
		}
	}
	
	public void startTile(TileProviderRequest tileRequest) {
		// Busy is set before the thread starts, so the factory does not hand this worker a second
		// request in the meantime.
		isBusy= true;
		Runnable tileWorkerTask = new TileWorkerTask(tileRequest, this);
		new Thread(tileWorkerTask).start();
	}	
	

}
