/*
 * Callback through which ActivityTask hands a finished task's result back after it completes.
 */
package com.evmelio.photo.surgery.task;

public interface ResultListener<T> {
    public void onResult(T result);
}
