/*
 * Stand-in for the collection server, which is outside code: a plain HTTP server on 127.0.0.1
 * that records and prints each ping it receives and answers with its status (200 unless told
 * otherwise; 415 for a POST whose body is not labelled as a form). Run: java stubs/collector/CollectionServer.java PORT [STATUS]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectionServer {
    /** Each ping received: method, path and query (a POST's body is its query). */
    public final List<String> pings = new CopyOnWriteArrayList<>();
    /** The status the server answers with. */
    public volatile int status;
    private final HttpServer server;

    public CollectionServer(int port, int status) throws IOException {
        this.status = status;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestMethod().equals("POST")) {
            try (InputStream body = exchange.getRequestBody()) {
                query = URLDecoder.decode(new String(body.readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            }
        }
        String ping = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + query;
        // a POST's body is read as a form, so one labelled otherwise is refused
        int answer = exchange.getRequestMethod().equals("POST")
            && !"application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type")) ? 415 : status;
        if (answer == 200) {
            pings.add(ping);
            System.out.println("ping received: " + ping);
        }
        byte[] reply = (answer == 200 ? "OK" : "Unavailable").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        CollectionServer server = new CollectionServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 200);
        System.out.println("collection server stub listening on 127.0.0.1:" + server.port());
    }
}
