/*
 * Plants a known board cell and score in a fresh arcade game and leaves through the in-game
 * options Menu, which saves it. It then continues from the main menu and checks that a new Level
 * carries the same board and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: "Menu" in the in-game options saves the arcade game; Arcade mode then continues it where it was. */
public class ArcadeSaveTest
{
    @Test
    public void menuSavesTheArcadeGameAndContinueRestoresItsBoardAndScore() throws Exception
    {
        GameDriver.startToMenu();
        final Level level = GameDriver.playNewArcadeGame();
        level.iTimeToAction = 100000;
        level.perls.iaPerls[5][3] = 2;
        level.player.iScore = 321;

        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        // The board is captured while the options screen is open, which is the state that Menu
        // then saves.
        String board = board(level);
        GameDriver.choose(1); // Menu (arcade: Restart, Menu, vibration, music, sounds)
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        assertTrue(State.canLoadGame("ARCADE"));

        GameDriver.choose(WholeGame.MI_ARCADE_MODE);
        GameDriver.waitMode(GameDef.MODE_ARCADE_NEW_CONT);
        GameDriver.press(GameDriver.FIRE); // Continue
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_ARCADE_PLAYING);
        // A different Level object shows that the continued game was rebuilt from the save, not
        // kept in memory.
        assertNotSame(level, X.canvas.level);
        assertEquals(board, board(X.canvas.level));
        assertEquals(321, X.canvas.level.player.iScore);
    }

    private static String board(Level level)
    {
        // One line per row with space-separated values, so the string compare covers every cell.
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < level.perls.iTotalLines; r++)
        {
            for (int c = 0; c < level.perls.iPerlsInLine; c++)
                sb.append(level.perls.iaPerls[r][c]).append(' ');
            sb.append('\n');
        }
        return sb.toString();
    }
}
