package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Platform stand-in: long ids, rising from the start time. */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
