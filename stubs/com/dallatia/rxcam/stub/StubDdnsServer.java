/*
 * Stand-in for the DDNS server that DDNSHttpQuery asks for a device's address: plain HTTP on
 * 127.0.0.1 (ephemeral port), answering GET /queryinfo.php?DevID=<id> from the stand-in DVR
 * table (StubDvr) in the server's XML form, which starts with a UTF-8 byte order mark. Point the
 * app at it with -Drxcam.ddns.server=<start()'s address>.
 */
package com.dallatia.rxcam.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class StubDdnsServer {

    private static HttpServer server;

    private StubDdnsServer() {
    }

    /** Starts the server once; returns its address, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/queryinfo.php", StubDdnsServer::answer);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String id = query != null && query.startsWith("DevID=")
                ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
        StubDvr.Dvr dvr = StubDvr.byId(id);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> ";
        if (dvr == null) {
            xml += "<result>Error: unknown DevID</result>";
        } else {
            xml += "<result>success</result> <DeviceInfo> <ID>" + id + "</ID> <LocalIP>" + dvr.host
                    + "</LocalIP> <MediaPort>" + dvr.port + "</MediaPort> <RemoteIP>" + dvr.host
                    + "</RemoteIP> </DeviceInfo>";
        }
        byte[] text = xml.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[text.length + 3];
        body[0] = (byte) 0xEF;
        body[1] = (byte) 0xBB;
        body[2] = (byte) 0xBF;
        System.arraycopy(text, 0, body, 3, text.length);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
