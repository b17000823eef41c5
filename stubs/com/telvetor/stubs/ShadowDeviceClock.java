package com.telvetor.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the device's clock: sleep really waits, so that the library's polling loops give
 * its receive threads and the reader stand-in time to answer, then advances the clock as before.
 */
@Implements(SystemClock.class)
public class ShadowDeviceClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt cuts the wait short here, unlike Android's SystemClock.sleep, which
			// keeps sleeping.
			Thread.currentThread().interrupt();
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
