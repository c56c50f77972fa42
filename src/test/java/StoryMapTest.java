import static org.junit.Assert.assertEquals;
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
        Thread.sleep(300);
        assertEquals(GameDef.MODE_LEVEL_SELECTION, WholeGame.mode);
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
        assertEquals(1, level.baLevelLock[3]);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(300);
        assertEquals(GameDef.MODE_LEVEL_DETAIL, WholeGame.mode);

        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, level.iSelectedLevel);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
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
                int b = (byte) in.read();
                assertEquals("row " + row + " col " + col, b == -1 ? GameDef.INT_NULL : b, board[row][col]);
                if (b != -1)
                    bubbles++;
            }
        }
        in.close();
        assertEquals(bubbles, level.perls.iPerlsLeft);
        toMainMenu();
    }

    @Test
    public void birdLevelPlaysOnWhenOnlyTheTopRowsAreLeft() throws Exception
    {
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        Level level = WholeGame.level;
        for (int i = 0; i < 30; i++)
            level.baLevelPlayed[i] = 1;
        level.baLevelLock[35] = 0;
        while (level.iSelectedFlag != 3)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        while (level.iSelectedLevel != 5)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);

        // only the two top rows are left when the bird comes for a bubble below them
        Perls perls = level.perls;
        assertTrue(perls.bBirdStealing);
        for (int row = 2; row < perls.iTotalLines; row++)
            for (int col = 0; col < perls.iPerlsInLine; col++)
                perls.iaPerls[row][col] = GameDef.INT_NULL;
        perls.iBirdRow = -1;
        perls.iBirdTimer = perls.iBirdSpeed - 45;
        GameDriver.waitFor("the bird's flight", () -> perls.iBirdTimer >= perls.iBirdSpeed || perls.iBirdTimer < perls.iBirdSpeed - 45);
        Thread.sleep(200);
        GameDriver.waitFor("a complete paint", () -> WholeGame.bPaintComplete);
        assertEquals(GameDef.MODE_LEVEL_PLAYING, WholeGame.mode);
        // a fresh story again for the other test
        for (int i = 0; i < 30; i++)
            level.baLevelPlayed[i] = 0;
        toMainMenu();
    }

    /** From play, the in-game options' Menu, confirmed. */
    private static void toMainMenu() throws Exception
    {
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        GameDriver.choose(2);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
    }
}
