/*
 * Subclasses build the parameter map a task sends and say whether they are complete enough to
 * send.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * The input of a task: the request parameters it sends.
 */
public abstract class TaskParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract Map generateRequestParams();

	public abstract boolean validate();
}
