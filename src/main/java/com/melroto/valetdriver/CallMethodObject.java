package com.melroto.valetdriver;

import java.util.concurrent.Callable;

/**
 * A callback run after a step finishes. The caller may hand it a result value and whether the step
 * succeeded before calling it.
 */
public abstract class CallMethodObject implements Callable<Object> {
    protected Object value;
    protected boolean success;

    public void setValue(Object value) {
        this.value = value;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public abstract Object call() throws Exception;
}
