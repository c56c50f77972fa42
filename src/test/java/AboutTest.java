import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 10 (and issue 3): About opens the instructions, a text Texts loads and CFont wraps into pages, and the credits. */
public class AboutTest
{
    @Test
    public void instructionsTurnPagesAndCreditsShow() throws Exception
    {
        GameDriver.startToMenu();
        choose(WholeGame.MI_INSTRUCTIONS);
        GameDriver.waitMode(GameDef.MODE_ABOUT);
        press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_INSTRUCTIONS);

        WholeGame game = X.canvas;
        Vector lines = game.hintLines;
        int perPage = game.hintLinesOnPage;
        assertTrue("the instructions span " + game.hintPages + " page(s)", game.hintPages >= 2);
        for (int i = 0; i < lines.size() - 2; i++)
            assertTrue((String) lines.elementAt(i), game.customFontClass.fntActiveFont.stringWidth((String) lines.elementAt(i)) <= game.hintWidth);

        assertTrue(drawnTexts().contains(page(lines, 0, perPage)));
        press(GameDriver.DOWN);
        assertEquals(1, game.hintPage);
        assertTrue(drawnTexts().contains(page(lines, perPage, perPage)));
        for (int i = 0; i < game.hintPages; i++)
            press(GameDriver.DOWN);
        assertEquals(game.hintPages - 1, game.hintPage);
        for (int i = 0; i < game.hintPages; i++)
            press(GameDriver.UP);
        assertEquals(0, game.hintPage);

        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_ABOUT);
        choose(1);
        GameDriver.waitMode(GameDef.MODE_CREDITS);
        assertTrue(drawnTexts().contains("Thank you for playing!"));
        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_ABOUT);
        press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
    }

    /** The lines a page starting at the line first shows, as drawnTexts lists them. */
    private static String page(Vector lines, int first, int perPage)
    {
        StringBuffer page = new StringBuffer("\n");
        for (int i = first; i < first + perPage && i < lines.size() - 2; i++)
            page.append(lines.elementAt(i)).append('\n');
        return page.toString();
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
