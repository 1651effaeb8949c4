/*
 * Runs a subclass's execute as a Runnable and passes its result to a CompletionBlock.
 */
package com.meldelix.sdk.zap.execution;

/**
 * A piece of work for an executor or a handler: running it calls execute() and hands the result to
 * the completion block, on the same thread.
 */
public abstract class AsyncExecutionBlock<T> implements Runnable {
    private final CompletionBlock<T> mCompletionBlock;

    public AsyncExecutionBlock(CompletionBlock<T> completionBlock) {
        mCompletionBlock = completionBlock;
    }

    protected abstract T execute();

    @Override
    public void run() {
        // An exception thrown by execute leaves run before onComplete is called.
        mCompletionBlock.onComplete(execute());
    }
}
