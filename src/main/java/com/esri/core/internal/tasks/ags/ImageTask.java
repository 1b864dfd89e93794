/*
 * Abstract base for tasks whose result is an image as a byte array. It only forwards its
 * parameters, URL, credentials and optional listener to ServiceTask, and leaves the fetching to
 * subclasses through fetchImage. ExportMapTask, for one, implements execute by calling fetchImage.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.io.UserCredentials;

/**
 * A task that fetches an image from a service.
 */
public abstract class ImageTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public ImageTask(TaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public ImageTask(TaskParameters params, String url, UserCredentials credentials, TaskListener listener) {
		super(params, url, credentials, listener);
	}

	/** The image's bytes as the service sent them. */
	public abstract byte[] fetchImage();
}
