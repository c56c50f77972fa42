import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet X headless in this JVM and drives the live game with keys and the pointer.
 */
class GameDriver
{
    /**
     * FN1 is the left soft key and FN2 the right one, as the tests use them.
     */
    static final int FN1 = -6;
    static final int FN2 = -7;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;

    interface Condition
    {
        boolean holds();
    }

    /** Starts X and answers the music question with no: the main menu [3] is showing. */
    static void startToMenu() throws Exception
    {
        // With the system class loader, X's classes are the ones the tests use, so their reads of
        // WholeGame's static fields see the live game. Record stores are kept in memory.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "X"});
        // Mode 2 is the question that FN2 answers with no.
        waitMode(2);
        press(FN2);
        waitMode(3);
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        // A 20-second limit, polled every 20 ms; the message names the mode actually reached.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (mode " + WholeGame.mode + ")");
            Thread.sleep(20);
        }
    }

    static void waitMode(final int mode) throws Exception
    {
        // A mode counts only once menuState is 0 as well; the further 100 ms passes before the
        // next key.
        waitFor("mode " + mode, () -> WholeGame.mode == mode && X.canvas.menuState == 0);
        Thread.sleep(100);
    }

    /** The display's input: keys and the pointer reach X.canvas through MicroEmulator's event thread, never during a paint. */
    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(X.singleton).getDisplayAccess();
    }

    static void press(int key) throws Exception
    {
        // Each press and release takes 160 ms in all, well under the 700 ms pauses HighScoreTest
        // uses to end a multi-tap letter.
        display().keyPressed(key);
        Thread.sleep(80);
        display().keyReleased(key);
        Thread.sleep(80);
    }

    static void tap(int x, int y) throws Exception
    {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        Thread.sleep(80);
    }

    /** From the main menu, a new arcade game in play with a bubble in the shooter. */
    static Level playNewArcadeGame() throws Exception
    {
        choose(WholeGame.MI_ARCADE_MODE);
        waitMode(GameDef.MODE_ARCADE_READY1);
        press(FIRE);
        waitFor("play", () -> WholeGame.mode == GameDef.MODE_ARCADE_PLAYING);
        final Level level = X.canvas.level;
        // The shooter is ready once perlType differs from -1979 and the bubble is not moving.
        waitFor("a bubble in the shooter", () -> level.player.perlType != -1979 && level.player.perlSpd == 0);
        return level;
    }

    /** Moves the menu selection to the item and fires it. */
    static void choose(int item) throws Exception
    {
        // Each poll that finds another item selected presses DOWN once; an item never reached
        // fails after 20 seconds. Exceptions from press are dropped.
        waitFor("menu item " + item, () -> {
            if (WholeGame.selectedMenuItem == item)
                return true;
            try { press(DOWN); } catch (Exception ex) { }
            return false;
        });
        press(FIRE);
    }

    /** What one paint of the current screen draws: its texts and images, in order (painted on the event thread). */
    static Vector drawnOnce() throws Exception
    {
        final Vector drawn = new Vector();
        // Paints into a separate image of the game's size; the subclass records each string and
        // image before drawing it.
        J2SEMutableImage image = new J2SEMutableImage(GameDef._WIDTH, GameDef._HEIGHT);
        Graphics2D g2 = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        g2.setClip(0, 0, GameDef._WIDTH, GameDef._HEIGHT);
        final J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, image)
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                drawn.addElement(s);
                super.drawString(s, x, y, anchor);
            }

            public void drawImage(Image img, int x, int y, int anchor)
            {
                drawn.addElement(img);
                super.drawImage(img, x, y, anchor);
            }
        };
        final boolean[] done = new boolean[1];
        // callSerially runs the paint on the event thread, so no key is handled during it. The
        // flag sits in an array so the lambda can set it.
        Display.getDisplay(X.singleton).callSerially(() -> { X.canvas.paint(g); done[0] = true; });
        waitFor("a paint", () -> done[0]);
        return drawn;
    }

    /** The texts one paint of the current screen draws, a line each. */
    static String drawnTexts() throws Exception
    {
        StringBuffer texts = new StringBuffer();
        Vector drawn = drawnOnce();
        // Images are dropped, and every string ends with '\n', the form AboutTest's page() builds.
        for (int i = 0; i < drawn.size(); i++)
            if (drawn.elementAt(i) instanceof String)
                texts.append(drawn.elementAt(i)).append('\n');
        return texts.toString();
    }
}
