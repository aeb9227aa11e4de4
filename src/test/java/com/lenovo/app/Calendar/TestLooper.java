/*
 * Pumps Robolectric's main looper while the app's background threads finish, so results they post
 * to the main thread run before the test asserts. The condition is checked before each pass, so
 * the method returns at once when it already holds.
 */
package com.lenovo.app.Calendar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's worker threads, whose results reach the screens through the main looper. */
public final class TestLooper {
    /** Runs the main looper every 25 ms until done holds, at most tries times. */
    public static void idleUntil(BooleanSupplier done, int tries) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives worker threads real time to post; tries times 25 ms caps the
                // total wait.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
