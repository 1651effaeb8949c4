/*
 * Callback interface through which AsyncExecutionBlock delivers the value its execute returned.
 */
package com.meldelix.sdk.zap.execution;

/**
 * Receives the result of a piece of work once it has run.
 */
public interface CompletionBlock<T> {
    void onComplete(T result);
}
