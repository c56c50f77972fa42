import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the pointer opens menu items; in play a drag aims, a tap near the shooter fires and a tap on the top bar pauses. */
public class TouchTest
{
    @Test
    public void pointerOpensMenusAimsFiresAndPauses() throws Exception
    {
        GameDriver.startToMenu();
        WholeGame game = X.canvas;
        // Each menu row is menuRectHeight + 1 high, and the 7 rows are centred vertically.
        int item = game.menuRectHeight + 1;
        int menuTop = (GameDef._HEIGHT - 7 * item) / 2;
        // This taps the middle of the Arcade mode row.
        GameDriver.tap(GameDef._WIDTH / 2, menuTop + WholeGame.MI_ARCADE_MODE * item + item / 2);
        GameDriver.waitMode(GameDef.MODE_ARCADE_READY1);
        GameDriver.tap(GameDef._WIDTH / 2, GameDef._HEIGHT / 2);    // the hint
        GameDriver.waitFor("arcade play", () -> WholeGame.mode == GameDef.MODE_ARCADE_PLAYING);
        Player player = WholeGame.level.player;
        GameDriver.waitFor("a bubble to shoot", () -> player.perlType != -1979);
        assertTrue("the pause button is drawn", GameDriver.drawnOnce().contains(Resources.imgPause));

        // drag to the left of the aim: the aim turns left
        GameDriver.display().pointerPressed(240, 300);
        GameDriver.display().pointerDragged(150, 300);
        GameDriver.waitFor("the aim to turn left", () -> player.playerAngle < 80);
        GameDriver.display().pointerReleased(150, 300);

        // A tap 10 px below the shooter fires without aiming.
        GameDriver.tap(player.playerXPx, player.playerYPx + 10);
        GameDriver.waitFor("the bubble to fly", () -> player.perlSpd > 0);

        // A tap in the middle of the status bar hits the pause button.
        GameDriver.tap(GameDef._WIDTH / 2, Resources.iStatusHeight / 2);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
    }
}
