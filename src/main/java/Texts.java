import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static part: the system font helpers used for menus, buttons and stats.
 * Instance part (X.texts): the texts of the game, loaded from /texts.txt.
 * There every line is KEY=text; a '|' in a text forces a line break.
 */
public class Texts
{
    static Font font;
    static int iFontHeight;
    /** order of the glyphs in the image strip drawn by drawNumbers */
    static String NUMBERS = "0123456789:O";

    private final Hashtable texts = new Hashtable();

    static void initFont()
    {
        setFontSize( GameDef.FONT_MENU );
    }

    static void setFontSize( int size )
    {
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, size );
        iFontHeight = font.getHeight();
    }

    /** n selects the horizontal padding: 0 = none, 1 = half a line height */
    static int pad( int n )
    {
        return n * iFontHeight / 2;
    }

    static int strWidth( String str, int n )
    {
        return font.stringWidth( str ) + 2 * pad( n );
    }

    // The strings are placed inside the current clip; y is the bottom of the text.
    static void drawCenterString( String str, int y, Graphics g, Canvas canvas, int n )
    {
        g.setFont( font );
        g.drawString( str, g.getClipX() + g.getClipWidth() / 2, y, Graphics.HCENTER | Graphics.BOTTOM );
    }

    static void drawLeftString( String str, int y, Graphics g, Canvas canvas, int n )
    {
        g.setFont( font );
        g.drawString( str, g.getClipX() + pad( n ), y, Graphics.LEFT | Graphics.BOTTOM );
    }

    static void drawRightString( String str, int y, Graphics g, Canvas canvas, int n )
    {
        g.setFont( font );
        g.drawString( str, g.getClipX() + g.getClipWidth() - pad( n ), y, Graphics.RIGHT | Graphics.BOTTOM );
    }

    /** x, y: top left corner; the strip holds one glyph per char of NUMBERS, 1 pixel is left between glyphs */
    static void drawNumbers( Graphics g, Image image, String str, int x, int y )
    {
        int w = image.getWidth() / NUMBERS.length();
        int h = image.getHeight();
        for ( int i = 0; i < str.length(); i++ )
        {
            int idx = NUMBERS.indexOf( str.charAt( i ) );
            if ( idx >= 0 )
            {
                g.drawRegion( image, idx * w, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
            }
            x += w + 1;
        }
    }

    Texts()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream( "/texts.txt" );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ( ( len = in.read( buf ) ) > 0 )
            {
                out.write( buf, 0, len );
            }
            in.close();
            String all = new String( out.toByteArray(), "UTF-8" );
            int start = 0;
            while ( start < all.length() )
            {
                int end = all.indexOf( '\n', start );
                if ( end < 0 ) end = all.length();
                String line = all.substring( start, end ).trim();
                int eq = line.indexOf( '=' );
                if ( eq > 0 )
                {
                    texts.put( line.substring( 0, eq ), line.substring( eq + 1 ).replace( '|', '\n' ) );
                }
                start = end + 1;
            }
        }
        catch ( Exception e )
        {
            Debug.trace( "Texts: " + e );
        }
    }

    String getHashedString( String key )
    {
        return (String) texts.get( key );
    }

    String getString( String key )
    {
        return (String) texts.get( key );
    }

    void loadTextFromRes( String key, StringBuffer sb )
    {
        sb.setLength( 0 );
        sb.append( (String) texts.get( key ) );
    }
}
