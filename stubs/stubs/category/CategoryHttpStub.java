/*
 * Stand-in for the vendor's category-list repository, the Jahaslist repository
 * (<repository>/recatver.jsp = version number, <repository>/random.jsp = the recategorisation
 * list of "domain,categoryId" lines). A small com.sun.net.httpserver server on 127.0.0.1 that
 * answers every GET with the file of the same path under a local data folder, or 404. Point the
 * cfg key jahas_repository_url at http://127.0.0.1:<port>/list.
 * Run: java stubs.category.CategoryHttpStub <port> <data folder>
 */
package stubs.category;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class CategoryHttpStub {

	private final HttpServer server;

	public CategoryHttpStub(int port, String dataDir) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(dataDir, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, body.length > 0 ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		CategoryHttpStub stub = new CategoryHttpStub(Integer.parseInt(args[0]), args[1]);
		System.out.println("CategoryHttpStub on 127.0.0.1:" + stub.getPort());
	}
}
