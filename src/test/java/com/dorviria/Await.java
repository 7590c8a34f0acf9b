/*
 * Test helper that polls a condition every 10 ms for up to 10 seconds and fails the test with an
 * AssertionError on timeout or interrupt.
 */
package com.dorviria;

import java.util.function.BooleanSupplier;

/**
 * Waits for what the library's own threads (GL, render, recorder) do.
 */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        // The condition is tested before any sleep, so one that is already true returns at once;
        // the deadline is measured by the wall clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
