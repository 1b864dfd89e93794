package com.esri.core.tasks.ags.find;

import com.esri.core.internal.tasks.ags.find.FindOperation;
import com.esri.core.io.UserCredentials;

import java.util.List;

import org.codehaus.jackson.JsonParseException;

public class FindTask {
	
	private String _url;
	private UserCredentials _credentials;

	/**
	 * No credentials; _credentials stays null.
	 */
	public FindTask(String url) {
		this._url = url;
	}

	/**
	 * Stores the credentials as given, without getCopy.
	 */
	public FindTask(String url, UserCredentials credentials) {
		this._url=url;
		this._credentials=credentials;
	}

	/**
	 * <p>
	 * Executes a find task. If execution fails, an exception is thrown.
	 * </p>
	 *
	 * @param params Object of <code>FindParameters</code>.
	 * 
	 * @return A list of <code>FindResult</code>.
	 * @throws JsonParseException
	 *
	 */
	public List execute(FindParameters params)
			throws JsonParseException {
		// Runs on the calling thread. A null params fails at getParams.
		FindOperation task = new FindOperation(params.getParams(),
				this._url, _credentials);
		return task.execute();
	}

}
