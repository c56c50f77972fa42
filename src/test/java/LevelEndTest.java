import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: a story level won shows its stats [21], unlocks levels by Level.updateLevelLocks, and goes on to the
 * next level or the map; a failed level ends [22] only once its particles are gone, then offers map and restart.
 */
public class LevelEndTest
{
    /**
     * One MIDlet start serves both tests. Each test begins and ends at the main menu, and the
     * levels played stay recorded, so toMap must handle Continue [32].
     */
    @BeforeClass
    public static void start() throws Exception
    {
        GameDriver.startToMenu();
    }

    @Test
    public void wonLevelShowsStatsUnlocksAndGoesOnToTheNextLevelOrTheMap() throws Exception
    {
        toMap();
        Level level = WholeGame.level;
        // level 0 fresh, levels 1, 2 and the whole fourth flag (30..39) finished, the fifth flag fresh
        level.baLevelPlayed[0] = 0;
        level.baLevelPlayed[1] = 1;
        level.baLevelPlayed[2] = 1;
        for (int i = 30; i < 40; i++)
            level.baLevelPlayed[i] = 1;
        // Level 3 is locked before the win.
        assertEquals(1, level.baLevelLock[3]);

        playLevel(0);
        shootToClear();
        GameDriver.waitMode(GameDef.MODE_LEVEL_COMPLETED);

        assertEquals(1, level.baLevelPlayed[0]);
        int medal = level.baLevelMedal[0];
        assertTrue("medal " + medal, medal >= 0 && medal <= 2);
        // The stored level score is the player's score plus 100 plus timeBonus(0), e.g. 340 + 100
        // + 60 = 500.
        assertEquals(level.player.iScore + 100 + level.timeBonus(0), level.iaLevelScore[0]);
        // The right column shows the medal as "#m" and its number, e.g. "#m2".
        assertTrue(X.canvas.vecStatsRight.contains("#m" + medal));
        assertTrue(X.canvas.vecStatsLeft.contains(X.texts.getHashedString("BONUS_FT")));
        assertTrue(X.canvas.vecStatsRight.contains("" + level.totalScore()));
        // three levels of the first flag finished: the next one opens
        assertEquals(0, level.baLevelLock[3]);
        assertEquals(1, level.baLevelLock[4]);
        // the finished fourth flag is all open, the fresh fifth flag only at its first two levels
        for (int i = 30; i < 40; i++)
            assertEquals("level " + i, 0, level.baLevelLock[i]);
        assertEquals(0, level.baLevelLock[40]);
        assertEquals(0, level.baLevelLock[41]);
        for (int i = 42; i < 50; i++)
            assertEquals("level " + i, 1, level.baLevelLock[i]);

        // right soft: the next level, failed at its last play; finished now, it is played twice and earns no first-time bonus
        level.baLevelPlayed[1] = 100;
        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        assertEquals(1, level.iLevelNum);
        GameDriver.press(GameDriver.FIRE);
        waitPlaying();
        shootToClear();
        GameDriver.waitMode(GameDef.MODE_LEVEL_COMPLETED);
        assertEquals(2, level.baLevelPlayed[1]);
        assertFalse(X.canvas.vecStatsLeft.contains(X.texts.getHashedString("BONUS_FT")));

        // left soft: the map
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
    }

    @Test
    public void failedLevelEndsAfterItsParticlesAndOffersRestartAndMap() throws Exception
    {
        toMap();
        Level level = WholeGame.level;

        playLevel(0);
        shootPastTheLine();
        GameDriver.waitMode(GameDef.MODE_LEVEL_FAILED);
        // A failed fresh level records 100.
        assertEquals(100, level.baLevelPlayed[0]);
        String drawn = GameDriver.drawnTexts();
        assertTrue(drawn, drawn.contains(X.texts.getHashedString("MAP")));
        assertTrue(drawn, drawn.contains(X.texts.getHashedString("RESTART")));

        // right soft: the same level again
        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        assertEquals(0, level.iLevelNum);
        // Restart sets the score back to 0.
        assertEquals(0, level.player.iScore);
        GameDriver.press(GameDriver.FIRE);
        waitPlaying();
        shootPastTheLine();
        GameDriver.waitMode(GameDef.MODE_LEVEL_FAILED);

        // left soft: the map
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
    }

    /** From the main menu, Story mode: the map [11], through Continue [32] once a level is finished. */
    private static void toMap() throws Exception
    {
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        // Story mode shows the map [11] or, once a level is finished, Continue [32].
        GameDriver.waitFor("map or continue", () -> WholeGame.mode == 11 || WholeGame.mode == 32);
        if (WholeGame.mode == 32)
        {
            // waitMode also waits for menuState 0 before the key is sent.
            GameDriver.waitMode(32);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
    }

    /** On the map with the first flag: opens level idx [12], its hint [14], ready [15] and play [20]. */
    private static void playLevel(int idx) throws Exception
    {
        // LEFT and RIGHT move the selection by one flag or one level per press.
        while (WholeGame.level.iSelectedFlag != 0)
            GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        while (WholeGame.level.iSelectedLevel != idx)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        GameDriver.press(GameDriver.FIRE);
        waitPlaying();
    }

    /** Waits for play [20] with a bubble ready in the shooter. */
    private static void waitPlaying() throws Exception
    {
        GameDriver.waitFor("play with a bubble ready", () -> {
            Player p = WholeGame.level.player;
            // A perlType of 0..6 with speed 0 is a bubble resting in the shooter.
            return WholeGame.mode == 20 && p.perlType >= 0 && p.perlType < 7 && p.perlSpd == 0;
        });
    }

    /** Leaves only a short row of the shooter's colour at the top and shoots straight up into it. */
    private static void shootToClear() throws Exception
    {
        Perls perls = WholeGame.level.perls;
        int colour = WholeGame.level.player.perlType;
        for (int row = 0; row < perls.iTotalLines; row++)
            for (int col = 0; col < perls.iPerlsInLine; col++)
                perls.iaPerls[row][col] = row == 0 && col >= 2 && col <= 8 ? colour : GameDef.INT_NULL;
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * Fills the board down to the bottom line with another colour and shoots into it: the bubble stops past
     * the line, the level fails and the board drops as particles; [22] must wait until they are gone.
     */
    private static void shootPastTheLine() throws Exception
    {
        Perls perls = WholeGame.level.perls;
        // Never the shooter's colour, so the shot cannot pop anything.
        int other = (WholeGame.level.player.perlType + 1) % 3;
        for (int row = 0; row < perls.iTotalLines; row++)
            for (int col = 0; col < perls.iPerlsInLine; col++)
                perls.iaPerls[row][col] = other;
        GameDriver.press(GameDriver.FIRE);
        boolean sawFailedWithParticles = false;
        long end = System.currentTimeMillis() + 20000;
        // Polls every 10 ms while play [20] lasts, up to 20 seconds, watching for bFailed with
        // particles still active.
        while (WholeGame.mode == 20 && System.currentTimeMillis() < end)
        {
            if (perls.bFailed && WholeGame.particles.activeParticles() > 0 && WholeGame.mode == 20)
                sawFailedWithParticles = true;
            Thread.sleep(10);
        }
        // The failure must be seen while play [20] still shows particles, and none may be left
        // once the mode changes.
        assertTrue("failed level still in play while its particles fly", sawFailedWithParticles);
        assertEquals("particles left when the level ends", 0, WholeGame.particles.activeParticles());
    }
}
