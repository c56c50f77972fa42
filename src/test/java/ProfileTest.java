import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: Profile shows the arcade and story stats the games left, browses the achievements and resets all stats. */
public class ProfileTest
{
    @Test
    public void profileShowsStatsAndAchievementsAndResetClearsThem() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_PROFILE);
        GameDriver.waitMode(GameDef.MODE_PROFILE);

        // what finishing story level 46 (the fifth flag) and two arcade games leave in Level
        Level level = WholeGame.level;
        // Index 45 is level 46, as the story arrays are counted from zero.
        level.iaLevelScore[45] = 900;
        // 65000 ms is expected back as 01:05 in the story stats.
        level.iaLevelTime[45] = 65000;
        level.iaLevelPerls[45] = 120;
        level.baLevelMedal[45] = 0;
        level.baLevelPlayed[45] = 1;
        level.baAchievements[3] = 1;
        level.lArcadeTotalBubbles = 321;
        // 125000 ms is expected back as 02:05 in the arcade stats.
        level.lArcadeTotalTime = 125000;
        level.iArcadePlayedTimes = 2;
        level.iArcadeTopScore = 4567;
        // back to the menu (the level saves its stats), then Profile again loads them
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        GameDriver.choose(WholeGame.MI_PROFILE);
        GameDriver.waitMode(GameDef.MODE_PROFILE);

        // Order: total bubbles, play time as mm:ss, games played, top score.
        assertEquals("[321, 02:05, 2, 4567]", stats(WholeGame.MIP_STAT_ARCADE));
        // Medal 0 on one level gives x1 in the first medal column; one level played out of the 50
        // story levels gives 2%.
        assertEquals("[120, 01:05, x1, x0, x0, 900, 2%]", stats(WholeGame.MIP_STAT_STORY));

        // the achievements browser: the first is locked, the fourth is unlocked and shows its text
        GameDriver.choose(WholeGame.MIP_ACHIEVEMENTS);
        GameDriver.waitMode(GameDef.MODE_ACHIEVEMENTS);
        assertTrue(GameDriver.drawnTexts().contains("Locked"));
        // From the first achievement, three moves right reach index 3, the one set unlocked above.
        for (int i = 0; i < 3; i++)
            GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, WholeGame.selectedMenuItem);
        String shown = GameDriver.drawnTexts();
        assertTrue(shown, shown.contains("Landslide"));
        assertFalse(shown.contains("Locked"));
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_PROFILE);

        GameDriver.choose(WholeGame.MIP_RESET);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        // FN1 confirms the reset, which returns to the main menu rather than to Profile.
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        GameDriver.choose(WholeGame.MI_PROFILE);
        GameDriver.waitMode(GameDef.MODE_PROFILE);
        assertEquals("[0, 00:00, 0, 0]", stats(WholeGame.MIP_STAT_ARCADE));
        assertEquals("[0, 00:00, x0, x0, x0, 0, 0%]", stats(WholeGame.MIP_STAT_STORY));
        // The reset clears unlocked achievements as well as the stats.
        assertEquals(0, WholeGame.level.baAchievements[3]);
    }

    /** Opens the profile item's stats screen, returns its right column and goes back to Profile. */
    private static String stats(int item) throws Exception
    {
        GameDriver.choose(item);
        GameDriver.waitMode(GameDef.MODE_STATS);
        // Read while the stats screen is up, before FN1 leaves it.
        String right = X.canvas.vecStatsRight.toString();
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_PROFILE);
        return right;
    }
}
