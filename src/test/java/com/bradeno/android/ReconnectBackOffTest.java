/*
 * Calls VorService.connectSocket repeatedly and reads its reconnectDelay after each call. The
 * connect thread really sleeps the delay, so awaitDelay interrupts that sleep to move on at once.
 */
package com.bradeno.android;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Alone in its JVM: no socket of an earlier test is left to reconnect. */
public class ReconnectBackOffTest extends AppTestBase {

    /** Each connect sleeps the current delay, then the delay becomes (delay + 0.4) * 1.5; past 12 s it starts over. */
    @Test
    public void delayGrowsThenStartsOver() {
        VorService vor = (VorService) service.get();
        // onStartCommand's connect slept 0; signed out, its socket connects (which resets the delay) and closes
        waitFor("the signed-out start's socket", () -> server.socketsOpened() > 0 && server.socketsOpen() == 0);
        // The signed-out start's connect reset the delay, so the back-off starts from 0.
        assertEquals(0, vor.reconnectDelay, 0);
        vor.connectSocket("back-off test");
        awaitDelay(vor, 0.6);
        // Traced: (0 + 0.4) * 1.5 = 0.6, then (0.6 + 0.4) * 1.5 = 1.5, up through 7.9125 to
        // 12.46875. That is past 12 s, so the sequence starts over at 0.6 and then 1.5.
        for (double next : new double[]{1.5, 2.85, 4.875, 7.9125, 12.46875, 0.6, 1.5}) {
            vor.connectSocket("back-off test");
            awaitDelay(vor, next);
        }
    }

    /** Waits for the connect thread to set the next delay, cutting its sleep short (an interrupt ends it). */
    private static void awaitDelay(VorService vor, double expected) {
        long end = System.currentTimeMillis() + 20000;
        while (Math.abs(vor.reconnectDelay - expected) > 1e-9) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(t.getValue());
                // The connect thread is found by its stack, asleep in ListAdapterHelper.sleep with
                // VorService frames. Every such thread is interrupted on each pass until the delay
                // matches.
                if (stack.contains("ListAdapterHelper.sleep") && stack.contains("VorService")) t.getKey().interrupt();
            }
            // Gives up after 20 s and reports the delay actually seen.
            if (System.currentTimeMillis() > end) fail("delay " + vor.reconnectDelay + ", expected " + expected);
            Thread.yield();
        }
        assertEquals(expected, vor.reconnectDelay, 1e-9);
    }
}
