/*
 * Tests how HttpClient and JsonAPIResponseHandler turn HTTP responses into results, against a
 * local HttpServer started fresh for each test on a free port. Most paths answer with a fixed
 * status and body; /counted and /slow choose their answer from a shared request counter. The get
 * helper sends an asynchronous GET, then polls while idling the Robolectric main looper so
 * callbacks posted there can run. It fails after about ten seconds without a result.
 */
package de.elvivio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The API responses as the app's calls read them: through HttpClient and JsonAPIResponseHandler,
 * against a small HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonAPIResponseHandlerTest {

	public static class Item {
		String name;
	}

	/**
	 * Records the last call to done; the done flag shows that a call arrived at all, since object
	 * and error can both be null.
	 */
	static class Result<T> implements APIResultHandler<T> {
		boolean done;
		int status;
		T object;
		Throwable error;

		@Override
		public void done(int statusCode, T object, Throwable error) {
			this.done = true;
			this.status = statusCode;
			this.object = object;
			this.error = error;
		}
	}

	private HttpServer server;
	/**
	 * Counts the requests on all paths; /counted and /slow pick their answer from it, and the
	 * resend tests assert on its final value.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which get reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A thread pool lets the resent /slow request be served while the first one is still
		// sleeping in its handler.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		respond("/wrapped", 200, "{\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]}");
		respond("/whole", 200, "{\"name\":\"whole\"}");
		respond("/empty", 200, "");
		respond("/lines", 200, "a\r\nb\n");
		respond("/refused", 403, "{\"notifications\":{\"message\":\"no\",\"errorCode\":7}}");
		server.createContext("/counted", exchange -> {
			int n = requests.incrementAndGet();
			byte[] body = ("{\"name\":\"call" + n + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
			// The first call answers 401 and each later one 200, with the bodies named call1,
			// call2 and so on.
			exchange.sendResponseHeaders(n == 1 ? 401 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			// Only the first request sleeps 1.5 s, longer than the 500 ms read timeout the test
			// sets; the retry answers at once and echoes its Cache-Control header as the name.
			if (requests.incrementAndGet() == 1) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			byte[] body = ("{\"name\":\"" + exchange.getRequestHeaders().getFirst("Cache-Control") + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private void respond(String path, int status, String body) {
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// For HttpServer, -1 means no body, while 0 would announce a chunked body of unknown
			// length.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private <T> Result<T> get(HttpClient client, String path, String wrap, Class<T> cls) throws InterruptedException {
		Result<T> result = new Result<T>();
		HttpRequest request = new HttpRequest("http://localhost:" + server.getAddress().getPort() + path);
		client.asyncGet(request, new JsonAPIResponseHandler<T>(wrap, cls, result));
		// At most 1000 rounds of 10 ms, about ten seconds.
		for (int i = 0; i < 1000 && !result.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no result for " + path, result.done);
		return result;
	}

	private <T> Result<T> get(String path, String wrap, Class<T> cls) throws InterruptedException {
		return get(new HttpClient(RuntimeEnvironment.getApplication()), path, wrap, cls);
	}

	@Test
	public void readsTheWrappedMemberOrTheWholeBody() throws Exception {
		Result<Item[]> wrapped = get("/wrapped", "items", Item[].class);
		assertEquals(200, wrapped.status);
		assertNull(wrapped.error);
		assertEquals(2, wrapped.object.length);
		assertEquals("b", wrapped.object[1].name);

		Result<Item> whole = get("/whole", null, Item.class);
		assertNull(whole.error);
		assertEquals("whole", whole.object.name);
	}

	@Test
	public void voidAndEmptyBodiesGiveNoObjectAndNoError() throws Exception {
		Result<Void> voidCall = get("/whole", null, Void.class);
		assertEquals(200, voidCall.status);
		assertNull(voidCall.object);
		assertNull(voidCall.error);

		Result<Item> empty = get("/empty", null, Item.class);
		assertEquals(200, empty.status);
		assertNull(empty.object);
		assertNull(empty.error);
	}

	@Test
	public void aMissingWrapMemberIsAnError() throws Exception {
		Result<Item[]> result = get("/whole", "items", Item[].class);
		assertEquals(200, result.status);
		assertNull(result.object);
		assertNotNull(result.error);
	}

	@Test
	public void aFailureBodyBecomesTheErrorMessageAndStillGivesAnObject() throws Exception {
		Result<Item> result = get("/refused", null, Item.class);
		assertEquals(403, result.status);
		assertEquals("{\"notifications\":{\"message\":\"no\",\"errorCode\":7}}", result.error.getMessage());
		assertNotNull(result.object);
	}

	@Test
	public void aGetWithoutStatusIsResentOnceWithTheCacheHeaders() throws Exception {
		HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
		client.setReadTimeout(500);
		Result<Item> result = get(client, "/slow", null, Item.class);
		// Two requests are expected: the first, which timed out, and exactly one resend, whose
		// echoed header shows it carried max-stale.
		assertEquals(2, requests.get());
		assertEquals(200, result.status);
		assertEquals("max-stale=" + HttpClient.HTTP_DEFAULT_MAX_STALE, result.object.name);
	}

	@Test
	public void aListenerThatAsksResendsOnceOnly() throws Exception {
		HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
		final AtomicInteger asked = new AtomicInteger();
		client.addConnectionListener(new HttpClient.URLConnectionListener() {
			@Override
			public void onConnectionCreated(URLConnection connection) {
			}

			@Override
			public boolean onConnectionResult(HttpResult result) {
				asked.incrementAndGet();
				return true;
			}
		});
		Result<Item> result = get(client, "/counted", null, Item.class);
		// The listener asks for a resend each time: after the 401 the request is sent again, and
		// after the 200 it is asked again, but no third request follows.
		assertEquals(2, requests.get());
		assertEquals(2, asked.get());
		assertEquals(200, result.status);
		assertEquals("call2", result.object.name);
	}

	@Test
	public void aBodyKeepsItsLineBreaks() {
		// sendGet returns its result directly, so no main-looper polling is needed here.
		HttpResult result = new HttpClient(null).sendGet(new HttpRequest("http://localhost:" + server.getAddress().getPort() + "/lines"));
		assertEquals("a\r\nb\n", result.content);
	}
}
