/*
 * Stand-in for the maker's content server, which this machine cannot reach. It serves the files
 * of one folder over HTTP on a loopback port. The app's fixed hosts reach it through the JVM's
 * http.proxyHost/http.proxyPort settings, so it reads proxy-form request lines
 * ("GET http://maker.example/zakirnaik/getzakir.xml HTTP/1.1") and serves the URL's path from the
 * folder, whatever the host. A folder, the root among them (the reachability check asks for an
 * empty path), answers 200 with its names; a file answers its bytes; anything else answers 404.
 *
 * Run alone: java stubs/server/ContentServer.java stubs/site 8080
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer implements Runnable {

	private final File root;
	private final ServerSocket socket;

	public ContentServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Serves in a background thread. */
	public void start() {
		Thread thread = new Thread(this, "content-server");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread(() -> serve(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			String header = requestLine;
			while (header != null && !header.isEmpty()) {
				header = in.readLine();
			}
			if (requestLine == null) {
				return;
			}
			String[] parts = requestLine.split(" ");
			String path = parts.length > 1 ? URI.create(parts[1]).getPath() : "";
			File file = new File(root, path == null ? "" : path).getCanonicalFile();

			int status = 200;
			byte[] body;
			if (!file.toPath().startsWith(root.toPath()) || !file.exists()) {
				status = 404;
				body = "Not Found".getBytes(StandardCharsets.US_ASCII);
			} else if (file.isDirectory()) {
				body = String.join("\n", file.list()).getBytes(StandardCharsets.UTF_8);
			} else {
				body = Files.readAllBytes(file.toPath());
			}

			OutputStream out = c.getOutputStream();
			String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
					+ "Content-Length: " + body.length + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (IOException | IllegalArgumentException e) {
			// a broken request or a client that went away: drop the connection
		}
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + server.root + " on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
