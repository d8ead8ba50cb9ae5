package com.music.tulsikumarsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so no two PendingIntents share one.
 */
public final class RequestCodeGenerator
{
    private static final AtomicInteger counter = new AtomicInteger(1000);

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
