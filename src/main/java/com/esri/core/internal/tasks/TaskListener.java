/*
 * ServiceTask.call tells it once per run, when a listener was given.
 */
package com.esri.core.internal.tasks;

/**
 * Told when a task finishes: its result with the operation id (1 for a task's own operation), or
 * the error it failed with.
 */
public interface TaskListener<T> {

	void onCompletion(short id, T result);

	void onError(Throwable e);
}
