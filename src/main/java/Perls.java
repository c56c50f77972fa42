/*
 * Runs the playfield of a bubble-shooting game: an offset hex grid of 10 rows by 11 perls for
 * classic, bird and anchor levels, a snaking single-file chain for Zuma levels, and free-falling
 * perls for dropdown levels. Each grid cell holds one int that packs a colour with bands of
 * hundreds for rocks, shells, switch, pointer, bomb and stop perls, and thousands for frozen
 * perls. init runs once and prepareLevel or prepareArcade fills a level; after that, each frame
 * the caller runs update and paint while testPerl checks the flying shot. A hit goes through
 * placePerl, which lists the matched cells in iaStackedPerls; paintClassicLevel pops them and pays
 * the score, after which update calls shakePerls to drop groups that no longer hang from the top.
 * Counters and flags are shared with the canvas and level objects reached through X.canvas and
 * WholeGame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * All board state lives in package-visible fields that the methods below read and write in place,
 * so most methods work through side effects rather than return values.
 */
class Perls {

	static final int MAX_PERLS = 10;
	/**
	 * Number of updates between two forward steps of the Zuma chain; getDspX also uses it as the
	 * span of the slide between steps, and initBirdStealing multiplies it for the bird's wait.
	 */
	static final int ZUMA_MOVE_TIME = 65;
	/**
	 * After a Zuma loss the countdown is reloaded with this instead, so the chain steps every
	 * second update: one update counts 1 down to 0 and the next one moves.
	 */
	static final int ZUMA_MOVE_TIME_FAST = 1;
	/**
	 * Length in updates of the bird's swoop: paint shows the bird once fewer than this many
	 * updates remain before iBirdTimer reaches iBirdSpeed.
	 */
	static final int BIRD_STEALING_TIME = 46;
	/**
	 * Midpoint of the swoop: at this many remaining updates the bird is at its lowest and the
	 * target cell is replaced.
	 */
	static final int BIRD_STEALING_TIME2 = 23;
	/**
	 * Vibration length passed to WholeGame.vibrate for each popped perl.
	 */
	static final int VIBRATION_TIME = 30;

    
	/**
	 * Sprite sizes and their halves, filled by reset once the perl sprite is loaded; they stay 0
	 * before that.
	 */
	int iPerlWidth      = 0;
	int iPerlWidth2     = 0;
	int iPerlHeight     = 0;
	int iPerlHeight2    = 0;
	/**
	 * iTopInit is the fixed board top used for the bottom line and the danger checks; iTop is
	 * where rows are drawn and hit-tested, and anchor levels measure the gap between the two.
	 */
	int iTopInit        = 0;
	int iTop            = 0;
	/**
	 * x of column 0 in odd rows; even rows are drawn and hit-tested half a perl further left,
	 * which gives the hex offset.
	 */
	int iInnerLeft      = 0;
	int iLeft           = 0;
	int iRight          = 0;
	
	/**
	 * Screen position of the last popped group, where activePerls puts the arcade clear-board
	 * score label.
	 */
	int iLastPerlXPos;
	int iLastPerlYPos;

	/**
	 * Board cells as [row][col]; GameDef.INT_NULL marks an empty cell. Values 0..6 are colours;
	 * 100..499 are rocks and shells whose hundreds digit is the hits left (see damageRock); the
	 * 500s, 600s, 700s and 800s are switch, pointer, bomb and stop perls that keep a colour in the
	 * units; (colour + 1) * 1000 plus a freeze factor 0..900 is a frozen perl. Dropdown levels
	 * reuse rows 0..3 as per-slot records.
	 */
	int[][]  iaPerls                = null;
	/**
	 * Set by init to 11 columns and 10 rows; every flat index in this class is row * iPerlsInLine
	 * + col, e.g. row 2, col 3 is 25.
	 */
	int      iPerlsInLine           = 0;
	int      iTotalLines            = 0;
	/**
	 * Flat indices of cells about to pop. placePerl and makeZumaPopping add 1000 to each entry,
	 * and the painters read entry / 500 as explosion frames left and entry % 500 as the index. On
	 * frozen levels it also serves as the visit list for unfrozePerls.
	 */
	int[]    iaStackedPerls         = null;
	/**
	 * Scratch list: the unvisited cells in shakePerls, one neighbour group at a time in
	 * markPerlsRainbow, and the extra blast of a popped bomb in placePerl.
	 */
	int[]    iaTestedPerls          = null;
	/**
	 * Flat indices removed by shakePerls, drawn by paintClassicLevel as they sink and then
	 * cleared.
	 */
	int[]    iaFallingPerls         = null;
	/**
	 * The connected group being collected by groupPerls during one pass of shakePerls.
	 */
	int[]    iaGroupedPerls         = null;
	/**
	 * Colours present when the level was filled; addPerlOnTop draws new perls from this set.
	 */
	int[]    iaPerlsOnStart         = null;
	/**
	 * Colours still on the board or chain, rebuilt by updatePerlsInGameArray; prepared shots and
	 * switch perls take their colours from here.
	 */
	int[]    iaPerlsInGame          = null;

	/**
	 * Colour perls on the board as counted by activePerls.
	 */
	int                     iActivePerlsCount;
	/**
	 * Entries in iaStackedPerls still waiting to pop; when popping brings it to zero, update may
	 * run shakePerls.
	 */
	int                     iStackedPerlsCount;
	/**
	 * Perls in the Zuma chain: raised for each inserted shot and lowered for each pop.
	 */
	int                     iZumaPerlsCount;

	/**
	 * Per-column pixel offset that getDspY applies upward, so a column pushed down by addPerlOnTop
	 * is drawn higher; paintClassicLevel counts it back to zero.
	 */
	int[]  iaColumnsShifts      = null;
	/**
	 * Pixels the falling perls have sunk, 0 to 15; at 15 they burst and the list is cleared.
	 */
	int    iFallOffs            = 0;

	boolean bUseWaves;
	boolean bBirdStealing;
	/**
	 * When set, a group resting on a non-colour cell below it (see isOnPlatform) does not fall.
	 */
	boolean bFloatingStones;
	/**
	 * Set when the board is close to its losing line; paint then flashes that line.
	 */
	boolean bDangerousState;

	/**
	 * Arcade games choose bonuses differently and pay a reward for a cleared board; load forces
	 * this flag on.
	 */
	boolean bArcadeMode;
	/**
	 * Set after a rock breaks or while a pop is pending; update runs shakePerls once no pops
	 * remain.
	 */
	boolean bShakePerlsNeeded;

	/**
	 * Cleared by testPerl at the start of each check and set again by the paths that finish a shot
	 * or a board change; iPreparedPerl is the next shot's type, a colour 0..6 or a bonus type.
	 */
	boolean bNextPerlReady;
	int     iPreparedPerl;

    /**
     * Prepared shots left before prepareNextPerl asks getBonusPerlType for a bonus; restarted by
     * setShotsBetweenBonuses.
     */
    int   iNextBonusInXShots;
	/**
	 * Cells still to add before one becomes a level bonus; -1 switches this countdown off.
	 */
	int   iNextBonus;
	/**
	 * Column last pushed by addPerlOnTop; an immediate repeat into the same column is ignored
	 * until another column is used or resetPerlAdd clears it.
	 */
	int   iLastAddedCol;
	/**
	 * Flat index of the bomb just shot, or INT_NULL; explodePerls compares other bombs in the
	 * blast against it for the chain-bomb achievement.
	 */
	int   iBombPerl;
	
	int iLevelNum;
	int iLevelType;

	/**
	 * On frozen levels every update freezes plain perls and adds iFreezeSpeed to each freeze
	 * factor.
	 */
	boolean bFrozenLevel;
	int   iFreezeSpeed;
	
	/**
	 * Start cell of the last unfrozePerls call; a fire shot at that same cell is ignored.
	 */
	int frozenRowLast, frozenColLast;
	
	/**
	 * Countdown to the next Zuma step, reloaded from ZUMA_MOVE_TIME.
	 */
	int    iZumaMoveTime = ZUMA_MOVE_TIME;
	int    iZumaMoveTimeBack = ZUMA_MOVE_TIME;
	/**
	 * Chain slot where the crab is drawn; movePerlsZuma moves it one slot on, and update pulls the
	 * tail back while that slot is empty.
	 */
	int    iZumaEnd;
	/**
	 * Zuma chain, slot 0 first, laid out on screen line by line as a snake; 99 slots for nine
	 * lines of 11.
	 */
	int[]  iaZumaPerls         = null;
	/**
	 * Slot where removeZumaHoles last closed a gap, or -1; once no gaps remain that slot is
	 * checked for a new match.
	 */
	int    iZumaLastMovedIdx;

	int iLastDspX;

	/**
	 * Size of the group being popped, kept for the score paid when its last perl pops.
	 */
	int  iPerlsToPop;
	
	/**
	 * Cells placed since the level started, whether loaded, generated or added later; bird
	 * stealing stops once iPerlsLeft falls under a third of it.
	 */
	int iPerlsOnStart;
	/**
	 * Colour perls and rock or shell cells on the grid, recounted by updatePerlsInGameArray.
	 */
	int iPerlsLeft;
	int iRocksInPlay;
	
	/**
	 * Each update takes 30 off iMultiplierTime; when it reaches zero the combo multiplier
	 * iMultiplierVal goes back to 0.
	 */
	int  iMultiplierTime;
	int  iMultiplierVal;

	
	/**
	 * Counts down by 30 per update; at zero a new dropdown perl spawns and the timer restarts at
	 * GameDef.TIME_DROPDOWN.
	 */
	int  iDropDownTimer;

	
	/**
	 * Bird timing: iBirdTimer counts updates up to iBirdSpeed. iBirdDirection is +1 or -1 for the
	 * way the bird level moves its columns; iBirdRow and iBirdCol are the stealing target, with
	 * iBirdRow -1 meaning none chosen yet.
	 */
	int  iBirdSpeed;
	int  iBirdTimer;
	int  iBirdDirection = 1;
	int  iBirdRow;
	int  iBirdCol;
	
	/**
	 * Bird sprite size with its quarter height and half width, cached by prepareLevel for drawing
	 * the bird level.
	 */
	int  iBirdHeight;
	int  iBirdHeight4;
	int  iBirdWidth;
	int  iBirdWidth2;
	
	/**
	 * Cell of the shot at its current position, plus the last empty cell it passed, which testPerl
	 * falls back to when the current cell is occupied.
	 */
	int iPlayerRow;
	int iPlayerCol;
	int iPlayerRowLast;
	int iPlayerColLast;
		
	
	/**
	 * Sticky loss flag set by several losing conditions; in this class only prepareLevel and
	 * prepareArcade clear it.
	 */
	boolean bFailed;
	/**
	 * When set, falling perls score nothing; the fall animation clears it when it ends.
	 */
	boolean bNoScoreForShakenPerls;

	
	/**
	 * Fixes the board at 11 by 10, allocates every buffer and empties the grid, then calls reset
	 * for the sizes. It must run before any other method, since all array fields start out null.
	 */
	void init() {

        Debug.trace("Perls.init() - in");

        iPerlsInLine = 11;
		iTotalLines = 10;
		iaColumnsShifts = new int[ iPerlsInLine ];

		iaStackedPerls = new int[ iPerlsInLine * iTotalLines ];
		iaTestedPerls = new int[ iPerlsInLine * iTotalLines ];
		iaFallingPerls = new int[ iPerlsInLine * iTotalLines ];
		iaGroupedPerls = new int[ iPerlsInLine * iTotalLines ];
		// The chain gets one line fewer than the board: 11 * 9 = 99 slots.
		iaZumaPerls = new int[ iPerlsInLine * ( iTotalLines - 1 )  ];
		// Seven slots, one per colour 0..6, matching the val < 7 tests used for plain colours.
		iaPerlsInGame = new int[ 7 ];
		iaPerlsOnStart = new int[ 7 ];

	    iaPerls = new int[ iTotalLines ][];
        for(int i = 0; i < iTotalLines; i++) {
            iaPerls[i] = new int[ iPerlsInLine ];
            for(int j = 0; j < iPerlsInLine; j++) {
                iaPerls[i][j] = GameDef.INT_NULL;
            }
        }
		
		reset();

		Debug.trace("Perls.init() - out");
		
		return;		
	}
	
	/**
	 * Recomputes the layout from the sprite sizes and clears every per-board buffer and flag
	 * without reallocating, so init must have run first.
	 */
	void reset() {

		// Until the sprite sheet is loaded the previous sizes, 0 at first, are kept.
		if( Resources.sprPerls != null ) {

			iPerlWidth      = Resources.sprPerlsWidth;
			iPerlWidth2     = iPerlWidth / 2;
			iPerlHeight     = Resources.sprPerls.getHeight();
			iPerlHeight2    = iPerlHeight / 2;
			iTopInit        = 50;
			iTop            = iTopInit;
			// Centres the 11 columns and then adds a quarter perl; e.g. a 240-pixel screen with
			// 16-pixel perls gives (240 - 176) / 2 + 4 = 36, so iLeft is 28 and iRight is 212.
			iInnerLeft      = ( Defines.WIDTH - iPerlsInLine * iPerlWidth ) / 2 + iPerlWidth2 / 2;
			iLeft           = iInnerLeft - iPerlWidth2;
			iRight          = iInnerLeft + iPerlsInLine * iPerlWidth;
			
		}

		for( int i = iaColumnsShifts.length - 1; i >= 0; i-- ) iaColumnsShifts[ i ] = 0;
		
		Arrays.resetIntsArray( iaStackedPerls );
		Arrays.resetIntsArray( iaTestedPerls );
		Arrays.resetIntsArray( iaFallingPerls );
		Arrays.resetIntsArray( iaGroupedPerls );
		Arrays.resetIntsArray( iaZumaPerls );
		
		resetPerls();
		
		bShakePerlsNeeded = false;
		bNoScoreForShakenPerls = false;
		
		iLastAddedCol = -1;
		iPerlsToPop = 0;
		iZumaLastMovedIdx = -1;
		
		return;		
	}
	
	/**
	 * Drops every buffer so its memory can be reclaimed; init must run again before the board is
	 * used.
	 */
	void destroy() {

	    iaColumnsShifts                = null;
		iaStackedPerls                = null;
		iaTestedPerls                = null;
		iaFallingPerls                = null;
		iaGroupedPerls                = null;
		iaZumaPerls                = null;
		iaPerlsInGame                = null;
		iaPerlsOnStart                = null;
	    for (int i = 0; i < iTotalLines; i++) {
            iaPerls[i] = null;
        }
        iaPerls                = null;
		
		Common.garbageCollect();
		
		return;		
	}
	
	/**
	 * Empties every cell but leaves counters and the other buffers as they are.
	 */
	void resetPerls() {

		for (int i = 0; i < iTotalLines; i++) {
			for (int j = 0; j < iPerlsInLine; j++) {
                iaPerls[i][j] = GameDef.INT_NULL;
            }
        }
		
		return;
	}
	
	/**
	 * Writes the board, counters and buffers in a fixed order that load reads back; any field
	 * added here must be read at the same position there. A write error is traced and the rest of
	 * the write is skipped.
	 */
	void save( DataOutputStream data ) {
		
		try {
			for (int i = 0; i < iTotalLines; i++) {
				for (int j = 0; j < iPerlsInLine; j++) {
                    data.writeInt(iaPerls[i][j]);
                }
            }

			data.writeInt(iActivePerlsCount);
			data.writeInt(iStackedPerlsCount);
			
			for( int j = 0; j < iPerlsInLine; j++ ) data.writeInt( iaColumnsShifts[ j ] );
			data.writeInt(iFallOffs);
			
			data.writeBoolean(bShakePerlsNeeded);
			data.writeBoolean(bNextPerlReady);
			data.writeInt(iPreparedPerl);
			data.writeInt(iNextBonusInXShots);
			data.writeInt(iNextBonus);
			data.writeInt(iLastAddedCol);
			data.writeInt(iBombPerl);
			data.writeInt(iLevelNum);
			data.writeInt(iPerlsToPop);
			data.writeInt(iPerlsOnStart);
			data.writeInt(iPerlsLeft);
			data.writeInt(iMultiplierTime);
			data.writeInt(iMultiplierVal);
			
			Arrays.saveIntArrayValues( iaStackedPerls, data );
			Arrays.saveIntArrayValues( iaTestedPerls, data );
			Arrays.saveIntArrayValues( iaFallingPerls, data );
			Arrays.saveIntArrayValues( iaGroupedPerls, data );
			Arrays.saveIntArrayValues( iaPerlsOnStart, data );
			Arrays.saveIntArrayValues( iaPerlsInGame, data );
			
		} catch( Throwable ex ) {
			Debug.trace( ex.toString() );
		}
			
		return;
	}
	
