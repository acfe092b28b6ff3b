/*
 * Stand-in for the device SDK's remote configuration calls behind com.dallatia.rxcam.MobileAPI
 * (device info, live, main and sub stream, network settings, user rights, password check and
 * change): answers for the logged-in session of a handle from its stand-in DVR's table entry
 * (users, and the info, network, streams, audio and osd keys of stubs/dvrs.properties).
 * setNetworkParameter and resetUserPassword change the DVR's values in memory. ShadowMobileAPI
 * calls in here.
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.viewdata.ConfInfoData;
import com.dallatia.rxcam.viewdata.ConfLiveData;
import com.dallatia.rxcam.viewdata.ConfLiveOsdSetData;
import com.dallatia.rxcam.viewdata.ConfMainStreamData;
import com.dallatia.rxcam.viewdata.ConfNetworkData;
import com.dallatia.rxcam.viewdata.ConfSubStreamData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public final class StubConfig {

    private StubConfig() {
    }

    /** A DVR's settings; kept per table entry, so StubDvr.reload() starts from the file again. */
    private static final class Values {
        String[] info;
        ConfNetworkData network;
        int[] streams;
        String audio;
        int[] osd;
    }

    private static final Map<StubDvr.Dvr, Values> values = new WeakHashMap<>();

    private static synchronized Values values(StubDvr.Dvr dvr) {
        Values v = values.get(dvr);
        if (v == null) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(StubDvr.tableFile())) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String k = "dvr." + dvr.key + ".";
            v = new Values();
            v.info = p.getProperty(k + "info", ",,,,").trim().split("\\s*,\\s*", -1);
            String[] n = p.getProperty(k + "network", "").trim().split("\\s+");
            if (n.length == 9) {
                v.network = new ConfNetworkData();
                v.network.type = Integer.parseInt(n[0]);
                v.network.ipAddress = ip(n[1]);
                v.network.subnetMask = ip(n[2]);
                v.network.gateway = ip(n[3]);
                v.network.dns1 = ip(n[4]);
                v.network.dns2 = ip(n[5]);
                v.network.httpPort = Integer.parseInt(n[6]);
                v.network.clientPort = Integer.parseInt(n[7]);
                v.network.upnp = Integer.parseInt(n[8]);
            }
            v.streams = ints(p.getProperty(k + "streams"));
            v.audio = "," + p.getProperty(k + "audio", "").replaceAll("\\s", "") + ",";
            v.osd = ints(p.getProperty(k + "osd"));
            values.put(dvr, v);
        }
        return v;
    }

    /** null when the key is missing: that DVR fails the read, as one without network does. */
    private static int[] ints(String s) {
        if (s == null) {
            return null;
        }
        String[] f = s.trim().split("\\s+");
        int[] out = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            out[i] = Integer.parseInt(f[i]);
        }
        return out;
    }

    private static byte[] ip(String dotted) {
        try {
            return InetAddress.getByName(dotted).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("bad address " + dotted, e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static int audio(Values v, int channel) {
        return v.audio.contains("," + channel + ",") ? 1 : 0;
    }

    // ------------------------------------------------------------------ calls

    /** init*Parameter: the settings can be read once the handle is logged in. */
    public static int init(int handle) {
        return StubDvr.session(handle) == null ? -1 : 0;
    }

    public static int info(int handle, ConfInfoData out) {
        StubDvr.Session s = StubDvr.session(handle);
        if (s == null) {
            return -1;
        }
        String[] info = values(s.dvr()).info;
        out.deviceId = handle;
        out.hardwareVer = utf8(info[0]);
        out.softwareVer = utf8(info[1]);
        out.ieClientVer = utf8(info[2]);
        out.deviceType = utf8(info[3]);
        out.deviceName = utf8(s.dvr().name);
        out.macAddress = utf8(info[4]);
        return 0;
    }

    /** Fills one entry per channel; returns the channel count. */
    public static int live(int handle, ConfLiveData[] out, ConfLiveOsdSetData osd) {
        StubDvr.Session s = StubDvr.session(handle);
        int[] shared = s == null ? null : values(s.dvr()).osd;
        if (shared == null) {
            return -1;
        }
        StubDvr.Dvr dvr = s.dvr();
        osd.previewTimeSet = shared[0];
        osd.recordTimeSet = shared[1];
        for (int c = 0; c < dvr.channels && c < out.length; c++) {
            ConfLiveData d = new ConfLiveData();
            d.channelName = utf8(dvr.name + " " + (c + 1));
            d.position = c % 4;
            d.preview = 1;
            int flip = dvr.uiType == 3 ? c % 2 : 0;
            d.previewTimeSet = shared[0] ^ flip;
            d.recordTimeSet = shared[1] ^ flip;
            out[c] = d;
        }
        return dvr.channels;
    }

    public static int mainStream(int handle, ConfMainStreamData[] out) {
        StubDvr.Session s = StubDvr.session(handle);
        Values v = s == null ? null : values(s.dvr());
        if (v == null || v.streams == null) {
            return -1;
        }
        for (int c = 0; c < s.dvr().channels && c < out.length; c++) {
            ConfMainStreamData d = new ConfMainStreamData();
            d.mainBitrate = v.streams[0];
            d.mainFps = v.streams[1];
            d.mainAudio = audio(v, c);
            out[c] = d;
        }
        return s.dvr().channels;
    }

    public static int subStream(int handle, ConfSubStreamData[] out) {
        StubDvr.Session s = StubDvr.session(handle);
        Values v = s == null ? null : values(s.dvr());
        if (v == null || v.streams == null) {
            return -1;
        }
        for (int c = 0; c < s.dvr().channels && c < out.length; c++) {
            ConfSubStreamData d = new ConfSubStreamData();
            d.subVideo = 1;
            d.subBitrate = v.streams[2];
            d.subFps = v.streams[3];
            d.subAudio = audio(v, c);
            out[c] = d;
        }
        return s.dvr().channels;
    }

    public static int network(int handle, ConfNetworkData out) {
        StubDvr.Session s = StubDvr.session(handle);
        ConfNetworkData network = s == null ? null : values(s.dvr()).network;
        if (network == null) {
            return -1;
        }
        copy(network, out);
        return 0;
    }

    public static int setNetwork(int handle, ConfNetworkData data) {
        StubDvr.Session s = StubDvr.session(handle);
        ConfNetworkData network = s == null ? null : values(s.dvr()).network;
        // The DVR takes four-byte IPv4 addresses only.
        for (byte[] a : new byte[][] { data.ipAddress, data.subnetMask, data.gateway, data.dns1,
                data.dns2 }) {
            if (network == null || a == null || a.length != 4) {
                return -1;
            }
        }
        synchronized (StubConfig.class) {
            copy(data, network);
        }
        return 0;
    }

    private static void copy(ConfNetworkData from, ConfNetworkData to) {
        to.type = from.type;
        to.ipAddress = from.ipAddress.clone();
        to.subnetMask = from.subnetMask.clone();
        to.gateway = from.gateway.clone();
        to.dns1 = from.dns1.clone();
        to.dns2 = from.dns2.clone();
        to.httpPort = from.httpPort;
        to.clientPort = from.clientPort;
        to.upnp = from.upnp;
    }

    /** 1 when the handle's user is an administrator, 0 when not, -1 offline. */
    public static int isAdmin(int handle) {
        StubDvr.Session s = StubDvr.session(handle);
        return s == null ? -1 : s.user().admin ? 1 : 0;
    }

    /** An administrator may play back every channel, any other user none. */
    public static int getUserRight(int handle, UserRightParam param) {
        StubDvr.Session s = StubDvr.session(handle);
        if (s == null) {
            return -1;
        }
        param.UserPlayBack = s.user().admin ? 1 : 0;
        param.PlayBackChannel = s.user().admin ? (1L << s.dvr().channels) - 1 : 0;
        return 0;
    }

    /** -1 offline, 0 wrong password, 0xFF administrator, 1 common user (MobileAPI's doc). */
    public static int checkPasswordRight(int handle, String password) {
        StubDvr.Session s = StubDvr.session(handle);
        if (s == null) {
            return -1;
        }
        if (!s.user().password.equals(password)) {
            return 0;
        }
        return s.user().admin ? 0xFF : 1;
    }

    /** The logged-in user's new password: later logins need it. */
    public static int resetUserPassword(int handle, String password) {
        StubDvr.Session s = StubDvr.session(handle);
        if (s == null || password == null) {
            return -1;
        }
        s.user().password = password;
        return 1;
    }
}
