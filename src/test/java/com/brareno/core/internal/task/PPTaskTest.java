package com.brareno.core.internal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brareno.base.exception.PPException;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.exception.PPTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
/** A plain application: the timeout test idles past the server toast PPApplication posts, which has no view under Robolectric. */
@Config(application = Application.class)
public class PPTaskTest {
	private final List<Object> events = new ArrayList<>();
	/**
	 * Released once doWork starts, so run waits for the worker before it advances the clock.
	 */
	private final CountDownLatch working = new CountDownLatch(1);

	private final PPCallbackAdapter<String> callback = new PPCallbackAdapter<String>() {
		@Override
		public void onSuccess(String result) {
			events.add(result);
		}

		@Override
		public void onFail(PPException e) {
			events.add(e);
		}
	};

	/** Runs a task whose work answers after waitMillis, or fails when answer is null. */
	private void run(long timeout, long waitMillis, String answer, String... params) throws Exception {
		new PPTask<String, String>(timeout, callback) {
			@Override
			protected String doWork(String param) throws PPException {
				working.countDown();
				try {
					Thread.sleep(waitMillis);
				} catch (InterruptedException e) {
					// An interrupted worker still answers; reportsTimeoutOnce checks that a late
					// answer adds no event.
					return "interrupted";
				}
				if (answer == null) {
					throw new PPException("no " + param);
				}
				return answer + param;
			}
		}.executePPTaskPool(params);
		assertTrue(working.await(5, TimeUnit.SECONDS));
		// Advances the main looper in hundredths of the timeout, at most 500 steps, until an event
		// arrives; a 1000 ms timeout gives 10 ms steps.
		for (int i = 0; events.isEmpty() && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(timeout / 100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	@Test
	public void reportsSuccess() throws Exception {
		run(10000, 0, "done ", "level");
		assertEquals("done level", events.get(0));
	}

	@Test
	public void runsWithoutParameters() throws Exception {
		run(10000, 0, "done ");
		// With no parameters doWork gets a null param, which string concatenation prints as
		// "null".
		assertEquals("done null", events.get(0));
	}

	@Test
	public void reportsFailure() throws Exception {
		run(10000, 0, null, "level");
		assertEquals("no level", ((PPException) events.get(0)).getMessage());
	}

	@Test
	public void reportsTimeoutOnce() throws Exception {
		run(1000, 60000, "late ", "level");
		// One more drain of the looper would deliver a late second event, which the size check
		// rules out.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.get(0) instanceof PPTimeoutException);
		assertEquals(1, events.size());
	}
}
