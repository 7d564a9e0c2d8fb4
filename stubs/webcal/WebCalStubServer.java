// Stands in for the web calendar server: a small local HTTP server that accepts the app's POSTs and keeps them.
package webcal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on 127.0.0.1 at the given port, stores every POST body it gets (in arrival order) and
 * answers 200 "OK"; other methods get 405.
 */
public class WebCalStubServer {

	private HttpServer server;
	private final List<String> received = new ArrayList<String>();

	/** Starts on the port (0 = any free port) and returns the port in use. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				int code = 405;
				byte[] answer = "".getBytes("UTF-8");
				if ("POST".equals(ex.getRequestMethod())) {
					InputStream in = ex.getRequestBody();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) > 0) buf.write(b, 0, n);
					synchronized (received) {
						received.add(buf.toString("UTF-8"));
					}
					code = 200;
					answer = "OK".getBytes("UTF-8");
				}
				ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The POST bodies received so far. */
	public List<String> getReceived() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		WebCalStubServer s = new WebCalStubServer();
		System.out.println("web calendar stand-in on 127.0.0.1:" + s.start(port));
	}
}
