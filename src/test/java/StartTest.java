import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows the logo and the music question, then the main menu. */
public class StartTest
{
    @Test
    public void startReachesTheMainMenuThroughLogoAndMusicQuestion() throws Exception
    {
        // Runs MicroEmulator headless with an in-memory record store, so no stats are kept between
        // runs.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "X"});
        GameDriver.waitFor("company logo", () -> WholeGame.mode == GameDef.MODE_COMPANY_LOGO);
        GameDriver.waitMode(GameDef.MODE_SOUND_SETUP);
        // FN1 answers yes to the music question, hence musicOn below.
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        assertEquals(true, WholeGame.sounds.musicOn);

        // menuItemsMain is private, so it is read by reflection.
        Field f = WholeGame.class.getDeclaredField("menuItemsMain");
        f.setAccessible(true);
        Vector items = (Vector) f.get(X.canvas);
        assertEquals("[Arcade mode, Story mode, Profile, About, Options, High score, Quit]", items.toString());

        // a paint that fails does not stop the later ones
        Display.getDisplay(X.singleton).callSerially(() -> X.canvas.paint(null));
        // The menu must still be drawn after the failed paint.
        String drawn = GameDriver.drawnTexts();
        assertTrue(drawn, drawn.contains("Story mode"));
    }
}
