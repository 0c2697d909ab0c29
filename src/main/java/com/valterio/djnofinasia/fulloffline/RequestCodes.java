package com.valterio.djnofinasia.fulloffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents and activity results; each call gives a code not given before
 * in this process, so two PendingIntents never replace each other by sharing one.
 */
public final class RequestCodes {
    // Starts above the fixed codes the screens use (1-3 permissions, 50 write settings).
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {}

    public static int next() {
        return last.incrementAndGet();
    }
}
