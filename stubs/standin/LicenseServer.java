package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server, which can't be had here: it refuses every request, so no
 * user's key or licence data is ever handed out.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /** Serves on this machine; a server already on that port is left as it is. */
    public static void start(int port) throws IOException {
        PortalServer.serve(port, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "Licencia denegada".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(403, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }
}
