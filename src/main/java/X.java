import javax.microedition.lcdui.Display;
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
