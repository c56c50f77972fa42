/*
 * Drives the running game from the main menu into the About screen and its instructions. It checks
 * the wrapped lines against the font and page width, turns pages with DOWN and UP, then opens the
 * credits and backs out with FN1 to the main menu. Each waitMode holds the test until WholeGame
 * has switched to that screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 10 (and issue 3): About opens the instructions, a text Texts loads and CFont wraps into pages, and the credits. */
public class AboutTest
{
    @Test
    public void instructionsTurnPagesAndCreditsShow() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_INSTRUCTIONS);
        GameDriver.waitMode(GameDef.MODE_ABOUT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_INSTRUCTIONS);

        WholeGame game = X.canvas;
        Vector lines = game.hintLines;
        int perPage = game.hintLinesOnPage;
        assertTrue("the instructions span " + game.hintPages + " page(s)", game.hintPages >= 2);
        // Only the first size() - 2 elements are lines, because preprocessText appends the whole
        // text and the paragraph-end flags after them.
        for (int i = 0; i < lines.size() - 2; i++)
            assertTrue((String) lines.elementAt(i), game.customFontClass.fntActiveFont.stringWidth((String) lines.elementAt(i)) <= game.hintWidth);

        assertTrue(GameDriver.drawnTexts().contains(page(lines, 0, perPage)));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.hintPage);
        assertTrue(GameDriver.drawnTexts().contains(page(lines, perPage, perPage)));
        // From page 1 this presses DOWN more times than there are pages left, so the page index
        // must stop at the last page rather than run past it.
        for (int i = 0; i < game.hintPages; i++)
            GameDriver.press(GameDriver.DOWN);
        assertEquals(game.hintPages - 1, game.hintPage);
        for (int i = 0; i < game.hintPages; i++)
            GameDriver.press(GameDriver.UP);
        assertEquals(0, game.hintPage);

        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_ABOUT);
        GameDriver.choose(1);
        GameDriver.waitMode(GameDef.MODE_CREDITS);
        assertTrue(GameDriver.drawnTexts().contains("Thank you for playing!"));
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_ABOUT);
        GameDriver.press(GameDriver.FN1);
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
}
