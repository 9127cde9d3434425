package com.zaldevel.apps;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalog on 127.0.0.1 for the tests and the start command: serves the files it is given,
 * answers 404 for any other path, and points UpdateChecker's catalog.url setting at itself.
 */
final class CatalogServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Bytes that a path's answer announces beyond what it sends (a cut-off download). */
    private final Map<String, Integer> missing = new ConcurrentHashMap<>();

    CatalogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length + missing.getOrDefault(exchange.getRequestURI().getPath(), 0));
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                } catch (IOException cut) {
                    // The announced length was not reached: the client sees the connection end.
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(UpdateChecker.CATALOG_URL_PROPERTY, url());
    }

    /** Serves every file of a folder under its name. */
    static CatalogServer serving(Path folder, int port) throws IOException {
        CatalogServer server = new CatalogServer(port);
        try (var paths = Files.list(folder)) {
            for (Path file : (Iterable<Path>) paths::iterator) {
                server.files.put("/" + file.getFileName(), Files.readAllBytes(file));
            }
        }
        return server;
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

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(UpdateChecker.CATALOG_URL_PROPERTY);
    }
}
