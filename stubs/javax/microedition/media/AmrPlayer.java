/*
 * Stand-in for the handset's AMR-NB player (what Manager.createPlayer(stream, "audio/amr")
 * returns on the phone). MicroEmulator has no AMR codec, so this player plays nothing. It
 * reads the AMR-NB file ("#!AMR\n", then frames whose header byte holds the frame type in
 * bits 3..6; the type gives the frame size, and every frame lasts 20 ms) to know the clip's
 * length, and keeps the Player states the game relies on: start makes it STARTED, and once
 * the clip has run for its length times the loop count of wall-clock time, getState reports
 * PREFETCHED again (computed when asked; no thread).
 *
 * Only the members the game calls, plus what the Player interface forces, are written here.
 * The loop count setting, listeners and the members the game does not call (getDuration,
 * getMediaTime, deallocate) come from the emulator's BasicPlayer as they are.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

final class AmrPlayer extends BasicPlayer {

    private static final byte[] MAGIC = {'#', '!', 'A', 'M', 'R', '\n'};

    // Bytes that follow the header byte, by frame type: speech modes 4.75..12.2 kbit/s, the
    // AMR / GSM-EFR / TDMA-EFR / PDC-EFR SID frames, three reserved types and NO_DATA.
    private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};

    private static final long FRAME_MICROS = 20000L;

    private final long duration;       // clip length in microseconds
    private final Volume volume = new Volume();

    private long position;             // media time while not started
    private long startNanos;           // System.nanoTime() when the current run began
    private long startPosition;        // media time when the current run began

    private AmrPlayer(long duration) {
        this.duration = duration;
        setLoopCount(1);                   // BasicPlayer starts at 0; MMAPI's default is 1
        setState(UNREALIZED);
    }

    /** Reads a whole AMR-NB stream and returns an unrealized player of its length. */
    static AmrPlayer read(InputStream in) throws IOException, MediaException {
        try {
            for (int i = 0; i < MAGIC.length; ++i) {
                if (in.read() != MAGIC[i]) {
                    throw new MediaException("not an AMR-NB file");
                }
            }
            long frames = 0;
            int header;
            while ((header = in.read()) >= 0) {
                int size = FRAME_BYTES[(header >> 3) & 0x0F];
                int skipped = 0;
                while (skipped < size && in.read() >= 0) {
                    ++skipped;
                }
                if (skipped < size) {
                    break;                 // a cut-off last frame is not counted
                }
                ++frames;
            }
            return new AmrPlayer(frames * FRAME_MICROS);
        } finally {
            in.close();
        }
    }

    public synchronized void realize() throws MediaException {
        if (super.getState() == UNREALIZED) {
            setState(REALIZED);
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (super.getState() == REALIZED) {
            setState(PREFETCHED);
        }
    }

    public synchronized void start() throws MediaException {
        if (getState() == STARTED) {
            return;
        }
        prefetch();
        if (position >= duration) {
            position = 0;                  // at end of media, start plays from the beginning
        }
        startNanos = System.nanoTime();
        startPosition = position;
        setState(STARTED);
    }

    public synchronized void stop() throws MediaException {
        if (getState() == STARTED) {
            position = playedPosition() % duration;
            setState(PREFETCHED);
        }
    }

    public synchronized void close() {
        if (super.getState() != CLOSED) {
            setState(CLOSED);
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    /** The game rewinds a stopped player; a started one starts its run again from the time. */
    public synchronized long setMediaTime(long mediaTime) throws MediaException {
        position = Math.max(0, Math.min(mediaTime, duration));
        startNanos = System.nanoTime();
        startPosition = position;
        return position;
    }

    /** STARTED turns back into PREFETCHED once the run's wall-clock time has passed. */
    public synchronized int getState() {
        // The loop count is kept by BasicPlayer; -1 loops until stopped.
        int loops = getLoopCount();
        if (super.getState() == STARTED && (loops != -1 || duration == 0)
                && (duration == 0 || playedPosition() >= loops * duration)) {
            position = duration;           // stopped at end of media
            setState(PREFETCHED);
        }
        return super.getState();
    }

    public synchronized String getContentType() {
        return "audio/amr";
    }

    public synchronized Control getControl(String type) {
        if ("VolumeControl".equals(type)) {
            return volume;
        }
        return null;
    }

    public synchronized Control[] getControls() {
        return new Control[] {volume};
    }

    /** Media time counted from the start of the run's first pass, unbounded. */
    private long playedPosition() {
        return startPosition + (System.nanoTime() - startNanos) / 1000L;
    }

    /** Keeps level (0..100) and mute; nothing is heard either way. */
    static final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public synchronized int setLevel(int value) {
            level = Math.max(0, Math.min(100, value));
            return level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }
    }
}
