/*
 * Stand-in for the URL shortener's server, which can't be had here: a JDK HttpServer on 127.0.0.1
 * that answers the client's insert call (POST <root>urlshortener/v1/url with {"longUrl": ...})
 * with a short URL it makes and remembers. Short URLs are <root><id>, so that one fits an
 * Eddystone-URL frame (at most 18 encoded bytes). The app reaches it when the system property
 * cyvoza.urlshortener.rootUrl holds rootUrl().
 */
package urlshortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class ShortenerServer {
    private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Map<String, String> longUrls = new ConcurrentHashMap<>();
    private final Map<String, String> shortUrls = new ConcurrentHashMap<>();

    private ShortenerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/urlshortener/v1/url", this::insert);
        server.start();
    }

    /** Starts the server on the given port of 127.0.0.1 (0 picks a free one). */
    public static ShortenerServer start(int port) throws IOException {
        return new ShortenerServer(port);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The long URL a short URL made here stands for, or null. */
    public String resolve(String shortUrl) {
        return longUrls.get(shortUrl);
    }

    public void stop() {
        server.stop(0);
    }

    private void insert(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        Matcher m = LONG_URL.matcher(read(body));
        // A GET, which the real API uses to expand a short URL, gets 400 here instead, and
        // resolve() does that lookup in-process. Error bodies are also shorter than Google's,
        // which carry an errors array.
        if (!"POST".equals(exchange.getRequestMethod()) || !m.find()) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Required longUrl\"}}");
            return;
        }
        String longUrl = m.group(1).replaceAll("\\\\(.)", "$1");
        String shortUrl = shortUrls.computeIfAbsent(longUrl, u -> {
            // Ids are a base-36 count of stored URLs ("1" … "a" … "10"), not the random-looking
            // ids of the real service. A repeated longUrl gets its earlier short URL back.
            String made = rootUrl() + Integer.toString(longUrls.size() + 1, 36);
            longUrls.put(made, u);
            return made;
        });
        send(exchange, 200, "{\"kind\":\"urlshortener#url\",\"id\":\"" + shortUrl + "\",\"longUrl\":\""
                + longUrl.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on the port given as the argument (8089 by default) until killed. */
    public static void main(String[] args) throws IOException {
        ShortenerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("URL shortener stand-in at " + server.rootUrl());
    }
}
