package com.esri.core.portal;

import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.io.handler.TokenResponseParser;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.PortalGroupSearchTask;
import com.esri.core.internal.tasks.ags.PortalItemSearchTask;
import com.esri.core.internal.tasks.ags.PortalSelfTask;
import com.esri.core.internal.tasks.ags.PortalTaskInput;
import com.esri.core.internal.tasks.ags.PortalUserTask;
import com.esri.core.internal.tasks.ags.ServiceVersionTask;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenTaskResult;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;
import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Defines a connection to a portal. <br>
 */
public class Portal {

	static final String NOT_CONNECTED_MESSAGE = "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";

	/**
	 * The culture.
	 */
	public static String DEFAULT_CULTURE = null;

	static {
		// Builds a culture such as "en-US" from the default locale. It stays null when language or
		// country is blank, for example a language-only locale.
		Locale locale = Locale.getDefault();
		if (locale != null) {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			if (language != null && !"".equals(language.trim()) && //$NON-NLS-1$
					country != null && !"".equals(country.trim())) //$NON-NLS-1$
				DEFAULT_CULTURE = language + "-" + country; //$NON-NLS-1$
		}
	}

	/**
	 * Null until the first version lookup succeeds, then set once by fetchVersion.
	 */
	private volatile String sharingUrl;

	/**
	 * The version.
	 */
	private String version = null;

	/**
	 * The currentuser.
	 */
	private PortalUser currentUser = null;

	private PortalInfo portalInfo = null;

	/**
	 * Also the lock that guards sharing URL and version discovery.
	 */
	final AtomicBoolean preVersion162Flag = new AtomicBoolean(false);

	final private String portalUrl;

	volatile UserCredentials credentials;

	/**
	 * Instantiates a new portal.
	 * 
	 * @param portalUrl
	 *            - the portal url (required).
	 * @param credentials
	 *            the credentials (optional).
	 */
	public Portal(String portalUrl, UserCredentials credentials) {
		if (portalUrl == null || portalUrl.trim().length() == 0) {
			throw new IllegalArgumentException("Portal URL == null"); //$NON-NLS-1$
		}
		String temp = portalUrl;
		if (portalUrl.endsWith("/")) {
			temp = portalUrl.substring(0, portalUrl.length() - 1);
		}
		this.portalUrl = temp;
		setCredentials(credentials);
	}

	private void updateTokenServiceUrl() {
		if (credentials != null && credentials.getTokenServiceUrl() == null
				&& sharingUrl != null) {
			String tokServiceUrl = sharingUrl.replace("http://", "https://")
					+ "/generateToken";
			credentials.setTokenServiceUrl(tokServiceUrl);
		}
	}

	private void setCredentials(UserCredentials credentials) {
		if (credentials == null) {
			this.credentials = credentials;
		} else {
			updateTokenServiceUrl();
			this.credentials = credentials.getCopy();
		}
	}

	private void fetchVersionAt(String at) {

		PortalTaskInput input = new PortalTaskInput(this);
		ServiceVersionTask task = new ServiceVersionTask(input, at, credentials);
		try { version = task.getCurrentVersion(); } catch (IOException e) { throw new RuntimeException(e); }
		// After a successful version fetch, credentials with type NONE are switched to TOKEN.
		if (credentials != null
				&& credentials.getAuthenticationType() == AuthenticationType.NONE) {
			credentials.setAuthenticationType(AuthenticationType.TOKEN);
		}
	}

	/**
	 * Submits a token task against the https sharing URL; the listener is
	 * called with this portal or with the error.
	 */
	private void startOAuthTask(final String clientId,
			final String redirectUri, final CallbackListener listener,
			GetTokenTaskParameters params) {

		String sharingUrl = this.findSharingUrl();
		// Token requests always go to https, whatever the portal reports.
		sharingUrl = sharingUrl.replace("http://", "https://");
		GetTokenTask task = new GetTokenTask(params, sharingUrl,
				new OAuthTokenListener(this, listener, sharingUrl, clientId, redirectUri));
		// Asynchronous, so this returns before the token arrives. The listener gets this portal
		// after its credentials have been replaced.
		TaskExecutors.executor.submit(task);
	}

	private String ensureHttps(String url) {
		boolean https = false;
		if (portalInfo != null) {
			https = portalInfo.httpsOnly;
		}

		// Only http URLs are rewritten, and only after fetchPortalInfo has run and reported
		// httpsOnly. Before that, URLs pass through unchanged.
		if (https && url.startsWith("http:")) {
			return url.replace("http:", "https:");
		} else {
			return url;
		}
	}

	/**
	 * Authenticate a registered application.
	 * 
	 * @param clientId
	 *            - clientId of the registered application.
	 * @param redirectUri
	 *            - second value of the registered application.
	 * @param listener
	 *            - CallbackListener that will be called with Portal object or
	 *            Exception.
	 */
	public void doOAuthAppAuthenticate(String clientId, String redirectUri,
			CallbackListener listener) {

		startOAuthTask(clientId, redirectUri, listener,
				new GetTokenTaskParameters(clientId, redirectUri));
	}

