package com.zenratra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (API, statistics) on this machine: one small HTTPS server whose
 * answers are computed from the data folder and the request, never canned. Each group of routes
 * is a Route registered in ROUTES; what a route keeps (registrations, settings, statistics) lives
 * in this server's memory so that a test can read it back.
 *
 * Start: StandInServer [port] [data folder]; the key is made by the build (target/standin.p12).
 */
public class StandInServer {

    /** A group of routes: answers the requests whose path starts with one of its prefixes. */
    public interface Route {
        String[] prefixes();

        /** @return true where it answered */
        boolean handle(StandInServer server, Request request) throws IOException;
    }

    /** Every route of the server, in the order they are asked. */
    private static final Route[] ROUTES = {
        new CatalogueRoutes(),
        new StatisticsRoute(),
        new LicenceRoute(),
        new PushRoute(),
        new MagazineContentRoute(),
        new MagazineProductsRoute(),
    };

    public static final int DEFAULT_PORT = 443;

    private final HttpsServer mServer;
    private final File mDataDir;
    /** What the routes keep, by a name of their own. */
    public final Map<String, Object> state = new java.util.concurrent.ConcurrentHashMap<>();

    private StandInServer(HttpsServer server, File dataDir) {
        mServer = server;
        mDataDir = dataDir;
    }

    public static StandInServer start(int port, File dataDir) throws Exception {
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final StandInServer server = new StandInServer(https, dataDir);
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.dispatch(exchange);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return server;
    }

    /** Starts the server as the tests use it: the default port, the data in stubs/server/data. */
    public static StandInServer start() throws Exception {
        return start(DEFAULT_PORT, new File("stubs/server/data"));
    }

    public void stop() {
        mServer.stop(0);
        ((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
    }

    public File dataFile(String name) {
        return new File(mDataDir, name);
    }

    public String readData(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    private static SSLContext sslContext() throws Exception {
        final char[] password = System.getProperty("standin.storepass", "standin").toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        final Request request = new Request(exchange);
        try {
            for (Route route : ROUTES) {
                for (String prefix : route.prefixes()) {
                    if (request.path.startsWith(prefix) && route.handle(this, request)) {
                        return;
                    }
                }
            }
            request.respond(404, "{\"error\":\"no route for " + request.path + "\"}");
        } catch (RuntimeException e) {
            request.respond(500, "{\"error\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** One request: its method, host, path, query parameters, headers and body. */
    public static class Request {
        public final HttpExchange exchange;
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            final URI uri = exchange.getRequestURI();
            final String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            path = uri.getPath();
            query.putAll(parseForm(uri.getRawQuery()));
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(bytes);
            body = bytes.toString(StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void respond(int status, String body) throws IOException {
            respond(status, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public void respond(int status, byte[] body, String contentType) throws IOException {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // an answer to HEAD (such as whether a file is there) has its headers only
            if (body == null || body.length == 0 || method.equals("HEAD")) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Reads "a=1&b=2" (a query or a form body) into a map. */
    public static Map<String, String> parseForm(String form) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                final int equals = pair.indexOf('=');
                final String key = equals < 0 ? pair : pair.substring(0, equals);
                final String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("stand-in server on https://localhost:" + port + " with data " + data);
    }
}