	/**
	 * Reads what save wrote, in the same order, into arrays that init must already have allocated;
	 * a read error leaves the remaining fields as they were.
	 */
	void load( DataInputStream data ) {

        // A restored game is always treated as an arcade game.
        bArcadeMode = true;

		try {
			for (int i = 0; i < iTotalLines; i++) {
				for (int j = 0; j < iPerlsInLine; j++) {
                    iaPerls[i][j] = data.readInt();
                }
            }
			
			iActivePerlsCount = data.readInt();
			iStackedPerlsCount = data.readInt();
			
			for( int j = 0; j < iPerlsInLine; j++ ) this.iaColumnsShifts[ j ] = data.readInt();
			iFallOffs = data.readInt();

			bShakePerlsNeeded = data.readBoolean();
			bNextPerlReady = data.readBoolean();
			iPreparedPerl = data.readInt();
			iNextBonusInXShots = data.readInt();
			iNextBonus = data.readInt();
			iLastAddedCol = data.readInt();
			iBombPerl = data.readInt();
			iLevelNum = data.readInt();
			iPerlsToPop = data.readInt();
			iPerlsOnStart = data.readInt();
			iPerlsLeft = data.readInt();
			iMultiplierTime = data.readInt();
			iMultiplierVal = data.readInt();
			
			Arrays.loadIntArrayValues( iaStackedPerls, data );
			Arrays.loadIntArrayValues( iaTestedPerls, data );
			Arrays.loadIntArrayValues( iaFallingPerls, data );
			Arrays.loadIntArrayValues( iaGroupedPerls, data );
			Arrays.loadIntArrayValues( iaPerlsOnStart, data );
			Arrays.loadIntArrayValues( iaPerlsInGame, data );	
            
		} catch( Throwable ex ) {
			Debug.trace( ex.toString() );
		}
		
		// The danger flag is not stored, so it is rebuilt from the loaded cells.
		updateDangerousState();
		
		return;
		
	}
	
	/**
	 * Counts cells whose value, decoded through getPerlVal, is below 7, so frozen and bonus perls
	 * count by their colour, and reacts when none are left. In arcade mode a cleared board that
	 * was not lost pays 100 points with a label, a sound and a happy octopus; in story mode it may
	 * award the clear-all achievement.
	 */
	int activePerls() {
			
		int cnt = 0;
		
		for (int i = 0; i < iTotalLines; i++) {
			for (int j = 0; j < iPerlsInLine; j++) {
				
				if( iaPerls[ i ][ j ] == GameDef.INT_NULL ) continue;
				
				int val = getPerlVal( i, j );
				
				if( val < 7 ) cnt++;
			}
		}
	
		if( bArcadeMode ) {
			if( cnt == 0 && !bFailed ) {
				X.canvas.createCongratLabel( 0, 0, Resources.sprLabelBrilliant );
				X.canvas.sounds.playSound( 2, GameDef.SND_HAPPY3, 10 );
				X.canvas.level.figState[ X.canvas.level.idx_octopus ] = GameDef.FSTATE_HAPPY;
				GameDef.figStateTimer[ X.canvas.level.idx_octopus ] = 100;
			
				WholeGame.level.player.incScore( 100 );
				X.canvas.createScoreLabel( iLastPerlXPos, iLastPerlYPos, 100 );
			}
		} else {
			if( cnt == 0 ) {
				// The achievement needs a level whose status item is bubbles, no loss, and a level
				// type other than dropdown.
				if( X.canvas.level.statItemToShow( iLevelNum ) == GameDef.SI_BUBBLES ) {
					if( !bFailed && 
							iLevelType != GameDef.LTYPE_DROPDOWN ) {
						X.canvas.level.testAchievement( GameDef.ACT_CLEARALL );
					}
				}				
			}
		}
		
		return cnt;
	}
	
	/**
	 * Number of cells before the next generated bonus: iPerlsInLine times one plus a draw, plus a
	 * draw below the line width; e.g. draws 1 and 4 give 11 * 2 + 4 = 26.
	 */
	int getNextBonus() {
		return iPerlsInLine * ( 1 + Common.getRandomUInt( 2 ) ) + Common.getRandomUInt( iPerlsInLine );
	}
	
	/**
	 * Turns colour val into a bonus perl by adding a band: 600 for pointer, 700 for bomb, 800 for
	 * stop, as placePerl reads them. Story levels each have their own mix and unlisted ones get a
	 * pointer; arcade gives a bomb when the first draw is a multiple of 3, else a stop when a
	 * second draw is a multiple of 5, else a pointer. E.g. colour 3 turned into a bomb is stored
	 * as 703.
	 */
	int getLevelBonus( int val ) {
    	
		Debug.trace( "getLevelBonus() - in" );
		
    	if( !bArcadeMode ) {

        	switch( iLevelNum ) {

        	case 5:
        	case 6:
        	case 7:
    			{
	        		// Remainder 0 gives a bomb, 1 a stop, and 2 breaks out to the pointer at the
	        		// end.
	        		int tmp = Common.getRandomUInt( 100 ) % 3;
	        		if( tmp == 0 ) {
	    				Debug.trace( "getLevelBonus() - out1" );
	        			return 700 + val;
	        		} else if( tmp == 1 ) {
	    				Debug.trace( "getLevelBonus() - out1" );
	        			return 800 + val;
	        		}
    			}
    			break;
        	case 8:
        	case 9:
	    		if( Common.getRandomUInt( 100 ) % 2 == 0 ) {
    				Debug.trace( "getLevelBonus() - out1" );
	    			return 700 + val;
	    		}
    			break;
        	case 10:
        	case 11:
        	case 12:
        	case 14:
		    	if( Common.getRandomUInt( 100 ) % 2 == 0 ) {
            		return 800 + val;
            	} else {
                	// A stop comes either from the first draw or, failing that, from half of the
                	// second draw.
                	return ( Common.getRandomUInt( 100 ) % 2 == 0 ? ( 600 + val ) : ( 800 + val ) );
            	}
        	case 38:
        	case 39:
        		return ( Common.getRandomUInt( 100 ) % 2 == 0 ? ( 600 + val ) : ( 800 + val ) );
        	case 44:
        	case 45:
        		return ( Common.getRandomUInt( 100 ) % 2 == 0 ? ( 600 + val ) : ( 800 + val ) );
        	}
			
    	} else {
    		
    		if( Common.getRandomUInt( 100 ) % 3 == 0 ) {
    			return 700 + val;
    		} else if( Common.getRandomUInt( 100 ) % 5 == 0 ) {
    			return 800 + val;
    		}
    		
    	}

		Debug.trace( "getLevelBonus() - out2" );
		
    	return 600 + val;
    	
    }
	
	/**
	 * Fills the grid from resource "/<level>.l", one byte per cell row by row, and counts each
	 * placed cell in iPerlsOnStart. Any exception, including a missing resource, is swallowed and
	 * leaves the cells read so far. The colours found are then copied to iaPerlsOnStart for later
	 * top-ups.
	 */
	void loadLevel(int level) {

        Debug.trace( "loadLevel() - in" );

        try {
			InputStream inStream = Common._class.getResourceAsStream( "/" + level + ".l" );
			DataInputStream dis = new DataInputStream( inStream );

			for (int row = 0; row < iTotalLines; row++) {
				
				for (int col = 0; col < iPerlsInLine; col++) {
					
					int dataChar = dis.readByte();
	
					// Bytes are signed, so every negative value except the empty marker -1 is
					// moved up by 255; e.g. -2 becomes 253.
					if( dataChar < -1 ) dataChar += 255;
					
					if( dataChar == -1 ) {
						iaPerls[ row ][ col ] = GameDef.INT_NULL;
					} else {
						
						iPerlsOnStart++;
						
						// Rocks take three hits and shells two: each hit in damageRock takes 100
						// off, and the cell clears once its value drops below 100.
						if( dataChar == GameDef.PTYPE_ROCK ) {
							iaPerls[ row ][ col ] = dataChar + 300;
						} else if( dataChar == GameDef.PTYPE_SHELL ) {
							iaPerls[ row ][ col ] = dataChar + 200;
						} else if( dataChar == GameDef.PTYPE_UNBREAKABLE ) {
							iaPerls[ row ][ col ] = dataChar;
						} else {
							// Other bytes keep their units digit as the colour and move the tens
							// digit to the hundreds band; e.g. 73 becomes 3 + 700 = 703, a bomb of
							// colour 3.
							iaPerls[ row ][ col ] = dataChar % 10 + ( dataChar / 10 ) * 100;
						}
					}
				}
			}

			dis.close(); dis = null;
			inStream.close(); inStream = null;
			
			System.gc();
			
		} catch( Exception e ) {
		}
		
		// Rebuild the colour set, then copy it as the level's start colours.
		updatePerlsInGameArray();

		Arrays.resetIntsArray( iaPerlsOnStart );
		Arrays.addIntsToArray( iaPerlsOnStart, iaPerlsInGame );

        Debug.trace( "loadLevel() - out" );

		return;
    }
	
	/**
	 * Fills the top rows with random colours and spaces bonuses across them with getNextBonus,
	 * counting each cell in iPerlsOnStart. Rows below are not touched, so the grid must already be
	 * empty, as reset and resetPerls leave it. If bonuses remain unused at the end, iNextBonus is
	 * armed so perls added later keep receiving them.
	 */
	void createRandomPerls( int rows, int colors, int bonuses ) {

        Debug.trace( "createRandomPerls() - in" );

		int nextBonus = getNextBonus();
		
		for( int i = 0; i < rows; i++ ) {
			
			for( int j = 0; j < iPerlsInLine; j++ ) {

				iPerlsOnStart++;
				
				iaPerls[ i ][ j ] = Common.getRandomUInt( colors );
				// A draw of 7 is stored as 507, a switch perl that changeSwitchPerls recolours
				// whenever a shot is prepared.
				if( iaPerls[ i ][ j ] == 7 ) iaPerls[ i ][ j ] = 500 + 7; 

				// A bonus is placed once the gap countdown has run out, and a new gap is drawn.
				if( bonuses > 0 ) {
					
					if( nextBonus > 0 ) {
						nextBonus--;
					} else {
						bonuses--;
						nextBonus = getNextBonus();
						
						iaPerls[ i ][ j ] = getLevelBonus( iaPerls[ i ][ j ] );
					}
				}
			}
		}
		
		if( bonuses > 0 ) {
			iNextBonus = getNextBonus();
		}

		updatePerlsInGameArray();
		
		Arrays.printIntArray( iaPerlsInGame );
		
		Arrays.resetIntsArray( iaPerlsOnStart );
		Arrays.addIntsToArray( iaPerlsOnStart, iaPerlsInGame );

		Arrays.printIntArray( iaPerlsOnStart );

		Debug.trace( "createRandomPerls() - out" );

		return;		
	}
	
	/**
	 * Resets per-level state, then fills the level chosen by number, setting its type and special
	 * rules; unlisted numbers only get a trace. It ends by setting the bonus interval, the danger
	 * flag and the first shot, which need the cells and the level type already in place.
	 */
	void prepareLevel( int iLevelNum ) {

        Debug.trace("Perls.prepareLevel() - in");

        this.iLevelNum = iLevelNum;
		
		iMultiplierVal = 0;
		iMultiplierTime = 0;
		
		bArcadeMode = false;
		bFailed = false;
		bUseWaves = false;
		bFloatingStones = false;
		bBirdStealing = false;
		
		bFrozenLevel = false;
		frozenRowLast = frozenColLast = -1;
		
		iNextBonus = -1;
		iPerlsOnStart = 0;
		iPerlsLeft = 0;
		
		switch( iLevelNum ) {
			
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			iLevelType = GameDef.LTYPE_CLASSIC;
			loadLevel( iLevelNum );
			break;
		
		case 10:
		case 11:
		case 12:
			iLevelType = GameDef.LTYPE_CLASSIC;
			loadLevel( iLevelNum );
			bFloatingStones = true;			
			break;
			
		case 13:
		case 14:
			iLevelType = GameDef.LTYPE_CLASSIC;
			break;
			
		case 15:
			iLevelType = GameDef.LTYPE_CLASSIC;
			createRandomPerls( 5, 3, 0 );
			// Random levels arm the in-game bonus countdown here: (2 + a draw) lines plus part of
			// a line, e.g. draws 0 and 5 give 2 * 11 + 5 = 27 cells.
			iNextBonus = ( 2 + Common.getRandomUInt( 2 ) ) * iPerlsInLine + Common.getRandomUInt( iPerlsInLine ); 
			break;

		case 16:
			iLevelType = GameDef.LTYPE_CLASSIC;
			createRandomPerls( 5, 5, 0 );
			iNextBonus = ( 2 + Common.getRandomUInt( 2 ) ) * iPerlsInLine + Common.getRandomUInt( iPerlsInLine ); 
			break;

		case 17:
		case 18:
		case 19:
			iLevelType = GameDef.LTYPE_CLASSIC;
			// The colour count grows with the level: 17 gives 6 colours, 18 gives 7 and 19 gives
			// 8.
			createRandomPerls( 5, iLevelNum - 11, 0 );
			iNextBonus = ( 1 + Common.getRandomUInt( 2 ) ) * iPerlsInLine + Common.getRandomUInt( iPerlsInLine );
			break;

		case 25:
		case 26:
		case 27:
		case 28:
			iLevelType = GameDef.LTYPE_CLASSIC;
			loadLevel( iLevelNum );
			break;

		// pearls fall down from the top
		case 29:
			iLevelType = GameDef.LTYPE_DROPDOWN;
			iDropDownTimer = GameDef.TIME_DROPDOWN;
			break;

		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			iFreezeSpeed = 3;
			
			bFrozenLevel = true;
			iLevelType = GameDef.LTYPE_CLASSIC;
			loadLevel( iLevelNum );
			break;

		case 35:
		case 36:
			iLevelType = GameDef.LTYPE_CLASSIC;
			loadLevel( iLevelNum );
			bBirdStealing = true;
			initBirdStealing();
			break;
			
		case 37:
		case 38:
		case 39:
			iLevelType = GameDef.LTYPE_BIRD;
			loadLevel( iLevelNum );
			initBirdStealing();
			// The fixed speed replaces the random one from initBirdStealing, and the bird starts
			// above column 5.
			iBirdSpeed = 70;
			iBirdCol = iPerlsInLine - 1;
			iBirdCol = 5;
			iBirdHeight = Resources.imgBird.getHeight();
			iBirdHeight4 = iBirdHeight / 4;
			iBirdWidth = Resources.imgBird.getWidth();
			iBirdWidth2 = iBirdWidth / 2;
			break;			
			
		// anchor levels
		case 40:
		case 41:
		case 42:
		case 43:
			iLevelType = GameDef.LTYPE_ANCHOR;
			loadLevel( iLevelNum );
			break;
			
		case 44:
			iLevelType = GameDef.LTYPE_CLASSIC;
			createRandomPerls( 6, 5, 5 );
			break;

		case 45:
			iLevelType = GameDef.LTYPE_CLASSIC;
			createRandomPerls( 6, 7, 5 );
			break;
			
		case 46:
		case 47:
		case 48:
		case 49:
			iLevelType = GameDef.LTYPE_ZUMA;

			// Builds a chain of 60 random colours; the colour count is the level number minus 43,
			// so 3 for level 46 up to 6 for level 49.
			iZumaEnd = 0;
			
			int iLastClr = -1;
			int iCnt = 0;
			int iPerls = 60;
			
			if( iLevelNum == 49 ) {
				iPerls = 60;
			}
			// no more than two equal colours in a row
			for( int i = 0; i < iPerls; i++ ) {
				iaZumaPerls[ i ] = Common.getRandomUInt( iLevelNum - 43 );
				
				if( iLastClr != iaZumaPerls[ i ] ) {
					iCnt = 0;
					iLastClr = iaZumaPerls[ i ];
				} else {
					// iCnt counts repeats after the first, so a third equal colour is redrawn
					// until it differs and the run restarts from it.
					if( ++iCnt > 1 ) {
						do {
							iaZumaPerls[ i ] = Common.getRandomUInt( iLevelNum - 43 );
						} while( iLastClr == iaZumaPerls[ i ] );
						iCnt = 0;
						iLastClr = iaZumaPerls[ i ];
					}
				}
				
			}
			
			// The chain is counted before the colour set is built from it.
			iZumaPerlsCount = iPerls;
			updatePerlsInGameArray();
			
			iLastDspX = -Defines.WIDTH;
			break;
		
		default:
			Debug.trace( "level "+ iLevelNum +" -> Perls.prepare() not defined" );
			break;
		}
		
		// These three steps need the cells and level type set above.
		setShotsBetweenBonuses();
		updateDangerousState();
		prepareNextPerl();
		
        Debug.trace("Perls.prepareLevel() - out");

		return;
    }
	
	/**
	 * Same setup as prepareLevel for arcade play: five random rows of four colours, with the bonus
	 * countdown armed as for level 15.
	 */
	void prepareArcade() {

        Debug.trace("Perls.prepareArcade() - in");
        iLevelNum = 0;
		
		iMultiplierVal = 0;
		iMultiplierTime = 0;
		
		bArcadeMode = true;
		bFailed = false;
		bUseWaves = false;
		bFloatingStones = false;
		bBirdStealing = false;
		
		bFrozenLevel = false;
		frozenRowLast = frozenColLast = -1;
		
		iNextBonus = -1;
		iPerlsOnStart = 0;
		iPerlsLeft = 0;

		iLevelType = GameDef.LTYPE_CLASSIC;
		createRandomPerls( 5, 4, 0 );
		iNextBonus = ( 2 + Common.getRandomUInt( 2 ) ) * iPerlsInLine + Common.getRandomUInt( iPerlsInLine ); 

		setShotsBetweenBonuses();
		updateDangerousState();
		prepareNextPerl();
		
        Debug.trace("Perls.prepareArcade() - out");
        
		return;
	}
	
