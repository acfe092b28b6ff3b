/*
 * Stand-in for the DVRs behind the device SDK (MobileAPI's native libraries): the table of
 * stand-in DVRs (read from stubs/dvrs.properties, or the file named by -Drxcam.dvrs), the SDK's
 * init / P2P state, and the per-login session registry the SDK keeps by dvrId.
 * ShadowMobileAPI calls in here; the GooLink, push and DDNS stand-ins look DVRs up here.
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.PlayInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubDvr {

    /** System property naming the DVR table file. */
    public static final String TABLE_PROPERTY = "rxcam.dvrs";
    /** Default table file, relative to the working directory (the project directory). */
    public static final String DEFAULT_TABLE = "stubs/dvrs.properties";
    /** System property: milliseconds each network step of a stand-in takes (default 100). */
    public static final String DELAY_PROPERTY = "rxcam.dvr.delayMs";

    /** MobileAPI.update dataType of device-level (login) messages; DevicesManager reads type 0. */
    public static final int TYPE_LOGIN = 0;

    /** login(..) loginType for a login by P2P id (DevicesManager: any non-zero P2P type). */
    public static final int LOGIN_BY_ID = 1;

    private StubDvr() {
    }

    // ------------------------------------------------------------------ the table

    public static final class User {
        public final String name;
        /** resetUserPassword (StubConfig) changes it in memory; reload() reads the table again. */
        public volatile String password;
        public final boolean admin;

        User(String name, String password, boolean admin) {
            this.name = name;
            this.password = password;
            this.admin = admin;
        }
    }

    public static final class Recording {
        public final int channel;
        public final LocalDate date;
        public final LocalTime start;
        public final LocalTime end;
        /** 1 normal, 2 alarm, 4 motion, 8 I/O (the app's record type bits). */
        public final int type;

        Recording(int channel, LocalDate date, LocalTime start, LocalTime end, int type) {
            this.channel = channel;
            this.date = date;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    public static final class Dvr {
        public final String key;
        public final String name;
        public final String host;
        public final int port;
        public final List<String> ids;
        /** netMode a GooLink tunnel answers with: 1 direct P2P, 2 relay. */
        public final int p2pMode;
        public final List<User> users;
        public final int channels;
        public final int deviceType;
        public final int uiType;
        public final List<Recording> recordings;

        Dvr(String key, String name, String host, int port, List<String> ids, int p2pMode,
                List<User> users, int channels, int deviceType, int uiType,
                List<Recording> recordings) {
            this.key = key;
            this.name = name;
            this.host = host;
            this.port = port;
            this.ids = Collections.unmodifiableList(ids);
            this.p2pMode = p2pMode;
            this.users = Collections.unmodifiableList(users);
            this.channels = channels;
            this.deviceType = deviceType;
            this.uiType = uiType;
            this.recordings = Collections.unmodifiableList(recordings);
        }

        public User user(String userName) {
            for (User u : users) {
                if (u.name.equals(userName)) {
                    return u;
                }
            }
            return null;
        }

        public boolean answersTo(String id) {
            return id != null && ids.contains(id.trim());
        }
    }

    private static List<Dvr> table;

    /** The DVRs of the table file, loaded on first use. */
    public static synchronized List<Dvr> table() {
        if (table == null) {
            table = load(tableFile());
        }
        return table;
    }

    /** Reads the table file again (e.g. after a test changed -Drxcam.dvrs). */
    public static synchronized void reload() {
        table = null;
    }

    public static File tableFile() {
        return new File(System.getProperty(TABLE_PROPERTY, DEFAULT_TABLE));
    }

    /** The DVR that answers to a GooLink uid, P2P id or DDNS id, or null. */
    public static Dvr byId(String id) {
        for (Dvr d : table()) {
            if (d.answersTo(id)) {
                return d;
            }
        }
        return null;
    }

    /** The DVR listening at host:port, or null. */
    public static Dvr byAddress(String host, int port) {
        if (host == null) {
            return null;
        }
        for (Dvr d : table()) {
            if (d.port == port && d.host.equalsIgnoreCase(host.trim())) {
                return d;
            }
        }
        return null;
    }

    private static List<Dvr> load(File file) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in DVR table not readable: "
                    + file.getAbsolutePath() + " (set -D" + TABLE_PROPERTY + "=<file>)", e);
        }
        List<Dvr> dvrs = new ArrayList<>();
        for (String key : list(p.getProperty("dvrs", ""), ",")) {
            String k = "dvr." + key + ".";
            List<User> users = new ArrayList<>();
            for (String u : list(p.getProperty(k + "users", ""), ",")) {
                String[] f = u.split(":", -1);
                if (f.length < 2) {
                    throw new IllegalStateException(file + ": bad user '" + u + "' of " + key);
                }
                boolean admin = f.length > 2 && f[2].trim().equalsIgnoreCase("admin");
                users.add(new User(f[0].trim(), f[1], admin));
            }
            List<Recording> recs = new ArrayList<>();
            for (String r : list(p.getProperty(k + "recordings", ""), ";")) {
                String[] f = r.trim().split("\\s+");
                if (f.length != 5) {
                    throw new IllegalStateException(file + ": bad recording '" + r + "' of " + key);
                }
                recs.add(new Recording(Integer.parseInt(f[0]), LocalDate.parse(f[1]),
                        LocalTime.parse(f[2]), LocalTime.parse(f[3]), Integer.parseInt(f[4])));
            }
            String p2p = p.getProperty(k + "p2p", "direct").trim();
            dvrs.add(new Dvr(key,
                    p.getProperty(k + "name", key).trim(),
                    required(p, k + "host", file),
                    Integer.parseInt(required(p, k + "port", file)),
                    list(p.getProperty(k + "ids", ""), ","),
                    p2p.equalsIgnoreCase("relay") ? 2 : 1,
                    users,
                    Integer.parseInt(required(p, k + "channels", file)),
                    Integer.parseInt(p.getProperty(k + "deviceType", "0").trim()),
                    Integer.parseInt(p.getProperty(k + "uiType", "0").trim()),
                    recs));
        }
        return Collections.unmodifiableList(dvrs);
    }

    private static String required(Properties p, String key, File file) {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalStateException(file + ": missing " + key);
        }
        return v.trim();
    }

    private static List<String> list(String value, String sep) {
        List<String> out = new ArrayList<>();
        for (String s : value.split(sep)) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ SDK state

    private static volatile boolean sdkInitialised;
    private static final Set<Integer> p2pTypes = ConcurrentHashMap.newKeySet();

    public static void sdkInit() {
        sdkInitialised = true;
    }

    /** Tears the SDK down: every session ends, P2P modules are released. */
    public static void sdkDestroy() {
        sessions.clear();
        p2pTypes.clear();
        sdkInitialised = false;
    }

    public static boolean isSdkInitialised() {
        return sdkInitialised;
    }

    public static void initP2P(int type) {
        p2pTypes.add(type);
    }

    public static void releaseP2P(int type) {
        p2pTypes.remove(type);
    }

    public static boolean isP2PInitialised(int type) {
        return p2pTypes.contains(type);
    }

    /** Milliseconds one network step (connect, authenticate, tunnel set-up) takes. */
    public static long delayMs() {
        try {
            return Long.parseLong(System.getProperty(DELAY_PROPERTY, "100").trim());
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    static void pause() {
        try {
            Thread.sleep(delayMs());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ sessions

    public static final class Session {
        public final int dvrId;
        public final String host;
        public final int port;
        public final int loginType;
        public final int p2pType;
        final String userName;
        final String password;
        /** Set once the DVR is reached, and user once the login succeeded. */
        volatile Dvr dvr;
        volatile User user;
        volatile boolean loggedIn;

        Session(int dvrId, String host, int port, String userName, String password,
                int loginType, int p2pType) {
            this.dvrId = dvrId;
            this.host = host;
            this.port = port;
            this.userName = userName;
            this.password = password;
            this.loginType = loginType;
            this.p2pType = p2pType;
        }

        public Dvr dvr() {
            return dvr;
        }

        public User user() {
            return user;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }
    }

    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    /** The logged-in session of dvrId, or null. */
    public static Session session(int dvrId) {
        Session s = sessions.get(dvrId);
        return s != null && s.loggedIn ? s : null;
    }

    /**
     * Starts a login for dvrId. input is {host or P2P id, port, user, password}; loginType 1
     * means input[0] is a P2P id. Returns dvrId when the login was started, -1 when the request
     * is unusable; the outcome arrives through MobileAPI.update on another thread:
     * NetMsgConnectStart, then NetMsgLoginSuccess, NetMsgLoginNoUserName,
     * NetMsgLoginPasswordError or NetMsgConnectFail.
     */
    public static int login(String[] input, int dvrId, int loginType, int p2pType) {
        if (!sdkInitialised || dvrId <= 0 || input == null || input.length < 4) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (input[i] == null) {
                return -1;
            }
        }
        int port;
        try {
            port = Integer.parseInt(input[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        final Session s = new Session(dvrId, input[0].trim(), port, input[2], input[3],
                loginType, p2pType);
        // A new login on the same dvrId replaces the earlier session.
        sessions.put(dvrId, s);
        Thread t = new Thread(() -> runLogin(s), "stub-dvr-login-" + dvrId);
        t.setDaemon(true);
        t.start();
        return dvrId;
    }

    private static void runLogin(Session s) {
        pause();
        if (!current(s)) {
            return;
        }
        post(TYPE_LOGIN, s.dvrId, 0, PlayInfo.NetMsgConnectStart.getValue(), 0);
        Dvr dvr = reach(s);
        pause();
        if (!current(s)) {
            return;
        }
        if (dvr == null) {
            sessions.remove(s.dvrId, s);
            post(TYPE_LOGIN, s.dvrId, 0, PlayInfo.NetMsgConnectFail.getValue(), 0);
            return;
        }
        s.dvr = dvr;
        User u = dvr.user(s.userName.trim());
        if (u == null) {
            sessions.remove(s.dvrId, s);
            post(TYPE_LOGIN, s.dvrId, 0, PlayInfo.NetMsgLoginNoUserName.getValue(), 0);
            return;
        }
        // The app sends a single space for a missing password.
        String given = s.password.trim().isEmpty() ? "" : s.password;
        if (!u.password.equals(given)) {
            sessions.remove(s.dvrId, s);
            post(TYPE_LOGIN, s.dvrId, 0, PlayInfo.NetMsgLoginPasswordError.getValue(), 0);
            return;
        }
        s.user = u;
        s.loggedIn = true;
        post(TYPE_LOGIN, s.dvrId, 0, PlayInfo.NetMsgLoginSuccess.getValue(), 0);
    }

    /** The DVR a session's address leads to, or null when nothing answers there. */
    private static Dvr reach(Session s) {
        if (s.loginType == LOGIN_BY_ID) {
            // P2P id: the P2P module of that type must be up, the id known and the port right.
            if (!isP2PInitialised(s.p2pType)) {
                return null;
            }
            Dvr d = byId(s.host);
            return d != null && d.port == s.port ? d : null;
        }
        if (s.host.equals("127.0.0.1") || s.host.equalsIgnoreCase("localhost")) {
            String uid = com.example.gooanliansdk.GooLinkClient.uidForLocalPort(s.port);
            if (uid != null) {
                return byId(uid);
            }
        }
        return byAddress(s.host, s.port);
    }

    private static boolean current(Session s) {
        return sessions.get(s.dvrId) == s;
    }

    /** Ends dvrId's session. Returns false when there was none. */
    public static boolean logout(int dvrId) {
        return sessions.remove(dvrId) != null;
    }

    // ------------------------------------------------------------------ callbacks

    /**
     * Sends one message to the app through MobileAPI.update(dataType, userID, channelID,
     * lenght, status): msg (a PlayInfo value) goes in status, param in lenght.
     */
    public static void post(int dataType, int dvrId, int channel, int msg, int param) {
        MobileAPI.update(dataType, dvrId, channel, param, msg);
    }
}
