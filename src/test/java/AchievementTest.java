import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: popping 10 bubbles at once in a story level unlocks that achievement and shows it [24]; left soft plays on. */
public class AchievementTest
{
    @Test
    public void poppingTenAtOnceShowsTheAchievementAndReturnsToPlay() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        GameDriver.press(GameDriver.FIRE);
        Level level = WholeGame.level;
        Player player = level.player;
        // Mode 20 is play; a perlType of 0..6 with speed 0 is a bubble resting in the shooter.
        GameDriver.waitFor("play with a bubble ready", () ->
            WholeGame.mode == 20 && player.perlType >= 0 && player.perlType < 7 && player.perlSpd == 0);

        // a top row of another colour holds a row of ten of the shooter's colour; the shot straight up joins them
        Perls perls = level.perls;
        int colour = player.perlType;
        for (int row = 0; row < perls.iTotalLines; row++)
            for (int col = 0; col < perls.iPerlsInLine; col++)
                perls.iaPerls[row][col] = row == 0 ? (colour + 1) % 3 : row == 1 && col < 10 ? colour : GameDef.INT_NULL;
        // Still locked before the shot, so the 1 asserted later can only come from this shot.
        assertEquals(0, level.baAchievements[GameDef.ACT_POP10]);
        GameDriver.press(GameDriver.FIRE);

        GameDriver.waitMode(GameDef.MODE_ACHIEVEMENT_UNLOCKED);
        assertEquals(GameDef.ACT_POP10, X.canvas.iAchievementIdx);
        assertEquals(1, level.baAchievements[GameDef.ACT_POP10]);

        // The left soft key closes the popup.
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitFor("play again", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);
        // the level goes on: the top row is still there
        assertEquals((colour + 1) % 3, perls.iaPerls[0][5]);
    }
}
