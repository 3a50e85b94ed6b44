import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/**
 * Background loader for a single MIDI track. Spins up a thread that pulls
 * the byte[] via GameData and hands it to Manager.createPlayer.
 */
public final class MidiPlayer implements Runnable {
    public int track;

    public MidiPlayer(int track) {
        this.track = track;
        new Thread(this).start();
    }

    public final void run() {
        try {
            GameData.player = Manager.createPlayer(new ByteArrayInputStream(GameData.loadChunk(track)), "audio/midi");
            GameData.player.start();
        } catch (Exception ignore) {
        }
    }
}
