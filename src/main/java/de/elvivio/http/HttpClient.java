package de.elvivio.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.elvivio.http.entity.HttpEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * A HttpClient that is based on {@link HttpURLConnection}.
 * <p/>
 * If a request fails or a listener asks for it, the request is resent up to 1 time.
 */
public class HttpClient {
	/**
	 * The default connection timeout.
	 */
	public static final int HTTP_DEFAULT_CONNECT_TIMEOUT = 5000;
	/**
	 * The default read timeout. 10 seconds.
	 */
	public static final int HTTP_DEFAULT_READ_TIMEOUT = 10000;

	public final static String CONTENT_TYPE = "Content-Type";
	public final static String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded;charset=UTF-8";
	public final static String APPLICATION_JSON = "application/json;charset=UTF-8";

	/**
	 * The default max stale value for setting cache-control header,
	 * see {@link #setCacheHeaders(HttpURLConnection)}
	 */
	public final static int HTTP_DEFAULT_MAX_STALE = 60 * 60 * 24 * 180;

	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";
	private static final String METHOD_DELETE = "DELETE";

	private ArrayList<URLConnectionListener> _listeners = new ArrayList<URLConnectionListener>();
	private String _defaultContentType = "text/plain;charset=UTF-8";
	private int _connectTimeout = HTTP_DEFAULT_CONNECT_TIMEOUT;
	private int _readTimeout = HTTP_DEFAULT_READ_TIMEOUT;
	private HostnameVerifier _verifier;

	/**
	 * How often a requests is resent after the first sending. It is only one retry
	 * per request allowed.
	 */
	private static final int MAX_RETRIES = 1;

	/**
	 * May be null; see isNetworkAvailable.
	 */
	private Context context = null;

	public HttpClient(Context context) {
		this.context = context;
	}

	/**
	 * @param timeout The connection connectTimeout in milliseconds.
	 */
	public void setConnectTimeout(int timeout) {
		this._connectTimeout = timeout;
	}

	public int getConnectTimeout() {
		return _connectTimeout;
	}

	/**
	 * @param timeout The read timeout in milliseconds.
	 */
	public void setReadTimeout(int timeout) {
		this._readTimeout = timeout;
	}

	public int getReadTimeout() {
		return _readTimeout;
	}

	/**
	 * @param verifier The hostname verifier to use for HTTPS connections.
	 */
	public void setHostnameVerifier(HostnameVerifier verifier) {
		this._verifier = verifier;
	}

	public HostnameVerifier getHostnameVerifier() {
		return _verifier;
	}

	public void addConnectionListener(URLConnectionListener listener) {
		_listeners.add(listener);
	}

