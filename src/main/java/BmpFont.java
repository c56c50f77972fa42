import javax.microedition.lcdui.Image;

/**
 * The bitmap font. The texts are drawn with the system font (GameDef.NOFONT),
 * so only the font's height is read.
 */
class BmpFont
{
    int iHeight;

    BmpFont(Image img, short[] chars, short[] xPos, byte[] widths, int spacing, boolean bShadow)
    {
        iHeight = img.getHeight();
    }
}
