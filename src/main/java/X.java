import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the texts and the game canvas, and ends the game.
 */
public class X extends MIDlet
{
    static X singleton;
    static WholeGame canvas;
    static Texts texts;

    public X()
    {
        singleton = this;
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            texts = new Texts();
            canvas = new WholeGame();
            // MicroEmulator calls showNotify before it makes the canvas current, and WholeGame.showNotify
            // repaints at once: an empty form shown first gives that repaint a current screen
            Display.getDisplay(this).setCurrent(new Form(""));
            Display.getDisplay(this).setCurrent(canvas);
            canvas.init();
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static void quitApp()
    {
        singleton.destroyApp(true);
        singleton.notifyDestroyed();
    }
}
