/*
 * Generates a renderer from a classification definition by handing the wrapped parameters, the
 * service URL and the credentials to a GenerateRendererOperation. execute runs that operation on
 * the calling thread and returns its Renderer. executeAsync submits it to the shared TaskExecutors
 * pool, and RendererTaskCallbackListener turns its TaskListener events into calls on the caller's
 * CallbackListener.
 */
package com.esri.core.tasks.ags;

import com.esri.core.internal.tasks.ags.generaterenderer.GenerateRendererOperation;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class GenerateRendererTask {

  private String _url;
  private UserCredentials _credentials;

  public GenerateRendererTask(String url) {
    this(url,null);
  }

  public GenerateRendererTask(String url,
		  			UserCredentials credentials) {
	  this._url = url;
	  // Keeps the result of getCopy rather than the caller's object; a null credential stays null.
	  _credentials=credentials==null?null:credentials.getCopy();
  }

  /**
   * Receives the operation's untyped completion and error events and forwards them to the wrapped
   * callback.
   */
  static class RendererTaskCallbackListener implements TaskListener {
	  CallbackListener callback;
	  RendererTaskCallbackListener(GenerateRendererTask task, CallbackListener callback) {
		  this.callback=callback;
	  }

	public void onCompletion(short id, Renderer result) {
		// only a status of 1 delivers the renderer
		if (id==1)
			callback.onCallback(result);
	}

	@Override
	public void onCompletion(short id, Object result) {
		// Casts the result to Renderer, so a result of any other type throws ClassCastException
		// here.
		onCompletion(id, (Renderer)result);
	}

	@Override
	public void onError(Throwable e) {
		callback.onError(e);
	}
	  
  }
  public Renderer execute(GenerateRendererTaskParameters params)
	      throws IOException, ClassNotFoundException, IllegalAccessException,
	      InstantiationException, NoSuchMethodException,
	      InvocationTargetException {
	GenerateRendererOperation task=new GenerateRendererOperation(params.getParams(),_url,_credentials);
	return task.execute();
  }

  public void executeAsync(GenerateRendererTaskParameters params, CallbackListener<Renderer> callback){
	  // With no callback, the operation gets a null listener and the renderer is not delivered
	  // anywhere.
	  RendererTaskCallbackListener taskListener = callback==null?null:new RendererTaskCallbackListener(this,callback);
	  GenerateRendererOperation task = new GenerateRendererOperation(params.getParams(),this._url,_credentials,taskListener);
	  // The Future from submit is discarded, so the caller has no handle on the running task.
	  TaskExecutors.executorService.submit(task);
  }
}
