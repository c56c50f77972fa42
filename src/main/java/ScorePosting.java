/*
 * Keeps several high-score tables in memory, shows them one at a time, and takes a player name for
 * a new score through multi-tap keypad entry or an on-screen keyboard. Each table is a set of
 * parallel arrays indexed by table and slot, and each table is saved as one record in its own
 * record store. The shared field activeTable selects the table that loading, saving, insertion and
 * painting act on. The caller first calls prepareForGetNewName to add a score, then routes paint,
 * key and pointer events here. Pressing the first function key commits the name, saves the table
 * and returns to the table view.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScorePosting {

	public final String RMS_SCORE = "S";

	private Graphics scoreCanvas = null;
	public Font font = null;
	private Vector dlgStrings = null;
	
	private ScorePostingRendererInterface renderer = null;
	
	private StringBuffer name = new StringBuffer();
	private StringBuffer pass = new StringBuffer();

	/**
	 * Blink phase of the cursor, counted down on each name-entry paint; the cursor shows only
	 * while it is above zero.
	 */
	private int iBlink = 2;
	
	private boolean scrollDialog = false;
	private String chars = null;

	private String gameName = null;
	
	public int activeEdit = 0;
	public int activeTable = 0;

	private int activeCharIndex = 0;
	private int activeItem = 0;
	private int buttonBoxHeight = 0;
	private int charOffsetIndex = 0;
	private int countOfTables = 0;
	private int fnKeyLeft = 0;
	private int fnKeyRight = 0;
	public int editBoxHeight = 0;
	
	public int editNameTextY = 0;
	public int editNameTextX = 0;
	public int editNameColor = 0;
	public int editNameBoxY = 0;
	public int editNameBoxX = 0;
	public int editNameBoxWidth = 0;
	public int editNameMaxChar = 0; 

	public int editPassTextY = 0;
	public int editPassTextX = 0;
	public int editPassColor = 0;
	public int editPassBoxY = 0;
	public int editPassBoxX = 0;
	public int editPassBoxWidth = 0;
	public int editPassMaxChar = 0;
	
	public int mode = 0;

	public int screenWidth = 0;
	public int screenHeight = 0;

	private int scrollOffset = 0;
	public int scrollBarX = 0;
	public int scrollBarY = 0;
	public int scrollBarWidth = 0;
	public int scrollBarColor = 0xffffff;

	private int sizeScrollBox = 0;
	private int stringPos = 0;
	private int tableOffsetY = 5;

	private int tableX = 0;
	private int tableY = 0;

	private int tableWidth = 0;
	private int tableHeight = 0;

	static final int KEY_DELETE = 1;

	private int stringIdLeftKey = 0;

	/**
	 * Time of the last character-key press; a repeat of the same key within 500 ms cycles the last
	 * letter instead of appending a new one, and 0 forces the next key to append.
	 */
	private long lastKeyPressTime = 0; 

	/**
	 * Parallel per-slot columns indexed [table][slot]; slot 0 holds the highest score and the code
	 * treats slot 8 as the last slot.
	 */
	private int[][] tableId = null;
	/**
	 * Rank shown for each slot, or -1 for a slot that gets no number and may be drawn as dots.
	 */
	private int[][] tablePos = null;
	private boolean[][] tableIsLocal = null;
	private boolean[][] tableIsSent = null;
	private String[][] tableName = null;
	private String[][] tablePass = null;
	private int[][] tableScore = null;

	/**
	 * Name last committed in name entry; it pre-fills the next entry and is saved with every
	 * table, so the last table loaded decides its starting value.
	 */
	private String lastEditedName = "";

	public static boolean bDownloadFullVersion = false;

	/**
	 * Set by a pointer press on the on-screen keyboard's left or right arrow and passed to VKey on
	 * the next name-entry paint.
	 */
	boolean bLeft = false;
	boolean bRight = false;


	/**
	 * Set while painting the table to tell whether the active row is the dots row; it changes only
	 * when a dots row is drawn.
	 */
	boolean noSentButton = false;








	/**
	 * Counts entries in the active table that are flagged local, scanning all slots from 8 down to
	 * 0.
	 */
	private int getLocalCount(){

		int localCount = 0;
		for (int cnt = 8; cnt >= 0; cnt--) {
			if (tableIsLocal[activeTable][cnt]) {
				localCount++;
			}
		}

		return localCount;

	}


	/**
	 * A positive score qualifies if it beats the score in slot 8, or if fewer than
	 * TABLE_LOCAL_COUNT local entries are stored yet.
	 */
	public boolean isScoreForTable(int sc){
	
	return ((tableScore[activeTable][8] < sc  || getLocalCount() < GameDef.TABLE_LOCAL_COUNT) && sc > 0);
	
	}


	/**
	 * Fills every table with default entries, replaces them with stored data where a store exists,
	 * and then works out the name-entry layout from the font and the renderer's border sizes.
	 */
	public ScorePosting(String gameName, ScorePostingRendererInterface renderer,
							Font font, int leftFnKeyCode, int rightFnKeyCode,
							int countOfTables, int tableX, int tableY, int tableWidth, int tableHeight) {
		
        Debug.trace("ScorePosting - in");
		
		this.gameName = gameName;
		this.renderer = renderer; 
		this.font = font;
		this.mode = GameDef.MODE_SHOW_SCORES;
		this.countOfTables = countOfTables;
		
		this.tableX = tableX;
		this.tableY = tableY;
		this.tableWidth = tableWidth;
		this.tableHeight = tableHeight;
		
		this.stringIdLeftKey = GameDef.STRING_BACK;
		this.fnKeyLeft = leftFnKeyCode;
		this.fnKeyRight = rightFnKeyCode;
		
		this.chars = "";

		// Integer division runs first, so the size grows in steps of 5; a table width of 240 gives
		// 240/50 = 4, times 5 = 20.
		this.sizeScrollBox = tableWidth / 50 * 5;

		RMSId = new int[countOfTables];
		tableId = new int[countOfTables][GameDef.TABLE_COUNT];
		tablePos = new int[countOfTables][GameDef.TABLE_COUNT];
		tableIsLocal = new boolean[countOfTables][GameDef.TABLE_COUNT];
		tableIsSent = new boolean[countOfTables][GameDef.TABLE_COUNT];
		tableName = new String[countOfTables][GameDef.TABLE_COUNT];
		tablePass = new String[countOfTables][GameDef.TABLE_COUNT];
		tableScore = new int[countOfTables][GameDef.TABLE_COUNT];
		
		for(int j = 0; j < countOfTables; j++){
		
			RMSId[j] = -1;
			for (int i = 0; i < GameDef.TABLE_COUNT; i++) {
				tableId[j][i] = -1;
				tablePos[j][i] = (i + 1);
				tableName[j][i] = "ACME";
				tablePass[j][i] = "";
				// Defaults fall by 10 per slot and rise by 100 per table; table 0 runs from 190
				// down to 110, and table 1 runs from 290 down to 210.
				tableScore[j][i] = ((9-i)*10) + ((j + 1) * 100);
				tableIsLocal[j][i] = false;
				tableIsSent[j][i] = true;
			}
		}

		// loadRMS reads the store named by activeTable, so the loop steps activeTable through each
		// table and then resets it to 0.
		loadRMS(); 

		for(int j = 1; j < countOfTables; j++){
			activeTable = j;
			loadRMS();
		}

		activeTable = 0;

		this.screenWidth = GameDef._WIDTH;
		this.screenHeight = GameDef._HEIGHT;

		// Edit and button boxes are one font line tall, plus a border on each side.
		this.editBoxHeight = font.getHeight() + (renderer.getBorderEditSize() << 1);
		this.buttonBoxHeight = font.getHeight() + (renderer.getBorderButtonSize() << 1);

		this.setNameTextX(10);

		this.setNameTextY(0);

		this.setPassTextX(10);

		// The password label sits 3 pixels below the bottom of the name box.
		this.setPassTextY(editNameBoxY + (renderer.getBorderEditSize() << 1)
				+ font.getHeight() + 3);

		int endDialogPix = editPassBoxY + (renderer.getBorderEditSize() << 1)
				+ font.getHeight();

		// Example with font height 10, border 2 and screen height 320: the password box ends at
		// 51, which is below 306. The name label then moves down to 14 and the password label
		// moves from 27 to 55. If the dialog does not fit above the buttons, it is flagged for
		// scrolling instead.
		if (endDialogPix < (screenHeight - (buttonBoxHeight))) {
			int i = this.buttonBoxHeight;
			setNameTextY(i);
			setPassTextY(editPassTextY + (i * 2));
		} else {
			scrollDialog = true;
		}

		this.editNameColor = 0x12d31;
		this.editNameBoxWidth = screenWidth - 20;

		this.editPassColor = 0x12d31;
		this.editPassBoxWidth = screenWidth - 20;
	

		// The scroll bar sits between the two scroll boxes, with 2 pixels of margin on each side.
		this.scrollBarX = sizeScrollBox + 2;
		this.scrollBarY = editNameBoxY;
		this.scrollBarWidth = this.screenWidth - (this.sizeScrollBox << 1) - 4;

		VKey.initVkey(screenWidth, font);
		
		Debug.trace("ScorePosting - out");
	
	}


	/**
	 * When the score qualifies, this inserts an unsent local entry carrying the last committed
	 * name. insertScoreToTable moves activeItem onto the new slot, so that slot's name and
	 * password go into the edit buffers with the name field active.
	 */
	public void prepareForGetNewName(int sc) {
		
		if ( isScoreForTable(sc) ){

			setMode(GameDef.MODE_GET_NAME);
			insertScoreToTable(-1, lastEditedName, "", sc, true, false);
			setEditComponents( tableName[activeTable][activeItem], tablePass[activeTable][activeItem], GameDef.EDIT_NAME );
            stringIdLeftKey = GameDef.STRING_OK;
		
		}
		
		
	}


	public void repaintX(){}
	
	public void paint(Graphics g) {
		paintX(g);
	}


	public void paintX(Graphics g) {

		switch (mode) {
		case GameDef.MODE_GET_NAME:
		case GameDef.MODE_GET_NAME_PASS:

			// The phase cycles 1, 0, -1, -2, 2, so the cursor shows on two of every five paints.
			if (this.iBlink > -2) {
				this.iBlink--;
			} else {
				this.iBlink = 2;
			}

			renderer.paintScoreBackground(g, this);
			 
			String str;
			
			if (renderer.canPaintTable()) {
				
				g.setFont(font);
				paintEnterNameComponent(g, (activeEdit == GameDef.EDIT_NAME));

			}

			str = renderer.getString(GameDef.STRING_OK);
			// The right soft key reads Back while the active field is empty and Clear once it
			// holds characters.
			str = renderer.getString( (activeCharIndex == 0 ? GameDef.STRING_BACK : GameDef.STRING_CLEAR) );
			paintRightButton(g, str);
			paintLeftButton(g, renderer.getString(GameDef.STRING_OK));
            
			break;

		case GameDef.MODE_SHOW_SCORES:

			renderer.paintScoreBackground(g, this);

			if (renderer.canPaintTable()) {
				paintScoreTable(g);
			}

			// paintScoreTable leaves the clip limited to the table area, so it is widened again
			// before the soft-key label is drawn.
			g.setClip(0, 0, this.screenWidth, this.screenHeight);

			paintLeftButton(g, renderer.getString(stringIdLeftKey));

			break;
		}

	}


	/**
	 * Draws each slot of the active table as a bordered row with its rank, name and score. The
	 * rows are scrolled vertically so the selected row stays inside the table height.
	 */
	private void paintScoreTable(Graphics g) {

		int itemWidth = tableWidth;
		int itemHeight = (renderer.getBorderScoreItemSize() << 1)
				+ font.getHeight();

		// Names start to the right of a column wide enough for a three-digit rank, and the rank is
		// right-aligned 3 pixels before that column.
		int playerNamePosX = renderer.getBorderScoreItemSize()
				+ font.stringWidth("999") + 3;

		int y = 0;

		int translateY = 0;

		// scroll the table so the active item stays visible
		if ((itemHeight * (activeItem + 1)) > tableHeight) {
			// If the bottom of the selected row falls below the table, everything shifts up by the
			// overflow. With rows 20 high, a table 150 high and slot 8 selected, 180 minus 150
			// gives a shift of -30.
			translateY += (tableHeight - ((itemHeight * (activeItem + 1))));
		}

		g.translate(tableX, tableY + translateY);

		g.setFont(font);
		// The clip's top is offset against the shift, so in screen terms it stays on the table
		// rectangle.
		g.setClip(0, -translateY, tableWidth, tableHeight);

		boolean isDots = false;

		for (int i = 0; i < GameDef.TABLE_COUNT; i++) {

			y = (itemHeight * i);
			
			// The first slot before 8 whose next slot has no rank, or skips a rank, is drawn as a
			// single "..." row in place of its own entry. At most one such row is drawn.
			if (!isDots && i < 8
					&& (tablePos[activeTable][i + 1] == -1 || tablePos[activeTable][i + 1] > tablePos[activeTable][i] + 1)) {
				
				renderer.paintBorderScoreItem(g, 0, y, itemWidth, itemHeight, i, false, (i == activeItem), this);
				
				g.drawString("...", playerNamePosX, y + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.LEFT);
				
				isDots = true;

				noSentButton = (i == activeItem);


			} else {

				renderer.paintBorderScoreItem(g, 0, (itemHeight * i), itemWidth, itemHeight, i, tableIsLocal[activeTable][i], (i == activeItem), this);

				// Slots ranked -1 show their name and score but no number.
				if (tablePos[activeTable][i] != -1) {
					g.drawString(String.valueOf(tablePos[activeTable][i]), playerNamePosX - 3, y
							+ renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.RIGHT);
				}

				g.drawString(tableName[activeTable][i], playerNamePosX, y + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.LEFT);

				g.drawString(String.valueOf(tableScore[activeTable][i]), tableWidth - renderer.getBorderScoreItemSize() - 3, y
				 + renderer.getBorderScoreItemSize(), Graphics.TOP | Graphics.RIGHT);
				 
			}

		}

		// Undoes the translation; the clip is left as set.
		g.translate(-tableX, -tableY - translateY);

	}


	/**
	 * Draws each string held in dlgStrings as a centred line, starting at y and stepping down one
	 * font height per line.
	 */
	private void paintDlgText(Graphics g,

	int y) {

		g.setFont(font);

		for (int i = 0; i < dlgStrings.size(); i++) {

			g.drawString((String) dlgStrings.elementAt(i), screenWidth >> 1, y,
					Graphics.TOP | Graphics.HCENTER);

			y += font.getHeight();

		}
	}


	private void paintLeftButton(Graphics g, String s) {
		renderer.paintLeftButton(g, s, this);
	}


	private void paintRightButton(Graphics g, String s) {
		renderer.paintRightButton(g, s, this);
	}


	/**
	 * Draws the name label, its box and the typed text. When active and in the visible phase it
	 * adds a 2-pixel cursor, then draws the on-screen keyboard 50 pixels below the box.
	 */
	private void paintEnterNameComponent(Graphics g, boolean active) {

		g.setColor(editNameColor);

		g.drawString(renderer.getString(GameDef.STRING_ENTER_NAME), editNameTextX + renderer.getBorderEditSize(), editNameTextY, Graphics.TOP | Graphics.LEFT);

		renderer.paintBorderEdit(g, editNameBoxX, editNameBoxY, editNameBoxWidth, editBoxHeight, this);

		g.drawString(name.toString(), editNameBoxX + renderer.getBorderEditSize(), 
										editNameBoxY + renderer.getBorderEditSize(), Graphics.TOP | Graphics.LEFT);

		// blinking cursor
		if ( active && (iBlink > 0) ){

			// The cursor always goes after the whole text, because characters are only added or
			// removed at the end.
			int posX = editNameBoxX + renderer.getBorderEditSize() + font.stringWidth(name.toString()); 
			g.fillRect(posX, editNameBoxY + renderer.getBorderEditSize(), 2, font.getHeight());

		}

		VKey.setPosition(editNameBoxY + editBoxHeight + 50);
		VKey.updateKeyboard(bLeft, bRight);
		VKey.paint(g);

   
	}


	/**
	 * The box is placed one font height below its label, so moving the label moves the box too.
	 */
	public void setNameTextY(int y) {
		this.editNameTextY = y;
		this.editNameBoxY = editNameTextY + font.getHeight();
	}


	public void setNameTextX(int x) {
		this.editNameBoxX = x;
		this.editNameTextX = editNameBoxX;
	}


	public void setPassTextY(int y) {
		this.editPassTextY = y;
		this.editPassBoxY = editPassTextY + font.getHeight();
	}


	public void setPassTextX(int x) {
		this.editPassBoxX = x;
		this.editPassTextX = editPassBoxX;
	}


	/**
	 * Handles keys for both modes. In name entry, a digit key selects a letter group through
	 * setChar: a first press appends a letter, and a repeat within 500 ms replaces it with the
	 * group's next letter. Other keys edit, switch field, cancel or commit.
	 */
	protected void keyPressed(int keyCode) {

		boolean keyFn1 = WholeGame.IS_FN1(keyCode);
		boolean keyFn2 = WholeGame.IS_FN2(keyCode);
		
		int gameAction = GameDef.NO_KEY;
		
		// Function keys skip getGameAction and are only tested through keyFn1 and keyFn2.
		if ( !keyFn1 && !keyFn2 ){
		 gameAction = X.canvas.getGameAction(keyCode);
		}
		
		
		// Digit keys double as directions. In name entry setChar sees them first, so there they
		// type letters.
		boolean keyUp = (gameAction == Canvas.UP) || (keyCode == '2');
		boolean keyDown = (gameAction == Canvas.DOWN) || (keyCode == '8');
		boolean keyLeft = (gameAction == Canvas.LEFT) || (keyCode == '4');
		boolean keyRight = (gameAction == Canvas.RIGHT) || (keyCode == '6');
		boolean keyFire = (gameAction == Canvas.FIRE) || (keyCode == '5');

		switch (mode) {

		case GameDef.MODE_GET_NAME:
		case GameDef.MODE_GET_NAME_PASS:

System.out.println("a tu sme");

			
			System.out.println("a tu sme 2");
			
			// For any non-character key this also clears lastKeyPressTime, so control keys always
			// reach the branch below, even right after typing.
			boolean setCh = setChar(keyCode);

			// one button - multichars, so wait
			if (lastKeyPressTime + 500 < System.currentTimeMillis()) {

System.out.println("a tu sme 3");
System.out.println("setCh: " + setCh);

				// Example: '2' appends 'A', '2' again within 500 ms makes it 'B', and '3' then
				// changes the group, which resets the timer, so 'D' is appended.
				if (setCh) {
					setCharToComponent(activeEdit, true);
				} else {

System.out.println("a tu sme 4");

					// The second function key on an empty field leaves name entry without saving;
					// the inserted entry stays in memory with the name it was given.
					if (activeCharIndex == 0 && keyFn2) {
						setMode(GameDef.MODE_SHOW_SCORES);
						repaintX();
					} else
					if ( (activeCharIndex == 0 && keyLeft) || keyFn2 ) {
						// A left press on an empty field does nothing here, because removal needs
						// at least one character. The second function key deletes the last
						// character.
						removeCharFromComponent(activeEdit);
					} else if (keyDown) {
						// Down and Up move between the name and password fields only in the mode
						// that has both.
						if (mode == GameDef.MODE_GET_NAME_PASS && activeEdit == GameDef.EDIT_NAME) {
							setEditComponents(name.toString(),
							pass.toString(), GameDef.EDIT_PASS);
						}
					} else if (keyUp) {
						if (mode == GameDef.MODE_GET_NAME_PASS && activeEdit == GameDef.EDIT_PASS) {
							setEditComponents(name.toString(),
							pass.toString(), GameDef.EDIT_NAME);
						}
					} else if (keyFn1){
						
													
System.out.println("a tu sme 5");
						
						mode = GameDef.MODE_NONE;
											
						// Commits the typed name into the new slot and remembers it for the next
						// entry, then saves only the active table.
						tableName[activeTable][activeItem] = name.toString();
						lastEditedName = tableName[activeTable][activeItem];
						
						saveRMS();
						
						setMode(GameDef.MODE_SHOW_SCORES);
						repaintX();

					}
				}
			} else {
				// Within the repeat window the letter index wraps around the group; with "ABC2", a
				// fifth press is back on 'A'.
				charOffsetIndex++;
				if (charOffsetIndex == chars.length())
					charOffsetIndex = 0;
				setCharToComponent(activeEdit, false);
			}
			
			
			repaintX();
			
			// The timer restarts only after a character key, so a repeat is measured from the last
			// letter press.
			if (setCh)
				lastKeyPressTime = System.currentTimeMillis();
			
			break;

		case GameDef.MODE_SHOW_SCORES:
			// In table view, Up and Down move the selection within slots 0 to 8, and Left and
			// Right switch tables. The selected slot is kept when the table changes.
			if (keyFn1) {
				renderer.hideScorePosting();
			} 
			
			else 
				if (keyDown) {
				if (activeItem < 8) {
					activeItem++;
					repaintX();
				}
			} 
			
			else 
				if (keyUp) {
				if (activeItem > 0) {
					activeItem--;
					repaintX();
				}
			} 
			
			else 
				if (keyLeft) {
				if (activeTable > 0) {
					activeTable--;
					repaintX();
				}
			} 
			
			else 
				if (keyRight) {
				if (activeTable < countOfTables - 1) {
					activeTable++;
					repaintX();
				}
			}
		}
	}


	/**
	 * Loads fresh buffers, makes the given field active and puts the caret at the end of that
	 * field's text.
	 */
	private void setEditComponents(String n, String p, int edit) {
		this.name = new StringBuffer(n);
		this.pass = new StringBuffer(p);
		this.activeEdit = edit;
		this.charOffsetIndex = 0;
		if (activeEdit == GameDef.EDIT_NAME) {
			activeCharIndex = name.length();
		} else {
			activeCharIndex = pass.length();
		}
	}


	/**
	 * Maps digit keys to their letter groups. When the group differs from the previous one, it
	 * resets the timer and letter index so the next letter is appended rather than cycled.
	 */
	private boolean setChar(int keyCode) {
		
		boolean result = true;

		String oldChars = chars;

		switch (keyCode) {
		case '0':
			chars = "0";
			break;
		case '1':
			chars = "1";
			break;
		case '2':
			chars = "ABC2";
			break;
		case '3':
			chars = "DEF3";
			break;
		case '4':
			chars = "GHI4";
			break;
		case '5':
			chars = "JKL5";
			break;
		case '6':
			chars = "MNO6";
			break;
		case '7':
			chars = "PQRS7";
			break;
		case '8':
			chars = "TUV8";
			break;
		case '9':
			chars = "WXYZ9";
			break;

		// Non-character keys leave chars unchanged, so the group check below does not fire for
		// them.
		default:
			result = false;
			lastKeyPressTime = 0;
		}

		if (!oldChars.equals(chars)) {
			lastKeyPressTime = 0;
			charOffsetIndex = 0;
		}

		return result;
	}


	/**
	 * Appends while the caret is below MODE_EDIT_LENGTH; otherwise it overwrites the character
	 * before the caret. Overwriting needs at least one character, since an empty field would give
	 * index -1.
	 */
	private void setCharToComponent(int component, boolean append) {

		// At full length a new press replaces the last character instead of growing the field.
		if (append && activeCharIndex < GameDef.MODE_EDIT_LENGTH){
			activeCharIndex++;
			charOffsetIndex = 0;
		}
		else {
			append = false;
		}

		switch (component) {
		case GameDef.EDIT_NAME:
			// append
			if (append) {
				name.append(chars.charAt(charOffsetIndex));
			} else {
				name.setCharAt(activeCharIndex - 1, chars
						.charAt(charOffsetIndex));
			}
			break;
		case GameDef.EDIT_PASS:
			// append
			if (append) {
				pass.append(chars.charAt(charOffsetIndex));
			} else {
				pass.setCharAt(activeCharIndex - 1, chars
						.charAt(charOffsetIndex));
			}
			break;
		}
	}


	/**
	 * Deletes the character before the caret, which is always the last one, and does nothing on an
	 * empty field.
	 */
	private void removeCharFromComponent(int component) {

		switch (component) {

		case GameDef.EDIT_NAME:
			if (activeCharIndex > 0) {
				activeCharIndex--;
				name.deleteCharAt(activeCharIndex);
			}
			break;
		case GameDef.EDIT_PASS:

			if (activeCharIndex > 0) {
				activeCharIndex--;
				pass.deleteCharAt(activeCharIndex);
			}
			break;
		}
	}
	

	/**
	 * Out-of-range table numbers are ignored, and the current table stays selected.
	 */
	public void setActiveTable(int tbl){
	 if ( tbl >= 0 && tbl < countOfTables ){
	  activeTable = tbl;  
	 }
	}

	public int getActiveTable(){
	  return activeTable;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Only stores the new mode; no mode needs extra setup here.
	 */
	private void setMode(int newMode) {

		this.mode = newMode;
		switch (mode) {
		case GameDef.MODE_SHOW_SCORES:
			break;
		}

	}


	/**
	 * Word-wraps text into lines narrower than width, breaking at spaces or at newlines. Example
	 * with one pixel per character and width 8: "AAA BBB CCC" gives "AAA BBB" and "CCC".
	 */
	public final Vector separateText(char[] str, Font fnt, int width) {

		Vector result = new Vector();

		int len = str.length;
		int startIndex = 0;
		int lastOkIndex = 0;

		for (int i = 0; i < len; i++) {

			// At each space or newline, the text from the line start to here is measured. A space
			// that still fits is remembered as the latest break point.
			if (str[i] == ' ' || str[i] == '\n') {

				if (fnt.charsWidth(str, startIndex, (i - startIndex)) < width) {

					if (str[i] == '\n') {
						result.addElement(new String(str, startIndex, i
								- startIndex));
						startIndex = i + 1;
						lastOkIndex = startIndex;
					} else {
						lastOkIndex = i;
					}

				} else {
					// The text no longer fits, so the line ends at the last break point that fit.
					// A newline is then visited again so it can end the new line.
					result.addElement(new String(str, startIndex, lastOkIndex
							- startIndex));
					startIndex = lastOkIndex + 1;
					lastOkIndex = startIndex;

					if (str[i] == '\n') {
						i--;
					}
				}
			}
		}

		// The remaining text becomes one line if it fits; otherwise it is split at the last
		// remembered break point.
		if (startIndex < len) {

			if (fnt.charsWidth(str, startIndex, (str.length - startIndex)) < width) {
				result.addElement(new String(str, startIndex, len - startIndex));
			} else {
				result.addElement(new String(str, startIndex,
						lastOkIndex - startIndex));
				result.addElement(new String(str, lastOkIndex + 1,
						(str.length - lastOkIndex - 1)));
			}
		}

		return result;
	}


	/**
	 * Returns the slot in the active table holding the given id, or -1.
	 */
	private int checkItemById(int itemId) {

		for (int i = 0; i < GameDef.TABLE_COUNT; i++) {
			if (tableId[activeTable][i] == itemId) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Inserts a score into the active table, keeping slots ordered by falling score. Before the
	 * insert, it drops the lowest entry that is not local so local entries stay at the bottom.
	 * Afterwards it renumbers the ranks and selects the new slot.
	 */
	private void insertScoreToTable(int id, String user, String pass, int sc,
			boolean local, boolean sent) {

		// The slot is the first one whose score is strictly lower; with scores 190 down to 110, a
		// score of 155 lands in slot 4, and a tie goes below the existing entry.
		int pos = getPositionForScore(sc);

		int localCount = getLocalCount();

		// A local entry gets room only while local entries number fewer than TABLE_LOCAL_COUNT; an
		// entry that is not local also gets room at exactly that count.
		if ((local && localCount < GameDef.TABLE_LOCAL_COUNT) || (!local && localCount <= GameDef.TABLE_LOCAL_COUNT )) {

			int cnt = 8;

			// Finds the lowest slot not flagged local; the entries below it move up one slot,
			// which removes it.
			while (tableIsLocal[activeTable][cnt]) {
				cnt--;
			}

			for (int k = cnt; k < 8; k++) {
				tableId[activeTable][k] = tableId[activeTable][k + 1];
				tablePos[activeTable][k] = -1;
				tableName[activeTable][k] = tableName[activeTable][k + 1];
				tablePass[activeTable][k] = tablePass[activeTable][k + 1];
				tableScore[activeTable][k] = tableScore[activeTable][k + 1];
				tableIsLocal[activeTable][k] = tableIsLocal[activeTable][k + 1];
				tableIsSent[activeTable][k] = tableIsSent[activeTable][k + 1];

			}

			// Zeroing the last score frees that slot, so the position is worked out again.
			tableScore[activeTable][8] = 0;

			pos = getPositionForScore(sc);

		}

		if (pos != -1) {

			// Entries from the target slot down move one slot lower, and the entry in slot 8 is
			// dropped.
			for (int k = 7; k >= pos; k--) {
				tableId[activeTable][k + 1] = tableId[activeTable][k];
				tablePos[activeTable][k + 1] = tablePos[activeTable][k];
				tableName[activeTable][k + 1] = tableName[activeTable][k];
				tablePass[activeTable][k + 1] = tablePass[activeTable][k];
				tableScore[activeTable][k + 1] = tableScore[activeTable][k];
				tableIsLocal[activeTable][k + 1] = tableIsLocal[activeTable][k];
				tableIsSent[activeTable][k + 1] = tableIsSent[activeTable][k];

			}

			tableId[activeTable][pos] = id;
			tablePos[activeTable][pos] = pos + 1;
			tableName[activeTable][pos] = user;
			tablePass[activeTable][pos] = pass;
			tableScore[activeTable][pos] = sc;
			tableIsLocal[activeTable][pos] = local;
			tableIsSent[activeTable][pos] = sent;

			activeItem = pos;

			// Scanning up from slot 8, local entries in slots 6 to 8 that lie below every
			// non-local entry get rank -1; the rest get slot + 1. With slots 7 and 8 local and
			// slot 6 not local, ranks read 1 to 7 followed by -1, -1.
			boolean flg = false;
			for (int cnt = 8; cnt >= 0; cnt--) {
				if (cnt >= 6 && !flg && tableIsLocal[activeTable][cnt]) {
					tablePos[activeTable][cnt] = -1;
				} else {
					tablePos[activeTable][cnt] = cnt + 1;
				}
				if (!tableIsLocal[activeTable][cnt]) {
					flg = true;
				}
			}

		}

	}


	/**
	 * Table 0 uses the plain game name; other tables add their number counted from 1, so table 2
	 * adds "3".
	 */
	private String getGameName() {
		return gameName + (activeTable > 0 ? String.valueOf((activeTable + 1)) : "");
	}


	/**
	 * Returns the first slot whose score is strictly below s, or -1 when s beats none.
	 */
	private int getPositionForScore(int s) {

		for (int i = 0; i < GameDef.TABLE_COUNT; i++) {
			if (s > tableScore[activeTable][i]) {
				return i;
			}
		}

		return -1;
	}


	
	/**
	 * Splits on delim, keeping empty fields between adjacent delimiters but not after a trailing
	 * one: "a;b;;c;" gives a, b, empty and c.
	 */
	public Vector parse(String str, char delim) {

		Vector result = new Vector();
		char[] a = str.toCharArray();

		int lastIndex = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] == delim) {
				String s = new String(a, lastIndex, i - lastIndex);
				lastIndex = i + 1;
				result.addElement(s);
			}

		}

		if (lastIndex < a.length) {
			String s = new String(a, lastIndex, a.length - lastIndex);
			result.addElement(s);
		}

		return result;
	}


	/**
	 * Sends an HTTP GET and returns the response body as characters, or null if anything throws.
	 * The stream and connection are closed in every case.
	 */
	private String doComm(String url, boolean acceptAll) {

		HttpConnection c = null;
		InputStream is = null;
		StringBuffer result = new StringBuffer();

		try {

			c = (HttpConnection) Connector.open(url);

			if (c == null) {
				new Exception();
			}

			c.setRequestMethod(HttpConnection.GET);

			is = c.openInputStream();

			int ch;

			while ((ch = is.read()) != -1) {
				// Unless acceptAll is set, only the first 5 characters are kept, but the stream is
				// still read to its end.
				if (result.length() >= 5 && !acceptAll) {
					continue;
				}
				result.append((char) ch);
			}
			
			Thread.yield();

		} catch (Exception e) {
			return null;
		}

		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {

			}
		}

		return result.toString();
	}


	/**
	 * Record id of each table's stored record, or -1 while none is known; saveRMS adds a record
	 * for -1 and overwrites the record otherwise.
	 */
	private int RMSId[] = null;

	private final String HISCORE_STORE = "HS";

	/**
	 * Reads the active table from its own store: every slot's fields in the same order saveRMS
	 * writes them, then the last name. Any failure, such as a missing store or short data, writes
	 * the current in-memory table instead, which creates the store on first run.
	 */
	private void loadRMS() {

		RecordStore state = null;

		try {

			state = RecordStore.openRecordStore(HISCORE_STORE + activeTable, false);
			RecordEnumeration en = state.enumerateRecords(null, null, false);

			// Only the first record from the enumeration is used.
			RMSId[activeTable] = en.nextRecordId();

			byte[] record = state.getRecord(RMSId[activeTable]);
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));

			for (int i = 0; i < GameDef.TABLE_COUNT; i++) {
				tableId[activeTable][i] = data.readInt();
				tablePos[activeTable][i] = data.readInt();
				tableName[activeTable][i] = data.readUTF();
				tablePass[activeTable][i] = data.readUTF();
				tableScore[activeTable][i] = data.readInt();
				tableIsLocal[activeTable][i] = data.readBoolean();
				tableIsSent[activeTable][i] = data.readBoolean();

			}

			// The last name is shared by all tables, so each load overwrites it.
			lastEditedName = data.readUTF();

			state.closeRecordStore();

		}

		catch (Exception e) {
			saveRMS();
		}

		finally {

			try {
				// The store may already be closed or may never have opened; whatever the second
				// close throws is ignored.
				state.closeRecordStore();
			} catch (Throwable t) {}

		}
	}


	/**
	 * Serialises only the active table and the last name into one record of that table's store,
	 * creating the store if needed. Failures are ignored and leave the stored data as it was.
	 */
	public void saveRMS() {

		RecordStore state = null;

		try {
			state = RecordStore.openRecordStore(HISCORE_STORE + activeTable, true);

			ByteArrayOutputStream array = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(array);

			for (int i = 0; i < GameDef.TABLE_COUNT; i++) {
				data.writeInt(tableId[activeTable][i]);
				data.writeInt(tablePos[activeTable][i]);
				data.writeUTF(tableName[activeTable][i]);
				data.writeUTF(tablePass[activeTable][i]);
				data.writeInt(tableScore[activeTable][i]);
				data.writeBoolean(tableIsLocal[activeTable][i]);
				data.writeBoolean(tableIsSent[activeTable][i]);
			}

			data.writeUTF(lastEditedName);

			// The new record id is kept so later saves overwrite the same record.
			if (RMSId[activeTable] == -1) {
				RMSId[activeTable] = state.addRecord(array.toByteArray(), 0, array.toByteArray().length);
			} else {
				state.setRecord(RMSId[activeTable], array.toByteArray(), 0, array.toByteArray().length);
			}

			state.closeRecordStore();

		} catch (Exception e) {
		}

		finally {

			try {
				state.closeRecordStore();
			} catch (Throwable t) {}
		}
	}


	/**
	 * In name entry, a tap works the on-screen keyboard or picks the field under the pointer. In
	 * table view, screen zones stand in for the direction keys.
	 */
	protected void pointerPressed(int x, int y) {

			switch (mode) {

			case GameDef.MODE_GET_NAME:
			case GameDef.MODE_GET_NAME_PASS:
				// Arrow flags last only until the next press, so a held highlight is cleared by
				// any other tap.
				bLeft = bRight = false;
				{
					VKey.keyPressed();

					if (VKey.isVKeyLeft(x, y)) {
						bLeft = true;
						return;
					} else if (VKey.isVKeyRight(x, y)) {
						bRight = true;
						return;
					} else if (VKey.isVKeySelect(x, y)) {
						// The keyboard's selected string becomes the letter group, and its first
						// character is appended.
						chars = VKey.getString();
						charOffsetIndex = 0;
						setCharToComponent(activeEdit, true);
						return;
					} else

					if (x >= editNameBoxX && x < editNameBoxX + editNameBoxWidth) {

						// Both fields share the name box's X range, so only the tapped Y decides
						// which field becomes active.
						if (y >= editNameBoxY && y < editNameBoxY + editBoxHeight) {
							setEditComponents(name.toString(), pass.toString(), GameDef.EDIT_NAME);
						}

						if (y >= editPassBoxY && y < editPassBoxY + editBoxHeight) {
							setEditComponents(name.toString(), pass.toString(), GameDef.EDIT_PASS);
						}

					}
				}
				// the zones below scroll the table; here they would type keypad letters
				return;
			case GameDef.MODE_SHOW_SCORES:
				break;
			default:
				return;
			}

			// The screen splits into thirds. Example with height 300: y below 100 acts as Up, y
			// from 200 up to the menu bar acts as Down, and the middle band's outer thirds act as
			// Left and Right.
			int H3 = GameDef._HEIGHT/3;
			int buttonHeight = X.canvas.menuRectHeight;
			if (y < H3) { //up
				keyPressed('2');
			}
			if (y >= GameDef._HEIGHT - H3 && y < GameDef._HEIGHT - buttonHeight) { //down
				keyPressed('8');
			}
			if (y >= H3 && y < 2 * H3) {
				int W3 = GameDef._WIDTH/3;
				if (x < W3) { // left
					keyPressed('4');
				}
				if (x >= 2 * W3) { // right
					keyPressed('6');
				}
			}
	}


	/**
	 * Every release is passed to the on-screen keyboard, whatever the mode.
	 */
	protected void pointerReleased(int x, int y) {
		VKey.keyReleased();
	}

	
	
}