	/**
	 * Restarts the bird's wait with a random multiple of ZUMA_MOVE_TIME, e.g. a draw of 1 gives (1
	 * + 2) * 65 = 195 updates, and clears the target so setPerlToSteal will choose a new one.
	 */
	void initBirdStealing() {

		iBirdTimer = 0;
		iBirdSpeed = ( Common.getRandomUInt( 4 ) + 2 ) * Perls.ZUMA_MOVE_TIME;
		iBirdRow = -1;
		
		return;
	}
	
	/**
	 * Chooses a random occupied cell from row 2 down as the bird's target, keeping the current
	 * target while iBirdRow is set. It counts the candidates, draws a number, then walks the cells
	 * in row order decrementing it and takes the cell where it reaches zero or less; if no cell is
	 * taken, the target stays at row -1.
	 */
	void setPerlToSteal() {

		if( iBirdRow != -1 ) return;
		
		iBirdCol = -1;
		
        int cnt = 0;
        
    	for( int row = 2; row < iTotalLines; row++ ) {

    		for( int col = 0; col < iPerlsInLine; col++ ) {
    			if( iaPerls[ row ][ col ] != GameDef.INT_NULL ) cnt++;
    		}
    	}
    	
    	int tmpIdx = Common.getRandomUInt( cnt );
    	
    	for( int row = 2; row < iTotalLines; row++ ) {

    		for( int col = 0; col < iPerlsInLine; col++ ) {
    			if( iaPerls[ row ][ col ] != GameDef.INT_NULL ) {
    				if( --tmpIdx <= 0 ) {
    					iBirdRow = row;
    					iBirdCol = col;
    					return;
    				}
    			}
    		}
    	}

		return;
	}
	
	/**
	 * Fixed pixel bottom of the board, independent of where rows are currently drawn.
	 */
	int getBottom() {
		return iTopInit + iTotalLines * iPerlHeight;
	}

	void resetPerlAdd() {
		iLastAddedCol = -1;
	}
	
	/**
	 * Pushes a new perl into the top of a column: it sets the column's slide offset, shifts the
	 * column down one row (flagging a loss if its bottom cell was occupied), then fills row 0 with
	 * a start colour or, when the bonus countdown runs out, a level bonus. Out-of-range columns
	 * and an immediate repeat of the previous column are ignored.
	 */
	void addPerlOnTop( int col ) {

		if( col < 0 ) return;
		if( col > iPerlsInLine - 1 ) return;
		if( iLastAddedCol == col ) return;
		
		iaColumnsShifts[ col ] = iPerlHeight2;
		
		shiftColDown( col );
		
		// Picks a random entry from the level's start colours.
		iaPerls[ 0 ][ col ] = Arrays.intInArray( iaPerlsOnStart, Common.getRandomUInt( Arrays.intsInArray( iaPerlsOnStart ) ) );
								
		// -1 means no bonuses are placed on this level.
		if( iNextBonus != -1 ) {
			
			if( iNextBonus > 0 ) {
				iNextBonus--;
			} else {
				iNextBonus = getNextBonus();
				
				iaPerls[ 0 ][ col ] = getLevelBonus( iaPerls[ 0 ][ col ] );
			}
		}
		Arrays.printIntArray( iaPerlsOnStart );
		iPerlsOnStart++;
		
		iLastAddedCol = col;
		
		X.canvas.particles.createBubbles( iInnerLeft  + col * iPerlWidth + iPerlWidth2, iTop );
			
		updateDangerousState();		
		return;
	}
	
	/**
	 * Reports whether a perl placed at row, col would touch one in the row above. A row past the
	 * bottom counts as a fit but marks the game lost, and row 0 returns false. Even rows sit half
	 * a perl left, so their upper neighbours are col and col - 1, while odd rows use col and col +
	 * 1.
	 */
	boolean canAddPerl( int row, int col ) {

		if( row > iTotalLines - 1 ) {
			bFailed = true;
			return true;
		}
		
		if( row > 0 ) {
			
			if( iaPerls[ row - 1 ][ col ] != GameDef.INT_NULL ) return true;
			
			if( row % 2 == 0 ) {
				if( col > 0 && iaPerls[ row - 1 ][ col - 1 ] != GameDef.INT_NULL ) return true;
			}
			else {
				if( col < iPerlsInLine - 2 && iaPerls[ row - 1 ][ col + 1 ] != GameDef.INT_NULL ) return true;
			}
		}
		
		return false;
	}

	/**
	 * Drops a perl of the given type into an empty cell; past the bottom it marks a loss instead,
	 * and an occupied cell is left alone. A shell gets 200 added so it takes two hits.
	 */
	void addPerl( int row, int col, int type ) {

		if( row > iTotalLines - 1 ) {
			bFailed = true;
			return;
		}
		
		if( iaPerls[ row ][ col ] != GameDef.INT_NULL ) return;
			
		if( type == GameDef.PTYPE_SHELL ) type += 200;
			
		iaPerls[ row ][ col ] = type;

		iPerlsOnStart++;
		
		X.canvas.particles.createBubbles( iInnerLeft  + col * iPerlWidth + iPerlWidth2, iTop + row * iPerlHeight + iPerlHeight2 );
		
		updateDangerousState();		

		return;
	}