	/**
	 * Authenticate using the Device Registration workflow.
	 * 
	 * @param clientId
	 *            - clientId of the registered application.
	 * @param listener
	 *            - CallbackListener that will be called with Portal object or
	 *            Exception.
	 */
	public void doOAuthDeviceAuthenticate(String clientId,
			CallbackListener listener) {

		// The device workflow has no redirect URI.
		startOAuthTask(clientId, null, listener, new GetTokenTaskParameters(
				clientId));
	}

	/**
	 * Authenticate using the auth code grant type. Utilizes
	 * "urn:ietf:wg:oauth:2.0:oob" as the redirectUri.
	 * 
	 * @param clientId
	 *            - clientId of the registered application.
	 * @param state
	 *            - state value passed to the authorization request.
	 * @param getCodeCallback
	 *            - callback that returns the auth code for the authorization
	 *            request URL.
	 * @param listener
	 *            - CallbackListener that will be called with Portal object or
	 *            Exception.
	 */
	public void doOAuthUserAuthenticate(String clientId, String state,
			GetAuthCodeCallback getCodeCallback, CallbackListener listener) {

		doOAuthUserAuthenticate(clientId, state, "urn:ietf:wg:oauth:2.0:oob",
				getCodeCallback, listener);
	}

	/**
	 * Authenticate using the auth code grant type.
	 * 
	 * @param clientId
	 *            - clientId of the registered application.
	 * @param state
	 *            - state value passed to the authorization request.
	 * @param redirectUri
	 *            - redirectUri used to get the authCode from the
	 *            authorization workflow.
	 * @param getCodeCallback
	 *            - callback that returns the auth code for the authorization
	 *            request URL.
	 * @param listener
	 *            - CallbackListener that will be called with Portal object or
	 *            Exception.
	 */
	public void doOAuthUserAuthenticate(String clientId, String state,
			String redirectUri, GetAuthCodeCallback getCodeCallback,
			CallbackListener listener) {

		try {
			String authCodeRequest = GetTokenTaskParameters.createAuthorizeUrl(
					findSharingUrl(), clientId, state, redirectUri);

			// Blocks on the callback, and the code it returns is exchanged for a token.
			String authCode = getCodeCallback.getAuthcode(authCodeRequest);
			startOAuthTask(clientId, redirectUri, listener,
					new GetTokenTaskParameters(authCode, clientId, state,
							redirectUri));
		} catch (Exception e) {
			listener.onError(e);
		}

	}

	/**
	 * Gets the portal info.
	 * 
	 * @return PortalInfo - Information about portal
	 * @throws PortalException
	 *             Portal exception
	 * @throws JsonParseException
	 *             JsonParseException
	 */
	public PortalInfo fetchPortalInfo() throws PortalException,
	JsonParseException {

		// Fetched once and cached, so later calls never refresh it.
		if (portalInfo == null) {
			PortalTaskInput input = new PortalTaskInput(this);
			PortalSelfTask task = new PortalSelfTask(input, findSharingUrl(),
					credentials);
			portalInfo = task.getPortalInfo();
		}
		return portalInfo;
	}

