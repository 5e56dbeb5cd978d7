/*
 * Stand-in for the phone's MMAPI media Manager (javax.microedition.media.Manager).
 *
 * The game loads its sound effects as "audio/amr". On the handset AMR playback is a codec of
 * the phone itself; MicroEmulator has none, and its own Manager returns null for that type, so
 * the game would run without its click and effects. This class replaces the emulator's Manager
 * as a whole: "audio/midi" still goes to MicroEmulator's MidiAudioPlayer, "audio/amr" goes to
 * AmrPlayer, which plays nothing but keeps the clip's length and the player states.
 *
 * MicroEmulator ignores javax.* classes packed inside a MIDlet jar, so this class only takes
 * effect when it comes BEFORE the emulator jar on the classpath.
 *
 * Members: createPlayer(InputStream, String) is what the game calls; playTone(int, int, int)
 * is kept because the emulator's own org.microemu.midp.media.audio.PCTonePlayer calls it.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    private static PCTone tone;

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        // The game builds its type strings by concatenation, so they are compared with equals.
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            // The result of open is not used. Without a sound card open logs a
            // MidiUnavailableException and leaves the sequencer unset; the player then still
            // goes through realize/start/stop/close without throwing, it just plays nothing.
            // Returning it keeps the music's player and its states (a MediaException would
            // make loadSound return null, and the game would have no music player).
            midi.open(stream, type);
            player = midi;
        } else if ("audio/amr".equals(type)) {
            player = AmrPlayer.read(stream);
        } else {
            throw new MediaException("unsupported content type: " + type);
        }
        // Registered like the emulator's own players, so they are closed with the MIDlet.
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (tone == null) {
            tone = new PCTone();
        }
        tone.play(note, duration, volume);
    }
}
