import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 9: Profile shows the arcade and story stats the games left, browses the achievements and resets all stats. */
public class ProfileTest
{
    @Test
    public void profileShowsStatsAndAchievementsAndResetClearsThem() throws Exception
    {
        GameDriver.startToMenu();
        choose(WholeGame.MI_PROFILE);
        GameDriver.waitMode(GameDef.MODE_PROFILE);

        // what finishing story level 46 (the fifth flag) and two arcade games leave in Level
        Level level = WholeGame.level;
        level.iaLevelScore[45] = 900;
        level.iaLevelTime[45] = 65000;
        level.iaLevelPerls[45] = 120;
        level.baLevelMedal[45] = 0;
        level.baLevelPlayed[45] = 1;
        level.baAchievements[3] = 1;
        level.lArcadeTotalBubbles = 321;
        level.lArcadeTotalTime = 125000;
        level.iArcadePlayedTimes = 2;
        level.iArcadeTopScore = 4567;
        // back to the menu (the level saves its stats), then Profile again loads them
        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        choose(WholeGame.MI_PROFILE);
        GameDriver.waitMode(GameDef.MODE_PROFILE);

        assertEquals("[321, 02:05, 2, 4567]", stats(WholeGame.MIP_STAT_ARCADE));
        assertEquals("[120, 01:05, x1, x0, x0, 900, 2%]", stats(WholeGame.MIP_STAT_STORY));

        // the achievements browser: the first is locked, the fourth is unlocked and shows its text
        choose(WholeGame.MIP_ACHIEVEMENTS);
        GameDriver.waitMode(GameDef.MODE_ACHIEVEMENTS);
        assertTrue(drawnTexts().contains("Locked"));
        for (int i = 0; i < 3; i++)
            press(GameDriver.RIGHT);
        assertEquals(3, WholeGame.selectedMenuItem);
        String shown = drawnTexts();
        assertTrue(shown, shown.contains("Landslide"));
        assertFalse(shown.contains("Locked"));
        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_PROFILE);

        choose(WholeGame.MIP_RESET);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        choose(WholeGame.MI_PROFILE);
        GameDriver.waitMode(GameDef.MODE_PROFILE);
        assertEquals("[0, 00:00, 0, 0]", stats(WholeGame.MIP_STAT_ARCADE));
        assertEquals("[0, 00:00, x0, x0, x0, 0, 0%]", stats(WholeGame.MIP_STAT_STORY));
        assertEquals(0, WholeGame.level.baAchievements[3]);
    }

    /** Opens the profile item's stats screen, returns its right column and goes back to Profile. */
    private static String stats(int item) throws Exception
    {
        choose(item);
        GameDriver.waitMode(GameDef.MODE_STATS);
        String right = X.canvas.vecStatsRight.toString();
        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_PROFILE);
        return right;
    }

    // keys and paints go through MicroEmulator's event thread, as a player's do, so they never overlap
    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(X.singleton).getDisplayAccess();
    }

    private static void press(int key) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(80);
        display().keyReleased(key);
        Thread.sleep(80);
    }

    private static void choose(int item) throws Exception
    {
        GameDriver.waitFor("menu item " + item, () -> {
            if (WholeGame.selectedMenuItem == item)
                return true;
            try { press(GameDriver.DOWN); } catch (Exception ex) { }
            return false;
        });
        press(GameDriver.FIRE);
    }

    /** The texts one paint of the current screen draws. */
    private static String drawnTexts() throws Exception
    {
        StringBuffer drawn = new StringBuffer();
        J2SEMutableImage image = new J2SEMutableImage(GameDef._WIDTH, GameDef._HEIGHT);
        Graphics2D g2 = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        g2.setClip(0, 0, GameDef._WIDTH, GameDef._HEIGHT);
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, image)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                drawn.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        boolean[] done = new boolean[1];
        Display.getDisplay(X.singleton).callSerially(() -> { X.canvas.paint(g); done[0] = true; });
        GameDriver.waitFor("a paint", () -> done[0]);
        return drawn.toString();
    }
}
