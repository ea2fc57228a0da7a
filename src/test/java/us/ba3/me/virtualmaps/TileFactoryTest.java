/*
 * Tests TileFactory's queue and hand-off with HeldWorker, whose doWork blocks on a latch so later
 * requests pile up in tileRequests. MapView overrides steer it: tileIsNeeded marks requests stale
 * or opens a race, and completedRequests counts finished work.
 */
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.ba3.me.MapView;

@RunWith(RobolectricTestRunner.class)
public class TileFactoryTest {
	/** Holds the first request until released, and records the order of the work. */
	static class HeldWorker extends TileWorker {
		/**
		 * Count 1: one countDown frees the blocked call and lets every later doWork through at
		 * once; the 20 s timeout only bounds a hang.
		 */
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
		// Trace: first goes to the idle worker and blocks; old and middle queue; old turns stale;
		// newest arrives. Once released, the worker takes newest, then middle, and old is skipped,
		// giving first, newest, middle.
		factory.requestTile(first);
		factory.requestTile(old);
		factory.requestTile(middle);
		// Marked stale after it is queued, so the test expects neededness to be checked again
		// after queueing, not only on arrival.
		stale.add(old);
		factory.requestTile(newest);
		worker.release.countDown();

		for (int i = 0; i < 3; i++) {
			assertNotNull(mapView.completedRequests.poll(20, TimeUnit.SECONDS));
		}
		assertEquals(Arrays.asList(first, newest, middle), worker.worked);
		assertTrue(factory.tileRequests.isEmpty());
	}

	@Test
	public void requestWhileAWorkerTakesTheNextRequest() throws Exception {
		HeldWorker worker = new HeldWorker();
		// A one-slot array, since the anonymous MapView below must reach the factory, which can
		// only be built after it.
		TileFactory[] factory = new TileFactory[1];
		AtomicBoolean hold = new AtomicBoolean();
		MapView mapView = new MapView() {
			@Override
			public boolean tileIsNeeded(TileProviderRequest request) {
				// While requestTile walks the queue, the worker finishes and takes the next request.
				if (hold.getAndSet(false)) {
					worker.release.countDown();
					// Waits up to 100 × 10 ms, 1 s, for the released worker to drain tileRequests
					// while requestTile is still inside this call.
					for (int i = 0; i < 100 && !factory[0].tileRequests.isEmpty(); i++) {
						sleep(10);
					}
				}
				return true;
			}
		};
		factory[0] = new TileFactory(mapView);
		factory[0].addWorker(worker);
		factory[0].requestTile(TileServer.request(1, 0, 0));
		factory[0].requestTile(TileServer.request(1, 0, 1));
		hold.set(true);
		factory[0].requestTile(TileServer.request(1, 1, 0));
		for (int i = 0; i < 3; i++) {
			assertNotNull(mapView.completedRequests.poll(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void aWorkerRunsOneRequestAtATimeWhenARequestMeetsAFinish() throws Exception {
		MapView mapView = new MapView();
		TileFactory factory = new TileFactory(mapView);
		AtomicBoolean meet = new AtomicBoolean();
		CountDownLatch bothAsked = new CountDownLatch(2);
		CountDownLatch bothRead = new CountDownLatch(2);
		AtomicInteger running = new AtomicInteger();
		AtomicInteger mostRunning = new AtomicInteger();
		HeldWorker worker = new HeldWorker() {
			@Override
			public boolean isBusy() {
				// The finishing worker's thread and the caller's thread ask at the same time.
				if (!meet.get()) {
					return super.isBusy();
				}
				// Each latch needs both callers: the first to ask blocks until the second arrives,
				// and neither returns until both have read busy, so they see the same value.
				bothAsked.countDown();
				await(bothAsked);
				boolean busy = super.isBusy();
				bothRead.countDown();
				await(bothRead);
				return busy;
			}

			@Override
			public void doWork(TileProviderRequest request) {
				// Tracks the most doWork calls running at once; the 200 ms sleep widens the window
				// in which a second could overlap.
				mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				super.doWork(request);
				sleep(200);
				running.decrementAndGet();
			}
		};
		factory.addWorker(worker);
		factory.requestTile(TileServer.request(1, 0, 0));
		factory.requestTile(TileServer.request(1, 0, 1));
		meet.set(true);
		worker.release.countDown();
		factory.requestTile(TileServer.request(1, 1, 0));
		for (int i = 0; i < 3; i++) {
			assertNotNull(mapView.completedRequests.poll(20, TimeUnit.SECONDS));
		}
		assertEquals(1, mostRunning.get());
	}

	@Test
	public void aRequestWhoseWorkThrowsIsCompletedAndFreesTheWorker() throws Exception {
		MapView mapView = new MapView();
		TileFactory factory = new TileFactory(mapView);
		TileWorker worker = new TileWorker() {
			@Override
			public void doWork(TileProviderRequest request) {
				throw new RuntimeException("network down");
			}
		};
		factory.addWorker(worker);
		TileProviderRequest request = TileServer.request(1, 0, 0);
		factory.requestTile(request);
		// The thrown exception must not lose the request: it still reaches completedRequests and
		// the worker reads as not busy.
		assertSame(request, mapView.completedRequests.poll(5, TimeUnit.SECONDS));
		assertFalse(worker.isBusy());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The wait result is ignored: after 1 s the caller goes on even if its partner never came.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
