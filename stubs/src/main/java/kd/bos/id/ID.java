/* Stand-in for the platform's id generator: one increasing counter for every entity. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong COUNTER = new AtomicLong(1000000000L);

    public static long genLongId() {
        return COUNTER.incrementAndGet();
    }
}
