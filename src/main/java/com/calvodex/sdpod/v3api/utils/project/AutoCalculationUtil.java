/*
 * Holds two per-thread boolean flags, each starting false on every thread and read through the two
 * getters. Because they are ThreadLocal, a value on one thread is never seen by another.
 */
package com.calvodex.sdpod.v3api.utils.project;

/**
 * Whether this thread is propagating computed values between tasks and their project (closing
 * them automatically, or passing changes from tasks up); renderers then keep the stored values.
 */
public final class AutoCalculationUtil {

	private static final ThreadLocal<Boolean> AUTO_CLOSE = ThreadLocal.withInitial(() -> false);
	private static final ThreadLocal<Boolean> TOP_BOTTOM = ThreadLocal.withInitial(() -> false);

	private AutoCalculationUtil() {
	}

	public static boolean isAutoClose() {
		return AUTO_CLOSE.get();
	}

	public static boolean isTopBottomPropagation() {
		return TOP_BOTTOM.get();
	}
}
