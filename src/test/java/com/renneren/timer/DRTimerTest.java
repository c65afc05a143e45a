package com.renneren.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DRTimerTest {

	private static void idleFor(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void tasksRunAtTheirOwnIntervalOnTheMainThreadUntilRemoved() throws Exception {
		final AtomicInteger fast = new AtomicInteger();
		final AtomicInteger slow = new AtomicInteger();
		final AtomicInteger offMain = new AtomicInteger();
		Task fastTask = new Task(0, () -> {
			fast.incrementAndGet();
			if (Looper.myLooper() != Looper.getMainLooper()) offMain.incrementAndGet();
		});
		Task slowTask = new Task(60000, slow::incrementAndGet);

		DRTimer timer = new DRTimer(0L, 50L);
		timer.setName("TestTimer");
		timer.start();
		timer.addTask(fastTask);
		timer.addTask(slowTask);
		idleFor(600);
		assertTrue("runs: " + fast.get(), fast.get() >= 3);
		assertEquals(1, slow.get());
		assertEquals(0, offMain.get());

		timer.removeTask(fastTask);
		idleFor(100);
		int afterRemoval = fast.get();
		idleFor(400);
		assertEquals(afterRemoval, fast.get());

		timer.removeAllTasks();
		timer.stop();
	}
}
