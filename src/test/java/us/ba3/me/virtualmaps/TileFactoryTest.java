package us.ba3.me.virtualmaps;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.ba3.me.MapView;

@RunWith(RobolectricTestRunner.class)
public class TileFactoryTest {
	/** Holds the first request until released, and records the order of the work. */
	static class HeldWorker extends TileWorker {
		final CountDownLatch release = new CountDownLatch(1);
		final List<TileProviderRequest> worked = Collections.synchronizedList(new ArrayList<TileProviderRequest>());

		@Override
		public void doWork(TileProviderRequest request) {
			worked.add(request);
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	@Test
	public void newestQueuedRequestIsWorkedFirstAndStaleOnesAreDropped() throws Exception {
		Set<TileProviderRequest> stale = Collections.synchronizedSet(new HashSet<TileProviderRequest>());
		MapView mapView = new MapView() {
			@Override
			public boolean tileIsNeeded(TileProviderRequest request) {
				return !stale.contains(request);
			}
		};
		TileFactory factory = new TileFactory(mapView);
		HeldWorker worker = new HeldWorker();
		factory.addWorker(worker);
		TileProviderRequest first = TileServer.request(1, 0, 0);
		TileProviderRequest old = TileServer.request(1, 0, 1);
		TileProviderRequest middle = TileServer.request(1, 1, 0);
		TileProviderRequest newest = TileServer.request(1, 1, 1);
		factory.requestTile(first);
		factory.requestTile(old);
		factory.requestTile(middle);
		stale.add(old);
		factory.requestTile(newest);
		worker.release.countDown();

		for (int i = 0; i < 3; i++) {
			assertNotNull(mapView.completedRequests.poll(20, TimeUnit.SECONDS));
		}
		assertEquals(Arrays.asList(first, newest, middle), worker.worked);
		assertTrue(factory.tileRequests.isEmpty());
	}
}
