/*
 * Plays audio clips held as byte arrays through an MMAPI Player, one at a time, with all state in
 * static fields behind a lazily created singleton. addClip reads a resource through ResourceLoader
 * and stores its bytes and MIME type in the next slot. playClip either resumes the current player
 * or closes it and builds a new one from the stored bytes. getInstance must run before addClip or
 * playClip, because the constructor allocates the two clip slots.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static MusicPlayer instance;
    /**
     * Passed to VolumeControl.setLevel only when a new player starts, so changing it leaves a
     * playing clip's level as it is.
     */
    public static int volume;
    private static Player player;
    public static byte[][] clipData;
    public static String[] mimeTypes;
    /**
     * The slot the live player was built for, or -1 when there is none.
     */
    private static int currentClip;
    /**
     * Only these slots are resumed in place when requested while current; any other slot is
     * restarted from a fresh player.
     */
    public static int trackOne = 1;
    public static int trackTwo = 2;
    public static int clipCount;

    private MusicPlayer() {
        clipData = new byte[2][];
        mimeTypes = new String[2];
        currentClip = -1;
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public static void setVolume(int volume) {
        MusicPlayer.volume = volume;
    }

    public final void playClip(int clipIndex) {
        if (clipIndex >= 0 && clipIndex < 2) {
            // For a resumable current clip, start is called on the existing player, which
            // continues from its current media time.
            if (clipIndex == currentClip && (clipIndex == trackOne || clipIndex == trackTwo) && player != null) {
                try {
                    player.start();
                } catch (Exception e1) {
                    stopPlayer();
                    e1.printStackTrace();
                }
            } else {
                stopPlayer();

                ByteArrayInputStream stream = null;
                if (clipData[clipIndex] != null) {
                    try {
                        stream = new ByteArrayInputStream(clipData[clipIndex]);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    try {
                        player = Manager.createPlayer(stream, mimeTypes[clipIndex]);
                        // 100 is Player.UNREALIZED and 200 is Player.REALIZED, and both are
                        // advanced to prefetched before start.
                        switch (player.getState()) {
                            case 100:
                                player.realize();
                                player.prefetch();
                                break;
                            case 200:
                                player.prefetch();
                        }

                        VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                        if (control != null) {
                            control.setLevel(volume);
                        }
                        player.start();
                        // Set only after start succeeds, because any failure closes the player and
                        // leaves currentClip at -1.
                        currentClip = clipIndex;
                    } catch (Exception e1) {
                        stopPlayer();
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    public final void stop() {
        stopPlayer();
    }

    private static void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e1) {
                player = null;
                e1.printStackTrace();
            }
        }
        // Reset even when no player existed.
        currentClip = -1;
    }

    /**
     * Slots are filled in call order from 0, and the slot used is returned.
     */
    public final int addClip(String filename) {
        loadClip(filename, clipCount++);
        return clipCount - 1;
    }

    private static void loadClip(String filename, int clipIndex) {
        // The extension runs from the last dot and is lower-cased. .mid maps to audio/midi and any
        // other extension to audio/ plus the extension, so .wav gives audio/wav. Only .wav, .amr
        // and .mid data are loaded, so other names get a MIME type but no bytes, and playClip
        // skips them.
        String ext = filename.substring(filename.lastIndexOf(46)).toLowerCase();
        mimeTypes[clipIndex] = ext.equals(".mid") ? "audio/midi" : "audio/" + ext.substring(1);
        if (ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) {
            clipData[clipIndex] = ResourceLoader.getInstance().readResource(filename);
        }
    }
}
