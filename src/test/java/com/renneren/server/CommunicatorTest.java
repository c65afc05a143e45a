package com.renneren.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies: the exact body, or null when the server is down or fails; delegate on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {

	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Echoes "<method> <content type>|<query>|<body>"; /fail answers 500.
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1; ) body.write(b);
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "|" + exchange.getRequestURI().getRawQuery() + "|" + body.toString("UTF-8");
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the call and idles the main looper until its delegate ran; returns {success, result}. */
	private Object[] reply(Consumer<Communicator.CommunicatorDelegate> call) throws Exception {
		final Object[] reply = new Object[3];
		call.accept((success, result) -> {
			reply[0] = success;
			reply[1] = result;
			reply[2] = Looper.myLooper() == Looper.getMainLooper();
		});
		for (long end = System.currentTimeMillis() + 5000; reply[2] == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(true, reply[2]);
		return reply;
	}

	@Test
	public void bodiesArriveAsSentAndRepliesComeBackExactly() throws Exception {
		String form = "email=ana@x.co&pass=a b+c";
		Object[] r = reply(d -> Communicator.sendPostRequest(url + "session_in", form, false, d));
		assertEquals("POST application/x-www-form-urlencoded|null|" + form, r[1]);
		assertEquals(true, r[0]);

		String json = "{\"@Class\":\"com.renneren.entity.Inquiry\",\"comments\":\"Buen servicio\"}";
		assertEquals("POST application/json|null|" + json, reply(d -> Communicator.sendPostRequest(url, json, true, d))[1]);
		assertEquals("POST application/json|null|\u0001\u0002", reply(d -> Communicator.sendPostRequest(url, new byte[]{1, 2}, true, d))[1]);

		assertEquals("GET null|id=5|", reply(d -> Communicator.sendGetRequest(url + "status", "?id=5", d))[1]);
		assertEquals("GET null|id=7|", reply(d -> Communicator.sendGetRequest(url + "status?id=7", d))[1]);
		assertEquals("GET null|lat=4.6|", reply(d -> Communicator.sendGetRequest(Collections.<String, Object>singletonMap("lat", 4.6), url, d))[1]);

		assertEquals("POST application/json|null|aGVsbG8=", Communicator.sendSyncPostRequest(url, true, "aGVsbG8="));
	}

	@Test
	public void failuresGiveNull() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String down = "http://localhost:" + closedPort + "/";
		Object[] r = reply(d -> Communicator.sendGetRequest(down, "?id=1", d));
		assertNull(r[1]);
		assertFalse((Boolean) r[0]);
		assertNull(reply(d -> Communicator.sendPostRequest(down, "id=1", false, d))[1]);
		assertNull(Communicator.sendSyncPostRequest(down, true, "x"));
		assertNull(reply(d -> Communicator.sendPostRequest(url + "fail", "id=1", false, d))[1]);
	}
}
