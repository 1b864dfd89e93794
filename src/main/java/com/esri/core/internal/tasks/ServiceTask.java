/*
 * Subclasses put their request in execute. call wraps it for executors: it tells the listener of
 * the result under id 1, or of the error, which it also rethrows. getServiceCredentials bundles
 * the URL and credentials for the request handlers.
 */
package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.io.UserCredentials;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A request to a service with its parameters and credentials. Run directly through its own
 * methods or on a pool through call(), which tells the listener how it went.
 */
public abstract class ServiceTask<T> implements Callable<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The operation id of a finished task. */
	private static final short COMPLETED = 1;

	protected String serviceURL;
	protected TaskParameters actionInput;
	protected UserCredentials credentials;
	/**
	 * Transient, so a deserialized task has no listener and call tells no one.
	 */
	private final transient TaskListener<T> listener;

	public ServiceTask(TaskParameters actionInput, String url, UserCredentials credentials) {
		this(actionInput, url, credentials, null);
	}

	public ServiceTask(TaskParameters actionInput, String url, UserCredentials credentials, TaskListener<T> listener) {
		this.actionInput = actionInput;
		this.serviceURL = url;
		this.credentials = credentials;
		this.listener = listener;
	}

	public abstract T execute() throws Exception;

	@Override
	public T call() throws Exception {
		T result;
		try {
			result = execute();
		} catch (Throwable e) {
			if (listener != null)
				listener.onError(e);
			throw e;
		}
		if (listener != null)
			listener.onCompletion(COMPLETED, result);
		return result;
	}

	/** The request configuration for the service URL with this task's credentials. */
	public RequestConfig getServiceCredentials() {
		// A new config on each call, built from the current serviceURL and credentials.
		return RequestConfig.create(serviceURL, credentials);
	}

	public TaskParameters getActionInput() {
		return actionInput;
	}

	public String getServiceURL() {
		return serviceURL;
	}
}
