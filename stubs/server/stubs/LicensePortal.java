// Stand-in for the licence portal that GetMlpTask asks (a licence server): it refuses every
// request, with 403 unless it is made to answer as a portal that is down.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Answers any path with the given status and one fixed JSON error, counting requests.
 */
public class LicensePortal {

    private final HttpServer server;
    public int requests;

    public LicensePortal(int port, int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            requests++;
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"licence refused\"}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
