/*
 * Stand-in for the update server that HelpActivity asks for the version file (the address is
 * the setting rxcam.version.url, default ApplicationAttr.VERSION_INFO). Plain HTTP on 127.0.0.1,
 * an ephemeral port; GET /update_version.xml answers with stubs/update_version.xml (read at each
 * request), or with a version file of the values a test gave to serve(). The file's format is
 * described in stubs/update_version.xml and UpdateManager.
 *
 * For a run: java -cp target/classes com.dallatia.rxcam.stub.StubVersionServer prints the
 * address to pass as -Drxcam.version.url=...
 */
package com.dallatia.rxcam.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class StubVersionServer {

    /** The setting HelpActivity reads the version file's address from. */
    public static final String URL_PROPERTY = "rxcam.version.url";
    /** The version file served, relative to the project directory. */
    public static final String FILE = "stubs/update_version.xml";

    private static HttpServer server;
    private static String served;

    private StubVersionServer() {
    }

    /** Starts the server if it is not running; returns the version file's address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/update_version.xml", StubVersionServer::handle);
            server.start();
        }
        served = null;
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update_version.xml";
    }

    /** From now on serves a version file of these values instead of FILE. */
    public static synchronized void serve(int versionCode, String versionName, String url) {
        served = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n    <version>" + versionCode
                + "</version>\n    <name>" + versionName + "</name>\n    <url>" + url + "</url>\n</update>\n";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String text;
        synchronized (StubVersionServer.class) {
            text = served;
        }
        byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(Paths.get(FILE));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }
}
