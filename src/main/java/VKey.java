/*
 * Implements a one-row scrolling letter picker. initVkey sizes the squares from the font and fills
 * a window of alphabet indices. updateKeyboard slides that window while an arrow is held, and
 * paint draws the arrows, the letters and a centred selector. getChar and getString read the
 * letter under the selector. All state is static and shared, so initVkey must run first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class VKey 
{
	static final int COLOR_FONT = 0, COLOR_SELECTOR = 0xFF0000, COLOR_ARROWS = 0;
	
	static char [] chars = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R',
	'S','T','U','V','W','X','Y','Z'};
		
	/**
	 * Indices into chars, one per drawn slot; every shift moves all of them together, wrapping
	 * between 25 and 0.
	 */
	static int [] chAlphabet;
	static int iNbOfChars;
	private static int iPosY = 0, iPosX = 0, iKeyboardX = 0, iKeyboardY = 0, SqrPosY, SqrW = 30, SqrH = 30, 
	iPosXOffset = 0, iWidth; 
	static boolean keyReleased = false, allKeysReleased = false;
	public static StringBuffer sb = new StringBuffer();
	
	private static int iMiddleY = 0;
	
    public static void initVkey(int w, Font fnt)
    {
    	SqrW = fnt.getHeight() * 2;
    	SqrH = fnt.getHeight() * 2;
    	
    	iWidth = w;
    	// Example: width 240 and font height 15 give 30 px squares and 240/30+4 = 12 slots.
    	iNbOfChars = (w / SqrW) + 4;
    	chAlphabet = new int[iNbOfChars];
		int hlpW = (w >> 1) / SqrW;
		int charPosXoffset = SqrW - fnt.stringWidth("W");

		iPosXOffset = (Defines.WIDTH >> 1) - hlpW * SqrW;
		// Subtraction binds before the shift, so this is (SqrH - height)/2, the gap above the text
		// inside its square.
		SqrPosY = SqrH - fnt.getHeight() >> 1;
		iMiddleY = fnt.getHeight() >> 1;

		for(int i = 0; i < iNbOfChars; i++) { chAlphabet[i] = i; }
		
		iKeyboardX = (Defines.WIDTH - iWidth) >> 1;
		iKeyboardY = 0;
      }
    
    public static void setPosition(int y)
    {
    	iPosY = y;
    }
    
    /**
     * Slot i is drawn at (i - 1) * SqrW, so the letter under the selector sits one index before
     * the middle entry; with 12 slots, entry 6 gives 'F'.
     */
    public static char getChar()
    {
    	// The selected character is the one before the middle slot, wrapping around to 'Z'
    	int idx = chAlphabet[iNbOfChars >> 1] - 1 < 0 ? 25 : chAlphabet[iNbOfChars >> 1] - 1;
    	return  chars[idx];
    }
    
    public static String getString()
    {
	   	// Clearing the shared buffer first keeps the result to a single letter.
	   	sb.setLength(0);
    	int idx = chAlphabet[iNbOfChars >> 1] - 1 < 0 ? 25 : chAlphabet[iNbOfChars >> 1] - 1;
	   	return sb.append(chars[idx]).toString(); 	
    }
    
    public static void updateKeyboard(boolean bLeft, boolean bRight)
    {
    		// Set once a step completes after a release; scrolling stays blocked until keyPressed
    		// clears it.
    		if (allKeysReleased) {
    			return;
    		}
	    	// At 3 px per call, a 30 px square needs 10 calls before the 29 px threshold shifts
	    	// the alphabet.
	    	if(bLeft) iPosX += 3; 
	    	if(bRight) iPosX -= 3;
	    	
	    	// Once scrolled by a full square, shift the alphabet by one and reset the offset
	    	if (Math.abs(iPosX) >= SqrW - 1) {
	    		if (iPosX < 0) {
	    			for (int i = 0; i < iNbOfChars; i++) {
	    				// increment each entry
	    				chAlphabet[i] = chAlphabet[i] + 1 > 25 ? 0 : chAlphabet[i] + 1;
	    			}
	    		}
	    		if (iPosX > 0) {
	    			for (int i = 0; i < iNbOfChars; i++) {
	    				// decrement each entry
	    				chAlphabet[i] = chAlphabet[i] - 1 < 0 ? 25 : chAlphabet[i] - 1;
	    			}
	    		}
	    		iPosX = 0;
	    		// Stopping only here keeps the row aligned on whole squares after a release.
	    		if (keyReleased) {
	    			allKeysReleased = true;
	    		}
	    	}
    }
     
    public static void paint(Graphics g)
    {    	 	
        g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
        // Draw triangles left, right 
    	g.setColor(COLOR_ARROWS);
    	g.fillTriangle(
    			iKeyboardX, iPosY + iMiddleY,
    			iKeyboardX + 25, iPosY,
    			iKeyboardX + 25, iPosY + (iMiddleY << 1));
    	g.fillTriangle(
    			iKeyboardX + iWidth, iPosY + iMiddleY,
    			iKeyboardX + iWidth - 25, iPosY,
    			iKeyboardX + iWidth - 25, iPosY + (iMiddleY << 1));
    	
    	// Letters are clipped to the strip inside the arrows, hiding those scrolled past the ends.
    	g.setClip(iKeyboardX + 26, 0, iWidth - 52, Defines.HEIGHT);
        g.setColor(COLOR_FONT);
    	// Draw the characters between the arrows
        for(int i = 0; i < iNbOfChars; i++) {
        	g.drawString( chars[chAlphabet[i]] + "" , (i - 1) * SqrW + iPosX + iPosXOffset, iPosY, 0);
        }
                
        // Draw selector
    	g.setColor(COLOR_SELECTOR);
    	// Two rectangles one pixel apart make a two-pixel frame centred on the middle square.
    	g.drawRect(iKeyboardX + (iWidth >> 1) - (SqrW - 1 >> 1), iPosY - SqrPosY, SqrW - 1, SqrH - 1);
    	g.drawRect(iKeyboardX + (iWidth >> 1) - (SqrW + 1 >> 1), iPosY - SqrPosY - 1, SqrW + 1, SqrH + 1);
    }
    
    public static void keyReleased()
    {
    	keyReleased = true;
    }
    
    public static void keyPressed()
    {
    	keyReleased = false;
    	allKeysReleased = false;
    }
       
    public static int getPosKeyboard()
    {
    	return iPosY;
    }
    
    public static boolean isVKeyLeft(int x, int y)
    {
    	// Each end has a 50 px touch zone from 50 px above the row to the arrows' bottom;
    	// isVKeySelect takes the span between them.
    	return (y > iPosY - 50 && y < iPosY + (iMiddleY << 1) && x > iKeyboardX && x < iKeyboardX + 50);
    }
    
    public static boolean isVKeyRight(int x, int y)
    {
    	return (y > iPosY - 50 && y < iPosY + (iMiddleY << 1) && x > iKeyboardX + iWidth - 50 && x < iKeyboardX + iWidth);
    }
    
    public static boolean isVKeySelect(int x, int y)
    {
    	return (y > iPosY - 50 && y < iPosY + (iMiddleY << 1) && x < iKeyboardX + iWidth - 50 && x > iKeyboardX + 50);
    }

}
