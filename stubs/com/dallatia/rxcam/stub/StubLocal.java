/*
 * Stand-in for the device SDK's local player (MobileAPI's local* native methods): it plays a
 * recording file that the stand-in's own liveStartRecord / playRecordStart wrote. Such a file's
 * first line is "RXCAM-STUB-RECORD <startEpochMillis> <endEpochMillis>"; that range is the
 * recording's. Play time advances with wall time times the speed while playing and stops at the
 * end; a frame is announced through MobileAPI.requestRender(0, 0) (the local player draws as
 * device 0, channel 0) every FRAME_MS while it advances.
 * ShadowMobileAPI calls in here.
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.MobileAPI;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class StubLocal {

    /** First word of a stand-in recording file. */
    public static final String MAGIC = "RXCAM-STUB-RECORD";
    /** One frame of the stand-in's recordings (25 frames a second): a step, and a render request. */
    public static final long FRAME_MS = 40;

    private static boolean open;
    private static long start, end;
    /** Play time at wall time anchor; it moves on from there unless paused. */
    private static long position, anchor;
    private static int speed = 1;
    private static boolean paused;
    private static boolean muted;
    private static Thread frames;

    private StubLocal() {
    }

    /** Opens filepath and plays it from its start: 0, or -1 when it is no readable recording. */
    public static synchronized int start(String filepath) {
        stop();
        long[] range = readRange(filepath);
        if (range == null) {
            return -1;
        }
        start = range[0];
        end = range[1];
        position = start;
        anchor = System.currentTimeMillis();
        speed = 1;
        paused = false;
        open = true;
        final Thread t = new Thread(StubLocal::announceFrames, "stub-local-frames");
        frames = t;
        t.setDaemon(true);
        t.start();
        return 0;
    }

    private static long[] readRange(String filepath) {
        if (filepath == null) {
            return null;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(filepath))) {
            String line = in.readLine();
            String[] f = line == null ? new String[0] : line.trim().split(" ");
            if (f.length != 3 || !f[0].equals(MAGIC)) {
                return null;
            }
            long s = Long.parseLong(f[1]);
            long e = Long.parseLong(f[2]);
            return e >= s ? new long[] { s, e } : null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static void announceFrames() {
        while (true) {
            boolean moving;
            synchronized (StubLocal.class) {
                if (frames != Thread.currentThread()) {
                    return;
                }
                moving = !paused && time() < end;
            }
            if (moving) {
                MobileAPI.requestRender(0, 0);
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The play time in epoch milliseconds (the recording's start to its end); 0 when closed. */
    public static synchronized long time() {
        if (!open) {
            return 0;
        }
        long t = paused ? position : position + (System.currentTimeMillis() - anchor) * speed;
        return Math.min(t, end);
    }

    /** Fills range with the recording's start and end; -1 when nothing is open. */
    public static synchronized int range(long[] range) {
        if (!open || range == null || range.length < 2) {
            return -1;
        }
        range[0] = start;
        range[1] = end;
        return 0;
    }

    /** Keeps the current play time as the point from which it moves on. */
    private static void mark() {
        position = time();
        anchor = System.currentTimeMillis();
    }

    public static synchronized int pause() {
        if (!open) {
            return -1;
        }
        mark();
        paused = true;
        return 0;
    }

    public static synchronized int resume() {
        if (!open) {
            return -1;
        }
        mark();
        paused = false;
        return 0;
    }

    /** Moves to time (epoch milliseconds), held within the recording. */
    public static synchronized int seek(long time) {
        if (!open) {
            return -1;
        }
        position = Math.max(start, Math.min(time, end));
        anchor = System.currentTimeMillis();
        return 0;
    }

    /** Plays fastMultiple times as fast as real time. */
    public static synchronized int fastForward(int fastMultiple) {
        if (!open || fastMultiple < 1) {
            return -1;
        }
        mark();
        speed = fastMultiple;
        return 0;
    }

    /** Pauses and moves on by one frame. */
    public static synchronized int step() {
        if (!open) {
            return -1;
        }
        mark();
        paused = true;
        position = Math.min(position + FRAME_MS, end);
        return 0;
    }

    public static synchronized void mute(int checked) {
        muted = checked != 0;
    }

    /** Whether the sound of local playback is off (localPlayMute). */
    public static synchronized boolean isMuted() {
        return muted;
    }

    public static synchronized int stop() {
        frames = null;
        boolean was = open;
        open = false;
        return was ? 0 : -1;
    }
}
