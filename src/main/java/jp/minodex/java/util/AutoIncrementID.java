/*
 * Hands out ids from one shared atomic counter that is seeded from the clock.
 */
package jp.minodex.java.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide counter handing out a new positive id on every call, e.g. for notifications.
 */
public class AutoIncrementID {

    /**
     * A clock whose seconds end in 12345 seeds 12345000, so the first id is 12345001; the largest
     * possible seed is 99999000.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000L % 100000L) * 1000);

    /**
     * @return an id not handed out before in this process
     */
    public static int getID() {
        return counter.incrementAndGet();
    }
}
