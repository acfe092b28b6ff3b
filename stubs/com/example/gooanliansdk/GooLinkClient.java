/*
 * Stand-in for the GooLink P2P tunnel SDK (com.example.gooanliansdk.GooLinkClient), with the
 * members the app calls. createByUID opens a real local tunnel end (a ServerSocket on
 * 127.0.0.1, ephemeral port) for a stand-in DVR (StubDvr) that answers to the uid; the
 * MobileAPI stand-in maps a login at 127.0.0.1:<that port> back to the DVR. No data is
 * forwarded.
 */
package com.example.gooanliansdk;

import android.content.Context;

import com.dallatia.rxcam.stub.StubDvr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GooLinkClient {

    public interface GooLinkCallBack {
        /**
         * localPort: the tunnel's port on 127.0.0.1; netMode: 1 direct P2P, 2 relay. On failure
         * localPort is 0 and netMode -1.
         */
        void onCreateCallBack(String uid, int localPort, int netMode);
    }

    private static final class Tunnel {
        final ServerSocket socket;
        final int netMode;

        Tunnel(ServerSocket socket, int netMode) {
            this.socket = socket;
            this.netMode = netMode;
        }
    }

    private static volatile boolean initialised;
    private static final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();

    public static void initGooLink(Context context) {
        initialised = true;
    }

    /** Closes every tunnel and shuts the SDK down. */
    public static void cleanGooLink() {
        destroyAllUID();
        initialised = false;
    }

    /**
     * Opens (or reuses) the tunnel to the device with this uid and answers through
     * cb.onCreateCallBack on another thread.
     */
    public static void createByUID(final String uid, final GooLinkCallBack cb) {
        if (cb == null) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(StubDvr.delayMs());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Tunnel tunnel = open(uid);
            if (tunnel == null) {
                cb.onCreateCallBack(uid, 0, -1);
            } else {
                cb.onCreateCallBack(uid, tunnel.socket.getLocalPort(), tunnel.netMode);
            }
        }, "goolink-create-" + uid);
        t.setDaemon(true);
        t.start();
    }

    private static synchronized Tunnel open(String uid) {
        if (!initialised || uid == null) {
            return null;
        }
        Tunnel tunnel = tunnels.get(uid);
        if (tunnel != null) {
            return tunnel;
        }
        StubDvr.Dvr dvr = StubDvr.byId(uid);
        if (dvr == null) {
            return null;
        }
        try {
            ServerSocket socket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            tunnel = new Tunnel(socket, dvr.p2pMode);
            tunnels.put(uid, tunnel);
            return tunnel;
        } catch (IOException e) {
            return null;
        }
    }

    public static void destroyByUID(String uid) {
        if (uid == null) {
            return;
        }
        Tunnel tunnel = tunnels.remove(uid);
        if (tunnel != null) {
            close(tunnel);
        }
    }

    public static void destroyAllUID() {
        for (String uid : tunnels.keySet()) {
            destroyByUID(uid);
        }
    }

    /** Stand-in only: the uid whose tunnel listens on 127.0.0.1:localPort, or null. */
    public static String uidForLocalPort(int localPort) {
        for (Map.Entry<String, Tunnel> e : tunnels.entrySet()) {
            if (e.getValue().socket.getLocalPort() == localPort) {
                return e.getKey();
            }
        }
        return null;
    }

    private static void close(Tunnel tunnel) {
        try {
            tunnel.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
