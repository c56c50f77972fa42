import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word wrapping and drawing of longer texts (hints, instructions, confirmations) in a system font.
 * preprocessText returns the lines (String) followed by two more elements:
 * the wrapped text itself and a String of flags, '1' for each line that ends a paragraph,
 * hence callers count the lines as size() - 2.
 */
public class CFont
{
    Font fntActiveFont;
    int iLineSpacing = 2;
    /** the most spaces addSpaces may add into one gap between words */
    int iMaxSpaces;
    boolean bCentering;

    void setFont( Font f )
    {
        fntActiveFont = f;
    }

    void reset()
    {
        bCentering = false;
    }

    /** breaks the text into lines not wider than width; a '\n' in the text starts a new line */
    Vector preprocessText( String text, int width )
    {
        Vector lines = new Vector();
        StringBuffer ends = new StringBuffer();
        int start = 0;
        while ( start <= text.length() )
        {
            int end = text.indexOf( '\n', start );
            if ( end < 0 ) end = text.length();
            String line = "";
            int p = start;
            while ( p < end )
            {
                int q = text.indexOf( ' ', p );
                if ( q < 0 || q > end ) q = end;
                String word = text.substring( p, q );
                p = q + 1;
                if ( word.length() == 0 ) continue;
                if ( line.length() == 0 )
                {
                    line = word;
                }
                else if ( fntActiveFont.stringWidth( line + " " + word ) <= width )
                {
                    line = line + " " + word;
                }
                else
                {
                    lines.addElement( line );
                    ends.append( '0' );
                    line = word;
                }
            }
            lines.addElement( line );
            ends.append( '1' );
            start = end + 1;
        }
        lines.addElement( text );
        lines.addElement( ends.toString() );
        return lines;
    }

    /** justifies the lines that do not end a paragraph by adding up to iMaxSpaces spaces into each gap */
    Vector addSpaces( Vector lines, int width )
    {
        int n = lines.size() - 2;
        String ends = (String) lines.elementAt( n + 1 );
        int sw = fntActiveFont.charWidth( ' ' );
        for ( int i = 0; i < n; i++ )
        {
            if ( ends.charAt( i ) == '1' ) continue;
            String s = (String) lines.elementAt( i );
            for ( int r = 0; r < iMaxSpaces; r++ )
            {
                int p = s.indexOf( ' ' );
                while ( p >= 0 && fntActiveFont.stringWidth( s ) + sw <= width )
                {
                    s = s.substring( 0, p ) + " " + s.substring( p );
                    p = s.indexOf( ' ', p + r + 2 );
                }
            }
            lines.setElementAt( s, i );
        }
        return lines;
    }

    /** draws the lines from startLine on, as many as fit into h, from x, y (top) within width w */
    void drawLineSeparatedText( Vector lines, int startLine, int x, int y, int w, int h, Graphics g )
    {
        g.setFont( fntActiveFont );
        int lh = fntActiveFont.getHeight() + iLineSpacing;
        int last = startLine + h / lh;
        if ( last > lines.size() - 2 ) last = lines.size() - 2;
        for ( int i = startLine; i < last; i++ )
        {
            String s = (String) lines.elementAt( i );
            int dx = bCentering ? ( w - fntActiveFont.stringWidth( s ) ) / 2 : 0;
            g.drawString( s, x + dx, y, Graphics.TOP | Graphics.LEFT );
            y += lh;
        }
    }
}
