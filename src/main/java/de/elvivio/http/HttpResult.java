package de.elvivio.http;

public class HttpResult {

	/**
	 * The HTTP-Status code of the connection
	 */
	public int statusCode;
	/**
	 * The content of the HTTP-Reply
	 */
	public String content;
	/**
	 * The exception that has happened during execution.
	 */
	public Throwable error;
	/**
	 * The request that lead to the this result.
	 */
	public HttpRequest request;

	public static boolean isStatusOK(int httpCode) {
		// Integer division picks the class, for example 204/100 = 2. Status 0, used when no
		// response was read, matches none of these checks.
		return (httpCode / 100) == 2;
	}

	public static boolean isStatusError(int httpCode) {
		// Only 4xx and 5xx count as errors; 1xx and 3xx are neither OK nor error.
		return isStatusClientError(httpCode) || isStatusServerError(httpCode);
	}

	public static boolean isStatusServerError(int httpCode) {
		return (httpCode / 100) == 5;
	}

	public static boolean isStatusRedirect(int httpCode) {
		return (httpCode / 100) == 3;
	}

	public static boolean isStatusClientError(int httpCode) {
		return (httpCode / 100) == 4;
	}

	public static boolean isStatusPending(int httpCode) {
		return (httpCode / 100) == 1;
	}

	public boolean isStatusOK() {
		return isStatusOK(statusCode);
	}

	public boolean isStatusError() {
		return isStatusError(statusCode);
	}

	public boolean isStatusServerError() {
		return isStatusServerError(statusCode);
	}

	public boolean isStatusRedirect() {
		return isStatusRedirect(statusCode);
	}

	public boolean isStatusClientError() {
		return isStatusClientError(statusCode);
	}

	public boolean isStatusPending() {
		return isStatusPending(statusCode);
	}

}