	/**
	 * Index of the lowest row holding any perl, found by scanning from the bottom up, or -1 for an
	 * empty board.
	 */
	int getLastRowForAdd() {

		for( int i = iTotalLines - 1; i >= 0; i-- ) {
			for( int j = 0; j < iPerlsInLine; j++ ) {
				if( iaPerls[ i ][ j ] != GameDef.INT_NULL ) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the column of a random occupied cell in the row: cnt minus a draw selects which
	 * occupied cell to stop at, e.g. 4 occupied cells and a draw of 1 stop at the third. An empty
	 * row gives -1.
	 */
	int getColForAdd( int row ) {
		
		int cnt = getPerlsInRow( row );
		cnt -= Common.getRandomUInt( cnt );
	
		for( int i = 0; i < iPerlsInLine; i++ ) {
			if( iaPerls[ row ][ i ] != GameDef.INT_NULL ) {
				if( --cnt == 0 ) return i;
			}
		}
		
		return -1;
	}
	
	int getPerlsInRow( int row ) {
		
		int cnt = 0;
		
		for( int i = 0; i < iPerlsInLine; i++ ) {
			if( iaPerls[ row ][ i ] != GameDef.INT_NULL ) cnt++;    
		}
		
		return cnt;
	}
	
	int getPerlsInCol( int col ) {

		Debug.trace("getPerlsInCol() - in");

		int cnt = 0;
		
		for( int i = 0; i < iTotalLines; i++ ) {
			if( iaPerls[ i ][ col ] != GameDef.INT_NULL ) cnt++;    
		}
		
		Debug.trace("getPerlsInCol() - out "+cnt);
		
		return cnt;
	}

	/**
	 * Moves every cell of the column one row down; the bottom value is lost, so a loss is flagged
	 * first if it held a perl, and row 0 keeps its old value for the caller to overwrite. Pending
	 * pops follow their perls: an entry for row i - 1 in this column is rewritten for row i and
	 * keeps its explosion frames, e.g. 1025 (row 2, col 3) becomes 1036. Because rows are walked
	 * from the bottom up, a moved entry cannot match a later, higher row, so each entry moves
	 * once.
	 */
	void shiftColDown( int col ) {

		if( iaPerls[ iTotalLines - 1 ][ col ] != GameDef.INT_NULL ) {
			bFailed = true;
		}
		
		for( int i = iTotalLines - 1; i >= 1; i-- ) {
			iaPerls[ i ][ col ] = iaPerls[ i - 1 ][ col ];
			
			if( iStackedPerlsCount > 0 ) {
				for( int j = 0; j < iStackedPerlsCount; j++ ) {
	
					// % 1000 removes the frame part; indices stay below 500, so this works for
					// entries carrying either 1000 or 500.
					int val = iaStackedPerls[ j ] % 1000;
	
					int _col = val % iPerlsInLine;
					
					if( _col == col ) {
						
						int row = val / iPerlsInLine;
						
						if( row == (i - 1) ) {
							iaStackedPerls[ j ] -= val;
							iaStackedPerls[ j ] += ( row + 1 ) * iPerlsInLine + _col;
						}
					}
				}
			}
			
		}

		updateDangerousState();		

		return;
	}
	
	/**
	 * Moves every column one step left, losing column 0 and emptying the last one, and reports
	 * whether column 0 is empty afterwards; the bird level reverses direction when it is not.
	 */
	boolean shiftColsLeft() {

		Debug.trace("shiftColsLeft() - in");

		for( int i = 1; i < iPerlsInLine; i++ ) {
			for( int j = iTotalLines - 1; j >= 0; j-- ) {
				iaPerls[ j ][ i - 1 ] = iaPerls[ j ][ i ];
				iaPerls[ j ][ i ] = GameDef.INT_NULL;
			}
		}

		Debug.trace("shiftColsLeft() - out");

		return (getPerlsInCol( 0 ) == 0);
	}
	
	/**
	 * Mirror of shiftColsLeft: moves the columns one step right and reports whether the last
	 * column is empty.
	 */
	boolean shiftColsRight() {

		Debug.trace("shiftColsRight() - in");

		for( int i = iPerlsInLine - 2; i >= 0; i-- ) {
			for( int j = iTotalLines - 1; j >= 0; j-- ) {
				Debug.trace("" + i + " , " + j );
				iaPerls[ j ][ i + 1 ] = iaPerls[ j ][ i ];
				iaPerls[ j ][ i ] = GameDef.INT_NULL;
			}
		}
	
		Debug.trace("shiftColsRight() - out");

		return (getPerlsInCol( iPerlsInLine - 1 ) == 0);
	}
	
	/**
	 * Sets bDangerousState by level type; on Zuma and anchor levels it also sets bFailed, which
	 * stays set once true. Zuma is in danger once slot 87, the end of the next-to-last line, holds
	 * a perl, and lost once slot 98 does. Anchor levels measure from the bottom of the lowest
	 * occupied row, drawn from iTop, to the fixed bottom: e.g. bottom 210, iTop 90, lowest row 6
	 * and 16-pixel perls leave 210 - 202 = 8, dangerous because that is under two perl widths.
	 * Other types are in danger whenever row 8 holds a perl.
	 */
	void updateDangerousState() {

		if( iLevelType == GameDef.LTYPE_ZUMA ) {

			bDangerousState = iaZumaPerls[ iaZumaPerls.length - 1 - iPerlsInLine ] != GameDef.INT_NULL;
			bFailed = bFailed || iaZumaPerls[ iaZumaPerls.length - 1 ] != GameDef.INT_NULL;  
			
			return;
		} else if( iLevelType == GameDef.LTYPE_ANCHOR ) {

			int iLastRow = getLastRowForAdd();
			
			int iBottom = iTopInit + iPerlHeight * iTotalLines;
			int iActual = iTop + iPerlHeight * ( iLastRow + 1 );
			
			int iDH = iBottom - iActual;
			
			bDangerousState = iDH < Resources.sprPerlsWidth * 2;
			bFailed = bFailed || iDH <= 0;

			return;
		}
			
		for( int i = iPerlsInLine - 1; i >= 0; i-- ) {
			if( iaPerls[ iTotalLines - 2 ][ i ] != GameDef.INT_NULL ) {
				bDangerousState = true;
				return;
			}
		}
		
		bDangerousState = false;
		return;
		
	}
	
	/**
	 * Rebuilds the colour set, iPerlsLeft and iRocksInPlay from the grid on classic, bird and
	 * anchor levels, or the colour set from the chain on Zuma levels. It then refreshes
	 * iActivePerlsCount through activePerls, which may also pay the clear-board reward; dropdown
	 * levels leave the set empty.
	 */
	void updatePerlsInGameArray() {

        Debug.trace( "updatePerlsInGameArray() - in" );

		iRocksInPlay = 0;
		iPerlsLeft = 0;

		Arrays.resetIntsArray( iaPerlsInGame );
		
		if( iLevelType == GameDef.LTYPE_CLASSIC || 
			iLevelType == GameDef.LTYPE_BIRD ||
			iLevelType == GameDef.LTYPE_ANCHOR ) {
			
			for (int i = iTotalLines - 1; i >= 0; i--) { 
				for (int j = 0; j < iPerlsInLine; j++) {
					
					int val = getPerlVal( i, j );
					
						// getPerlVal strips the bonus bands and frozen state, so those perls add
						// their colour to the set.
						if( val != GameDef.INT_NULL ) {

		                    if( val < 7 ) {
		                    	
		                    	iPerlsLeft++;
		                    	
		            			if( !Arrays.arrayContainsInt( iaPerlsInGame, val ) ) {
		            				Arrays.addIntToArray( iaPerlsInGame, val );
		            			}		            			
		            			
		                    } else if( ( val == GameDef.PTYPE_ROCK || val == GameDef.PTYPE_SHELL ) ) {
		                    	iRocksInPlay++;
		                    }
		                    
	            		}
	            }
	        }
		}

		if( iLevelType == GameDef.LTYPE_ZUMA ) {
			for( int i = iaZumaPerls.length - 1; i >= 0; i-- ) {
				
				int val = iaZumaPerls[ i ];
				
				if( val == GameDef.INT_NULL ) continue;
				
				if( val < 7 ) {
        			if( !Arrays.arrayContainsInt( iaPerlsInGame, val ) ) {
        				Arrays.addIntToArray( iaPerlsInGame, val );
        			}
                }
			}
		}

		iActivePerlsCount = activePerls();
				
		Debug.trace( "iaPerlsInGame contains " + Arrays.intsInArray( iaPerlsInGame ) );
		Debug.trace( "updatePerlsInGameArray() - out" );

		return;		
	}
	
	/**
	 * Picks the bonus shot type for prepareNextPerl, or INT_NULL for none. In arcade mode a third
	 * of draws give a bomb once the canvas level number is above 5, and the rest a rainbow; story
	 * levels follow the cases below, and unlisted levels get none.
	 */
	int getBonusPerlType() {
		
		int tmp = 0;
		
		if( bArcadeMode ) {

			tmp = Common.getRandomUInt( 200 );

			if( X.canvas.level.iLevelNum > 5 &&
				tmp % 3 == 0 ) {
				return GameDef.PTYPE_BOMB;
			}

			return GameDef.PTYPE_RAINBOW;
		
		}

		switch( iLevelNum ) {
		
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return GameDef.INT_NULL;
			
		case 6:	
		case 7:
		case 8:	
		case 9:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			return GameDef.INT_NULL;

		case 11:
		case 12:
		case 13:
			return  ( Common.getRandomUInt( 100 ) % 2 == 0 ? GameDef.PTYPE_RAINBOW : GameDef.INT_NULL );

		case 31:
			return  ( Common.getRandomUInt( 100 ) % 2 == 0 ? GameDef.PTYPE_FIRE : GameDef.INT_NULL );

		case 32:
			tmp = Common.getRandomUInt( 300 );
			tmp /= 100;
			switch( tmp ) {
			case 1: return GameDef.PTYPE_FIRE;
			case 2: return GameDef.PTYPE_BOMB;
			default: return GameDef.PTYPE_RAINBOW;
			}
			
		case 37:
		case 38:
		case 39:
			return ( Common.getRandomUInt( 100 ) % 2 == 0 ? GameDef.PTYPE_RAINBOW : GameDef.PTYPE_BOMB );

		case 44:
		case 45:
			return ( Common.getRandomUInt( 100 ) % 2 == 0 ? GameDef.PTYPE_RAINBOW : GameDef.PTYPE_BOMB );

		case 80:
			tmp = Common.getRandomUInt( 300 );
			tmp /= 100;
			switch( tmp ) {
			case 1: return GameDef.PTYPE_BOMB;
			case 2: return GameDef.INT_NULL;
			default: return GameDef.PTYPE_RAINBOW;
			}
		}
		
		Debug.trace("level " + iLevelNum + " -> Perls.getBonusPerlType() not defined" );

		return GameDef.INT_NULL;
	}
	
	void setShotsBetweenBonuses() {

		// Prepared shots before the next bonus chance: 6 plus a draw.
		iNextBonusInXShots = Common.getRandomUInt( 4 ) + 6;
		
		return;		
	}
	
	/**
	 * Gives every switch perl (500..599) a new random colour from those still in play, with
	 * bubbles at its drawn position; prepareNextPerl runs this on its main path. Zuma levels are
	 * skipped.
	 */
	void changeSwitchPerls() {
		
		if( iLevelType == GameDef.LTYPE_ZUMA ) return;
		
		for( int row = 0; row < iTotalLines; row++ ) {

			for( int col = 0; col < iPerlsInLine; col++ ) {

				int pval = iaPerls[ row ][ col ];

				if( pval >= 500 && pval < 600 ) {
					iaPerls[ row ][ col ] = 500 + Arrays.intInArray( iaPerlsInGame, Common.getRandomUInt( Arrays.intsInArray( iaPerlsInGame ) ) );
					// The position includes both display offsets so the bubbles appear where the
					// perl is drawn.
					X.canvas.particles.createBubbles( iInnerLeft + getDspX( col ) + col * iPerlWidth, iTop + getDspY( col ) + row * iPerlHeight + iPerlHeight2 );
					X.canvas.particles.createBubbles( iInnerLeft + getDspX( col ) + col * iPerlWidth, iTop + getDspY( col ) + row * iPerlHeight + iPerlHeight2 );
				}
			}
		}

		return;
	}
		
	/**
	 * After pops remove a colour, swaps the prepared shot and the loaded shot for colours still on
	 * the board. Bonus types above 6 are kept, and the loaded shot is only changed while it is a
	 * plain colour that is not moving.
	 */
	void updatePreparedPerl() {

		if( Arrays.intsInArray( iaPerlsInGame ) == 0 ) return;
		if( iPreparedPerl > 6 ) return;

			// wybierz perle z gry
			if( !Arrays.arrayContainsInt( iaPerlsInGame, iPreparedPerl ) ) {
					iPreparedPerl = Arrays.intInArray( iaPerlsInGame, Common.getRandomUInt( Arrays.intsInArray( iaPerlsInGame ) ) );
			}

			if( X.canvas.level.player.perlType == GameDef.INT_NULL ) return;
			if( X.canvas.level.player.perlSpd != 0 ) return;
			if( X.canvas.level.player.perlType > 6 ) return;
	
			// wybierz perle z gry
			if( !Arrays.arrayContainsInt( iaPerlsInGame, X.canvas.level.player.perlType ) ) {
				X.canvas.level.player.perlType = Arrays.intInArray( iaPerlsInGame, Common.getRandomUInt( Arrays.intsInArray( iaPerlsInGame ) ) );
			}

		return;
	}
	
	/**
	 * Chooses the next shot after refreshing the colour set. When rocks and shells number at least
	 * half of the colour perls a bomb is prepared, e.g. 4 rocks with 7 perls gives 4 >= 3. With no
	 * colours left it takes getRandomUInt(7); otherwise it draws a colour in play, and when the
	 * shot counter has run out it restarts the counter and a bonus type, if the level has one,
	 * replaces the colour.
	 */
	void prepareNextPerl() {

        Debug.trace("Perls.prepareNextPerl() - in");

		updatePerlsInGameArray();
		
		if( iRocksInPlay > 0 && iRocksInPlay >= ( iPerlsLeft / 2 ) ) {
			
			iPreparedPerl = GameDef.PTYPE_BOMB;
			bNextPerlReady = true;

			return;
		}

		if( Arrays.intsInArray( iaPerlsInGame ) == 0 ) {
			iPreparedPerl = Common.getRandomUInt( 7 );
			bNextPerlReady = true;
			return;
		}

		// wybierz perle z gry
		iPreparedPerl = Arrays.intInArray( iaPerlsInGame, Common.getRandomUInt( Arrays.intsInArray( iaPerlsInGame ) ) );
		
        Debug.trace("iPreparedPerl = " + iPreparedPerl);

        if( iNextBonusInXShots > 0 ) {
			iNextBonusInXShots--;
		} else {
			setShotsBetweenBonuses();
			
			int bonusPerl = getBonusPerlType();

			Debug.trace("bonusPerl = " + bonusPerl);

            if( bonusPerl != GameDef.INT_NULL ) {
				iPreparedPerl = bonusPerl;	
			}
		}

		bNextPerlReady = true;

		changeSwitchPerls();
		
		Debug.trace("Perls.prepareNextPerl() - out");

		return;
		
	}
	
	/**
	 * Length of the combo window: tmp is 10 at multiplier 0 and 0 from multiplier 10 up, and the
	 * result is 2500 plus GameDef.barValue of tmp over 10 scaled to 2500.
	 */
	int getMultiplierTime() {

		int tmp = 10 - ( iMultiplierVal < 10 ? iMultiplierVal : 10 );
		
		return ( 2500 + GameDef.barValue( tmp, 10, 2500 ) );
	}
	
	/**
	 * The window is computed from the value before the increment; reaching 15 tests the multiplier
	 * achievement.
	 */
	void incMultiplier() {

		iMultiplierTime = getMultiplierTime();
		iMultiplierVal++;
		
		if( iMultiplierVal == 15 ) {
			WholeGame.level.testAchievement( GameDef.ACT_MULTIPLIER15 );
		}
		
		return;
	}
	
	/**
	 * Places a shot at row, col and decides what pops; rowNext, colNext is the cell the shot ran
	 * into. Fire on a frozen level only thaws and returns false so the shot flies on, while every
	 * other path returns true. A group under 3, unless the shot is a bomb, stays on the board and
	 * the next shot is released at once; otherwise bonus effects run, each entry gets 1000 added
	 * for two explosion frames, and paintClassicLevel pops them.
	 */
	boolean placePerl( int row, int col, int rowNext, int colNext, int type ) {

	    Debug.trace( "placePerl " + row + ", " + col + ", " + rowNext + ", " + colNext );
	    
		iBombPerl = GameDef.INT_NULL;
		
		if( bFrozenLevel ) {
			// Thawing reaches 4 steps from the hit cell for fire and 3 otherwise, with
			// iaStackedPerls as the visit list, which is emptied afterwards.
			unfrozePerls( iaStackedPerls, rowNext, colNext, type, type == GameDef.PTYPE_FIRE ? 4 : 3 );
			Arrays.resetIntsArray( iaStackedPerls );
			iStackedPerlsCount = 0;
			if( type == GameDef.PTYPE_FIRE ) return false;
		}
		
		Arrays.resetIntsArray( iaStackedPerls );
		iaPerls[ row ][ col ] = type;
		updateDangerousState();
			
		if( type == GameDef.PTYPE_RAINBOW ) {
			
			X.canvas.particles.createBubbles( iInnerLeft + col * iPerlWidth + iPerlWidth2, iTop + row * iPerlHeight + iPerlHeight2 );
			markPerlsRainbow( iaStackedPerls, row, col );

		} else if( type == GameDef.PTYPE_BOMB ) {

			// Remember the shot bomb so a second bomb in its blast counts as a chain.
			iBombPerl = row * iPerlsInLine + col;
			explodePerls( iaStackedPerls, row, col, 4 );
		
		} else {
	
			markPerls( iaStackedPerls, row, col );
	
		}

		iStackedPerlsCount = Arrays.intsInArray( iaStackedPerls );
		
		Debug.trace("iStackedPerlsCount = " + iStackedPerlsCount);

		// A bomb always clears its blast, even when that holds fewer than 3 cells.
		if( iStackedPerlsCount < 3 && type != GameDef.PTYPE_BOMB ) {
			
			if( type == GameDef.PTYPE_RAINBOW ) {
				// A rainbow that matched nothing takes the colour of the perl it ran into.
				iaPerls[ row ][ col ] = getPerlVal( rowNext, colNext );
			}
			
			iStackedPerlsCount = 0;
			Arrays.resetIntsArray( iaStackedPerls );
			bNextPerlReady = true;
			
		} else {

			if( iStackedPerlsCount >= 25 ) {
				X.canvas.level.testAchievement( GameDef.ACT_POP25 );
			} else if( iStackedPerlsCount >= 10 ) {
				X.canvas.level.testAchievement( GameDef.ACT_POP10 );
			}

			if( X.canvas.level.player.playerBounces == 2 ) {
				X.canvas.level.testAchievement( GameDef.ACT_BOUNCE2 );
			}

			if( X.canvas.level.player.playerBounces > 2 ) {
				X.canvas.level.testAchievement( GameDef.ACT_BOUNCE3 );
			}
			
			boolean bPointer = false;
			boolean bBomb = false;
			boolean bStop = false;
			int iBombRow = 0;
			int iBombCol = 0;
			
			// Entries are still plain indices here, so val2perlAbs reads the raw cells and sees
			// the bands: pointer 600s, bomb 700s, stop 800s. With several bombs in the group, the
			// one found last, nearest the start of the list, becomes the blast centre.
			for( int i = iStackedPerlsCount - 1; i >= 0; i-- ) {
				
				if( iaStackedPerls[ i ] != GameDef.INT_NULL ) {
					int v = val2perlAbs( iaStackedPerls[ i ] );
					
					bPointer = bPointer || ( v >= 600 && v < 700 );
					bBomb = bBomb || ( v >= 700 && v < 800 );
					bStop = bStop || ( v >= 800 && v < 900 );
					
					if( v >= 700 && v < 800 ) {
						iBombRow = iaStackedPerls[ i ] / iPerlsInLine;
						iBombCol = iaStackedPerls[ i ] % iPerlsInLine;
					}
				}
			}
			
			// The bonus bomb's blast is merged into the group without duplicates.
			if( bBomb ) {
				Arrays.resetIntsArray( iaTestedPerls );
				explodePerls( iaTestedPerls, iBombRow, iBombCol, 4 );
				Arrays.addUniqueIntsToArray( iaStackedPerls, iaTestedPerls );
				iStackedPerlsCount = Arrays.intsInArray( iaStackedPerls );
			}
			
			if( bPointer ) {
				X.canvas.level.player.playerPointer += 10;
			}
				
			if( bStop ) {
				X.canvas.level.iTimeToActionDelay = 15000;
			}
			
			// popping perls are marked by adding the explosion frame counter
			for( int i = iStackedPerlsCount - 1; i >= 0; i-- ) {
				if( iaStackedPerls[ i ] != GameDef.INT_NULL ) {
					iaStackedPerls[ i ] += 1000;
				}
			}
			
			// Kept for scoring, since iStackedPerlsCount falls to zero while the group pops.
			iPerlsToPop = iStackedPerlsCount;

			// Each popping shot raises the combo; labels, sounds and a happy octopus mark 3, 6 and
			// 10.
			incMultiplier();
			
			if( iMultiplierVal == 3 ) {
				X.canvas.createCongratLabel( 0, 0, Resources.sprLabelNice );
				X.canvas.sounds.playSound( 2, GameDef.SND_HAPPY1, 10 );
				X.canvas.level.figState[ X.canvas.level.idx_octopus ] = GameDef.FSTATE_HAPPY;
				GameDef.figStateTimer[ X.canvas.level.idx_octopus ] = 100;
			}
			if( iMultiplierVal == 6 ) {	
				X.canvas.createCongratLabel( 0, 0, Resources.sprLabelPerfect );
				X.canvas.sounds.playSound( 2, GameDef.SND_HAPPY2, 10 );
				X.canvas.level.figState[ X.canvas.level.idx_octopus ] = GameDef.FSTATE_HAPPY;
				GameDef.figStateTimer[ X.canvas.level.idx_octopus ] = 100;
			}
			if( iMultiplierVal == 10 ) {
				X.canvas.createCongratLabel( 0, 0, Resources.sprLabelBrilliant );
				X.canvas.sounds.playSound( 2, GameDef.SND_HAPPY3, 10 );
				X.canvas.level.figState[ X.canvas.level.idx_octopus ] = GameDef.FSTATE_HAPPY;
				GameDef.figStateTimer[ X.canvas.level.idx_octopus ] = 100;
			}
		}
		
		return true;
	}
	
	/**
	 * Horizontal draw offset. Classic and anchor levels have none. On the bird level every row
	 * slides by the share of one perl width given by iBirdTimer over iBirdSpeed, in the bird's
	 * direction, before shiftColsLeft or shiftColsRight moves the cells. On Zuma levels tmp is the
	 * line direction, +1 or -1: the offset starts half a perl back and adds GameDef.barValue of
	 * the elapsed part of the step.
	 */
	int getDspX( int tmp ) {

		if( iLevelType == GameDef.LTYPE_CLASSIC ||
			iLevelType == GameDef.LTYPE_ANCHOR ) {
			
			return 0;
		
		} else if( iLevelType == GameDef.LTYPE_BIRD ) {

			return GameDef.barValue( iBirdTimer, iBirdSpeed, iPerlWidth ) * iBirdDirection;
		
		} else if( iLevelType == GameDef.LTYPE_ZUMA ) {
			
			return tmp * -1 * iPerlWidth2 + GameDef.barValue( ZUMA_MOVE_TIME - iZumaMoveTime, ZUMA_MOVE_TIME, iPerlWidth ) * tmp;
			
		}
		
		return 0;
	}

	/**
	 * Negated column shift, so a column just pushed by addPerlOnTop is drawn higher.
	 */
	int getDspY( int col ) {

		if( iLevelType == GameDef.LTYPE_CLASSIC ||
			iLevelType == GameDef.LTYPE_ANCHOR ) {
			
			return -iaColumnsShifts[ col ];
		
		}
		
		return 0;
	}
	
	/**
	 * One hit on a rock or shell: it takes 100 off and shows debris, and once the value is under
	 * 100 it empties the cell, requests a shake so perls left hanging can fall, and updates the
	 * level's counters. The x offset is divided by 16 before use.
	 */
	void damageRock( int row, int col, int dspx ) {
		
        int val = iaPerls[ row ][ col ];
		iaPerls[ row ][ col ] = ( val -= 100 );
		X.canvas.particles.createExplosion( col * iPerlWidth + ( dspx >> 4 ), row * iPerlWidth + iTop, ( val % 100 == GameDef.PTYPE_ROCK ? Resources.sprPcsRock : Resources.sprPcsShell ) );

		// E.g. a rock loaded as 300 plus its type goes to 200, then 100, then below 100 on the
		// third hit.
		if( val < 100 ) {
			iaPerls[ row ][ col ] = GameDef.INT_NULL;
			
			iRocksInPlay--;

			bShakePerlsNeeded = true;
			X.canvas.level.iArcadePerlsLeft--;
			X.canvas.level.bRefreshStatusPerls = true;

		}
		
		X.canvas.particles.createBubbles( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx );
	
		return;
	}
	
	/**
	 * Checks the moving shot against the board for one step. On grid levels it finds the shot's
	 * current and next cell and then keeps it flying (false), bounces it by flipping the player's
	 * speed (false), chips a rock, or places it through placePerl. Zuma levels test the shot
	 * against each chain perl and insert it; dropdown levels test it against each falling perl. A
	 * true result means the shot is used up.
	 */
	boolean testPerl( int perlX, int perlY, int perlSpdX, int perlSpdY, int perlType ) {

		int len, dspy, dspx;

		bNextPerlReady = false;
	
		if( iLevelType == GameDef.LTYPE_CLASSIC ||
			iLevelType == GameDef.LTYPE_ANCHOR ||
			iLevelType == GameDef.LTYPE_BIRD ) {
			
			len = iaPerls.length;
			// positions are in 1/16 pixel units
			dspy = iTop << 4;

			// Integer division comes before the shift: e.g. iTop 50, perlY 1600 and 16-pixel perls
			// give (1600 - 800) / 16 = 50, then 50 >> 4 = 3, so row 3.
			iPlayerRow = ( ( perlY - dspy ) / iPerlHeight ) >> 4;
			int iPlayerRowNext = ( ( perlY + perlSpdY - dspy ) / iPerlHeight ) >> 4;
			
			// Below the board the shot only matters if its next step enters an occupied bottom-row
			// cell from underneath, which loses the game.
			if( iPlayerRow > iTotalLines - 1 ) {
		        Debug.trace("  >> iPlayerRow = " + iPlayerRow + " => " + iPlayerRowNext);
				
				if( iPlayerRowNext < iTotalLines ) {
		            Debug.trace(" iPlayerRowNext = " + iPlayerRowNext + " -> " + iTotalLines);
		            
		            dspx = ( iInnerLeft + getDspX( iPlayerRowNext ) - ( iPlayerRowNext % 2 == 0 ? iPerlWidth2 : 0 ) ) << 4;
					int iPlayerColNext = ( ( perlX + perlSpdX - dspx ) / iPerlWidth ) >> 4;
					
					if( iPlayerColNext >= 0 && iPlayerColNext < iPerlsInLine &&
						iaPerls[ iPlayerRowNext ][ iPlayerColNext ] != GameDef.INT_NULL ) {
						
						bFailed = true;
						X.canvas.particles.createBubbles( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx );
						
					}
				}
				
				iPlayerRowLast = iPlayerRow;
				return false;
			}
			
			if( iPlayerRowNext >= iTotalLines ) {
				iPlayerRowLast = iPlayerRow;
				return false;
			}
			
			boolean bOnAnchor = false;
			
			// On anchor levels a shot above row 0 sticks to the anchor bar as a row-0 perl; on
			// other levels it keeps flying.
			if( iLevelType != GameDef.LTYPE_ANCHOR ) {
				if( iPlayerRow < 0 ) return false;
			} else {
				if( iPlayerRow < 0 ) {
					iPlayerRow = 0;
					bOnAnchor = true;
				}
			}
			
			// Even rows start half a perl left, so their column origin is shifted back by
			// iPerlWidth2.
			dspx = ( iInnerLeft + getDspX( iPlayerRow ) - ( iPlayerRow % 2 == 0 ? iPerlWidth2 : 0 ) ) << 4;
			iPlayerCol = ( ( perlX - dspx ) / iPerlWidth ) >> 4;
			
			if( iPlayerCol < 0 ) return false;
			if( iPlayerCol > iPerlsInLine - 1 ) return false;

			// From here perlX and perlY hold the next position.
			perlX += perlSpdX;
			perlY += perlSpdY;
			
			if( iLevelType != GameDef.LTYPE_ANCHOR ) {
				if( iPlayerRowNext < 0 ) return false;
			} else {
				if( iPlayerRowNext < 0 ) {
					iPlayerRowNext = 0;
					bOnAnchor = true;
				}
			}
			
			int iPlayerColNext;
			
			dspx = ( iInnerLeft + getDspX( iPlayerRowNext ) - ( iPlayerRowNext % 2 == 0 ? iPerlWidth2 : 0 ) ) << 4;
			iPlayerColNext = ( ( perlX - dspx ) / iPerlWidth ) >> 4;

			if( iPlayerColNext < 0 ) return false;
			if( iPlayerColNext > iPerlsInLine - 1 ) return false;

			int iNextPerlVal = iaPerls[ iPlayerRowNext ][ iPlayerColNext ];
			
			// A shot stuck to the anchor skips the collision rules and is placed straight away.
			if( !bOnAnchor ) {
				
				// Values 100..499 are rocks and shells: any shot but a bomb chips them, a plain
				// shot is used up by the hit, and fire goes on.
				if( iNextPerlVal >= 100 && iNextPerlVal < 500 && perlType != GameDef.PTYPE_BOMB ) {
					
					damageRock( iPlayerRowNext, iPlayerColNext, dspx );
					
					if( perlType != GameDef.PTYPE_FIRE ) {
						bNextPerlReady = true;
						return true;
					}
				}

				if( iNextPerlVal != GameDef.INT_NULL ) {
					
					if( iPlayerRow > iTotalLines - 1 ) {
						bFailed = true;
						X.canvas.particles.createBubbles( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx );
						return true;
					}
				
					// Already inside an unbreakable cell: the cell one step further on is
					// recomputed, and vertical speed flips when that step stays in the same row.
					if( iaPerls[ iPlayerRow ][ iPlayerCol ] != GameDef.INT_NULL && perlType != GameDef.PTYPE_FIRE ) {
						if( iaPerls[ iPlayerRow ][ iPlayerCol ] == GameDef.PTYPE_UNBREAKABLE ) {
							
							iPlayerRowNext = ( ( perlY + perlSpdY - dspy ) / iPerlHeight ) >> 4;
							iPlayerColNext = ( ( perlX + perlSpdX - dspx ) / iPerlWidth ) >> 4;

							if( iPlayerRow == iPlayerRowNext ) {
								X.canvas.level.player.perlSpdY *= -1;
								X.canvas.particles.createExplosion( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx, Resources.sprStars );
							}
							
							return false;
							
						}
					}

					// bounce off a wall perl
					if( iNextPerlVal == GameDef.PTYPE_UNBREAKABLE ) {

						iPlayerRowNext = ( ( perlY + perlSpdY - dspy ) / iPerlHeight ) >> 4;
						iPlayerColNext = ( ( perlX + perlSpdX - dspx ) / iPerlWidth ) >> 4;
						
						// Horizontal speed flips only when the step crosses into the wall's column
						// from the side; vertical speed always flips.
						boolean leftDir = perlSpdX >= 0;

				        if( leftDir ) {
				        	if( iPlayerCol == ( iPlayerColNext + 1 ) ) {
				        		X.canvas.level.player.perlSpdX *= -1;
								X.canvas.particles.createExplosion( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx, Resources.sprStars );
				        	}
				        } else {
				        	if( iPlayerCol == ( iPlayerColNext - 1 ) ) {
				        		X.canvas.level.player.perlSpdX *= -1;
								X.canvas.particles.createExplosion( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx, Resources.sprStars );
				        	}
				        }

				        X.canvas.level.player.perlSpdY *= -1;
						return false;
					}
					
					// The current cell is taken, so the shot goes back to the last empty cell it
					// passed.
					if( iaPerls[ iPlayerRow ][ iPlayerCol ] != GameDef.INT_NULL ) {

						iPlayerRow = iPlayerRowLast;
						iPlayerCol = iPlayerColLast;
						
						if( iPlayerRow > iTotalLines - 1 ) {
							bFailed = true;
							X.canvas.particles.createBubbles( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx );
							return false;
						}

					}
				} else {
					// Next cell empty: remember this one and keep flying.
					iPlayerRowLast = iPlayerRow;
					iPlayerColLast = iPlayerCol;
					return false;
				}
					
			}

			return placePerl( iPlayerRow, iPlayerCol, iPlayerRowNext, iPlayerColNext, perlType );

		} else if( iLevelType == GameDef.LTYPE_ZUMA ) {

			// Replays the snake layout of paintZumaLevel to get each chain perl's screen position;
			// the two must stay in step.
			int ypos = iTop;
			int xpos = iInnerLeft;
			int mark = 1;
			int gap = iPerlWidth + 2;
			
			// Line spacing follows screen height: one pixel under a perl width on short screens, a
			// perl width on medium ones and two over on taller ones.
			if( GameDef._HEIGHT <= 130 ) {
    			gap = iPerlWidth - 1;
			} else if( GameDef._HEIGHT <= 160 ) {
    			gap = iPerlWidth - 0;
			}
		    
			int gap2 = gap / 2;
			
			len = iaZumaPerls.length;
			
			for( int i = 0; i < len; i++ ) {
				
				dspy = 0;
				
				if( i % iPerlsInLine == iPerlsInLine - 1 && mark == 1 ) {
					dspy = gap2 - GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
				}
				
				if( i % iPerlsInLine == 0 && mark == 1 ) {
					dspy = -GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
				}

				if( i % iPerlsInLine == iPerlsInLine - 1 && mark == -1 ) {
					dspy = gap2 - GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
				}
				
				if( i % iPerlsInLine == 0 && mark == -1 ) {
					dspy = -GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
				}
				
				// the chain snakes back and forth line by line
				if( i > 0 && i % iPerlsInLine == 0 ) {
					ypos += gap;
					mark *= -1;
					xpos += iPerlWidth * mark;
				}
				
				if( iaZumaPerls[ i ] == GameDef.INT_NULL ) {
					xpos += iPerlWidth * mark;
					continue;
				}

				dspx = getDspX( mark );
				
				if( mark == -1 ) dspx += iPerlWidth;
				
				int dx = Math.abs( ( ( xpos + dspx ) << 4 ) - ( perlX + perlSpdX ) );
				int dy = Math.abs( ( ( ypos + dspy ) << 4 ) - ( perlY + perlSpdY ) );
				
				xpos += iPerlWidth * mark;

				// A hit is when the shot's next position is within one perl width of the perl on
				// both axes.
				if( dx <= iPerlWidth << 4 && dy <= iPerlWidth << 4 ) {
	
					X.canvas.particles.createBubbles( X.canvas.level.player.perlXPx, X.canvas.level.player.perlYPx );
					
					// a pop still pending ends here, as makeZumaPopping below starts the new one
					Arrays.resetIntsArray( iaStackedPerls );
					// Shifting the tail opens slot i for the shot; movePerlsZuma moves iZumaEnd
					// on, which the decrement undoes, and the multiplier restarts for this shot's
					// chain.
					movePerlsZuma( i );
					
					iaZumaPerls[ i ] = perlType;
					
					iZumaPerlsCount++;
					iZumaEnd--;

					iMultiplierVal = 0;
					
					makeZumaPopping( i );
					
					return true;
				}
		
			}

		} else if( iLevelType == GameDef.LTYPE_DROPDOWN ) {

			// Falling perls keep x in pixels and y times 4, so the shot is converted to pixels and
			// the stored y is divided by 4.
			int iX = perlX >> 4;
			int iY = perlY >> 4;
			
			for( int i = iPerlsInLine - 1; i >= 0; i-- ) {
				
				if( iaPerls[ 0 ][ i ] == GameDef.INT_NULL ) continue;

				int dx = Math.abs( iaPerls[ 1 ][ i ] - iX );
				if( dx <= iPerlWidth ) {
					int dy = Math.abs( ( iaPerls[ 2 ][ i ] >> 2 ) - iY );
					if( dy <= iPerlHeight ) {
						
	        			incMultiplier();

						X.canvas.particles.createBubbles( iaPerls[ 1 ][ i ] + iPerlWidth2, ( iaPerls[ 2 ][ i ] >> 2 ) + iPerlHeight2 );
						X.canvas.particles.createBubbles( iaPerls[ 1 ][ i ] + iPerlWidth2, ( iaPerls[ 2 ][ i ] >> 2 ) + iPerlHeight2 );
						
						// Score: 10, or 50 for a matching colour, times bounces plus one, times
						// the multiplier just raised; e.g. a match after one bounce at multiplier
						// 2 gives 50 * 2 * 2 = 200.
						int iBase = 10;
						if( iaPerls[ 0 ][ i ] == perlType ) {
							iBase = 50;
							X.canvas.createCongratLabel( 0, 0, Resources.sprLabelNice );
						}
						
						iBase *= X.canvas.level.player.playerBounces > 0 ? X.canvas.level.player.playerBounces + 1 : 1;
						
						WholeGame.level.player.incScore( iMultiplierVal * iBase );

						if( iMultiplierVal > 1 ) {
							X.canvas.createScoreLabel( iaPerls[ 1 ][ i ] + iPerlWidth2, ( iaPerls[ 2 ][ i ] >> 2 ) + iPerlHeight2, iMultiplierVal, iBase );
						} else {
							X.canvas.createScoreLabel( iaPerls[ 1 ][ i ] + iPerlWidth2, ( iaPerls[ 2 ][ i ] >> 2 ) + iPerlHeight2, iBase );
						}
						
						iaPerls[ 0 ][i] = GameDef.INT_NULL;
						
						X.canvas.level.incPoppedBubbles( 1 );
						WholeGame.vibrate( VIBRATION_TIME );
						WholeGame.sounds.playSound_Pop();
						
						bNextPerlReady = true;
						return true;
					}
				}
			}
			
		}
				
		return false;
		
	}

	/**
	 * Checks the run of equal values around chain slot idx; a run of 3 or more becomes pending
	 * pops with 1000 added, and the chain multiplier goes up, so runs closed by removeZumaHoles
	 * after one shot build on each other. Shorter runs are dropped and the next shot is released.
	 */
	void makeZumaPopping( int idx ) {

		Arrays.resetIntsArray( iaStackedPerls );
		markPerlsZuma( iaStackedPerls, idx );

		iStackedPerlsCount = Arrays.intsInArray( iaStackedPerls );

		if( iStackedPerlsCount < 3 ) {
			iStackedPerlsCount = 0;
			Arrays.resetIntsArray( iaStackedPerls );
			bNextPerlReady = true;
		} else {
			iMultiplierVal++;
			for( int j = iStackedPerlsCount - 1; j >= 0; j-- ) {
				if( iaStackedPerls[ j ] != GameDef.INT_NULL ) {
					iaStackedPerls[ j ] += 1000;
				}
			}
			
			iPerlsToPop = iStackedPerlsCount;

			bNextPerlReady = true;				
		}
		
		return;		
	}

	/**
	 * Drops every group that no longer hangs from row 0: all occupied cells go into iaTestedPerls,
	 * groupPerls pulls out one connected group at a time, and makeFallingPerls moves unsupported
	 * groups into iaFallingPerls. Those cells are emptied here, while paintClassicLevel animates
	 * and scores them.
	 */
	void shakePerls() {

		Arrays.resetIntsArray( iaTestedPerls );
		
		for( int i = 0; i < iTotalLines; i++ ) {
			for( int j = 0; j < iPerlsInLine; j++ ) {
				if( iaPerls[ i ][ j ] != GameDef.INT_NULL ) { 
					Arrays.addIntToArray( iaTestedPerls, i * iPerlsInLine + j );
				}
			}
		}
	
		iFallOffs = 0;
		
		Arrays.resetIntsArray( iaFallingPerls );
		
		// collect connected groups until every perl was tested
		do {
			
			int len = iaTestedPerls.length;
			
			// The list changes while this pass walks it; the outer loop repeats until no entry is
			// left.
			for( int i = 0; i < len; i++ ) {

				if( iaTestedPerls[ i ] != GameDef.INT_NULL ) {
				
		            Arrays.resetIntsArray( iaGroupedPerls );				
					groupPerls( iaTestedPerls[ i ] );
					makeFallingPerls();
				}
				
			}
		
		} while( Arrays.intsInArray( iaTestedPerls ) > 0 );
		

		if( Arrays.intsInArray( iaFallingPerls ) > 0 ) {
				
			int len = Arrays.intsInArray( iaFallingPerls );

			if( len >= 20 ) {
				X.canvas.level.testAchievement( GameDef.ACT_FALLING20 );
			} else if( len >= 10 ) {
				X.canvas.level.testAchievement( GameDef.ACT_FALLING10 );
			}
				
			for( int i = 0; i < len; i++ ) {
				int val = Arrays.intInArray( iaFallingPerls, i );
				int row = val / iPerlsInLine;
				int col = val % iPerlsInLine;
			
				iaPerls[ row ][ col ] = GameDef.INT_NULL;
			}
			
			updateDangerousState();		
		}
		
	    bShakePerlsNeeded = false;
	    bNextPerlReady = true;

		return;	
	}
	
	/**
	 * Recursive flood fill: moves the cell from iaTestedPerls to iaGroupedPerls, then visits each
	 * neighbour still in iaTestedPerls, so every cell is taken once. The neighbours checked are
	 * left, right, the diagonal above, and below both straight and diagonal, the diagonal being
	 * col - 1 for even rows and col + 1 for odd rows. Recursion can go as deep as the size of one
	 * group.
	 */
	void groupPerls( int val ) {

		Arrays.addUniqueIntToArray( iaGroupedPerls, val );
		Arrays.removeIntFromArray( iaTestedPerls, val );

		int tx;
		int ty;
		int val2;

		int x = ( val ) % iPerlsInLine;
		int y = ( val ) / iPerlsInLine;
		
		if( x > 0 ) {
			tx = x - 1;
			val2 = y * iPerlsInLine + tx;
			if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
				groupPerls( val2 );
			}
		}

		if( x < iPerlsInLine - 1 ) {
			tx = x + 1;
			val2 = y * iPerlsInLine + tx;
			if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
				groupPerls( val2 );
			}
		}
		
		if( y > 0 ) {
			ty = y - 1;
			
			if( y % 2 == 0 ) {
				if( x > 0 ) {
					tx = x - 1;
					val2 = ty * iPerlsInLine + tx;
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerls( val2 );
					}
				}
			}
			else {
				if( x < iPerlsInLine - 2 ) {
					tx = x + 1;
					val2 = ty * iPerlsInLine + tx;
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerls( val2 );
					}
				}
			}
		}
		
		
		if( y < iTotalLines - 1 ) {
			ty = y + 1;
			
			if( y % 2 == 0 ) {
				if( x > 0 ) {
					tx = x - 1;
					val2 = ty * iPerlsInLine + tx;
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerls( val2 );
					}
				}
			}
			else {
				if( x < iPerlsInLine - 2 ) {
					tx = x + 1;
					val2 = ty * iPerlsInLine + tx;
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerls( val2 );
					}
				}
			}
			val2 = ty * iPerlsInLine + x;
			if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
				groupPerls( val2 );
			}
		}

		return;
	}
	
	void groupPerlsZuma( int val ) {

		Arrays.addUniqueIntToArray( iaGroupedPerls, val );
		Arrays.removeIntFromArray( iaTestedPerls, val );

		int tx;
		int val2;

		int x = ( val ) % iPerlsInLine;
		int y = ( val ) / iPerlsInLine;
		
		if( x == 0 ) {
			
			if( y % 2 == 0 ) {

				if( y > 0 ) {
					val2 = ( y - 1 ) * iPerlsInLine + (0);
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerlsZuma( val2 );
					}
				}
			}
			else {
				if( y < iTotalLines - 1 ) {
					val2 = ( y + 1 ) * iPerlsInLine + (0);
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerlsZuma( val2 );
					}
				}
			}
		}
		
		if( x == iPerlsInLine - 1 ) {
			
			if( y % 2 == 0 ) {

				if( y < iTotalLines - 1 ) {
					val2 = ( y + 1 ) * iPerlsInLine + (0);
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerlsZuma( val2 );
					}
				}
			}
			else {
				if( y > 0 ) {
					val2 = ( y - 1 ) * iPerlsInLine + (0);
					if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
						groupPerlsZuma( val2 );
					}
				}
			}
		}
		
		if( x > 0 ) {
			tx = x - 1;
			val2 = y * iPerlsInLine + tx;
			if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
				groupPerls( val2 );
			}
		}

		if( x < iPerlsInLine - 1 ) {
			tx = x + 1;
			val2 = y * iPerlsInLine + tx;
			if( Arrays.arrayContainsInt( iaTestedPerls, val2 ) ) {
				groupPerls( val2 );
			}
		}
		

		return;
	}

	/**
	 * Decoded colour at a flat index.
	 */
	int val2perl( int val ) {
		return getPerlVal( val / iPerlsInLine, val % iPerlsInLine );
	}
	
	/**
	 * Raw cell value at a flat index, bands included.
	 */
	int val2perlAbs( int val ) {
		return iaPerls[ val / iPerlsInLine ][ val % iPerlsInLine ];
	}

	/**
	 * With floating stones on, true when a cell below, straight or on the offset diagonal, decodes
	 * to 7 or more, which is anything other than a plain colour.
	 */
	boolean isOnPlatform( int row, int col ) {
		
		if( !bFloatingStones ) return false;
		
		if( row < iTotalLines - 1 ) {
			
			if( getPerlVal( row + 1, col ) >= 7 ) return true;
			
			if( row % 2 == 0 ) {
				if( col > 0 ) {
					if( getPerlVal( row + 1, col - 1 ) >= 7 ) return true;
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					if( getPerlVal( row + 1, col + 1 ) >= 7 ) return true;
				}
			}
		}

		return false;

	}
	
	/**
	 * Decides whether the group in iaGroupedPerls falls, then clears it. A group is held when any
	 * member is in row 0 (flat index under 11) or, with floating stones, when any member rests on
	 * a non-colour cell; a group made only of non-colour cells falls unless it reaches row 0. The
	 * scan stops at the first row-0 member, since the group is held then regardless of the rest.
	 */
	void makeFallingPerls() {
		
		int len = Arrays.intsInArray( iaGroupedPerls );
		boolean bAttached = false;
		boolean bOnPlatform = false;
		boolean bIsPlatform = val2perl( Arrays.intInArray( iaGroupedPerls, 0 ) ) >= 7 && bFloatingStones;

		int i = 0;
		int val;
		
		while( i < len && !bAttached ) {
			
			val = Arrays.intInArray( iaGroupedPerls, i );
			
			if( val < iPerlsInLine ) {
				bAttached = true;
			}
		
			if( bIsPlatform ) {
				if( val2perl( val ) < 7 ) {
					bIsPlatform = false;
				}
			}
			
			bOnPlatform = bOnPlatform || isOnPlatform( val / iPerlsInLine, val % iPerlsInLine );
			
			i++;
			
		}

		// groups not hanging on the top line (or resting on stones) fall
		if( !bAttached && !bOnPlatform || bIsPlatform && !bAttached ) {
			for( int i1 = 0; i1 < len; i1++ ) {
				int val1 = Arrays.intInArray( iaGroupedPerls, i1 );
				Arrays.addIntToArray( iaFallingPerls, val1 );
			}
		}

		Arrays.resetIntsArray( iaGroupedPerls );
		return;
	}
	
	/**
	 * Membership tests on a list of flat indices.
	 */
	boolean markedPerl( int[] perlBuffer, int row, int col ) {
		return Arrays.arrayContainsInt( perlBuffer, (row * iPerlsInLine + col) );
	}
	
	boolean markedPerl( int[] perlBuffer, int idx ) {
		return Arrays.arrayContainsInt( perlBuffer, idx );
	}

	// strips the bonus (hundreds) and frozen (thousands) encoding, leaving the colour
	int getPerlVal( int val ) {
		
		// E.g. 703 gives 3 and 3450 gives 3 - 1 = 2; values from 1000 up are frozen perls.
		if( val >= 100 && val <= 900 ) {
	        return (val % 100);
        }

		return ( val >= 1000 ? ( ( val / 1000 ) - 1 ) : val ); 
	}
	
	int getPerlVal( int row, int col ) {
		return getPerlVal( iaPerls[ row ][ col ] );
	}

	/**
	 * Recursive flood fill collecting the flat indices of cells whose decoded colour equals the
	 * start cell's, across the six neighbours; the buffer doubles as the visited set. Since
	 * colours are decoded, frozen and bonus perls join groups of their colour.
	 */
	void markPerls( int[] perlBuffer, int row, int col ) {

		int perlVal = getPerlVal( row, col );

		if( perlVal == GameDef.INT_NULL ) return;
		
		Arrays.addUniqueIntToArray( perlBuffer, ( row * iPerlsInLine + col ) );
		
		if( row > 0 ) {
			
			if( getPerlVal( row - 1, col ) == perlVal ) {
				if( !markedPerl( perlBuffer, row - 1, col ) ) {
					markPerls( perlBuffer, row - 1, col );
				}
			}

			if( row % 2 == 0 ) {
				if( col > 0 ) {
					if( getPerlVal( row - 1, col - 1 ) == perlVal ) {
						if( !markedPerl( perlBuffer, row - 1, col - 1 ) ) {
							markPerls( perlBuffer, row - 1, col - 1 );
						}
					}
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					if( getPerlVal( row - 1, col + 1 ) == perlVal ) {
						if( !markedPerl( perlBuffer, row - 1, col + 1 ) ) {
							markPerls( perlBuffer, row - 1, col + 1 );
						}
					}
				}
			}
		}

		if( row < iTotalLines - 1 ) {
			
			if( getPerlVal( row + 1, col ) == perlVal ) {
				if( !markedPerl( perlBuffer, row + 1, col ) ) {
					markPerls( perlBuffer, row + 1, col );
				}
			}

			if( row % 2 == 0 ) {
				if( col > 0 ) {
					if( getPerlVal( row + 1, col - 1 ) == perlVal ) {
						if( !markedPerl( perlBuffer, row + 1, col - 1 ) ) {
							markPerls( perlBuffer, row + 1, col - 1 );
						}
					}
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					if( getPerlVal( row + 1, col + 1 ) == perlVal ) {
						if( !markedPerl( perlBuffer, row + 1, col + 1 ) ) {
							markPerls( perlBuffer, row + 1, col + 1 );
						}
					}
				}
			}
		}
		
		if( col > 0 ) {
			if( getPerlVal( row, col - 1 ) == perlVal ) {
				if( !markedPerl( perlBuffer, row, col - 1 ) ) {
					markPerls( perlBuffer, row, col - 1 );
				}
			}
		}

		if( col < iPerlsInLine - 1 ) {
			if( getPerlVal( row, col + 1 ) == perlVal ) {
				if( !markedPerl( perlBuffer, row, col + 1 ) ) {
					markPerls( perlBuffer, row, col + 1 );
				}
			}
		}

		return;
	}

	// the rainbow perl takes each neighbour's colour in turn and collects every group of 3+
	void markPerlsRainbow( int[] perlBuffer, int row, int col ) {

		// Sets the rainbow cell to each neighbour's colour in turn and floods from that neighbour,
		// so the rainbow cell joins the group; groups of 3 or more are added to perlBuffer. The
		// cell is left holding the last colour tried, and placePerl replaces it if nothing popped.
		Arrays.resetIntsArray( iaTestedPerls );
		
		if( row > 0 ) {
			iaPerls[ row ][ col ] = getPerlVal( row - 1, col );
			if( !markedPerl( iaStackedPerls, row - 1, col ) ) {
				markPerls( iaTestedPerls, row - 1, col );
				if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
					Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
				}
				Arrays.resetIntsArray( iaTestedPerls );
			}
			if( row % 2 == 0 ) {
				if( col > 0 ) {
					iaPerls[ row ][ col ] = getPerlVal( row - 1, col - 1 );
					if( !markedPerl( perlBuffer, row - 1, col - 1 ) ) {
						markPerls( iaTestedPerls, row - 1, col - 1 );
						if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
							Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
						}
						Arrays.resetIntsArray( iaTestedPerls );
					}
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					iaPerls[ row ][ col ] = getPerlVal( row - 1, col + 1 );
					if( !markedPerl( perlBuffer, row - 1, col + 1 ) ) {
						markPerls( iaTestedPerls, row - 1, col + 1 );
						if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
							Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
						}
						Arrays.resetIntsArray( iaTestedPerls );
					}
				}
			}
		}
		
		if( row < iTotalLines - 1 ) {
			iaPerls[ row ][ col ] = getPerlVal( row + 1, col );
			if( !markedPerl( perlBuffer, row + 1, col ) ) {
				markPerls( iaTestedPerls, row + 1, col );
				if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
					Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
				}
				Arrays.resetIntsArray( iaTestedPerls );
			}
			if( row % 2 == 0 ) {
				if( col > 0 ) {
					iaPerls[ row ][ col ] = getPerlVal( row + 1, col - 1 );
					if( !markedPerl( perlBuffer, row + 1, col - 1 ) ) {
						markPerls( iaTestedPerls, row + 1, col - 1 );
						if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
							Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
						}
						Arrays.resetIntsArray( iaTestedPerls );
					}
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					iaPerls[ row ][ col ] = getPerlVal( row + 1, col + 1 );
					if( !markedPerl( perlBuffer, row + 1, col + 1 ) ) {
						markPerls( iaTestedPerls, row + 1, col + 1 );
						if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
							Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
						}
						Arrays.resetIntsArray( iaTestedPerls );
					}
				}
			}
		}
		
		if( col > 0 ) {
			iaPerls[ row ][ col ] = getPerlVal( row, col - 1 );
			if( !markedPerl( perlBuffer, row, col - 1 ) ) {
				markPerls( iaTestedPerls, row, col - 1 );
				if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
					Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
				}
				Arrays.resetIntsArray( iaTestedPerls );
			}
		}

		if( col < iPerlsInLine - 1 ) {
			iaPerls[ row ][ col ] = getPerlVal( row, col + 1 );
			if( !markedPerl( perlBuffer, row, col + 1 ) ) {
				markPerls( iaTestedPerls, row, col + 1 );
				if( Arrays.intsInArray( iaTestedPerls ) >= 3 ) {
					Arrays.addIntsToArray( perlBuffer, iaTestedPerls );
				}
				Arrays.resetIntsArray( iaTestedPerls );
			}
		}

		return;
	}

	/**
	 * Recursive blast: adds each occupied cell within lev - 1 steps of the start and stops at
	 * empty cells, so a blast of 4 reaches three rings. A bomb perl met on the way resets the
	 * range to 4 and, if it is not the shot bomb, tests the chain achievement.
	 */
	void explodePerls( int[] perlBuffer, int row, int col, int lev ) {

		if( lev == 0 ) return;
		
		if( iaPerls[ row ][ col ] == GameDef.INT_NULL ) return;
		
		int iVal = row * iPerlsInLine + col;
		
		Debug.trace("explodePerls [" + row + "][" + col + "] = " + iaPerls[ row ][ col ] );

		Arrays.addUniqueIntToArray( perlBuffer, iVal );

		int iPerlVal = iaPerls[ row ][ col ];
		
		// a bomb perl caught in the blast explodes with full range
		if( iPerlVal >= 700 && iPerlVal < 800 ) {
			if( iBombPerl != GameDef.INT_NULL ) {
				if( iBombPerl != iVal ) {
					X.canvas.level.testAchievement( GameDef.ACT_CHAINING_BOMBS );
				}
			}
			lev = 4;
		}

		if( row > 0 ) {
			
			if( !markedPerl( perlBuffer, row - 1, col ) ) {
				explodePerls( perlBuffer, row - 1, col, lev - 1 );
			}

			if( row % 2 == 0 ) {
				if( col > 0 ) {
					if( !markedPerl( perlBuffer, row - 1, col - 1 ) ) {
						explodePerls( perlBuffer, row - 1, col - 1, lev - 1 );
					}
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					if( !markedPerl( perlBuffer, row - 1, col + 1 ) ) {
						explodePerls( perlBuffer, row - 1, col + 1, lev - 1 );
					}
				}
			}
		}

		if( row < iTotalLines - 1 ) {
			
			if( !markedPerl( perlBuffer, row + 1, col ) ) {
				explodePerls( perlBuffer, row + 1, col, lev - 1 );
			}

			if( row % 2 == 0 ) {
				if( col > 0 ) {
					if( !markedPerl( perlBuffer, row + 1, col - 1 ) ) {
						explodePerls( perlBuffer, row + 1, col - 1, lev - 1 );
					}
				}
			}
			else {
				if( col < iPerlsInLine - 1 ) {
					if( !markedPerl( perlBuffer, row + 1, col + 1 ) ) {
						explodePerls( perlBuffer, row + 1, col + 1, lev - 1 );
					}
				}
			}
		}
		
		if( col > 0 ) {
			if( !markedPerl( perlBuffer, row, col - 1 ) ) {
				explodePerls( perlBuffer, row, col - 1, lev - 1 );
			}
		}

		if( col < iPerlsInLine - 1 ) {
			if( !markedPerl( perlBuffer, row, col + 1 ) ) {
				explodePerls( perlBuffer, row, col + 1, lev - 1 );
			}
		}

		updateDangerousState();		
		
		return;
	}

	void explodeColorMatch( int row, int col ) {
		
		int colour = getPerlVal( row, col );
		
		for( int i = 0; i < iTotalLines; i++ ) {
			
			for( int j = 0; j < iPerlsInLine; j++ ) {
				
				if( getPerlVal( i, j ) == colour ) {
					Arrays.addIntToArray( iaStackedPerls, i * iPerlsInLine + j );
				}	
				
			}
		}
		
		return;
	}
	
	/**
	 * Thaws around a hit, spreading up to lev - 1 steps and recording visits in perlBuffer. A
	 * frozen cell loses 900 of its freeze factor at lev 2 or more and 600 at lev 1, never going
	 * below 0; e.g. 750 at lev 1 becomes 150. A fire shot also chips the rocks and shells it
	 * reaches. The start cell ends up in frozenRowLast and frozenColLast, because the outermost
	 * call finishes last.
	 */
	void unfrozePerls( int[] perlBuffer, int row, int col, int perlType, int lev ) {

		if( perlType == GameDef.PTYPE_FIRE ) {
			if( frozenRowLast == row &&
				frozenColLast == col ) return;
		}
		
		if( lev == 0 ) return;
		
		if( iaPerls[ row ][ col ] >= 1000 ) {
			
			int freezeFact = iaPerls[ row ][ col ] % 1000;
			int iDec = 300;
			
			if( lev >= 1 ) iDec += 300;
			if( lev >= 2 ) iDec += 300;

			freezeFact -= iDec;
			
			if( freezeFact < 0 ) {
				freezeFact = 0;
			}

			iaPerls[ row ][ col ] = ( iaPerls[ row ][ col ] / 1000  ) * 1000 + freezeFact;

		} else if( iaPerls[ row ][ col ] >= 100 && iaPerls[ row ][ col ] < 500 && perlType == GameDef.PTYPE_FIRE ) {
			
            int dspx = getDspX( col );
            damageRock( row, col, dspx );
            
        } 
		
		if( iaPerls[ row ][ col ] != GameDef.INT_NULL ) {
		
			Arrays.addUniqueIntToArray( perlBuffer, row * iPerlsInLine + col );
			
		}
		
		if( row > 1 ) {
			
			if( !markedPerl( perlBuffer, row - 1, col ) ) {
				unfrozePerls( perlBuffer, row - 1, col, perlType, lev - 1 );
			}

			if( row % 2 == 0 ) {
				if( col > 1 ) {
					if( !markedPerl( perlBuffer, row - 1, col - 1 ) ) {
						unfrozePerls( perlBuffer, row - 1, col - 1, perlType, lev - 1 );
					}
				}
			}
			else {
				if( col < iPerlsInLine - 2 ) {
					if( !markedPerl( perlBuffer, row - 1, col + 1 ) ) {
						unfrozePerls( perlBuffer, row - 1, col + 1, perlType, lev - 1 );
					}
				}
			}
		}

		if( row < iTotalLines - 2 ) {
			
			if( !markedPerl( perlBuffer, row + 1, col ) ) {
				unfrozePerls( perlBuffer, row + 1, col, perlType, lev - 1 );
			}

			if( row % 2 == 0 ) {
				if( col > 1 ) {
					if( !markedPerl( perlBuffer, row + 1, col - 1 ) ) {
						unfrozePerls( perlBuffer, row + 1, col - 1, perlType, lev - 1 );
					}
				}
			}
			else {
				if( col < iPerlsInLine - 2 ) {
					if( !markedPerl( perlBuffer, row + 1, col + 1 ) ) {
						unfrozePerls( perlBuffer, row + 1, col + 1, perlType, lev - 1 );
					}
				}
			}
		}
		
		if( col > 0 ) {
			if( !markedPerl( perlBuffer, row, col - 1 ) ) {
				unfrozePerls( perlBuffer, row, col - 1, perlType, lev - 1 );
			}
		}

		if( col < iPerlsInLine - 1 ) {
			if( !markedPerl( perlBuffer, row, col + 1 ) ) {
				unfrozePerls( perlBuffer, row, col + 1, perlType, lev - 1 );
			}
		}

		frozenRowLast = row;
		frozenColLast = col;

		return;
	}

	/**
	 * Collects the run of identical raw values around slot idx by stepping to the previous and
	 * next slot.
	 */
	void markPerlsZuma( int[] perlBuffer, int idx ) {

		int perlVal = iaZumaPerls[ idx ];

		if( perlVal == GameDef.INT_NULL ) return;
		
		Arrays.addUniqueIntToArray( perlBuffer, ( idx ) );
		
		if( idx > 0 ) {
			
			if( iaZumaPerls[ idx - 1 ] == perlVal ) {
				if( !markedPerl( perlBuffer, idx - 1 ) ) {
					markPerlsZuma( perlBuffer, idx - 1 );
				}
			}

		}

		if( idx < iaZumaPerls.length - 2 ) {
			
			if( iaZumaPerls[ idx + 1 ] == perlVal ) {
				if( !markedPerl( perlBuffer, idx + 1 ) ) {
					markPerlsZuma( perlBuffer, idx + 1 );
				}
			}

		}

		return;
	}

	
	/**
	 * Runs each update on frozen levels: a plain colour c becomes (c + 1) * 1000 with freeze 0,
	 * and frozen cells gain iFreezeSpeed up to 900. E.g. colour 2 becomes 3000 and at speed 3
	 * reaches 3300 after 100 updates, after which its ice overlay is drawn. Banded perls are left
	 * alone.
	 */
	void freezePerls() {
		
		int freezeFact = 0;
			
		for( int i = 0; i < iTotalLines; i++ ) {
			
			for( int j = 0; j < iPerlsInLine; j++ ) {
				
				if( iaPerls[ i ][ j ] != GameDef.INT_NULL ) {
					
					if( iaPerls[ i ][ j ] >= 1000 ) {
						
						freezeFact = iaPerls[ i ][ j ] % 1000;
						
						if( freezeFact < 900 ) {
							
							int iInc = iFreezeSpeed;
							
							if( freezeFact + iFreezeSpeed > 900 ) {
								iInc = 900 - freezeFact;
							}
							
							iaPerls[ i ][ j ] += iInc;
							
						}
						
					} else if( iaPerls[ i ][ j ] < 7 ) {
						
						iaPerls[ i ][ j ] = ( iaPerls[ i ][ j ] + 1 ) * 1000;

					}
					
				}	
				
			}
		}

		return;
	}
	
	int perlsBelow( int row, int col ) {

		int cnt = 0;
		
		for( int i = row; i < iTotalLines; i++ ) {
			if( iaPerls[ i ][ col ] != GameDef.INT_NULL ) {
				cnt++;
			}
		}
		
		return cnt;
	}
	
	/**
	 * Opens slot idx by moving the tail one slot toward the end, losing the last slot, and moves
	 * iZumaEnd one on; nothing moves while pops are pending.
	 */
	void movePerlsZuma( int idx ) {

		if( Arrays.intsInArray( iaStackedPerls ) > 0 ) return;
		
		for( int i = iaZumaPerls.length - 2; i >= idx; i-- ) {
			iaZumaPerls[ i + 1 ] = iaZumaPerls[ i ];
			iaZumaPerls[ i ] = GameDef.INT_NULL;
		}

		iZumaEnd++;

		return;
	}

	
	/**
	 * Closes slot idx by pulling the tail back one slot and emptying the last; nothing moves while
	 * pops are pending.
	 */
	void movePerlsZumaBack( int idx ) {

		if( Arrays.intsInArray( iaStackedPerls ) > 0 ) return;
		
		int len = iaZumaPerls.length;
		
		for( int i = idx; i < len - 1; i++ ) {
			iaZumaPerls[ i ] = iaZumaPerls[ i + 1 ];
			iaZumaPerls[ i + 1 ] = GameDef.INT_NULL;
		}

		return;
	}
	
	/**
	 * Closes at most one gap per call: the first empty slot after the chain's first perl with
	 * perls still behind it. True means a gap was closed, and update then skips the rest of its
	 * Zuma step. With no gap left, the slot of the last closed gap is checked for a new match.
	 * Pending pops block it.
	 */
	boolean removeZumaHoles() {
		
		if( Arrays.intsInArray( iaStackedPerls ) > 0 ) return false;
		
		int cnt = 0;
		
		for( int i = iaZumaPerls.length - 1; i >= 0; i-- ) {
			
			if( iaZumaPerls[ i ] != GameDef.INT_NULL ) cnt++; 
			
		}
		
		boolean bMoved = false;
		boolean bStart = false;
		int len = iaZumaPerls.length;
		
		for( int i = 0; i < len - 1; i++ ) {
			
			if( iaZumaPerls[ i ] != GameDef.INT_NULL ) {
				
				if( !bStart ) {
					bStart = true;
				}
				
				cnt--;

			} else {
				
				// cnt is the number of perls not yet passed, so an empty slot after the last perl
				// is not a gap.
				if( bStart && cnt > 0 ) {
					
					movePerlsZumaBack( i );
					
					iZumaLastMovedIdx = i;
					bMoved = true;
					
					Debug.trace("removeZumaHoles() - out(true) " + iZumaLastMovedIdx + " -> " + cnt );
					
					return true;
				}
				
			}
			
		}

		if( !bMoved && iZumaLastMovedIdx != -1 ) {
			makeZumaPopping( iZumaLastMovedIdx );
			iZumaLastMovedIdx = -1;
		}
		
		return false;
	}

	
	/**
	 * Active falling perls, counted by an occupied colour slot in row 0.
	 */
	int activeDropdownPerls() {

		int cnt = 0;
		
		for( int i = iPerlsInLine - 1; i >= 0; i-- ) {
			
			if( iaPerls[ 0 ][ i ] != GameDef.INT_NULL ) {
				cnt++;
			}
			
		}
		
		return cnt;
	}
	
	// falling perls use rows 0..3 as colour, x, y (<<2) and speed
	void createDropdownPerl() {
		
		// With all slots busy nothing spawns. Otherwise the highest free slot gets a random
		// colour, a random x across the play width, a start (1 + a draw) perl heights above iTop
		// and a speed of 4 plus a draw, in quarter pixels per update.
		if( activeDropdownPerls() == iPerlsInLine ) return;

		for( int i = iPerlsInLine - 1; i >= 0; i-- ) {
			
			if( iaPerls[ 0 ][ i ] == GameDef.INT_NULL ) {

				iaPerls[ 0 ][ i ] = Common.getRandomUInt( 7 );
				iaPerls[ 1 ][ i ] = iInnerLeft + Common.getRandomUInt( GameDef._WIDTH - 2 * iInnerLeft );
				iaPerls[ 2 ][ i ] = -( iTop + ( 1 + Common.getRandomUInt( 3 ) ) * iPerlHeight ) << 2;
				iaPerls[ 3 ][ i ] = ( 4 + Common.getRandomUInt( 3 ) );
				
				return;
			}
			
		}
		
	}
	
	/**
	 * Per-frame step, branching by level type. On grid levels it waits after a loss for the column
	 * shifts to reach zero, then drops everything; it decays the combo timer, shakes loose perls
	 * once pops are done and runs the bird timers. Zuma levels move the chain, dropdown levels
	 * spawn and move falling perls, and frozen levels freeze further.
	 */
	void update() {

		if( iLevelType == GameDef.LTYPE_CLASSIC || 
			iLevelType == GameDef.LTYPE_ANCHOR || 
			iLevelType == GameDef.LTYPE_BIRD || 
			iLevelType == GameDef.LTYPE_DROPDOWN ) {

			if( bFailed ) {
				
				boolean bDrop = true;
				
				for( int i = iPerlsInLine - 1; i >= 0 && bDrop; i-- ) {
					
					if( iaColumnsShifts[ i ] != 0 ) {
						bDrop = false;
					}
				}
				
				if( bDrop ) {
					dropAllPerls();
				}
			}
			
			if( iMultiplierTime > 0 ) {
				iMultiplierTime -= 30;
				if( iMultiplierTime <= 0 ) {
					iMultiplierTime = 0;
					iMultiplierVal = 0;
				}
			}
				
		    // While pops are pending the shake is only requested, so it runs after the last pop.
		    if( iStackedPerlsCount > 0 ) {
		        bShakePerlsNeeded = true;
		    }
		    
		    if( bShakePerlsNeeded && iStackedPerlsCount == 0 ) {
		        shakePerls();
		    }
		    
		    if( bBirdStealing ) {

		    	if( iBirdTimer < iBirdSpeed ) {
		    		iBirdTimer++;
				} else {
					// Once fewer than a third of the placed perls remain, the bird stops and the
					// rest of this update is skipped.
					if( iPerlsLeft < iPerlsOnStart / 3 ) return;
					initBirdStealing();
				}
		    }
		    
			if( iLevelType == GameDef.LTYPE_BIRD ) {
				
				if( iBirdTimer < iBirdSpeed ) {
					iBirdTimer++;
				} else {
					iBirdTimer = 0;
					
					// Every iBirdSpeed updates all columns shift one way, with the slide from
					// getDspX covering the wait; the direction reverses when the edge column still
					// holds perls after the shift.
					if( iBirdDirection < 0 ) { // left
						iBirdCol--;
						if( !shiftColsLeft() ) {
							iBirdDirection = 1;
						}
					} else { // right
						iBirdCol++;
						if( !shiftColsRight() ) {
							iBirdDirection = -1;
						}
					}					
				}
			}
			
		}

		if( iLevelType == GameDef.LTYPE_ZUMA ) {

			// After a loss the chain advances at the fast rate.
			if( bFailed ) {
				
				if( iZumaMoveTime > 0 ) {
					iZumaMoveTime--;
					return;
				}
				
				iZumaMoveTime = ZUMA_MOVE_TIME_FAST;
				
				movePerlsZuma( 0 );
				return;
			}
			
			// Gaps are closed first, one per update.
			if( removeZumaHoles() ) return;
			
			// An empty crab slot pulls the tail back; otherwise the chain advances every
			// ZUMA_MOVE_TIME updates.
			if( iaZumaPerls[ iZumaEnd ] == GameDef.INT_NULL ) {
				movePerlsZumaBack( iZumaEnd );
			} else {
				
				if( iZumaMoveTime > 0 ) {
					iZumaMoveTime--;
					return;
				}
				
				iZumaMoveTime = ZUMA_MOVE_TIME;
				movePerlsZuma( 0 );
			}	
		
			updateDangerousState();
		}

		if( iLevelType == GameDef.LTYPE_DROPDOWN ) {
			
			if( iDropDownTimer > 0 ) {
				iDropDownTimer -= 30;
			} else {
				iDropDownTimer = GameDef.TIME_DROPDOWN;
				createDropdownPerl();
			}

			for( int i = iPerlsInLine - 1; i >= 0; i-- ) {
		
				if( iaPerls[ 0 ][ i ] == GameDef.INT_NULL ) continue;
				
				// y is stored times 4, so a speed of 4 moves the perl one pixel per update.
				iaPerls[ 2 ][ i ] += iaPerls[ 3 ][ i ];
				
				int iBottom = GameDef._HEIGHT - Resources.sprStar1Height - iPerlHeight;
				
				// Perls reaching the bottom margin burst and free their slot.
				if( ( iaPerls[ 2 ][ i ] >> 2 ) > iBottom ) {
					iaPerls[ 0 ][ i ] = GameDef.INT_NULL;
					X.canvas.particles.createBubbles( iaPerls[ 1 ][ i ] + iPerlWidth2, ( iaPerls[ 2 ][ i ] >> 2 ) + iPerlWidth2 );
					X.canvas.particles.createBubbles( iaPerls[ 1 ][ i ] + iPerlWidth2, ( iaPerls[ 2 ][ i ] >> 2 ) + iPerlWidth2 );
				}
				
			}
			
		}
		
		if( bFrozenLevel ) {
			freezePerls();
		}
		
	}

	/**
	 * Points per perl: doubled for falling perls and for groups above 6, times the multiplier
	 * while its window is open; e.g. 8 falling perls at multiplier 3 give 1 * 2 * 2 * 3 = 12 each,
	 * 96 in all.
	 */
	int getScoreBase( int cnt, boolean bFalling ) {
		int iRetVal = 1;
		
		if( bFalling ) iRetVal *= 2;
		
		if( cnt > 6 ) iRetVal *= 2;
		if( iMultiplierTime > 0 ) iRetVal *= iMultiplierVal;
		
		return iRetVal;
	}
	
	int getScoreBase( int cnt ) {
		return getScoreBase( cnt, false );
	}

	/**
	 * Loss animation: every perl becomes a particle with a random spread and its colour frame, is
	 * removed from the grid and lowers the level's perl count.
	 */
	void dropAllPerls() {
		
		int len = iaPerls.length;
		
		int xpos, ypos, tmpx, pidx;
		ypos = iTop;
		
		for( int row = 0; row < len; row++ ) {
			
            int dspx = getDspX( row );
            xpos = iInnerLeft;
			xpos -= row % 2 == 0 ? iPerlWidth2 : 0;
			
			for( int col = 0; col < iPerlsInLine; col++ ) {
			
				int perlVal = iaPerls[ row ][ col ];
    			
    			if( perlVal != GameDef.INT_NULL ) {
        			tmpx = Common.getRandomInt( 4 ) * 4;
        			pidx = X.canvas.particles.createParticle( xpos, ypos, tmpx, -( Common.getRandomUInt( 4 ) + 2 ) * 5, 0, Common.getRandomUInt( 4 ) + 2, 0, 0 );
                    if( pidx != -1 ) {
                        X.canvas.particles.partSprite[ pidx ] = Resources.sprPerls;
                        X.canvas.particles.partFrame[ pidx ] = getPerlVal( row, col );
                        X.canvas.particles.partLife[ pidx ] = 30 + Common.getRandomUInt( 4 ) * 10;
                    }
                    iaPerls[ row ][ col ] = GameDef.INT_NULL;

					X.canvas.level.iArcadePerlsLeft--;
					X.canvas.level.bRefreshStatusPerls = true;

    			}
				
    			xpos += iPerlWidth;
    			
			}
			
			ypos += iPerlHeight;
		}
		
		bDangerousState = false;
		
		return;
	}
	
	/**
	 * Draws the grid, then advances the pop and fall animations and pays their scores, and finally
	 * the danger line; since popping and falling advance here, they move at the paint rate.
	 */
	void paintClassicLevel( Graphics g ) {

		Sprite spr = Resources.sprPerls;
		
		Sprite lyr;
		int len, perlVal, xpos, ypos, dspx, dspy;
		
		ypos = iTop;

		int iStatusTop = Resources.iStatusHeight + 1;
		// Clip off the status bar.
		g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT - iStatusTop );
		
		for( int row = 0; row < iTotalLines; row++ ) {
		
			dspx = getDspX( row );
            xpos = iInnerLeft;
			xpos -= row % 2 == 0 ? iPerlWidth2 : 0;
			
			for( int col = 0; col < iPerlsInLine; col++ ) {
			
				perlVal = iaPerls[ row ][ col ];
				dspy = getDspY( col );
				
				// The decrement sits inside the row loop, so a column's shift drops by one per row
				// painted: a shift of 8 draws row 0 8 pixels up, row 1 7 pixels up and so on, and
				// is 0 by the end of the frame.
				if( iaColumnsShifts[ col ] > 0 ) iaColumnsShifts[ col ]--;
				
    			if( perlVal == GameDef.INT_NULL ) {
					xpos += iPerlWidth;
					continue;
				}
				
    			// Frozen cells are decoded to their colour here; the freeze factor drives the ice
    			// overlay.
    			boolean bFrozen = perlVal >= 1000;
    			int freezeFact = 0;
    			if( bFrozen ) {
    				freezeFact = perlVal % 1000;
        			perlVal = ( perlVal / 1000 ) - 1;    			
    			}
    			
				boolean bRock = perlVal >= 100 && perlVal < 500;
				boolean bSwitch = perlVal >= 500 && perlVal < 600;
				boolean bPointer = perlVal >= 600 && perlVal < 700;
				boolean bBomb = perlVal >= 700 && perlVal < 800;
				boolean bStop = perlVal >= 800 && perlVal < 900;

				if( bRock ) {
					// Rocks and shells use their own sheets with frame hits - 1, e.g. 300 plus the
					// type draws frame 2; spr is set back to the perl sheet after drawing.
					int frm = ( perlVal / 100 ) - 1; 
					perlVal = perlVal % 100; 
					spr = perlVal == GameDef.PTYPE_ROCK ? Resources.sprRock : Resources.sprShell;
					perlVal = frm;
				}

				if( bSwitch ) {
					perlVal -= 500;
				}

				if( bPointer ) {
					perlVal -= 600;
				}

				if( bBomb ) {
					perlVal -= 700;
				}

				if( bStop ) {
					perlVal -= 800;
				}

				spr.setPosition( xpos + dspx, ypos + dspy );
				spr.setFrame( perlVal );
				spr.paint( g );
				
				// Ice shows above 300, its frame given by GameDef.barValue of the excess over 600
				// scaled to 4.
				if( bFrozen && freezeFact > 300 ) {
					lyr = Resources.sprFrozen;
					lyr.setPosition( xpos + dspx, ypos + dspy );
					lyr.setFrame( GameDef.barValue( ( freezeFact - 300 ), 600, 4 ) );
					lyr.paint( g );
				}
				
				if( bRock ) {
					spr = Resources.sprPerls;
				}
				
				if( bSwitch ) {
					lyr = Resources.sprSwitch;
					lyr.setPosition( xpos + dspx, ypos + dspy );
					// The overlay cycles frames 0..2, each held for 4 counts of the run counter.
					lyr.setFrame( Math.abs( ( (int) ( X.canvas.lRunCounter % 12 ) ) / 4 ) );
					lyr.paint( g );
				}
				
				// Bombs and stops draw an overlay from the perl sheet itself, frames 14 and 12.
				if( bBomb ) {
					spr.setPosition( xpos + dspx, ypos + dspy );
					spr.setFrame( 14 );
					spr.paint( g );
				}
				
				if( bPointer ) {
					lyr = Resources.sprPtr;
					lyr.setPosition( xpos + dspx, ypos + dspy );
					lyr.setFrame( Math.abs( ( (int) ( X.canvas.lRunCounter % 12 ) ) / 4 ) );
					lyr.paint( g );
				}
				
				if( bStop ) {
					spr.setPosition( xpos + dspx, ypos + dspy );
					spr.setFrame( 12 );
					spr.paint( g );
				}
				
				xpos += iPerlWidth;		
			}
			
			ypos += iPerlHeight;
		}

		// stacked entries hold the board index plus 500 per remaining explosion frame
		int iLoops = 3;
		// Each of the three steps works on the first entry: one at 1000 + index draws frame 1 and
		// drops to 500 + index, then draws frame 0 and drops to the bare index, and pops on the
		// third step, so such entries pop one perl per paint.
		for( int i = 0; i < iLoops; i++ ) {
	
			if( iStackedPerlsCount > 0 ) {
	
				 spr = Resources.sprExplosion;

				int v = Arrays.intInArray( iaStackedPerls, 0 );

				int val = v % 500;
				int frm = v / 500;
				
				int row = val / iPerlsInLine;
				int col = val % iPerlsInLine;
				
				xpos = col * iPerlWidth + iPerlWidth2;
				ypos = row * iPerlHeight + iTop;
				
				if( frm == 0 ) {

						if( iaPerls[ row ][ col ] != GameDef.INT_NULL ) {
							iaPerls[ row ][ col ] = GameDef.INT_NULL;
							
							X.canvas.level.incPoppedBubbles( 1 );
							WholeGame.vibrate( VIBRATION_TIME );
							X.canvas.level.iArcadePerlsLeft--;
							X.canvas.level.bRefreshStatusPerls = true;

							X.canvas.sounds.playSound_Pop();
						}

					X.canvas.particles.createPerlExplosion( xpos, ypos );
							
					Arrays.removeIntFromArray( iaStackedPerls, v );
					
					Debug.trace( "POP " + iStackedPerlsCount );
					
					iStackedPerlsCount--;

					// The last pop pays the whole group: iPerlsToPop times the base, times bounces
					// plus one, adds 200 per perl to the action timer, then refreshes the colour
					// set and the shot colours.
					if( iStackedPerlsCount == 0 ) {
						
						int scoreBase = getScoreBase( iPerlsToPop );
						scoreBase *= X.canvas.level.player.playerBounces > 0 ? X.canvas.level.player.playerBounces + 1 : 1;
						
						WholeGame.level.player.incScore( iPerlsToPop * scoreBase );
						WholeGame.level.incTimeToAction( iPerlsToPop * 200 );

						iLastPerlXPos = xpos;
						iLastPerlYPos = ypos;
					
						updatePerlsInGameArray();
						X.canvas.createScoreLabel( xpos, ypos, iPerlsToPop, scoreBase );	
						updateDangerousState();		
						updatePreparedPerl();
					}

				} else {

					spr.setPosition( xpos - Resources.sprExplosionWidth / 2, ypos - Resources.sprExplosionHeight / 2 );
					spr.setFrame( frm - 1 );
					spr.paint( g );
					frm--;
					
					Arrays.changeIntInArray( iaStackedPerls, 0, ( frm * 500 + val ) );
				}

			}

		}
		
		// Falling perls sink one pixel per paint; at 15 each bursts, the last one pays for the
		// whole fall unless bNoScoreForShakenPerls is set, and the list is then cleared.
		len = Arrays.intsInArray( iaFallingPerls );
		
			spr = Resources.sprPerls;
			spr.setFrame( 16 );
			
			if( len > 0 ) {
				
				spr.setFrame( 16 );
				
				for( int i = 0; i < len; i++ ) {
					int val = Arrays.intInArray( iaFallingPerls, i );
					int row = val / iPerlsInLine;
					int col = val % iPerlsInLine;
					ypos = iTop + row * iPerlHeight;
					xpos = iInnerLeft - ( row % 2 == 0 ? iPerlWidth2 : 0 ) + col * iPerlWidth;
					
	                dspx = getDspX( row );
	                dspy = 0;
					
					spr.setPosition( xpos + dspx, ypos + dspy + iFallOffs );
					spr.paint( g );
					
					if( iFallOffs == 15 ) {
						
						X.canvas.particles.createPerlExplosion( xpos + dspx, ypos + dspy );
						
						if( i == len - 1 && !bNoScoreForShakenPerls ) {
							
							int scoreBase = getScoreBase( len, true );
							
							WholeGame.level.player.incScore( len * scoreBase );
	
							X.canvas.createScoreLabel( xpos, ypos, len, scoreBase );	

						}
					}
				
				}

				if( iFallOffs < 15 ) {
					iFallOffs++;
				} else {
					bNoScoreForShakenPerls = false;
					Arrays.resetIntsArray( iaFallingPerls );
					updatePerlsInGameArray();
				}

			}
		
		// Flashing line at the fixed board bottom while in danger.
		if( bDangerousState && !bFailed ) {

			int iLineY = iTopInit + iPerlHeight * iTotalLines;
			
			if( X.canvas.lRunCounter % 2 == 0 ) {
				for( int i = 0; i < GameDef._WIDTH; i += Resources.sprPerlsWidth ) {
					X.canvas.particles.createBubble( i, iLineY );			
				}
			}
			
			if( X.canvas.lRunCounter % 4 == 0 ) {
				g.setColor( 0x00ffffff );
				g.fillRect( 0, iLineY, GameDef._WIDTH, 1 );
			}
		}
		
		return;
		
	}
	
	/**
	 * Draws the chain as a snake: each line of 11 runs in the direction given by mark, which flips
	 * on every line while y moves down by gap, and the first and last slots of a line get a
	 * vertical offset that animates the turn. The first pending pop is removed when the loop
	 * reaches its slot, and the crab is drawn at iZumaEnd.
	 */
	void paintZumaLevel( Graphics g ) {
		
		Sprite spr = Resources.sprPerls;
		
		int len, xpos, ypos, dspx, dspy;

		len = iaZumaPerls.length;
		
		ypos = iTop;
		xpos = iInnerLeft;
		int mark = 1;
		
		int gap = iPerlWidth + 2;
		
		if( GameDef._HEIGHT <= 130 ) {
			gap = iPerlWidth - 1;
		} else if( GameDef._HEIGHT <= 160 ) {
			gap = iPerlWidth - 0;
		}
	    
		int gap2 = gap / 2;
		
		int iStatusTop = Resources.iStatusHeight + 1;
		g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT );

		for( int i = 0; i < len; i++ ) {

			dspy = 0;

			if( i % iPerlsInLine == iPerlsInLine - 1 && mark == 1 ) {
				dspy = gap2 - GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
			}
			
			if( i % iPerlsInLine == 0 && mark == 1 ) {
				dspy = -GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
			}

			if( i % iPerlsInLine == iPerlsInLine - 1 && mark == -1 ) {
				dspy = gap2 - GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
			}
			
			if( i % iPerlsInLine == 0 && mark == -1 ) {
				dspy = -GameDef.barValue( iZumaMoveTime, ZUMA_MOVE_TIME, gap2 );
			}
			
				
			if( i > 0 && i % iPerlsInLine == 0 ) {
				ypos += gap;
				mark *= -1;
				xpos += iPerlWidth * mark;
			}

			if( iaZumaPerls[ i ] == GameDef.INT_NULL ) {
				xpos += iPerlWidth * mark;
				continue;
			}

			dspx = getDspX( mark );

			spr.setPosition( xpos + dspx, ypos + dspy );
			spr.setFrame( iaZumaPerls[ i ] );
			spr.paint( g );

    		// Only the first pending entry is checked at each slot, so entries for slots already
    		// passed wait for the next paint.
    		if( iStackedPerlsCount > 0 ) {
    			
				int v = Arrays.intInArray( iaStackedPerls, 0 );
				int val = v % 500;
				int frm = v / 500;
    			
				if( val == i ) {

					X.canvas.sounds.playSound_Pop();
					X.canvas.particles.createPerlExplosion( xpos + dspx, ypos + dspy );

					Arrays.removeIntFromArray( iaStackedPerls, v );
					
					iStackedPerlsCount--;
					iZumaPerlsCount--;
				
					iaZumaPerls[ i ] = GameDef.INT_NULL;

					X.canvas.level.incPoppedBubbles( 1 );
					WholeGame.vibrate( VIBRATION_TIME );

					// The last pop pays iPerlsToPop times the base, times the chain multiplier
					// once it reaches 2; e.g. 4 perls at base 1 and chain 3 give 1 * 3 * 4 = 12.
					if( iStackedPerlsCount == 0 ) {
						
						int scoreBase = getScoreBase( iPerlsToPop );
						scoreBase *= X.canvas.level.player.playerBounces > 0 ? X.canvas.level.player.playerBounces + 1 : 1;
						
						int iChainMultiplier = iMultiplierVal >= 2 ? iMultiplierVal : 1;  
					
						WholeGame.level.player.incScore( scoreBase * iChainMultiplier * iPerlsToPop );
						X.canvas.createScoreLabel( xpos + dspx, ypos + dspy, iPerlsToPop, scoreBase * iChainMultiplier );	

						updatePerlsInGameArray();
					}
				}
					
				// This runs inside the pending block right after a pop, so a label appears once,
				// where the last perl of the group popped.
				if( iStackedPerlsCount == 0 ) {
					if( iMultiplierVal == 2 ) {
						X.canvas.createCongratLabel( xpos + dspx, ypos + dspy, Resources.sprLabelNice );
						X.canvas.sounds.playSound( 2, GameDef.SND_HAPPY1, 10 );
					}	
					if( iMultiplierVal == 3 ) {
						X.canvas.createCongratLabel( xpos + dspx, ypos + dspy, Resources.sprLabelPerfect );
					}	
					if( iMultiplierVal == 4 ) {
						X.canvas.createCongratLabel( xpos + dspx, ypos + dspy, Resources.sprLabelBrilliant );
					}	
				}
				
    		}
			
			if( i == iZumaEnd ) {

				// The crab sits on the leading side of the slot and is mirrored on lines running
				// right; its two frames alternate every 3 counts of iZumaMoveTime.
				Resources.sprCrab.setPosition( xpos + dspx + iPerlWidth2 - Resources.sprCrab.getWidth() * ( mark == 1 ? 1 : 0 ), ypos + dspy );
				Resources.sprCrab.setFrame( ( iZumaMoveTime % 6 ) / 3 );
				Resources.sprCrab.setTransform( mark == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE );
				Resources.sprCrab.paint( g );

				if( iZumaMoveTime % 6 == 0 ) {
					X.canvas.particles.createBubbles( xpos + dspx + Resources.sprCrab.getWidth() * ( mark == 1 ? -1 : 1 ), ypos + dspy );
				}
			}
			
			xpos += iPerlWidth * mark;		
		}

		// Danger line at the last chain line, using the same gap rule as above.
		if( bDangerousState && !bFailed ) {
			g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
			int H = iPerlWidth + 2;
			if( GameDef._HEIGHT <= 130 ) {
				H = iPerlWidth - 1;
			} else if( GameDef._HEIGHT <= 160 ) {
				H = iPerlWidth - 0;
			}
			int iLineY = iTopInit + H * ( iTotalLines - 1 );
			
			if( X.canvas.lRunCounter % 2 == 0 ) {
				for( int i = 0; i < GameDef._WIDTH; i += Resources.sprPerlsWidth ) {
					X.canvas.particles.createBubble( i, iLineY );			
				}
			}
			
			if( X.canvas.lRunCounter % 4 == 0 ) {
				g.setColor( 0x00ffffff );
				g.fillRect( 0, iLineY, GameDef._WIDTH, 1 );
			}
		}

		
		return;
	}
	
	/**
	 * Draws the anchor bar resting on ypos: a left end, middle pieces, a right end, a centre
	 * piece, then a chain from above the bar to past the top of the screen. The bar covers as many
	 * whole tiles as fit, centred; e.g. a 176-pixel screen with 16-pixel tiles gives 11 tiles
	 * starting at x 0.
	 */
	void paintAnchor( Graphics g, int ypos ) {

		int iStatusTop = Resources.iStatusHeight + 1;
		g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT );
		
		int cnt = GameDef._WIDTH / Resources.sprAnchorWidth + 0;
		int iAnchorLeft = ( GameDef._WIDTH - cnt * Resources.sprAnchorWidth ) / 2;

		ypos -= Resources.sprAnchorHeight;
		
		Sprite spr = Resources.sprAnchor;
		
		spr.setFrame( 0 );
		spr.setPosition( iAnchorLeft, ypos );
		spr.paint( g );
		spr.setFrame( 1 );
		
		int xpos = iAnchorLeft + Resources.sprAnchorWidth;
		
		for( int i = 1; i < cnt - 1; i++ ) {
			spr.setPosition( xpos, ypos );
			spr.paint( g );
			xpos += Resources.sprAnchorWidth;
		}
		
		spr.setFrame( 3 );
		spr.setPosition( xpos, ypos );
		spr.paint( g );
		
		xpos = ( GameDef._WIDTH - Resources.sprAnchorWidth ) / 2;
		
		spr.setFrame( 2 );
		spr.setPosition( xpos, ypos );
		spr.paint( g );

		// chain up to the top of the screen
		spr.setFrame( 4 );
		ypos -= Resources.sprAnchorHeight;
		while( ypos > -Resources.sprAnchorHeight ) {
			spr.setPosition( xpos, ypos );
			spr.paint( g );
			ypos -= Resources.sprAnchorHeight;
		}

		g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
		
		return;
	}
	
	/**
	 * Paints the level by type; on bird-stealing levels the bird is drawn over the board during
	 * its swoop.
	 */
	void paint( Graphics g ) {
		
		if( iLevelType == GameDef.LTYPE_ZUMA ) {
			paintZumaLevel( g );
		} 
		
		if( iLevelType == GameDef.LTYPE_CLASSIC ) {
			paintClassicLevel( g );
			
			if( bBirdStealing ) {

				int dt = iBirdSpeed - iBirdTimer;
				
				if( dt < BIRD_STEALING_TIME  ) {
					
					setPerlToSteal();
					
					// The target is drawn only when it lies past column 0 and row 0.
					if( iBirdCol > 0 && iBirdRow > 0 ) {

						int h = Resources.imgBird.getHeight();
						int w2 = Resources.imgBird.getWidth() / 2;
						int ypos = -( Resources.imgBird.getHeight() - ( iTop + iBirdRow * iPerlHeight + iPerlHeight2 ) );
						
						// The lift comes from |dt - 23|, which is 0 at the midpoint of the swoop
						// and 23 at both ends.
						ypos -= GameDef.barValue( Math.abs( dt - BIRD_STEALING_TIME2 ), BIRD_STEALING_TIME2, h );
						
						g.drawImage( Resources.imgBird, iInnerLeft + iBirdCol * iPerlWidth - w2, ypos, Graphics.TOP | Graphics.LEFT );
						
						// halfway through the flight the perl is turned into a rock
						if( dt == BIRD_STEALING_TIME2 ) {
							
							int tmp = Common.getRandomUInt( 100 ) % 3;
							
							// 308 lies in the 100..499 rock and shell band that testPerl and
							// damageRock handle.
							iaPerls[ iBirdRow ][ iBirdCol ] = 308;
							X.canvas.particles.createBubbles( iInnerLeft + iBirdCol * iPerlWidth + iPerlWidth2, iTop + iBirdRow * iPerlHeight + iPerlHeight2 );
							X.canvas.particles.createBubbles( iInnerLeft + iBirdCol * iPerlWidth + iPerlWidth2, iTop + iBirdRow * iPerlHeight + iPerlHeight2 );
						}
						
					}

				}
			}
	    }
 
		if( iLevelType == GameDef.LTYPE_BIRD ) {

			int iw = Resources.imgPlant.getWidth();
			int ih2 = Resources.imgPlant.getHeight() / 2;
			 
				int iStatusTop = Resources.iStatusHeight + 1;
				g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT - iStatusTop );
				// Tiles the plant strip across the width, offset by the bird's column and slide
				// modulo the tile width so it moves with the board.
				for( int x = GameDef._WIDTH + iw + ( iBirdCol * iPerlWidth + getDspX( 0 ) ) % iw; x >= -iw; x -= iw  ) { 
					g.drawImage( Resources.imgPlant, x, iTop - ih2, Graphics.TOP | Graphics.LEFT );
				}

			paintClassicLevel( g );
			// The bird is drawn above its column with the same slide as the rows.
			g.drawImage( Resources.imgBird, iInnerLeft + iBirdCol * iPerlWidth + getDspX( 0 ) - iBirdWidth2, -iBirdHeight + iBirdHeight4, Graphics.TOP | Graphics.LEFT );
		}

		if( iLevelType == GameDef.LTYPE_ANCHOR ) {

			paintClassicLevel( g );
			paintAnchor( g, iTop );
			
		}
		
		// Dropdown perls are drawn straight from their slot records, with y divided by 4.
		if( iLevelType == GameDef.LTYPE_DROPDOWN ) {

			int iStatusTop = Resources.iStatusHeight + 1;
			g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT - iStatusTop );
			
			Sprite spr = Resources.sprPerls;
			for( int i = iPerlsInLine - 1; i >= 0; i-- ) {
				
				if( iaPerls[ 0 ][ i ] == GameDef.INT_NULL ) continue;
				
				spr.setPosition( iaPerls[ 1 ][ i ], ( iaPerls[ 2 ][ i ] >> 2 ) );
				spr.setFrame( iaPerls[ 0 ][ i ] );
				spr.paint( g );
				
			}
		}
		
		return;
	}
	
}
