import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: a new arcade game; a shot pops a group, scores and raises the level; bubbles past the bottom end it. */
public class ArcadeTest
{
    @Test
    public void newArcadeGamePopsScoresLevelsUpAndEndsInNameEntry() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_ARCADE_MODE);
        GameDriver.waitMode(GameDef.MODE_ARCADE_READY1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("ready", () -> WholeGame.mode == GameDef.MODE_ARCADE_READY2);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_ARCADE_PLAYING);
        final Level level = X.canvas.level;
        assertTrue(level.bArcadeMode);

        // a straight-up shot of colour 1 lands under row 0's middle, next to cols 4..6 of colour 1
        waitShooterReady(level);
        level.iTimeToAction = 100000;
        // Every cell gets -1979, the value a popped cell is expected to hold afterwards. The row
        // needs at least 11 columns for the copy.
        fillBoard(level, -1979, -1979);
        System.arraycopy(new int[] {2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2}, 0, level.perls.iaPerls[0], 0, 11);
        // With one bubble left for the level, this shot is expected to raise iLevelNum to 1.
        level.iArcadePerlsLeft = 1;
        level.player.perlType = 1;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the group to pop", () -> level.player.iScore > 0);
        GameDriver.waitFor("the level to go up", () -> level.iLevelNum == 1);
        // The middle group popped; column 0, of colour 2, did not touch it and stays.
        assertEquals(-1979, level.perls.iaPerls[0][5]);
        assertEquals(2, level.perls.iaPerls[0][0]);

        // a full board: the next bubble has no room above the bottom line
        waitShooterReady(level);
        // A checkerboard of 2 and 3 with a shooter of 0 has nothing to match, so nothing pops.
        fillBoard(level, 2, 3);
        level.player.perlType = 0;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_ARCADE_OVER);
        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_ARCADE_TOPSCORE);
        assertEquals(0, WholeGame.scorePosting.mode);
    }

    private static void waitShooterReady(final Level level) throws Exception
    {
        GameDriver.waitFor("a bubble in the shooter", () -> level.player.perlType != -1979
                && level.player.perlSpd == 0 && level.player.playerMode == Player.PMODE_IDLE);
    }

    /**
     * Cells alternate by (r + c) parity: (0,0) gets even, (0,1) and (1,0) get odd.
     */
    private static void fillBoard(Level level, int even, int odd)
    {
        for (int r = 0; r < level.perls.iTotalLines; r++)
            for (int c = 0; c < level.perls.iPerlsInLine; c++)
                level.perls.iaPerls[r][c] = (r + c) % 2 == 0 ? even : odd;
    }
}
