package com.zaldevel.apps;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalog on 127.0.0.1 for the tests and the start command, as a JUnit rule: serves the files
 * it is given, answers 404 for any other path, and points the catalog.url setting at itself.
 */
final class CatalogServer extends ExternalResource {
    private final int port;
    private HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Bytes that a path's answer announces beyond what it sends (a cut-off download). */
    private final Map<String, Integer> missing = new ConcurrentHashMap<>();

    CatalogServer() {
        this(0);
    }

    CatalogServer(int port) {
        this.port = port;
    }

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length + missing.getOrDefault(path, 0));
                exchange.getResponseBody().write(body);
            }
            // Short of the announced length this throws, and the server drops the connection.
            exchange.close();
        });
        server.start();
        System.setProperty(UpdateChecker.CATALOG_URL_PROPERTY, url());
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty(UpdateChecker.CATALOG_URL_PROPERTY);
    }

    /** Serves every file of a folder under its name. */
    CatalogServer serveFolder(Path folder) {
        try (var paths = Files.list(folder)) {
            for (Path file : (Iterable<Path>) paths::iterator) {
                files.put("/" + file.getFileName(), Files.readAllBytes(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    CatalogServer put(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    CatalogServer cutOff(String path, int bytes) {
        missing.put(path, bytes);
        return this;
    }
}
