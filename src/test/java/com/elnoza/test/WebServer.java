/*
 * Runs an HTTP server on an OS-chosen local port for tests. Every request, on any path, goes
 * through answer: it reads the body, unzipping it when Content-Encoding is gzip, records it in
 * requests, then writes back what the test's handler returns. Callers read url() after
 * construction and call close() when finished. The static helpers write REST connection settings
 * through ParameterService and pass a licence flag to Licences.maintained.
 */
package com.elnoza.test;

import com.solrevex.tools.ParameterService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP server on 127.0.0.1 for the web automation tests: it records each request and answers
 * with the status, headers and body the test's handler gives. Also defines REST connections in
 * the settings and marks the web automation product as licensed from the test's own code.
 */
public final class WebServer implements AutoCloseable {

	/** A received request; the body unzipped where it came gzip-encoded. */
	public static final class Received {

		public final String method;
		public final String path;
		public final com.sun.net.httpserver.Headers headers;
		public final String body;

		Received(String method, String path, com.sun.net.httpserver.Headers headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	/** An answer: status, body and header name/value pairs. */
	public static final class Answer {

		final int status;
		final String body;
		/**
		 * Alternating name, value pairs; answer ignores an odd trailing name.
		 */
		final String[] headers;

		public Answer(int status, String body, String... headers) {
			this.status = status;
			this.body = body;
			this.headers = headers;
		}
	}

	/**
	 * Copy-on-write, so the test thread can read it while the server's thread appends.
	 */
	public final List<Received> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public WebServer(Function<Received, Answer> handler) throws IOException {
		// Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> answer(exchange, handler));
		server.start();
	}

	private void answer(HttpExchange exchange, Function<Received, Answer> handler) throws IOException {
		// The body is read whole first, so it can be wrapped in a GZIP stream when needed.
		byte[] bytes = exchange.getRequestBody().readAllBytes();
		InputStream body = new ByteArrayInputStream(bytes);
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(body);
		}
		Received received = new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(),
				new String(body.readAllBytes(), StandardCharsets.UTF_8));
		// The request is recorded before the handler runs, so it is in requests even when the
		// handler throws.
		requests.add(received);
		Answer answer = handler.apply(received);
		// For example, {"Content-Type", "text/plain", "X-A"} adds only Content-Type, because at i
		// = 2 the check 3 < 3 fails.
		for (int i = 0; i + 1 < answer.headers.length; i += 2) {
			exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
		}
		byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
		boolean noBody = "HEAD".equals(received.method) || out.length == 0;
		// A length of -1 tells HttpServer that no body follows, which HEAD requires; a length of 0
		// would instead mean a chunked body.
		exchange.sendResponseHeaders(answer.status, noBody ? -1 : out.length);
		if (!noBody) {
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}

	public String url() {
		// Uses the port actually bound, since the constructor asked for port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		// Delay 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** Defines the REST connection in the settings: base URL and parameter/value pairs. */
	public static void connection(String name, String baseUrl, String... parameters) {
		String prefix = "connection.RESTConnection." + name + ".";
		ParameterService.setParameterValue(prefix + "connection_base_url", baseUrl);
		// An odd trailing parameter with no value is skipped.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			ParameterService.setParameterValue(prefix + parameters[i], parameters[i + 1]);
		}
	}

	/** Marks the web automation product as licensed (or not) for the tests' runs. */
	public static void licensed(boolean licensed) throws ReflectiveOperationException {
		Licences.maintained("rmx_webautomation", licensed);
	}
}
