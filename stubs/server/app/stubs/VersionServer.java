/*
 * Stand-in for the game's version/CDN server: serves the files of one folder over HTTP on
 * 127.0.0.1, answers 404 for what the folder lacks, and keeps the bodies posted to it (the
 * app's stats report). The start and the tests put the version file and archives in the folder.
 */
package app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VersionServer {
    public static final String VERSION_FILE = "VersionFile.json";

    public final File root;
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Serves root on 127.0.0.1 at port (0: any free port). */
    public VersionServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Writes the version file: one "default" entry whose resUrl is this server, plus fields. */
    public void publish(String fields) throws IOException {
        String entry = "{\"version\":\"default\",\"resUrl\":\"" + url() + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
        Files.write(new File(root, VERSION_FILE).toPath(), ("{\"VersionList\":[" + entry + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a zip archive into the served folder: name, then entry names and contents in pairs. */
    public File zip(String name, String... entries) throws IOException {
        File file = new File(root, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(root, URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8"));
            if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
