/*
 * Tests SyncCtrlUtils: the per-name lock counting in get and release, and wrap filling a map entry
 * once, passing on a closure's exception, and running the closure once among eight concurrent
 * callers. The lock table is static and shared, so each test uses its own lock name and pairs
 * every get with a release.
 */
package net.sf.brisarex.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SyncCtrlUtilsTest {

	@Test
	public void oneLockPerNameUntilLastRelease() {
		// Trace: two gets of "a" count 2 holders; "b" has its own lock, removed on its release;
		// one release of "a" leaves 1, so the next get returns the same lock; two releases reach 0
		// and drop it, so a later get builds a new one.
		Object first = SyncCtrlUtils.get("a");
		assertSame(first, SyncCtrlUtils.get("a"));
		assertNotSame(first, SyncCtrlUtils.get("b"));
		SyncCtrlUtils.release("b");
		SyncCtrlUtils.release("a");
		assertSame(first, SyncCtrlUtils.get("a"));
		SyncCtrlUtils.release("a");
		SyncCtrlUtils.release("a");
		assertNotSame(first, SyncCtrlUtils.get("a"));
		SyncCtrlUtils.release("a");
	}

	@Test
	public void wrapFillsAbsentEntryOnce() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		String value = SyncCtrlUtils.wrap("fill", map, "key", () -> "filled");
		assertEquals("filled", value);
		assertEquals("filled", map.get("key"));
		// A closure that fails if run proves an existing key is answered from the map.
		Object again = SyncCtrlUtils.wrap("fill", map, "key", () -> { throw new AssertionError("run again"); });
		assertEquals("filled", again);
	}

	@Test
	public void closureExceptionReachesCallerAndNothingIsPut() {
		Map<String, Object> map = new HashMap<String, Object>();
		Closure<Object, IOException> failing = () -> { throw new IOException("failed"); };
		IOException e = assertThrows(IOException.class, () -> SyncCtrlUtils.wrap("fail", map, "key", failing));
		assertEquals("failed", e.getMessage());
		// The exception is thrown before map.put is reached, so the map stays empty.
		assertTrue(map.isEmpty());
	}

	@Test
	public void concurrentCallersRunClosureOnce() throws Exception {
		Map<String, Object> map = new ConcurrentHashMap<String, Object>();
		AtomicInteger runs = new AtomicInteger();
		// The latch holds all eight tasks until countDown, so they enter wrap together.
		CountDownLatch start = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		Future<?>[] results = new Future<?>[8];
		for(int i = 0; i < results.length; i++){
			results[i] = pool.submit(() -> {
				start.await();
				return SyncCtrlUtils.wrap("concurrent", map, "key", () -> {
					// The sleep keeps the first caller inside the lock while the others wait on
					// the same lock object.
					Thread.sleep(50);
					return runs.incrementAndGet();
				});
			});
		}
		start.countDown();
		for(Future<?> result : results){
			// Each caller gets 1, the value from the one run of the closure.
			assertEquals(1, result.get(10, TimeUnit.SECONDS));
		}
		pool.shutdown();
		assertEquals(1, runs.get());
	}
}
