package com.bridavex.jmapp.exception;

/**
 * Crash handler base: subclasses record the crash in handleException, then the crash goes on
 * to the handler that was the default when this one was made (which ends the process).
 */
public abstract class BaseExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException(thread, ex);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    /** records the crash; true when it was recorded */
    public abstract boolean handleException(Thread thread, Throwable ex);
}
