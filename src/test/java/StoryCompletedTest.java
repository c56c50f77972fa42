import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: winning the last story level shows the ending with the trophies [30], the totals [31] and then the
 * story name entry [27], as the total makes the story table.
 */
public class StoryCompletedTest
{
    @Test
    public void lastLevelWonLeadsToTrophiesTotalsAndStoryNameEntry() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);

        // all levels but the last finished with a silver medal, two achievements unlocked
        Level level = WholeGame.level;
        // Indices 0 to 48 are the first 49 levels; index 49, the last, is left to play.
        for (int i = 0; i < 49; i++)
        {
            level.baLevelPlayed[i] = 1;
            level.iaLevelScore[i] = 500;
            level.iaLevelTime[i] = 60000;
            level.baLevelMedal[i] = 1;
        }
        level.baAchievements[GameDef.ACT_POP10] = 1;
        level.baAchievements[GameDef.ACT_BOUNCE2] = 1;
        // Locks are recomputed from the played levels, so the last flag and level open.
        level.updateLevelLocks();

        // the last flag, its last level
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, level.iSelectedFlag);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        // Left wraps round to the flag's last level in the same way.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(9, level.iSelectedLevel);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        // Flag 4, level 9 is level number 4 * 10 + 9 = 49.
        assertEquals(49, level.iLevelNum);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);

        // the zuma chain is gone: the game decides the win
        Perls perls = level.perls;
        // An empty chain with a count of 0 lets the game loop decide the win itself.
        for (int i = 0; i < perls.iaZumaPerls.length; i++)
            perls.iaZumaPerls[i] = GameDef.INT_NULL;
        perls.iZumaPerlsCount = 0;
        GameDriver.waitMode(GameDef.MODE_LEVEL_COMPLETED);
        assertTrue(level.bStoryCompleted);
        // 49 * 500 = 24500 for the earlier levels, plus the last level's score and both trophies'
        // scores.
        int total = 49 * 500 + level.iaLevelScore[49]
            + level.getTrophyScore(GameDef.ACT_POP10) + level.getTrophyScore(GameDef.ACT_BOUNCE2);
        assertEquals(total, level.totalScore());

        // no map once the story is over; right soft: the trophies fly into the ending score
        GameDriver.press(GameDriver.FN1);
        // FN1 would open the map; after the wait the mode must still be the same.
        Thread.sleep(300);
        assertEquals(GameDef.MODE_LEVEL_COMPLETED, WholeGame.mode);
        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_STORY_COMPLETED1);
        // The trophies are in once every trophy radius has reached 0.
        GameDriver.waitFor("trophies in", () -> {
            for (int i = 0; i < X.canvas.iaRadiusTrophies.length; i++)
                if (X.canvas.iaRadiusTrophies[i] > 0)
                    return false;
            return true;
        });
        assertEquals(total, X.canvas.iEndingScore);

        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_STORY_COMPLETED2);
        assertTrue(X.canvas.vecStatsRight.contains("" + total));
        // 49 levels with medal 1 show as x49.
        assertTrue(X.canvas.vecStatsRight.contains("x49"));

        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_STORY_TOPSCORE);
        // The story total is posted to table 1, with the name entry waiting.
        assertEquals(1, WholeGame.scorePosting.activeTable);
        assertEquals(GameDef.MODE_GET_NAME, WholeGame.scorePosting.mode);
    }
}
