package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's update server (not to be had here): serves one update file, a line each
 * of version code, version name and download address, at the app's update address on this machine.
 */
public class UpdateServer {
    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();

    public UpdateServer(String updateUrl, int versionCode, String versionName, String downloadUrl)
            throws IOException {
        URI uri = URI.create(updateUrl);
        final byte[] body = (versionCode + "\n" + versionName + "\n" + downloadUrl + "\n")
                .getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            requests.incrementAndGet();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
