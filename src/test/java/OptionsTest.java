import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 11 (and issue 4): Options sets vibration, music and sounds; music off stops the music; the settings are kept. */
public class OptionsTest
{
    @Test
    public void optionsChangeTheSettingsAndKeepThem() throws Exception
    {
        GameDriver.startToMenu();    // music question answered no: music and sounds off
        Sounds sounds = WholeGame.sounds;
        GameDriver.choose(WholeGame.MI_OPTIONS);
        GameDriver.waitMode(GameDef.MODE_OPTIONS);

        // One FIRE press toggles vibration, and it ends off.
        GameDriver.press(GameDriver.FIRE);    // vibration
        assertFalse(WholeGame.vibraOn);
        GameDriver.press(GameDriver.DOWN);    // music: right raises
        // Music steps by 25, going off, 25, 50; LEFT goes back 50, 25, off.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(sounds.musicOn);
        assertEquals(50, sounds.musicVol);
        assertEquals(Sounds.MUSIC_MAINMENU, sounds.iMusic);    // the menu music is the one to play

        // as if the menu music played (no sound device here): left lowers it, then turns it off and stops it
        boolean[] closed = new boolean[1];
        // The proxy records close and returns null for every method, so only methods returning
        // void or an object may be called on it.
        Player playing = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> { if (method.getName().equals("close")) closed[0] = true; return null; });
        sounds.musicPlayer = playing;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(25, sounds.musicVol);
        // Lowering the volume keeps the same player.
        assertSame(playing, sounds.musicPlayer);
        GameDriver.press(GameDriver.LEFT);
        assertFalse(sounds.musicOn);
        // Turning music off closes the player and drops it.
        assertTrue(closed[0]);
        assertNull(sounds.musicPlayer);

        GameDriver.press(GameDriver.FIRE);    // fire raises too
        GameDriver.press(GameDriver.FIRE);
        assertEquals(50, sounds.musicVol);
        GameDriver.press(GameDriver.DOWN);    // sounds
        // Sounds from off with one FIRE press: 25.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(sounds.soundsOn);
        assertEquals(25, sounds.soundsVol);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);

        // the game starts again: fresh defaults, then what State kept
        WholeGame.vibraOn = true;
        WholeGame.sounds = new Sounds();
        State.defaultSettings();
        assertFalse(WholeGame.vibraOn);
        assertTrue(WholeGame.sounds.musicOn);
        assertEquals(50, WholeGame.sounds.musicVol);
        assertTrue(WholeGame.sounds.soundsOn);
        assertEquals(25, WholeGame.sounds.soundsVol);
    }
}
