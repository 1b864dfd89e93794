/*
 * Callback pair for an asynchronous operation: onCallback receives the result on success, and
 * onError receives the failure.
 */
package com.esri.core.map;

/**
 * Receives the result of an asynchronous call, or what went wrong.
 */
public interface CallbackListener<T> {

	void onCallback(T result);

	void onError(Throwable e);
}
