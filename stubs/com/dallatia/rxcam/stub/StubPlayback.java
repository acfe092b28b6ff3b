/*
 * Stand-in for the remote playback part of the device SDK (MobileAPI's searchMonth, searchDay,
 * searchDayDetail and play* native methods), answering from the recordings of the stand-in DVR
 * table (StubDvr); getUserRight is StubConfig's. A playing record is a clock that moves with
 * wall time times the speed and stands still while paused; while it moves, a frame is announced
 * every FRAME_MS through MobileAPI.requestRender(dvrId, channel), and audio is written while
 * unmuted. Recording the playback writes a stand-in file whose first line is
 * "RXCAM-STUB-RECORD <startEpochMillis> <endEpochMillis>" (the recorded clock times, read in the
 * local zone; the end is written when the recording stops). ShadowMobileAPI calls in here.
 */
package com.dallatia.rxcam.stub;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SearchChannelObject;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubPlayback {

    /** MobileAPI.update dataType of playback messages (PlaybackVideoViewerManager reads 2). */
    public static final int TYPE_PLAYBACK = 2;
    /** Milliseconds between two frames of a playing record. */
    public static final long FRAME_MS = 100;
    /** First word of a stand-in recording file. */
    public static final String MAGIC = "RXCAM-STUB-RECORD";

    private StubPlayback() {
    }

    private static String key(int dvrId, int channel) {
        return dvrId + "/" + channel;
    }

    /** Answers NetMsgSearchMonthDone with the days (bit d - 1 = day d) recorded on any channel. */
    public static int searchMonth(int dvrId, int year, int month) {
        StubDvr.Session s = StubDvr.session(dvrId);
        if (s == null) {
            return -1;
        }
        int days = 0;
        for (StubDvr.Recording r : s.dvr().recordings) {
            if (r.date.getYear() == year && r.date.getMonthValue() == month) {
                days |= 1 << (r.date.getDayOfMonth() - 1);
            }
        }
        answer(PlayInfo.NetMsgSearchMonthDone.getValue(), dvrId, 0, days);
        return 0;
    }

    /** Search results by dvrId/channel, for searchDayDetail. */
    private static final Map<String, SearchChannelObject[]> days = new ConcurrentHashMap<>();

    /**
     * Searches a channel's recordings of a day whose type has a bit of types (0xff all), in
     * start order, and answers NetMsgSearchDayDone with their count.
     */
    public static int searchDay(int dvrId, int channel, int year, int month, int day, int types) {
        StubDvr.Session s = StubDvr.session(dvrId);
        if (s == null || channel >= s.dvr().channels) {
            return -1;
        }
        List<StubDvr.Recording> found = new ArrayList<>();
        for (StubDvr.Recording r : s.dvr().recordings) {
            if (r.channel == channel && r.date.equals(LocalDate.of(year, month, day))
                    && (r.type & types) != 0) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparing(r -> r.start));
        SearchChannelObject[] detail = new SearchChannelObject[found.size()];
        for (int i = 0; i < detail.length; i++) {
            StubDvr.Recording r = found.get(i);
            SearchChannelObject o = detail[i] = new SearchChannelObject();
            o.type = r.type;
            o.startHour = r.start.getHour();
            o.startMin = r.start.getMinute();
            o.startSec = r.start.getSecond();
            o.endHour = r.end.getHour();
            o.endMin = r.end.getMinute();
            o.endSec = r.end.getSecond();
        }
        days.put(key(dvrId, channel), detail);
        answer(PlayInfo.NetMsgSearchDayDone.getValue(), dvrId, channel, detail.length);
        return 0;
    }

    /** The segments the last searchDay of that channel found; null when none. */
    public static SearchChannelObject[] searchDayDetail(int dvrId, int channel) {
        SearchChannelObject[] detail = days.get(key(dvrId, channel));
        return detail == null || detail.length == 0 ? null : detail;
    }

    private static void answer(int type, int dvrId, int channel, int msg) {
        Thread t = new Thread(() -> {
            StubDvr.pause();
            StubDvr.post(type, dvrId, channel, msg, 0);
        }, "stub-dvr-search-" + dvrId);
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ playing

    private static final class Play {
        final int dvrId;
        final int channel;
        /** Clock times as milliseconds of the clock time read as UTC. */
        long clock;
        long end;
        long anchor = System.currentTimeMillis();
        double speed = 1;
        volatile boolean paused;
        volatile boolean muted = true;
        String recordPath;
        long recordStart;

        Play(int dvrId, int channel) {
            this.dvrId = dvrId;
            this.channel = channel;
        }

        synchronized long now() {
            long t = paused ? clock : clock + (long) ((System.currentTimeMillis() - anchor) * speed);
            return Math.min(t, end);
        }

        synchronized void moveTo(long clock) {
            this.clock = clock;
            anchor = System.currentTimeMillis();
        }
    }

    private static final Map<String, Play> plays = new ConcurrentHashMap<>();

    private static long clockOf(int y, int m, int d, int h, int min, int s) {
        return LocalDateTime.of(y, m, d, h, min, s).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    /**
     * Opens the channel's record of the day from sh:sm:ss to eh:em:es: NetMsgRecordPlayOpenStream,
     * then NetMsgRecordPlayOpenStreamSuccess, or ...Fail when no recording lies in that range.
     */
    public static int playStart(int dvrId, int channel, int y, int m, int d, int sh, int sm, int ss,
            int eh, int em, int es) {
        StubDvr.Session s = StubDvr.session(dvrId);
        if (s == null) {
            return -1;
        }
        Play p = new Play(dvrId, channel);
        p.clock = clockOf(y, m, d, sh, sm, ss);
        p.end = clockOf(y, m, d, eh, em, es);
        plays.put(key(dvrId, channel), p);
        boolean found = false;
        for (StubDvr.Recording r : s.dvr().recordings) {
            found |= r.channel == channel && r.date.equals(LocalDate.of(y, m, d))
                    && !r.end.isBefore(LocalTime.of(sh, sm, ss)) && !r.start.isAfter(LocalTime.of(eh, em, es));
        }
        final boolean open = found;
        Thread t = new Thread(() -> run(p, open), "stub-dvr-play-" + dvrId + "-" + channel);
        t.setDaemon(true);
        t.start();
        return 0;
    }

    private static boolean current(Play p) {
        return plays.get(key(p.dvrId, p.channel)) == p && StubDvr.session(p.dvrId) != null;
    }

    private static void run(Play p, boolean open) {
        StubDvr.post(TYPE_PLAYBACK, p.dvrId, p.channel, PlayInfo.NetMsgRecordPlayOpenStream.getValue(), 0);
        StubDvr.pause();
        if (!current(p)) {
            return;
        }
        if (!open) {
            plays.remove(key(p.dvrId, p.channel), p);
            StubDvr.post(TYPE_PLAYBACK, p.dvrId, p.channel,
                    PlayInfo.NetMsgRecordPlayOpenStreamFail.getValue(), 0);
            return;
        }
        p.moveTo(p.clock);
        StubDvr.post(TYPE_PLAYBACK, p.dvrId, p.channel,
                PlayInfo.NetMsgRecordPlayOpenStreamSuccess.getValue(), 0);
        MobileAPI.initAudio(1, 8000, 16);
        while (current(p)) {
            if (!p.paused && p.now() < p.end) {
                MobileAPI.requestRender(p.dvrId, p.channel);
                if (!p.muted) {
                    // 100 ms of silence at 8000 Hz, 16 bit, in the player's largest chunks
                    MobileAPI.write(new byte[800]);
                    MobileAPI.write(new byte[800]);
                }
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        plays.remove(key(p.dvrId, p.channel), p);
    }

    private static Play play(int dvrId, int channel) {
        return plays.get(key(dvrId, channel));
    }

    /** The playing record's clock in microseconds (its UTC fields = the clock time); -1 when none. */
    public static long getPlayTime(int dvrId, int channel) {
        Play p = play(dvrId, channel);
        return p == null ? -1 : p.now() * 1000;
    }

    public static int playStop(int dvrId, int channel) {
        playRecordStop(dvrId, channel);
        return plays.remove(key(dvrId, channel)) == null ? -1 : 0;
    }

    public static int playPause(int dvrId, int channel, boolean pause) {
        Play p = play(dvrId, channel);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            p.moveTo(p.now());
            p.paused = pause;
        }
        return 0;
    }

    /** speed: 1, 2 … 16 times, or -2 … -16 for a half … a sixteenth. */
    public static void playFF(int dvrId, int channel, int speed) {
        Play p = play(dvrId, channel);
        if (p != null && speed != 0) {
            synchronized (p) {
                p.moveTo(p.now());
                p.speed = speed > 0 ? speed : -1.0 / speed;
            }
        }
    }

    public static int playSeek(int dvrId, int channel, int y, int m, int d, int sh, int sm, int ss,
            int eh, int em, int es) {
        Play p = play(dvrId, channel);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            p.end = clockOf(y, m, d, eh, em, es);
            p.moveTo(clockOf(y, m, d, sh, sm, ss));
        }
        return 0;
    }

    public static void playMute(int dvrId, int channel, int checked) {
        Play p = play(dvrId, channel);
        if (p != null) {
            p.muted = checked != 0;
        }
    }

    public static int playRecordStart(int dvrId, int channel, String path) {
        Play p = play(dvrId, channel);
        if (p == null || path == null) {
            return -1;
        }
        p.recordPath = path;
        p.recordStart = p.now();
        return writeRecord(p) ? 0 : -1;
    }

    public static int playRecordStop(int dvrId, int channel) {
        Play p = play(dvrId, channel);
        if (p == null || p.recordPath == null) {
            return -1;
        }
        boolean written = writeRecord(p);
        p.recordPath = null;
        return written ? 0 : -1;
    }

    private static long epochMillis(long clock) {
        return LocalDateTime.ofEpochSecond(clock / 1000, (int) (clock % 1000) * 1000000, ZoneOffset.UTC)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static boolean writeRecord(Play p) {
        try (FileWriter out = new FileWriter(p.recordPath)) {
            out.write(MAGIC + " " + epochMillis(p.recordStart) + " " + epochMillis(p.now()) + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
