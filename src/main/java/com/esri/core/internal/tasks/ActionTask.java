/*
 * Adds to ServiceTask a setter for the parameters, so one task can run again with new input.
 */
package com.esri.core.internal.tasks;

import com.esri.core.io.UserCredentials;

/**
 * A service task whose parameters can be replaced after it is made.
 */
public abstract class ActionTask<T> extends ServiceTask<T> {

	private static final long serialVersionUID = 1L;

	public ActionTask(TaskParameters actionInput, String url, UserCredentials credentials, TaskListener<T> listener) {
		super(actionInput, url, credentials, listener);
	}

	/**
	 * Replaces, rather than merges with, the input given at construction.
	 */
	public void setActionInput(TaskParameters actionInput) {
		this.actionInput = actionInput;
	}
}
