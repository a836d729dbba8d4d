package com.evmevex.zakirnaik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import server.ContentServer;

/** Points the app's fixed hosts at the content server's stand-in (online) or at a closed port (offline). */
final class Network {

	private static ContentServer server;

	static void online() throws IOException {
		if (server == null) {
			server = new ContentServer(new File("stubs/site"), 0);
			server.start();
		}
		proxy(server.getPort());
	}

	/** Online, with a stand-in that serves another folder than the sample site. */
	static void serving(File site) throws IOException {
		ContentServer other = new ContentServer(site, 0);
		other.start();
		proxy(other.getPort());
	}

	static void offline() throws IOException {
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxy(closed.getLocalPort());
		}
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper until done holds; the app's threads and AsyncTasks run for real meanwhile. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until next gives a value, and returns that value. */
	@SuppressWarnings("unchecked")
	static <T> T await(Supplier<T> next) throws InterruptedException {
		Object[] given = new Object[1];
		idleUntil(() -> (given[0] = next.get()) != null);
		return (T) given[0];
	}
}
