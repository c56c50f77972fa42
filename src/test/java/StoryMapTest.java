import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: Story mode opens the map [11]; left/right choose a flag, a locked flag does not open, fire shows the
 * flag's levels [12]; a locked level does not start, an open one shows its hint [14], ready [15] and play [20]
 * with the bubbles of its level file. A bird level plays on when only its top rows are left.
 */
public class StoryMapTest
{
    /**
     * One start serves all tests; each test ends at the main menu through toMainMenu.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        GameDriver.startToMenu();
    }

    @Test
    public void mapOpensFlagsAndLevelsAndStartsALevelFromItsFile() throws Exception
    {
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        Level level = WholeGame.level;

        // the second flag needs 10 finished levels
        while (level.iSelectedFlag != 0)
            GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, level.iSelectedFlag);
        GameDriver.press(GameDriver.FIRE);
        // With no level finished, fire on the second flag must leave the map showing.
        Thread.sleep(300);
        assertEquals(GameDef.MODE_LEVEL_SELECTION, WholeGame.mode);
        // From flag 1, two lefts reach 0 and then wrap to 4; one right wraps 4 back to 0.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, level.iSelectedFlag);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, level.iSelectedFlag);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        // the fourth level is locked until three are finished
        for (int i = 0; i < 3; i++)
            GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, level.iSelectedLevel);
        // A value of 1 in baLevelLock marks the level as locked.
        assertEquals(1, level.baLevelLock[3]);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(300);
        assertEquals(GameDef.MODE_LEVEL_DETAIL, WholeGame.mode);

        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, level.iSelectedLevel);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        // Zero-based: the third level of the first flag is level 2, loaded from /2.l.
        assertEquals(2, level.iLevelNum);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("ready", () -> WholeGame.mode == GameDef.MODE_LEVEL_READY2);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);

        // the board holds the level file /2.l: a byte per place, -1 empty
        InputStream in = StoryMapTest.class.getResourceAsStream("/2.l");
        int[][] board = level.perls.iaPerls;
        int bubbles = 0;
        for (int row = 0; row < level.perls.iTotalLines; row++)
        {
            for (int col = 0; col < level.perls.iPerlsInLine; col++)
            {
                // The byte cast turns the stored 0xFF into -1, the empty place.
                int b = (byte) in.read();
                assertEquals("row " + row + " col " + col, b == -1 ? GameDef.INT_NULL : b, board[row][col]);
                if (b != -1)
                    bubbles++;
            }
        }
        in.close();
        // iPerlsLeft must equal the number of non-empty places in the file.
        assertEquals(bubbles, level.perls.iPerlsLeft);
        toMainMenu();
    }

    @Test
    public void birdLevelPlaysOnWhenOnlyTheTopRowsAreLeft() throws Exception
    {
        // Level 35 is a bird level, as bBirdStealing confirms.
        Perls perls = playLevel(35);

        // only the two top rows are left when the bird comes for a bubble below them
        assertTrue(perls.bBirdStealing);
        // Rows from 2 down are emptied, leaving only rows 0 and 1.
        for (int row = 2; row < perls.iTotalLines; row++)
            for (int col = 0; col < perls.iPerlsInLine; col++)
                perls.iaPerls[row][col] = GameDef.INT_NULL;
        perls.iBirdRow = -1;
        // The timer starts 45 below iBirdSpeed; the wait ends when it reaches iBirdSpeed or falls
        // back below that window.
        perls.iBirdTimer = perls.iBirdSpeed - 45;
        GameDriver.waitFor("the bird's flight", () -> perls.iBirdTimer >= perls.iBirdSpeed || perls.iBirdTimer < perls.iBirdSpeed - 45);
        Thread.sleep(200);
        // A complete paint after the flight proves drawing ran on the emptied board without
        // leaving play.
        GameDriver.waitFor("a complete paint", () -> WholeGame.bPaintComplete);
        assertEquals(GameDef.MODE_LEVEL_PLAYING, WholeGame.mode);
        toMainMenu();
    }

    @Test
    public void stonesHoldTheBubblesOnThemAndABombBlastsAroundItself() throws Exception
    {
        Perls perls = playLevel(10);
        assertTrue(perls.bFloatingStones);
        // The board is edited while the in-game options are open; toMainMenu then skips its own
        // FN1.
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        int stone = 308;
        int line = perls.iPerlsInLine;

        // loose groups: a stone with a stone under it and a bubble beside it stays, two stones alone fall
        clear(perls);
        perls.iaPerls[4][2] = stone;
        perls.iaPerls[4][3] = 1;
        perls.iaPerls[5][2] = stone;
        perls.iaPerls[7][6] = stone;
        perls.iaPerls[8][6] = stone;
        // shakePerls drops every group not held, so the lone pair at 7,6 and 8,6 falls.
        perls.shakePerls();
        assertEquals(1, perls.iaPerls[4][3]);
        assertEquals(stone, perls.iaPerls[4][2]);
        assertEquals(GameDef.INT_NULL, perls.iaPerls[7][6]);

        // a bubble of colour 1 joins the top row of colour 1, a bomb at its far end: the blast is the bomb's
        clear(perls);
        for (int col = 0; col < line; col++)
            perls.iaPerls[0][col] = col == 0 ? 701 : 1;
        for (int row = 1; row <= 3; row++)
            perls.iaPerls[row][0] = perls.iaPerls[row][line - 2] = 2;
        perls.placePerl(1, line - 2, 0, line - 2, 1);
        // Stacked entries are row * iPerlsInLine + col + 1000, so 3 * line + 1 is row 3, column 1,
        // next to the bomb.
        assertTrue("near the bomb", Arrays.arrayContainsInt(perls.iaStackedPerls, 3 * line + 1000));
        assertFalse("near the shot", Arrays.arrayContainsInt(perls.iaStackedPerls, 3 * line + line - 2 + 1000));
        toMainMenu();
    }

    @Test
    public void aShotIntoTheZumaChainWhileItPopsIsInserted() throws Exception
    {
        Perls perls = playLevel(46);
        assertEquals(GameDef.LTYPE_ZUMA, perls.iLevelType);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);

        // a chain of 30, three of them still popping; a bubble of a colour not in it hits its top row
        java.util.Arrays.fill(perls.iaZumaPerls, GameDef.INT_NULL);
        // (i / 2) % 3 gives pairs: 0 0 1 1 2 2 0 0 1 1 ...
        for (int i = 0; i < 30; i++)
            perls.iaZumaPerls[i] = (i / 2) % 3;
        perls.iZumaEnd = 0;
        perls.iZumaPerlsCount = 30;
        Arrays.resetIntsArray(perls.iaStackedPerls);
        // Chain positions 20 to 22 are marked as popping, with the same +1000 offset.
        for (int i = 20; i < 23; i++)
            Arrays.addIntToArray(perls.iaStackedPerls, i + 1000);
        perls.iStackedPerlsCount = 3;
        // Column 5 of the top row; colour 5 below is not among the chain's colours 0 to 2.
        int x = perls.iInnerLeft + 5 * perls.iPerlWidth + perls.getDspX(1);
        // Coordinates are passed shifted left by 4, that is times 16.
        assertTrue(perls.testPerl(x << 4, perls.iTop << 4, 0, 0, 5));

        StringBuffer chain = new StringBuffer();
        for (int i = 0; i < perls.iaZumaPerls.length; i++)
            if (perls.iaZumaPerls[i] != GameDef.INT_NULL)
                chain.append(perls.iaZumaPerls[i]);
        // The shot goes in after "0011" at position 4, so the chain grows from 30 to 31 and keeps
        // all three popping bubbles.
        assertEquals("0011522001122001122001122001122", chain.toString());
        assertEquals(0, perls.iZumaEnd);
        toMainMenu();
    }

    /** From the main menu, Story mode: level n in play [20], the levels before it finished. */
    private static Perls playLevel(int n) throws Exception
    {
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        Level level = WholeGame.level;
        // Marking the levels before n as played and clearing n's lock lets level n start.
        for (int i = 0; i < n; i++)
            level.baLevelPlayed[i] = 1;
        level.baLevelLock[n] = 0;
        // Flag n / 10 and level n % 10; for example, 35 gives flag 3, level 5.
        while (level.iSelectedFlag != n / 10)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        while (level.iSelectedLevel != n % 10)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);
        return level.perls;
    }

    private static void clear(Perls perls)
    {
        for (int row = 0; row < perls.iTotalLines; row++)
            java.util.Arrays.fill(perls.iaPerls[row], GameDef.INT_NULL);
    }

    /** From play or its options, the in-game options' Menu, confirmed; a fresh story again for the other tests. */
    private static void toMainMenu() throws Exception
    {
        // Played levels are cleared so later tests start with a fresh story, where the second flag
        // is locked.
        java.util.Arrays.fill(WholeGame.level.baLevelPlayed, (byte) 0);
        if (WholeGame.mode != GameDef.MODE_INGAME_OPTIONS)
            GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        // Item 2 of the in-game options is Menu.
        GameDriver.choose(2);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
    }
}
