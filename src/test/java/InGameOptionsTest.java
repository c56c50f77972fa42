import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: in story play the left soft key opens the in-game options [9]; Restart and Map ask to confirm [23]
 * (no goes back to the options), Menu too; vibration toggles; the left soft key returns to play.
 */
public class InGameOptionsTest
{
    /**
     * Indexes in the story list of in-game options; the arcade list differs (Restart, Menu,
     * vibration, music, sounds).
     */
    private static final int RESTART = 0;
    private static final int MAP = 1;
    private static final int MENU = 2;
    private static final int VIBRATION = 3;

    @Test
    public void optionsRestartMapMenuAndBackToPlay() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_STORY_MODE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);
        playFirstLevel();
        Level level = WholeGame.level;

        // options and back to play, vibration toggled on the way
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        boolean vibra = WholeGame.vibraOn;
        // choose fires the item, so vibration flips at once.
        GameDriver.choose(VIBRATION);
        assertEquals(!vibra, WholeGame.vibraOn);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);

        // restart: no keeps the game, yes starts the level afresh
        level.player.iScore = 50;
        level.perls.iaPerls[0][0] = GameDef.INT_NULL;
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        GameDriver.choose(RESTART);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        // The right soft key answers no.
        GameDriver.press(GameDriver.FN2);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        assertEquals(50, level.player.iScore);
        GameDriver.choose(RESTART);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        // The left soft key answers yes.
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        assertEquals(0, level.iLevelNum);
        assertEquals(0, level.player.iScore);
        // The fresh board has 0 at its top-left again.
        assertEquals(0, level.perls.iaPerls[0][0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);

        // map, confirmed
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        GameDriver.choose(MAP);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_LEVEL_SELECTION);

        // menu, confirmed
        playFirstLevel();
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
        GameDriver.choose(MENU);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        GameDriver.press(GameDriver.FN1);
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
    }

    /** From the map: the first flag's first level, hint [14], play [20]. */
    private static void playFirstLevel() throws Exception
    {
        // From the map, fire opens the level detail, fire again the hint, and fire again play.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_DETAIL);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(GameDef.MODE_LEVEL_READY1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> WholeGame.mode == GameDef.MODE_LEVEL_PLAYING);
    }
}
