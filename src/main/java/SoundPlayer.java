import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's music through the MIDP media API. loadTrack prepares a track, play starts it
 * (a loop count of -1 repeats it until stop), and the volume runs from 0 to 10.
 */
public final class SoundPlayer {

    /** Music resources by track number. */
    private static final String[] TRACKS = {"/track0.mid"};

    private Player player;
    private int volume = 10;

    public void loadTrack(int track) {
        release();
        try {
            InputStream in = getClass().getResourceAsStream(TRACKS[track]);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            setVolume(volume);
        } catch (Exception e) {
            // a phone without sound plays on in silence
            e.printStackTrace();
            player = null;
        }
    }

    public void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level * 10);
            }
        }
    }

    public void play(int loopCount) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
