/*
 * Stand-in for the shop's download server (app.shop.example), which can't be had here.
 * Serves the files under a folder at the paths asked for, 404 for anything missing:
 * GET /download/android/version.txt answers with <folder>/download/android/version.txt.
 * Start: java stubs/ShopServer.java <port> <folder>
 * The app reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ShopServer {

	public static HttpServer start(int port, final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// a proxied request names the whole URL; only its path counts
			String path = URI.create(exchange.getRequestURI().toString()).getPath();
			File file = new File(root, path);
			boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
			System.out.println(exchange.getRequestMethod() + " " + path + (inside && file.isFile() ? " 200" : " 404"));
			if (inside && file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("shop stand-in on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
	}
}
