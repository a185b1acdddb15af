/*
 * Drives a first start in English, answers Yes to sound, and reads MusicPlayer's private static
 * player to check that a MIDI player has started and its media time advances. From the title,
 * digit 5 and Options then Sound reach the same question again, where No clears that field and
 * closes the old player. Back then leaves the options.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static veldator.template.GameDriver.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

import z.veldator.j2me.util.MusicPlayer;

/** Sound on plays the menu music, off stops it: asked at the start, and again in Options. */
public class SoundTest {

    @Test
    public void onPlaysTheMenuMusicAndOffStopsIt() throws Exception {
        // Starting with no arguments passes no JAD properties.
        start();
        waitFor("the language list", () -> GameCanvas.state == GameCanvas.MENU && GameCanvas.subState == 3, 15000);
        choose("ENGLISH");
        waitFor("the sound question", () -> GameCanvas.subState == 4, 2000);
        choose("Yes");
        waitFor("the title", () -> GameCanvas.subState == 11, 2000);
        Player music = player();
        assertEquals("audio/midi", music.getContentType());
        assertEquals(Player.STARTED, music.getState());
        // STARTED alone doesn't show playback, so a growing media time shows the music really
        // plays.
        waitFor("the music to play", () -> music.getMediaTime() > 0, 2000);

        press(digit(5));
        choose("Options");
        choose("Sound");
        waitFor("the sound question", () -> GameCanvas.subState == 4, 2000);
        assertEquals(Arrays.asList("Yes", "No"), menu());
        choose("No");
        waitFor("the options", () -> GameCanvas.subState == 2, 2000);
        assertNull(player());
        // The reference kept from before shows that the old player was closed, not just dropped.
        assertEquals(Player.CLOSED, music.getState());
        press(SOFT_RIGHT);
        assertEquals("Back leaves the options", 0, GameCanvas.subState);
    }

    /**
     * The field is static, so get takes null instead of an instance.
     */
    private static Player player() throws Exception {
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(null);
    }
}
