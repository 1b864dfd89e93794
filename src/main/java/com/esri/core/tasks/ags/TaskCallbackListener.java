/*
 * Adapts TaskListener events to a CallbackListener. If _onEDT is set, each completion or error
 * runs on a new thread; otherwise it runs on the thread that reports it.
 */
package com.esri.core.tasks.ags;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

public class TaskCallbackListener implements TaskListener {
	CallbackListener _callback;
	boolean _onEDT = false;

	public TaskCallbackListener(CallbackListener callback) {
		// Only the private constructor can set _onEDT, and this public one passes false, so
		// callbacks run inline.
		this(callback, false);
	}

	private TaskCallbackListener(CallbackListener callback, boolean onEDT) {
		if (callback == null) {
			// A null callback is rejected here, so the handlers below never need a null check.
			throw new RuntimeException("callback cannot be null.");
		}
		this._callback = callback;
		this._onEDT = onEDT;
	}

	@Override
	public void onCompletion(short id, final Object result) {
		if (this._onEDT) {
		// A fresh thread per event means no ordering is guaranteed between callbacks.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				_callback.onCallback(result);				
			}
		}).start();
		}
		else {
			_callback.onCallback(result);
		}
	}

	@Override
	public void onError(final Throwable e) {
		if (this._onEDT) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				_callback.onError(e);
			}
		}).start();
		}
		else {
			_callback.onError(e);
		}
		
	}

}
