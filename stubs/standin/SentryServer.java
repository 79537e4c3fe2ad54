package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Sentry server: a small HTTP server on localhost that takes the client's
 * POST /api/PROJECT/store/, prints each event's JSON on one line and answers with the event's id.
 */
public class SentryServer {
    private static final Pattern _STORE_PATH = Pattern.compile("/api/[^/]+/store/");
    private static final Pattern _EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer _server;
    private final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();

    public SentryServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        _server.createContext("/api/", this::store);
        _server.start();
    }

    private void store(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String json = new String(body.readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        Matcher eventId = _EVENT_ID.matcher(json);
        byte[] answer = new byte[0];
        int status = 400;
        // No X-Sentry-Auth key is checked here, unlike Sentry, which refuses a request without a
        // valid one.
        if ("POST".equals(exchange.getRequestMethod())
                && _STORE_PATH.matcher(exchange.getRequestURI().getPath()).matches() && eventId.find()) {
            System.out.println("sentry stand-in: " + json);
            _events.add(json);
            answer = ("{\"id\":\"" + eventId.group(1) + "\"}").getBytes(StandardCharsets.UTF_8);
            status = 200;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** @return The next event's JSON, or null when none arrives within the time. */
    public String awaitEvent(long seconds) throws InterruptedException {
        return _events.poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        _server.stop(0);
    }
}
