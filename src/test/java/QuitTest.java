import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Job 13: Quit asks to confirm; no returns to the menu, yes ends the MIDlet and its game loop. */
public class QuitTest
{
    @Test
    public void quitAsksToConfirmAndYesEndsTheMidlet() throws Exception
    {
        GameDriver.startToMenu();
        GameDriver.choose(WholeGame.MI_QUIT);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        // Declining must leave the same MIDlet current.
        GameDriver.press(GameDriver.FN2); // no
        GameDriver.waitMode(GameDef.MODE_MAINMENU);
        assertSame(X.singleton, MIDletBridge.getCurrentMIDlet());

        GameDriver.choose(WholeGame.MI_QUIT);
        GameDriver.waitMode(GameDef.MODE_CONFIRMATION);
        // The loop thread is taken before confirming, so it can still be checked once the MIDlet
        // is gone.
        final Thread loop = X.canvas.mainThread;
        assertNotNull(loop);
        GameDriver.display().keyPressed(GameDriver.FN1); // yes (no release: the display goes with the MIDlet)
        // notifyDestroyed: MicroEmulator drops the MIDlet's context and goes back to its launcher
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(X.singleton) == null
                && MIDletBridge.getCurrentMIDlet() != X.singleton);
        // Ending the MIDlet is not enough; its game loop thread must stop too.
        GameDriver.waitFor("the game loop to end", () -> !loop.isAlive());
    }
}