	/**
	 * Fetches the arcgismobile.txt content of this portal.
	 * 
	 * @return An InputStream with the arcgismobile.txt content, or null if the
	 *         content could not be imported.
	 */
	public InputStream fetchTxtFileContents() {

		try {
			// The caller owns the returned stream and must close it. Any exception gives null, but
			// a non-success status still returns its body.
			HttpGet get = new HttpGet(getUrl() + "/arcgismobile.txt");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			return response.getEntity().getContent();

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Gets the user.
	 * 
	 * @return the user
	 * @throws JsonParseException
	 */
	public PortalUser fetchUser() throws JsonParseException {
		// Without a user name, no request is made and null is returned.
		if (currentUser == null && credentials != null
				&& credentials.getUserName() != null) {
			PortalTaskInput input = new PortalTaskInput(this);
			PortalUserTask task = new PortalUserTask(input, findSharingUrl(),
					credentials);
			currentUser = task.getPortalUser();
		}
		return currentUser;
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public String fetchVersion() {

		if (version == null) {
			// Discovery runs under the lock, so concurrent callers probe the server only once.
			synchronized (preVersion162Flag) {
				if (sharingUrl == null) {
					try {
						// Tries "/sharing/rest" first. Other failures fall back to "/sharing/" and
						// mark the portal pre-16.2. Security errors are rethrown so a bad login is
						// not taken for an older portal. A failure of the fallback propagates.
						fetchVersionAt(portalUrl + "/sharing/rest");
						sharingUrl = portalUrl + "/sharing/rest";
						preVersion162Flag.set(false);
					} catch (Exception e) {
						if (e instanceof EsriSecurityException) {
							throw (EsriSecurityException) e;
						}
						fetchVersionAt(portalUrl + "/sharing/");
						sharingUrl = portalUrl + "/sharing";
						preVersion162Flag.set(true);
					}
				} else {
					// The sharing URL is already known, so only the version is fetched again.
					fetchVersionAt(sharingUrl);
				}

			}
		}
		return version;
	}

	/**
	 * Find groups.
	 * 
	 * @param params
	 *            the PortalQueryParams object
	 * @return the query result set
	 * @throws JsonParseException
	 *             parsing exception
	 */
	public PortalQueryResultSet findGroups(PortalQueryParams params)
			throws JsonParseException {

		PortalTaskInput input = new PortalTaskInput(this);
		input.setQueryParams(params);
		PortalGroupSearchTask task = new PortalGroupSearchTask(input,
				findSharingUrl(), credentials);


		return task.getResultSet();
	}

	/**
	 * Find items.
	 * 
	 * @param params
	 *            the PortalQueryParams object
	 * @return the query result set
	 * @throws JsonParseException
	 *             parsing exception
	 */
	public PortalQueryResultSet findItems(PortalQueryParams params)
			throws JsonParseException {


		PortalTaskInput input = new PortalTaskInput(this);
		input.setQueryParams(params);
		PortalItemSearchTask task = new PortalItemSearchTask(input,
				findSharingUrl(), credentials);


		return task.getResultSet();
	}

	/**
	 * Gets the sharing url.
	 * 
	 * @return The sharing URL of this portal.
	 */
	public String findSharingUrl() {
		// The first call triggers version discovery, which sets sharingUrl. Java monitors are
		// reentrant, so fetchVersion can take the same lock again.
		if (sharingUrl == null) {
			synchronized (preVersion162Flag) {
				fetchVersion();
				updateTokenServiceUrl();
			}
		}

		// The rewrite is applied on every call rather than stored, so a later httpsOnly setting
		// takes effect.
		return ensureHttps(sharingUrl);
	}

	/**
	 * Gets the user credentials.
	 * 
	 * @return Returns the user credentials of this portal.
	 */
	public UserCredentials getCredentials() {

		return credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return ensureHttps(portalUrl);
	}

	/**
	 * Checks if this portal is running a pre-16.2 version.
	 * 
	 * @return True if pre version 16.2 false otherwise
	 * 
	 */
	public boolean isPreVersion162() {
		try {
			// Forces discovery and ignores its errors, so the flag stays false when discovery
			// fails.
			findSharingUrl();
		} catch (Exception e) {
			// discard.
		}
		return preVersion162Flag.get();
	}

	/**
	 * Issues a POST request to the portal. e.g.,
	 * http://host:port/arcgis/sharing/search?f=json
	 * 
	 * @param url
	 *            The request URL
	 * @return The JSON parser configured to handle the response
	 */
	public JsonParser postRequest(String url) {
		// Both request methods attach the portal's current credentials.
		return RequestHandler.execute(url, null, true, RequestConfig.create(url,
				credentials));
	}

	/**
	 * Issues a GET request to the portal. e.g.,
	 * http://host:port/arcgis/sharing/search?f=json
	 * 
	 * @param url
	 *            The request URL
	 * @return The JSON parser configured to handle the response
	 */
	public JsonParser sendRequest(String url) {
		return RequestHandler.executeGet(url, null,
				RequestConfig.create(url, credentials));
	}

	@Override
	public String toString() {
		return "Portal [portalUrl=" + portalUrl + ", sharingUrl=" + sharingUrl
				+ ", version=" + version + ", credentials=" + credentials
				+ ", currentuser=" + currentUser + "]";
	}

	/**
	 * Listener for the token task started by startOAuthTask.
	 */
	private static class OAuthTokenListener implements TaskListener
	{

		final Portal portal;
		final CallbackListener listener;
		final String sharingUrl;
		final String clientId;
		final String redirectUri;

		OAuthTokenListener(Portal portal, CallbackListener listener, String sharingUrl, String clientId, String redirectUri) {
			super();
			this.portal = portal;
			this.listener = listener;
			this.sharingUrl = sharingUrl;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
		}

		public void handleResult(short opId, TokenTaskResult result) {

			// Credentials are replaced before the listener runs, so the callback receives an
			// authenticated portal.
			portal.credentials = TokenResponseParser.createCredentials(sharingUrl,
				      clientId, redirectUri, result);
			listener.onCallback(portal);
		}

		@Override
		public void onCompletion(short opId, Object result)
		{
			// Throws ClassCastException if the result is not a TokenTaskResult.
			this.handleResult(opId, (TokenTaskResult) result);
		}

		@Override
		public void onError(Throwable e)
		{
			listener.onError(e);
		}

	}

	/**
	 * Called on the doOAuthUserAuthenticate thread, which waits for the returned code.
	 */
	public interface GetAuthCodeCallback
	{

		/**
		 * Returns the auth code for the given authorization request.
		 * 
		 * @param fullUrlRequest
		 *            the full authorization request URL
		 * @return the auth code
		 */
		public String getAuthcode(String fullUrlRequest);
	}
}
