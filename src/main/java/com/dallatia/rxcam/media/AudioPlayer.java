/*
 * Plays queued 16-bit mono PCM chunks through one streaming AudioTrack. Callers push chunks with
 * write; a background thread started by the constructor batches them into a single buffer and
 * writes that buffer to the track. The queue and the empty-pass counter are guarded by lock, which
 * is also the object the thread waits on once the queue stays empty. destroy ends the thread and
 * releases the track, so the instance cannot be reused afterwards.
 */
package com.dallatia.rxcam.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;

/**
 * 音频播放器
 */
public class AudioPlayer {
    private String TAG = "audio";
    private AudioTrack audioTrack = null;
    int bufferOffset = 0;
    /**
     * 是否初始化
     */
    private boolean isinit = false;
    private boolean isLooping = true;
    /**
     * Zero-length array used only as a monitor for the queue and for wait/notify between write and
     * the playback thread.
     */
    private byte[] lock = new byte[0];
    private LinkedList<byte[]> audioDataList = new LinkedList<byte[]>(); // 音频数据
    /**
     * Assembly buffer, 4 x the minimum track buffer, that the thread fills from the queue before
     * each track write.
     */
    private byte[] maxDataBuf;
    private int maxDataLen;
    /**
     * 8000 * 4 = 32000, * 30 = 960000, / 1000 = 960 bytes.
     */
    private int oneFrameLen = 8000 * 4 * 30 / 1000;// 一帧的数据长度
    /**
     * Copying stops once the batch reaches this length; since copying starts below it, at least
     * 961 bytes of the buffer remain free for the last chunk.
     */
    private int limitLen;
    /**
     * Counts consecutive passes that found the queue empty; the third such pass makes the thread
     * wait, and write only notifies at 3 or more.
     */
    private int emptyPassCount;

    /**
     * init(0, 0, 0) takes the fallback path and builds an 8000 Hz track, so every later init call
     * only logs.
     */
    public AudioPlayer() {
        init(0, 0, 0);
        Log.v(TAG, "audio init");
        new Thread() {
            @Override
            public void run() {
                // Persists across passes and returns to 0 only after the batch has been written to
                // the track.
                int audioTrackLen = 0;
                boolean isPlay = false;
                int avaliableCount = 0;
                while (isLooping) {
                    synchronized (lock) {
                        avaliableCount = audioDataList.size();
                        // The first two empty passes loop again without blocking; the third blocks
                        // on lock until write or destroy notifies, then resets the counter.
                        if (avaliableCount == 0) {
                            isPlay = false;
                            emptyPassCount++;
                            if (emptyPassCount >= 3) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                emptyPassCount = 0;
                            }
                        }
                        // Plays only once at least 3 chunks are queued; with 1 or 2 chunks the
                        // chunks stay queued and the loop passes again.
                        if (avaliableCount >= 3) {
                            isPlay = true;
                            while ((audioTrackLen < limitLen)
                                    && (!audioDataList.isEmpty())) {
                                // 从队列中获取数据
                                byte[] audioData = audioDataList.poll();
                                // 处理音频，buf填充
                                System.arraycopy(audioData, 0, maxDataBuf,
                                        audioTrackLen, audioData.length);
                                audioTrackLen += audioData.length;
                            }
                            // When more than 20 chunks were queued at the start of this pass,
                            // whatever did not fit into this batch is discarded.
                            if (avaliableCount > 20) {
                                audioDataList.clear();
                                isPlay = true;
                            }
                        } else {
                            isPlay = false;
                        }
                    }
                    // Written outside the lock, so write callers can still enqueue while this
                    // streaming write blocks.
                    if (isPlay) {
                        audioTrack.write(maxDataBuf, 0, audioTrackLen);
                        audioTrackLen = 0;
                    }
                }
            }
        }.start();
    }

    private void pause() {
        if (audioTrack != null
                && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
            audioTrack.pause();
            audioTrack.flush();
        }

    }

    private void play() {
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.play();
    }

    /**
     * 销毁播放器释放资源.
     */
    public void destroy() {
        // Clears isLooping before notifying, so a thread woken from wait sees the flag and leaves
        // its loop; exceptions from stopping or releasing the track are ignored.
        if (audioTrack != null) {
            try {
                isLooping = false;
                synchronized (lock) {
                    audioDataList.clear();
                    lock.notify();
                }
                isinit = false;
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 初始化播放器.
     *
     * @param samplerate 16000 or 8000...
     */
    public void init(int samplerate, int channel, int bitwidth) {
        // Any 0 or -1 value forces the rate to 8000, e.g. init(16000, 1, 0) still gives 8000.
        // Channel and bit width are only checked; output is always mono 16-bit.
        if (samplerate == 0 || bitwidth == 0 || bitwidth == -1
                || samplerate == -1 || channel == -1) {
            Log.v(TAG, "AudioTrack param is error");
            samplerate = 8000;
        }
        if (isinit == false) {
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int minSize = AudioTrack.getMinBufferSize(samplerate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // For example, a minimum size of 1280 gives maxDataLen 5120 and limitLen 5120 - 960 =
            // 4160.
            maxDataLen = minSize << 2;
            maxDataBuf = new byte[maxDataLen];
            limitLen = maxDataLen - oneFrameLen;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, maxDataLen,
                    AudioTrack.MODE_STREAM);
            isinit = true;

        } else {
            Log.v(TAG, "audioTrack is inited");
        }
    }

    public boolean isAudioPlayerInit() {
        return isinit;
    }

    /**
     * Empties the queue first, so the thread has nothing to play after the flush; the next write
     * restarts the track through play.
     */
    public void stop() {
        if (audioTrack != null
                && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            synchronized (lock) {
                audioDataList.clear();
            }
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
        }

    }

    /**
     * 写入音频数据进行播放.
     *
     * @param data 音频数据
     */
    public void write(byte[] data) {
        // Starts the track before queueing; the array itself is queued, not a copy, so the caller
        // must not reuse it.
        if (audioTrack != null) {
            play();
            synchronized (lock) {
                audioDataList.add(data);
                // Only notifies when the playback thread may be waiting, which happens only after
                // emptyPassCount reaches 3.
                if (emptyPassCount >= 3) {
                    lock.notify();
                }
            }
        }
    }
}
