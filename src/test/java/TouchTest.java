import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 14: the pointer opens menu items; in play a drag aims, a tap near the shooter fires and a tap on the top bar pauses. */
public class TouchTest
{
    @Test
    public void pointerOpensMenusAimsFiresAndPauses() throws Exception
    {
        GameDriver.startToMenu();
        WholeGame game = X.canvas;
        int item = game.menuRectHeight + 1;
        int menuTop = (GameDef._HEIGHT - 7 * item) / 2;
        tap(GameDef._WIDTH / 2, menuTop + WholeGame.MI_ARCADE_MODE * item + item / 2);
        GameDriver.waitMode(GameDef.MODE_ARCADE_READY1);
        tap(GameDef._WIDTH / 2, GameDef._HEIGHT / 2);    // the hint
        GameDriver.waitFor("arcade play", () -> WholeGame.mode == GameDef.MODE_ARCADE_PLAYING);
        Player player = WholeGame.level.player;
        GameDriver.waitFor("a bubble to shoot", () -> player.perlType != -1979);
        assertTrue("the pause button is drawn", paintDraws(Resources.imgPause));

        // drag to the left of the aim: the aim turns left
        display().pointerPressed(240, 300);
        display().pointerDragged(150, 300);
        GameDriver.waitFor("the aim to turn left", () -> player.playerAngle < 80);
        display().pointerReleased(150, 300);

        tap(player.playerXPx, player.playerYPx + 10);
        GameDriver.waitFor("the bubble to fly", () -> player.perlSpd > 0);

        tap(GameDef._WIDTH / 2, Resources.iStatusHeight / 2);
        GameDriver.waitMode(GameDef.MODE_INGAME_OPTIONS);
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(X.singleton).getDisplayAccess();
    }

    // pointer events and paints go through MicroEmulator's event thread, as a player's do, so they never overlap
    private static void tap(int x, int y) throws Exception
    {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        Thread.sleep(80);
    }

    /** Whether one paint of the current screen draws the image. */
    private static boolean paintDraws(Image drawnImage) throws Exception
    {
        boolean[] drawn = new boolean[2];
        J2SEMutableImage image = new J2SEMutableImage(GameDef._WIDTH, GameDef._HEIGHT);
        Graphics2D g2 = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        g2.setClip(0, 0, GameDef._WIDTH, GameDef._HEIGHT);
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, image)
        {
            public void drawImage(Image img, int x, int y, int anchor)
            {
                drawn[0] |= img == drawnImage;
                super.drawImage(img, x, y, anchor);
            }
        };
        Display.getDisplay(X.singleton).callSerially(() -> { X.canvas.paint(g); drawn[1] = true; });
        GameDriver.waitFor("a paint", () -> drawn[1]);
        return drawn[0];
    }
}
