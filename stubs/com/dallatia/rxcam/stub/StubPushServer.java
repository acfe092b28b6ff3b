/*
 * Stand-in for the push server that PushRegisterIntentService asks to send a type 3 (TUTK)
 * device's alarms to this phone's GCM registration: plain HTTP on 127.0.0.1 (ephemeral port),
 * GET /tpns/apns.php?cmd=reg_client (token) | reg_mapping (token, uid) | unreg_mapping (token,
 * uid). It keeps the registered clients and the device-to-client mappings; a device can be mapped
 * when a stand-in DVR (StubDvr) answers to its uid. Point the app at it with
 * -Drxcam.push.server=<start()'s address>.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StubPushServer {

    private static HttpServer server;
    private static final Set<String> clients = new HashSet<>();
    /** uid + " " + token of each mapping. */
    private static final Set<String> mappings = new HashSet<>();

    private StubPushServer() {
    }

    /** Starts the server once; returns its address, e.g. 127.0.0.1:40123. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/tpns/apns.php", StubPushServer::answer);
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body = reply(q.get("cmd"), q.get("token"), q.get("uid")).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String reply(String cmd, String token, String uid) {
        boolean client = token != null && clients.contains(token);
        if ("reg_client".equals(cmd) && token != null && !token.isEmpty() && !"null".equals(token)) {
            clients.add(token);
            return "registered";
        } else if ("reg_mapping".equals(cmd) && client && uid != null && StubDvr.byId(uid) != null) {
            mappings.add(uid + " " + token);
            return "registered";
        } else if ("unreg_mapping".equals(cmd) && client && mappings.remove(uid + " " + token)) {
            return "unregistered successfully";
        } else if ("reg_mapping".equals(cmd) || "unreg_mapping".equals(cmd)) {
            return "Cannot found device or client";
        }
        return "error";
    }
}
