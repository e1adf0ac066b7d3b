/*
 * Measures wall-clock milliseconds since start(); restart returns the elapsed time and begins
 * again, and getTime returns 0 before any start.
 */
package com.sydedex.hh.utils;

public class DebugTimer {
	long startTime;
	long duration;

	public void start() {
		startTime = System.currentTimeMillis();
		duration = 0;
	}

	public long restart() {
		long d = getTime();
		start();
		return d;
	}

	public long getTime() {
		if (startTime == 0)
			return 0;
		if (duration > 0) {
			return duration;
		}
		return System.currentTimeMillis() - startTime;
	}

	public String toString() {
		return getTime() + " ms.";
	}
}
