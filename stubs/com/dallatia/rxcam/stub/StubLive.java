/*
 * Stand-in for the live preview part of the device SDK (MobileAPI's liveStart, liveStop,
 * liveMute, liveStartRecord, liveStopRecord, snapshot, ptzControl, setFocusedView and render
 * native methods), answering for the channels of the stand-in DVRs (StubDvr). A DVR serves at
 * most as many live streams as it has channels. While a stream plays, a frame is announced every
 * FRAME_MS through MobileAPI.requestRender(dvrId, channel), and the focused stream, when unmuted,
 * sends its sound (a tone) through MobileAPI.initAudio / write. A recording is a text file whose
 * first line is "RXCAM-STUB-RECORD <startEpochMillis> <endEpochMillis>" (end = start until it
 * stops); a snapshot is a PNG picture of the channel. ShadowMobileAPI calls in here.
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.PlayInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class StubLive {

    /** MobileAPI.update dataType of live preview messages (LiveVideoViewerManager reads 1). */
    public static final int TYPE_LIVE = 1;
    /** Milliseconds between two frames of a stream. */
    public static final long FRAME_MS = 200;
    /** First word of a stand-in recording file. */
    public static final String MAGIC = "RXCAM-STUB-RECORD";
    /** ptzControl's ptzCtrlType values, by name. */
    private static final String[] PTZ = { "up", "down", "left", "right", "zoom in", "zoom out",
            "focus near", "focus far" };

    /** One channel's live stream; as many windows may share it as it has users. */
    private static final class Stream {
        final int dvrId;
        final int channel;
        /** liveStart calls still opening, and opened ones not yet stopped. */
        int opening;
        int users;
        int subStream;
        boolean muted = true;
        String recordPath;
        long recordStart;
        int samples;

        Stream(int dvrId, int channel) {
            this.dvrId = dvrId;
            this.channel = channel;
        }
    }

    private static final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<String, Integer> renders = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> ptzMoves = new ConcurrentHashMap<>();
    private static volatile String focused = "";
    private static Thread frames;

    private StubLive() {
    }

    private static String key(int dvrId, int channel) {
        return dvrId + "/" + channel;
    }

    // ------------------------------------------------------------------ streams

    /**
     * Opens a stream: -1 when dvrId has no login; otherwise 1, and the outcome arrives through
     * MobileAPI.update: NetMsgPreviewOpenStream, then NetMsgPreviewOpenStreamSuccess,
     * NetMsgPreviewOpenStreamFail (no such channel) or NetMsgPreviewMaxPrevNumErr.
     */
    public static int liveStart(final int dvrId, final int channel, final int subStream) {
        final StubDvr.Session s = StubDvr.session(dvrId);
        if (s == null) {
            return -1;
        }
        final Stream st;
        synchronized (StubLive.class) {
            st = streams.computeIfAbsent(key(dvrId, channel), k -> new Stream(dvrId, channel));
            st.opening++;
        }
        Thread t = new Thread(() -> open(s, st, subStream), "stub-live-open-" + dvrId);
        t.setDaemon(true);
        t.start();
        return 1;
    }

    private static void open(StubDvr.Session s, Stream st, int subStream) {
        StubDvr.post(TYPE_LIVE, st.dvrId, st.channel, PlayInfo.NetMsgPreviewOpenStream.getValue(), 0);
        StubDvr.pause();
        PlayInfo answer;
        synchronized (StubLive.class) {
            if (st.opening == 0) {
                return; // stopped while it opened
            }
            st.opening--;
            int users = 0;
            for (Stream o : streams.values()) {
                users += o.dvrId == st.dvrId ? o.users : 0;
            }
            if (st.channel < 0 || st.channel >= s.dvr().channels) {
                answer = PlayInfo.NetMsgPreviewOpenStreamFail;
            } else if (users >= s.dvr().channels) {
                answer = PlayInfo.NetMsgPreviewMaxPrevNumErr;
            } else {
                answer = PlayInfo.NetMsgPreviewOpenStreamSuccess;
                st.users++;
                st.subStream = subStream;
                startFrames();
            }
            drop(st);
        }
        StubDvr.post(TYPE_LIVE, st.dvrId, st.channel, answer.getValue(), 0);
    }

    /** Forgets a stream nobody uses or opens any more, closing its recording. */
    private static void drop(Stream st) {
        if (st.users == 0 && st.opening == 0) {
            endRecord(st);
            streams.remove(key(st.dvrId, st.channel), st);
        }
    }

    /** Stops one user of the stream, else one call still opening it: 1, or -1 when none. */
    public static synchronized int liveStop(int dvrId, int channel) {
        Stream st = streams.get(key(dvrId, channel));
        if (st == null) {
            return -1;
        }
        if (st.users > 0) {
            st.users--;
        } else {
            st.opening--;
        }
        drop(st);
        return 1;
    }

    /** checked 1 mutes the stream, 0 turns its sound on. */
    public static synchronized int liveMute(int dvrId, int channel, int checked) {
        Stream st = streams.get(key(dvrId, channel));
        if (st == null || st.users == 0) {
            return -1;
        }
        if (st.muted && checked == 0) {
            MobileAPI.initAudio(8000, 1, 16); // as AudioPlayer.init reads it: rate, channels, bits
        }
        st.muted = checked != 0;
        return 1;
    }

    /** The stream type (0 main, 1 sub) dvrId's channel plays, or -1 when it does not play. */
    public static synchronized int subStream(int dvrId, int channel) {
        Stream st = streams.get(key(dvrId, channel));
        return st == null || st.users == 0 ? -1 : st.subStream;
    }

    /** How many windows play dvrId's channel. */
    public static synchronized int users(int dvrId, int channel) {
        Stream st = streams.get(key(dvrId, channel));
        return st == null ? 0 : st.users;
    }

    public static void setFocusedView(int dvrId, int channel) {
        focused = key(dvrId, channel);
    }

    private static synchronized void startFrames() {
        if (frames == null) {
            frames = new Thread(() -> {
                try {
                    announceFrames();
                } finally {
                    synchronized (StubLive.class) {
                        if (frames == Thread.currentThread()) {
                            frames = null; // ended by an interrupt or an app exception
                        }
                    }
                }
            }, "stub-live-frames");
            frames.setDaemon(true);
            frames.start();
        }
    }

    /** Runs while a stream plays: a frame for each, sound for the focused unmuted one. */
    private static void announceFrames() {
        while (true) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            List<Stream> playing = new ArrayList<>();
            List<Stream> lost = new ArrayList<>();
            boolean done;
            synchronized (StubLive.class) {
                for (Stream st : streams.values()) {
                    if (StubDvr.session(st.dvrId) == null) {
                        lost.add(st);
                    } else if (st.users > 0) {
                        playing.add(st);
                    }
                }
                for (Stream st : lost) {
                    st.users = 0;
                    st.opening = 0;
                    drop(st);
                }
                done = streams.isEmpty();
                if (done) {
                    frames = null;
                }
            }
            for (Stream st : lost) {
                StubDvr.post(TYPE_LIVE, st.dvrId, st.channel,
                        PlayInfo.NetMsgPreviewDevOffLine.getValue(), 0);
            }
            if (done) {
                return;
            }
            for (Stream st : playing) {
                MobileAPI.requestRender(st.dvrId, st.channel);
                if (!st.muted && focused.equals(key(st.dvrId, st.channel))) {
                    sound(st);
                }
            }
        }
    }

    /** About FRAME_MS of a tone, 8000 Hz 16-bit mono, in chunks AudioPlayer takes (960 bytes). */
    private static void sound(Stream st) {
        double hz = 440 + 110 * st.channel;
        for (int c = 0; c < 3; c++) {
            byte[] chunk = new byte[960];
            for (int i = 0; i < chunk.length; i += 2, st.samples++) {
                int v = (int) (8000 * Math.sin(2 * Math.PI * hz * st.samples / 8000));
                chunk[i] = (byte) v;
                chunk[i + 1] = (byte) (v >> 8);
            }
            MobileAPI.write(chunk);
        }
    }

    // ------------------------------------------------------------------ pictures and moves

    /** Counts a frame drawn for dvrId's channel. */
    public static void render(int dvrId, int channel) {
        renders.merge(key(dvrId, channel), 1, Integer::sum);
    }

    /** Frames drawn for dvrId's channel so far. */
    public static int renders(int dvrId, int channel) {
        return renders.getOrDefault(key(dvrId, channel), 0);
    }

    /** Writes a picture of the channel to path as PNG: 1, or -1 (no login, no channel, I/O). */
    public static int snapshot(int dvrId, int channel, String path) {
        StubDvr.Session s = StubDvr.session(dvrId);
        if (s == null || channel < 0 || channel >= s.dvr().channels || path == null) {
            return -1;
        }
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(channel / 16f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 240);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g.drawString(s.dvr().name, 20, 40);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
            g.drawString("CH " + (channel + 1), 20, 150);
        } catch (Throwable noFonts) {
            // a JVM without fonts keeps the plain picture
        }
        g.dispose();
        try {
            return ImageIO.write(image, "png", new File(path)) ? 1 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Starts recording a playing stream into path: 1, or -1. */
    public static synchronized int startRecord(int dvrId, int channel, String path) {
        Stream st = streams.get(key(dvrId, channel));
        if (st == null || st.users == 0 || st.recordPath != null) {
            return -1;
        }
        long now = System.currentTimeMillis();
        if (!writeRecord(path, now, now)) {
            return -1;
        }
        st.recordPath = path;
        st.recordStart = now;
        return 1;
    }

    /** Ends the stream's recording, writing its end time: 1, or -1 when it records nothing. */
    public static synchronized int stopRecord(int dvrId, int channel) {
        Stream st = streams.get(key(dvrId, channel));
        return st == null ? -1 : endRecord(st);
    }

    private static int endRecord(Stream st) {
        if (st.recordPath == null) {
            return -1;
        }
        boolean written = writeRecord(st.recordPath, st.recordStart, System.currentTimeMillis());
        st.recordPath = null;
        return written ? 1 : -1;
    }

    private static boolean writeRecord(String path, long start, long end) {
        try (FileWriter out = new FileWriter(path)) {
            out.write(MAGIC + " " + start + " " + end + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** disableType 0 starts a move of ptzCtrlType (0 up ... 7 focus far), 1 stops it. */
    public static int ptzControl(int dvrId, int channel, int disableType, int ptzCtrlType) {
        StubDvr.Session s = StubDvr.session(dvrId);
        if (s == null || channel < 0 || channel >= s.dvr().channels || ptzCtrlType < 0
                || ptzCtrlType >= PTZ.length) {
            return -1;
        }
        ptzMoves.computeIfAbsent(key(dvrId, channel), k -> Collections.synchronizedList(new ArrayList<>()))
                .add(PTZ[ptzCtrlType] + (disableType == 0 ? " start" : " stop"));
        return 1;
    }

    /** The moves dvrId's channel was given, e.g. "up start", "up stop". */
    public static List<String> ptzMoves(int dvrId, int channel) {
        return new ArrayList<>(ptzMoves.getOrDefault(key(dvrId, channel), Collections.emptyList()));
    }
}
