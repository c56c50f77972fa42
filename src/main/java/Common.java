import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image loading, random numbers and the sine table.
 */
class Common
{
    static Class _class;

    private static final Random random = new Random();

    // sine of 0..90 degrees, fixed point with 8 fraction bits
    private static final int[] SIN_TABLE = new int[91];

    static
    {
        for (int i = 0; i <= 90; i++)
            SIN_TABLE[i] = (int) (Math.sin(Math.toRadians(i)) * 256 + 0.5);
    }

    /** The image at the path, or null when it can't be loaded. */
    static Image createImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception ex)
        {
            Debug.trace("createImage " + path + ": " + ex);
            return null;
        }
    }

    /** A sprite whose frames are the image cut into cols x rows. */
    static Sprite createSprite(String path, int cols, int rows)
    {
        Image img = createImage(path);
        return new Sprite(img, img.getWidth() / cols, img.getHeight() / rows);
    }

    /** 0 to n-1; 0 when n is 0 (Perls.setPerlToSteal asks with no bubble to steal). */
    static int getRandomUInt(int n)
    {
        return n > 0 ? (random.nextInt() >>> 1) % n : 0;
    }

    /** -(n-1) to n-1. */
    static int getRandomInt(int n)
    {
        return random.nextInt() % n;
    }

    /** Sine of the angle in degrees, 256 = 1. */
    static int SIN(long angle)
    {
        int a = (int) (((angle % 360) + 360) % 360);
        if (a <= 90)
            return SIN_TABLE[a];
        if (a <= 180)
            return SIN_TABLE[180 - a];
        if (a <= 270)
            return -SIN_TABLE[a - 180];
        return -SIN_TABLE[360 - a];
    }

    /** Cosine of the angle in degrees, 256 = 1. */
    static int COS(long angle)
    {
        return SIN(angle + 90);
    }

    static void garbageCollect()
    {
        System.gc();
    }
}