	public void removeConnectionListener(URLConnectionListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * @return The content type used for write requests whose entity has no content type.
	 */
	public String getDefaultContentType() {
		return _defaultContentType;
	}

	/**
	 * @param _contentType The content type used for write requests whose entity has no content type.
	 */
	public void setDefaultContentType(String _contentType) {
		this._defaultContentType = _contentType;
	}

	/**
	 * Returns a HttpTask without executing it. You need to schedule the HttpTask yourself
	 * to execute the request.
	 */
	public HttpTask createGetTask(HttpRequest request,
								  final AsyncHttpResultCallback callback) {
		// The task is only created here; nothing runs until the caller schedules it.
		return new HttpReadTask(request, METHOD_GET, callback);
	}

	/**
	 * Schedules the request for execution.
	 */
	public HttpTask asyncGet(HttpRequest request, final AsyncHttpResultCallback callback) {
		HttpTask task = new HttpReadTask(request, METHOD_GET, callback);
		task.scheduleForExecution();
		return task;
	}

	public HttpTask asyncPost(HttpRequest request, final AsyncHttpResultCallback callback) {
		HttpTask task = new HttpWriteTask(request, METHOD_POST, callback);
		task.scheduleForExecution();
		return task;
	}

	public HttpTask asyncPut(HttpRequest request, final AsyncHttpResultCallback callback) {
		HttpTask task = new HttpWriteTask(request, METHOD_PUT, callback);
		task.scheduleForExecution();
		return task;
	}

	public HttpTask asyncDelete(HttpRequest request, final AsyncHttpResultCallback callback) {
		// DELETE uses the read task and never sends a body.
		HttpTask task = new HttpReadTask(request, METHOD_DELETE, callback);
		task.scheduleForExecution();
		return task;
	}

	/**
	 * @param request The request to create the HttpUrlConnection from.
	 * @param method  The http method to execute.
	 * @return The request result. In case of an exception the result holds it as error.
	 */
	public HttpResult sendReadRequest(HttpRequest request, String method) {
		HttpResult result = null;

		HttpURLConnection connection = null;
		try {
			connection = createReadConnection(request, method);
			result = getResponse(connection);
		} catch (Exception e) {
			// An exception before getResponse leaves statusCode at 0, which the read task treats
			// as a case to retry from cache. The connection is disconnected in every case.
			if (result == null) {
				result = new HttpResult();
			}
			result.error = e;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	/**
	 * @param writeRequest The request to create the HttpUrlConnection from.
	 * @param method       The http method to execute.
	 * @return The request result. In case of an exception the result holds it as error.
	 */
	public HttpResult sendWriteRequest(final HttpWriteRequest writeRequest, String method) {
		HttpResult result = null;

		HttpURLConnection connection = null;
		try {
			// Without an entity the request goes out with no body and no Content-Type.
			if (writeRequest.entity != null) {
				connection = createWriteConnection(writeRequest, method);
				connection.setRequestProperty("Connection", "Keep-Alive");

				sendRequestWithData(connection, writeRequest.entity);
			} else {
				connection = createReadConnection(writeRequest, method);
			}

			result = getResponse(connection);
		} catch (Exception e) {
			if (result == null) {
				result = new HttpResult();
			}
			result.error = e;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	public HttpResult sendPost(HttpWriteRequest request) {
		return sendWriteRequest(request, METHOD_POST);
	}

	public HttpResult sendPut(HttpWriteRequest request) {
		return sendWriteRequest(request, METHOD_PUT);
	}

	public HttpResult sendDelete(HttpRequest request) {
		return sendReadRequest(request, METHOD_DELETE);
	}

	public HttpResult sendGet(HttpRequest request) {
		return sendReadRequest(request, METHOD_GET);
	}

	private HttpURLConnection createWriteConnection(HttpWriteRequest writeRequest, String method)
			throws IOException {
		HttpURLConnection conn = createConnection(writeRequest, method);
		conn.setDoOutput(true);
		String contentType = writeRequest.entity.getContentType();
		// The entity's type is used first, then the client default. If the default was set to
		// null, no Content-Type is sent.
		if (contentType == null)
			contentType = getDefaultContentType();
		if (contentType != null)
			conn.setRequestProperty(CONTENT_TYPE, contentType);
		return conn;
	}

	private HttpURLConnection createReadConnection(HttpRequest request, String method)
			throws IOException {
		HttpURLConnection conn = createConnection(request, method);
		conn.setDoOutput(false);
		return conn;
	}

	/**
	 * Checks whether the network is on. Without a context the network is assumed to be available.
	 */
	private boolean isNetworkAvailable() {
		// Without a context the network counts as up, so only useCache decides the cache headers.
		boolean available = true;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			available = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		}
		return available;
	}

	private HttpURLConnection createConnection(HttpRequest request, String method) throws IOException {
		URL url = new URL(request.buildUrl());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn instanceof HttpsURLConnection) {
			HostnameVerifier verifier = getHostnameVerifier();
			if (verifier != null)
				((HttpsURLConnection) conn).setHostnameVerifier(verifier);
		}
		conn.setRequestMethod(method);

		if (request.accept != null)
			conn.setRequestProperty("Accept", request.accept);
		// Cache headers are sent when the request asks for them or when there is no active
		// network.
		if (request.useCache || !isNetworkAvailable())
			setCacheHeaders(conn);
		conn.setRequestProperty("accept-charset", "UTF-8");
		conn.setConnectTimeout(getConnectTimeout());
		conn.setReadTimeout(getReadTimeout());

		// add extra headers
		if (request.headers != null)
			for (Map.Entry<String, String> entry : request.headers.entrySet())
				conn.setRequestProperty(entry.getKey(), entry.getValue());

		// Listeners run last, so they see every header, including extra headers that may have
		// replaced Accept, accept-charset or Cache-Control.
		if (conn != null)
			for (URLConnectionListener listener : _listeners)
				listener.onConnectionCreated(conn);
		return conn;
	}

	/**
	 * Sets the cache headers for the HttpURLConnection. Cache-Control max-stale is used to set the the maximum
	 * time allowed to use a stale cache response.
	 *
	 * @param connection The HttpURLConnection to add the headers.
	 */
	private void setCacheHeaders(HttpURLConnection connection) {
		// 60*60*24*180 = 15,552,000 seconds, which is 180 days. A Cache-Control entry in
		// request.headers is set later with setRequestProperty and replaces this value.
		connection.addRequestProperty("Cache-Control", "max-stale=" + HTTP_DEFAULT_MAX_STALE);
	}


	private void sendRequestWithData(HttpURLConnection conn, HttpEntity entity) throws IOException {
		long length = entity.getContentLength();
		// A negative length means unknown, so Content-Length is left out.
		if (length >= 0)
			conn.setRequestProperty("Content-Length", String.valueOf(length));

		entity.writeTo(conn.getOutputStream());
	}

	/**
	 * @param conn The HttpURLConnection to read the response from.
	 * @return The HttpResult object.
	 */
	private HttpResult getResponse(HttpURLConnection conn) {
		HttpResult result = new HttpResult();
		try {
			// If the status cannot be read but the message reads "Unauthorized", the result
			// becomes 401 with an Error wrapping the cause. Otherwise statusCode stays 0.
			result.statusCode = conn.getResponseCode();
		} catch (IOException e) {
			result.error = e;
			try {
				String msg = conn.getResponseMessage();
				if ("Unauthorized".equalsIgnoreCase(msg)) {
					// convert to 401 and build error
					result.error = new Error(msg, e);
					result.statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
			} catch (IOException ex) {
				//
			}
		}
		String contentEncoding = conn.getHeaderField("Content-Encoding");
		String charset = getCharsetFromContentType(conn.getContentType());
		String errorContent = null;
		try {
			// Both streams are tried and read failures are swallowed, so content may stay null.
			result.content = readContent(conn.getInputStream(), charset, contentEncoding);
		} catch (IOException e) {
			// ignore, this exception is just happening when in case of errors
		}
		try {
			errorContent = readContent(conn.getErrorStream(), charset, contentEncoding);
		} catch (IOException e) {
			// ignore, this exception is just happening when there is no error
		}
		// Any error body marks the result as failed, even with a status code present. It also
		// becomes the content when there is no normal body.
		if (errorContent != null) {
			result.error = new Error(errorContent);
			if (result.content == null)
				result.content = errorContent;
		}
		return result;
	}


	private String readContent(InputStream in, String charset, String contentEncoding)
			throws IOException {
		if (in == null)
			return null;

		// Only the exact lowercase value "gzip" turns on decompression.
		if ("gzip".equals(contentEncoding)) {
			in = new GZIPInputStream(in);
		}

		StringBuffer content = new StringBuffer();
		InputStreamReader isr;
		if (charset == null)
			isr = new InputStreamReader(in);
		else
			isr = new InputStreamReader(in, charset);
		BufferedReader rd = new BufferedReader(isr);
		char[] buffer = new char[4096];
		int read;
		// Read in blocks rather than lines, so line terminators stay as sent.
		while ((read = rd.read(buffer)) != -1)
			content.append(buffer, 0, read);
		rd.close();
		return content.toString();
	}

	@SuppressLint("DefaultLocale")
	public static String getCharsetFromContentType(String contentType) {
		if (contentType != null) {
			final String CHARSET = "charset=";
			String[] strings = contentType.split(";");
			for (String value : strings) {
				value = value.trim();
				if (value.toLowerCase().startsWith(CHARSET) && value.length() > CHARSET.length())
					return value.substring(CHARSET.length());
			}
		}
		return "UTF-8";
	}

	/**
	 * A URLConnectionListener can be added to observe the http transactions.
	 */
	public interface URLConnectionListener {

		void onConnectionCreated(URLConnection connection);

		/**
		 * @return true, if the request should be redone.
		 */
		boolean onConnectionResult(HttpResult result);

	}

	/**
	 * This task executes requests without a request body.
	 */
	private class HttpReadTask extends HttpTask {

		private String method;

		public HttpReadTask(HttpRequest request, String method, AsyncHttpResultCallback urlCallback) {
			super(request, urlCallback);
			this.method = method;
		}

		@Override
		protected HttpResult doHttpCall() {
			HttpResult result;
			int retryCount = 0;
			boolean isRetry;
			// Sends at most twice: the first attempt plus MAX_RETRIES = 1 resend. A result with
			// status 0 is resent with cache headers and listeners are not asked. Otherwise every
			// listener is asked, with no short-circuit, and any true triggers the resend.
			do {
				HttpRequest request = getRequest();
				result = sendReadRequest(request, method);
				// Set before the listeners run, so they can see which request produced the result.
				result.request = getRequest();
				isRetry = false;
				// no status code: retry using the cache
				if (result.statusCode == 0) {
					isRetry = true;
					// This flag stays set on the shared request object after the task ends.
					request.useCache = true;
				} else {
					for (URLConnectionListener listener : _listeners) {
						if (listener.onConnectionResult(result))
							isRetry = true;
					}
				}
				if (isRetry) {
					retryCount++;
				}
			} while (isRetry && retryCount <= MAX_RETRIES);
			return result;
		}

		public String toString() {
			return getClass().getName() + "; method: " + method;
		}
	}

	private class HttpWriteTask extends HttpTask {

		private String method;

		public HttpWriteTask(HttpRequest request, String method, AsyncHttpResultCallback urlCallback) {
			super(request, urlCallback);
			this.method = method;
		}

		@Override
		protected HttpResult doHttpCall() {
			HttpResult result;
			int retryCount = 0;
			boolean isRetry;
			// Only listeners can trigger a resend here, and a status of 0 is not retried on its
			// own. The pre-increment allows at most one resend.
			do {
				result = sendWriteRequest((HttpWriteRequest) getRequest(), method);
				result.request = getRequest();
				isRetry = false;
				for (URLConnectionListener listener : _listeners) {
					if (listener.onConnectionResult(result))
						isRetry = true;
				}
			} while (isRetry && ++retryCount <= MAX_RETRIES);
			return result;
		}

		public String toString() {
			return getClass().getName() + "; method: " + method;
		}

	}

}
