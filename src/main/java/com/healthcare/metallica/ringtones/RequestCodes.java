package com.healthcare.metallica.ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so pending intents made for different requests are not shared. */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A new request code on each call. */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
