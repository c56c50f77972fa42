/*
 * Runs the game as one full-screen GameCanvas driven by the static mode field. init starts a
 * thread whose run loop ticks at most every 30 ms, loads resources, plays the logo and updates the
 * level during play. Key and pointer callbacks set key_* flags and keyStates bits, then call
 * keyPressed_Menu and keyPressed_Game, which mostly start a closing slide through menuState,
 * menuAnimOffs and menuNextMode. paint draws the current mode and calls updateMenuAnimation, which
 * calls setMode when a close ends; setMode loads or frees resources and fills the stats rows, hint
 * lines and level. Renderer callbacks let ScorePosting draw its table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main game class that creates the canvas, listens for keys, etc.
 */
class WholeGame extends GameCanvas implements Runnable, ScorePostingRendererInterface
{
    /**
     * Single game state shared by every screen. setMode creates it on demand and destroyLevel
     * nulls it whenever the main menu opens, so a handler that dereferences it depends on the
     * current mode having been entered through a path that built it.
     */
    static Level level = null;
    /**
     * Created once in MODE_INIT; the logo bubbles and the ending-screen explosions both draw
     * through it.
     */
    static Particles particles = null;
    /**
     * Built by createScorePosting for the high-score screen and for name entry after an arcade or
     * story run; set back to null when a score misses the table or when setMode leaves
     * MODE_HIGHSCORE.
     */
    static ScorePosting scorePosting = null;
    /**
     * Replaced with a fresh CFont on each prepareHint or prepareHintAbout call; the hint,
     * confirmation, instructions, credits and achievement painters all draw their wrapped lines
     * through whichever instance is current.
     */
    static CFont customFontClass = null;
    static Sounds sounds = null;

    /**
     * Current screen. setMode parks it on MODE_VOID while it prepares the next screen; run and
     * paint both branch on it, from the game thread and from the paint callback.
     */
    static int mode;
    /**
     * Milliseconds the logo stays up after its scan finishes; run takes 30 off per tick, so the
     * 2000 set in MODE_INIT lasts about 67 ticks.
     */
    static int modeDelay;
    /**
     * Time of the last processed loop pass; run skips passes until 30 ms have elapsed since it.
     */
    static long lLastRun = 0;
    /**
     * Counts processed loop passes; paint uses it as an animation clock for the logo ripple, the
     * bob of the ending image and the rotation of the trophy ring.
     */
    static long lRunCounter = 0;
    static boolean bRequest = false;
    /**
     * Toggled from the options screen; vibrate does nothing while it is false.
     */
    static boolean vibraOn;

    Thread mainThread;

    /**
     * Lines returned by CFont after wrapping sbTexts; the painters and the page maths treat
     * hintLines.size()-2 as the number of text lines to show.
     */
    Vector hintLines;
    /**
     * How many wrapped lines fit on one page; hintPage times this value is the first line drawn.
     */
    int hintLinesOnPage;
    String hintFile = "";
    /**
     * Left and right columns of the stats panel, kept parallel so index i in both vectors is one
     * row; a value containing "#m" is drawn as a medal sprite instead of text.
     */
    Vector vecStatsLeft;
    Vector vecStatsRight;
    /**
     * Position and size of the current hint box; prepareHint sets width and height, and setMode
     * places the box for each screen.
     */
    int hintLeft;
    int hintTop;
    int hintWidth;
    int hintHeight;
    /**
     * Page shown now, from 0 to hintPages-1; key handlers step it and prepareHint resets it to 0.
     */
    int hintPage;
    int hintPages;

    /**
     * The value 5 makes paintHorse draw the sprHor2 frame passed by the caller; any other value
     * runs the idle bounce.
     */
    int horseState;
    /**
     * Idle bounce counter cycling from -9 to 9, one step per paint; paintHorse derives both the
     * frame and the vertical offset from it.
     */
    int horseBounce;

    /**
     * Highlighted row shared by every menu-like screen, so its meaning depends on mode: a
     * main-menu index, a profile index, an options row, a new/continue choice or an achievement
     * from 0 to 11. setMode resets it to 0 for most screens but not for the main menu, so back
     * handlers store the row to highlight before returning there.
     */
    static int selectedMenuItem;
    static int prevSelectedMenuItem;
    static int selectedOptionsMenuItem;

    //menu items
    private Vector menuItemsMain = null;
    private Vector menuItemsProfile = null;

    /**
     * Cached sizes of the two item vectors, used as the wrap limits for up and down and for
     * pointer hit tests.
     */
    private int menuItemsMainSize;
    private int menuItemsProfileSize;


    /**
     * Shared scratch buffer for number and time text. Code reads it right after
     * level.timeToStringBuffer, so that call is expected to leave its result here; any later
     * append overwrites it.
     */
    static final StringBuffer stringBuffer = new StringBuffer();
    /**
     * Holds the text produced by the last loadTextFromRes call; prepareHint and prepareHintAbout
     * wrap whatever it contains, so a screen must load its text before setMode reaches the prepare
     * call.
     */
    static final StringBuffer sbTexts = new StringBuffer();


    //misc constants
    static final int START_LEVEL = 1;

    // game menu items indexes
    static final int MI_ARCADE_MODE = 0;
    /**
     * Indexes into menuItemsMain; they must follow the insertion order in createMenuItems and the
     * sprite switch in paintMainMenu. MI_INSTRUCTIONS is the row labelled ABOUT and opens
     * MODE_ABOUT.
     */
    static final int MI_STORY_MODE = 1;
    static final int MI_PROFILE = 2;
    static final int MI_INSTRUCTIONS = 3;
    static final int MI_OPTIONS = 4;
    static final int MI_HIGHSCORE = 5;
    static final int MI_QUIT = 6;

    // max scorelabels
    static final int MAX_SCORE_LABELS = 5;
    /**
     * Paints a score label survives. Since y is stored times four and drops by 2 per paint, a
     * label rises 15 pixels over its 30 paints.
     */
    static final int TIME_SCORE_LABEL = 30;

    /**
     * Five label slots used as a pool: a slot is free when its x equals GameDef.INT_NULL, and the
     * other arrays at the same index hold its y in quarter pixels, remaining paints, text and
     * colour choice.
     */
    int[] scoreLabelX = new int[MAX_SCORE_LABELS];
    int[] scoreLabelY = new int[MAX_SCORE_LABELS];
    int[] scoreLabelTim = new int[MAX_SCORE_LABELS];
    String[] scoreLabelStr = new String[MAX_SCORE_LABELS];
    boolean[] scoreLabelPos = new boolean[MAX_SCORE_LABELS];
    /**
     * Count of occupied label slots, raised on create and lowered when a label expires.
     */
    int iActiveScoreLabels;

    // congrat labels
    static final int MAX_CONGRAT_LABELS = 1;
    /**
     * Paints a congratulation label lives; its wave phase is derived from the count remaining.
     */
    static int TIME_CONGRAT_LABEL = 40;
    /**
     * Single-slot pool laid out like the score labels, holding a sprite whose frames are drawn
     * side by side.
     */
    int[] congratLabelX = new int[MAX_CONGRAT_LABELS];
    int[] congratLabelY = new int[MAX_CONGRAT_LABELS];
    int[] congratLabelTim = new int[MAX_CONGRAT_LABELS];
    Sprite[] congratLabelSpr = new Sprite[MAX_CONGRAT_LABELS];

    // loading resources
    static boolean bPaintComplete = true;
    /**
     * While true, paint shows only the spinning loading sprite and returns before any screen is
     * drawn.
     */
    static boolean bLoadingData = false;
    /**
     * Loading sprite frame, cycling 0, 1, 2, 3 one step per paint.
     */
    int iLoadingOffs = 0;

    // achievements
    int iAchievementCntX;
    /**
     * Trophy grid metrics computed once in calculateMenuVars: columns that fit between the red
     * borders, rows needed for 12 trophies and the resulting panel width.
     */
    int iAchievementCntY;
    int iAchievementsWidth;
    /**
     * Milliseconds left before the achievement screen appears during play; run subtracts 30 per
     * tick and switches to MODE_ACHIEVEMENT_UNLOCKED when it reaches zero.
     */
    int iAchievementDelay = 0;
    int iAchievementIdx;  // achievement displayed
    /**
     * Title drawn above the trophy on the achievement screen unless the demo has expired.
     */
    String sAchievementTitle;

    // --menu animation
    int menuTextHeight = 0;
    /**
     * Menu row and button metrics. calculateMenuVars fills them once, using menuTextHeight 0 as
     * the not-yet-computed marker, and the pointer hit tests reuse them so taps line up with
     * painted rows.
     */
    int buttonTextHeight = 0;
    int menuRectHeight = 0;
    int buttonRectHeight = 0;
    int menuXPos = 0;
    int menuWidth = 0;
    int menuTextDspy = 0;
    int buttonTextDspy = 0;
    int menuAnimOffs = 0; // if it is equal to 0 meens that array is at the begining
    int menuState = GameDef.MSTATE_OPENING; // 0-full, 1-opening animation, 2-closing animation
    /**
     * Mode that updateMenuAnimation hands to setMode once a closing slide has run back to index 0.
     */
    int menuNextMode = GameDef.MODE_VOID;
    int menuBounce = 0;
    /**
     * Selects which action onConfirmation performs when YES is chosen.
     */
    int menuConfirmationCode;
    /**
     * Mode the confirmation screen slides back to when NO is chosen.
     */
    int menuModeConf;

    /**
     * Slide curve: each entry is passed to GameDef.barValue against a scale of 100, starting below
     * 0, rising past 100 up to 120 and settling on 100, so panels overshoot and spring back.
     * Opening steps menuAnimOffs from 0 to 16; closing starts at 16 and counts down to 0.
     */
    final int[] iarrElasticMovement =
    {
        -20, -10, 0, 10, 30, 50, 80, 105, 110, 120, 115, 95, 80, 95, 105, 100, 100
    };


    static boolean bEnterKey = false;
    /**
     * Set while a drag is steering the aim; run clears it once the aim is within 2 pixels of
     * iDraggingX and then releases the keys.
     */
    static boolean bPointerDragging = false;
    /**
     * x coordinate the current drag asked the aim to reach.
     */
    static int iDraggingX = 0;

    /**
     * Bitmap font whose iHeight sets the vertical text offsets computed in calculateMenuVars.
     */
    static BmpFont fontGraphic = null;

    /**
     * Pixels of the logo revealed so far; paint advances it 5 per frame and run waits for it to
     * reach the image width before counting modeDelay.
     */
    int iLogoXScan = 0;

    int SPR_MENU_FRAME_TILE_WIDTH = 10;
    Thread thHint = null;

    /**
     * Largest canvas height reported to paint; the constructor seeds it and paint only ever raises
     * it.
     */
    static int HEIGHT_REAL = 0;

    static boolean WRONG_SIZE = false;
    /**
     * Last size passed to sizeChanged.
     */
    static int CH_W;
    static int CH_H;

    static int iLevelCount = 3;

    /**
     * When true the achievement screen shows DEMO in place of the title and trophy, and setMode
     * skips its music and text loading.
     */
    static boolean bDemoExpired = false;
    static String linkURL;
    static boolean enableURL = false;
    static int iLinkIdx = 0;

    static boolean bShowAd = false;

    static Image imgKeyboard;
    int iVkeyboardW;
    int iVkeyboardH;
    int iVkeyW;
    int iVkeyH;
    /**
     * Distance of each of the 12 trophies from the ending ring centre; setMode staggers them by 40
     * pixels and paint shrinks each by 2 per frame until it lands.
     */
    int[] iaRadiusTrophies = new int[12];
    /**
     * Score drawn on the ending ring. It starts at the total minus every earned trophy score and
     * each landing trophy adds its own back, so it ends at the full total.
     */
    int iEndingScore;

    // profile menu items
    static final int MIP_STAT_ARCADE = 0;
    /**
     * Indexes into menuItemsProfile, matching the insertion order in createMenuItems.
     */
    static final int MIP_STAT_STORY = 1;
    static final int MIP_ACHIEVEMENTS = 2;
    static final int MIP_RESET = 3;

    // options items
    static final int OI_ENABLE = 0;
    static final int OI_DISABLE = 1;
    static final int OI_MUSIC = 2;
    static final int OI_SOUNDS = 3;
    static final int OI_VIBRATION = 4;

    // options values
    static final int VI_ON = 0;
    static final int VI_OFF = 1;
    static final int VI_LOW = 2;
    static final int VI_MID = 3;
    static final int VI_HIGH = 4;

    //keys
    static int gameKey = GameDef.NO_KEY, keyStates = 0, lastKeyStates = 0;
    /**
     * True from a press until any release; updateKeys ANDs every flag with it.
     */
    static boolean keyDown = false;
    /**
     * Raw code of the last pressed key, as passed to both key handlers.
     */
    static int actualKeyCode = 0;

    /**
     * Soft key codes compared by IS_FN1 and IS_FN2; initKeys replaces these starting values.
     */
    static int KEY_FN1 = -7;
    static int KEY_FN2 = -6;

    /**
     * Parses the two soft key codes from strings, so FN1 ends as -6 and FN2 as -7, the reverse of
     * the field initialisers.
     */
    static void initKeys()
    {
        String sLeftKey = "-6";
        String sRightKey = "-7";

        KEY_FN1 = Integer.parseInt(sLeftKey);
        KEY_FN2 = Integer.parseInt(sRightKey);
    }

    // ******************************************
    // ** handle keys - BEGIN **
    // ******************************************

    static boolean key_fn1, key_fn2, key_fire;
    /**
     * Per-key flags recomputed together by updateKeys from one key code, so at most one direction
     * is true at a time; key 5 sets key_fire and key_num5 at once, and a FIRE game action also
     * sets key_fire.
     */
    static boolean key_left, key_right, key_up, key_down;
    static boolean key_star, key_pound;
    static boolean  key_num1, key_num2,
                                key_num3, key_num4, key_num5,
                                key_num6, key_num7, key_num8,
                                key_num9, key_num0;

      static final long NOW()
    {
        return System.currentTimeMillis() ;
    }


    /**
     * Compares magnitudes, so a code of 6 or -6 both match a KEY_FN1 of -6; the sign of the
     * reported soft key code does not matter.
     */
    static boolean IS_FN1(int keyCode)
    {
        return Math.abs(keyCode) == Math.abs(KEY_FN1);
    }
    static boolean IS_FN2(int keyCode)
    {
        return Math.abs(keyCode) == Math.abs(KEY_FN2);
    }


    /**
     * Rebuilds every flag from a single key code and the current gameKey, each ANDed with keyDown.
     * keyPressed_Menu calls it first and keyPressed_Game runs right after without recomputing, so
     * both handlers see the same flags for one press.
     */
    static final void updateKeys( int keyCode)
    {
        // update single key vars
        key_fn1 = keyDown && IS_FN1(keyCode);
        key_fn2 = keyDown && IS_FN2(keyCode);
        //
        key_fire   = keyDown && ( (keyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE));
        // Each direction counts through its digit or its game action, e.g. left from key 4 or from
        // whatever getGameAction reports as LEFT.
        key_left   = keyDown && ( (keyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT));
        key_right  = keyDown && ( (keyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT));
        key_up     = keyDown && ( (keyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP));
        key_down   = keyDown && ( (keyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN));

        key_num0    = keyDown && (keyCode == Canvas.KEY_NUM0) ;
        key_num1   = keyDown && (keyCode == Canvas.KEY_NUM1) ;
        key_num2   = keyDown && (keyCode == Canvas.KEY_NUM2) ;
        key_num3   = keyDown && (keyCode == Canvas.KEY_NUM3) ;
        key_num4   = keyDown && (keyCode == Canvas.KEY_NUM4) ;
        key_num5   = keyDown && (keyCode == Canvas.KEY_NUM5) ;
        key_num6   = keyDown && (keyCode == Canvas.KEY_NUM6) ;
        key_num7   = keyDown && (keyCode == Canvas.KEY_NUM7) ;
        key_num8   = keyDown && (keyCode == Canvas.KEY_NUM8) ;
        key_num9   = keyDown && (keyCode == Canvas.KEY_NUM9) ;
    }

    /**
     * Blanks the stored codes and recomputes the flags from NO_KEY; keyDown itself is left as it
     * is.
     */
    static final void invalidateKeys()
    {
        actualKeyCode = GameDef.NO_KEY;
        gameKey = GameDef.NO_KEY;
        updateKeys(GameDef.NO_KEY) ;
    }
    /**
     * Clears the key state and forces an immediate repaint.
     */
    final void keyReleasedHandled()
    {
        invalidateKeys() ;

        repaintEx();
    }
    void keyReleased_Game(int keyCode)
    {
        updateKeys( keyCode ) ;
    }

    /**
     * Handles screens tied to play: flag and level choice, hint pages, pausing, and the
     * end-of-level and end-of-story flow. It reads the flags keyPressed_Menu already built for
     * this press and often returns right after acting, so a second flag in the same press is not
     * handled.
     */
    void keyPressed_Game( int keyCode )
    {
        switch ( mode )
            {
            // FLAG SELECTION START
        case GameDef.MODE_LEVEL_SELECTION:
            {
                 // handle FN1 and FN2 keys
                if ( key_fn1 )
                    {
                    setMode(GameDef.MODE_MAINMENU) ;
                }
                if( key_left )
                {
                    // The five flags wrap at both ends, so left on flag 0 selects flag 4; changing
                    // flag resets the level index so the detail view starts at that flag's first
                    // level.
                    if(level.iSelectedFlag > 0)
                        level.iSelectedFlag--;
                    else
                        level.iSelectedFlag = 4;

                    level.iSelectedLevel = 0;
                }
                if( key_right )
                {
                    if(level.iSelectedFlag < 4)
                        level.iSelectedFlag++;
                    else
                        level.iSelectedFlag = 0;
                    level.iSelectedLevel = 0;
                }
                if( key_fire )
                {
                    // Fire only opens the detail view for a flag the level allows; updateLevelInfo
                    // runs after setMode so the detail screen shows the selected level.
                    if( level.flagCanBeSelected() )
                    {
                        setMode( GameDef.MODE_LEVEL_DETAIL );
                        level.updateLevelInfo();
                    }
                }
            }
            break;
            // FLAG SELECTION END
            // LEVEL SELECTION START
            case GameDef.MODE_LEVEL_DETAIL:
                {
                // handle FN1 and FN2 keys
                if ( key_fn1 )
                {
                    // Back slides the detail panel out and returns to the flag map once the close
                    // finishes.
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_LEVEL_SELECTION;
                    return;
                }
                if ( key_fn2 )
                {
                    // Lock bytes are stored ten per flag, so flag 2 level 3 reads index 23, and 0
                    // means unlocked. After the story is finished the close goes to the info
                    // screen; otherwise the level's hint screen opens at once without a slide.
                    if ( level.baLevelLock[(level.iSelectedFlag*10)+level.iSelectedLevel] == 0 )
                    {
                        if ( level.bStoryCompleted )
                        {
                            menuState = GameDef.MSTATE_CLOSING;
                            menuAnimOffs = iarrElasticMovement.length-1;
                            menuNextMode = GameDef.MODE_LEVEL_INFO;
                        }
                        else if( level.baLevelLock[(level.iSelectedFlag*10)+level.iSelectedLevel]==0)
                        {
                            setMode(GameDef.MODE_LEVEL_READY1) ;
                        }
                    }
                    return;
                }
                if( key_left )
                {
                    // The ten levels of a flag wrap at both ends, and the info panel is refreshed
                    // for the new index.
                    if(level.iSelectedLevel>0)
                        level.iSelectedLevel--;
                    else
                        level.iSelectedLevel = 9;
                    level.updateLevelInfo();
                    return;
                }
                if( key_right )
                {
                    if(level.iSelectedLevel<9)
                        level.iSelectedLevel++;
                    else
                        level.iSelectedLevel = 0;
                    level.updateLevelInfo();
                    return;
                }
                if( key_fire )
                {
                    // Same as the right soft key, except that once the story is finished fire
                    // opens the info screen without checking the lock.
                    if ( level.bStoryCompleted )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_LEVEL_INFO;
                    }
                    else if( level.baLevelLock[(level.iSelectedFlag*10)+level.iSelectedLevel]==0)
                    {
                        setMode(GameDef.MODE_LEVEL_READY1) ;
                    }

                    return;
                }
            }
            break;
            // LEVEL SELECTION END
            // STORY COMPLETION START
            case GameDef.MODE_LEVEL_INFO:
            {
                // Either key slides the info text away and returns to the level detail.
                if ( key_fire || key_fn1 )
                {
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_LEVEL_DETAIL;
                }
            }
            break;
            // STORY COMPLETION END
            // GAME HINT START
            case GameDef.MODE_LEVEL_READY1:
            case GameDef.MODE_ARCADE_READY1:
            {
                // Fire starts the closing slide toward the READY2 mode of the same kind; up and
                // down page through the hint, clamped to 0 and hintPages-1.
                if ( key_fire )
                {
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = mode==GameDef.MODE_LEVEL_READY1 ? GameDef.MODE_LEVEL_READY2 : GameDef.MODE_ARCADE_READY2;
                     return;
                } else
                if ( key_down )
                {
                    if( hintPage < hintPages-1 ) hintPage++;
                } else
                if ( key_up )
                {
                    if( hintPage > 0 )           hintPage--;
                }
            }
            break;
            // GAME HINT END
            // PLAYING START
            case GameDef.MODE_ARCADE_PLAYING:
            case GameDef.MODE_LEVEL_PLAYING:
            {
                // Back pauses straight into the in-game options, with no slide.
                if ( key_fn1 )
                {
                    setMode(GameDef.MODE_INGAME_OPTIONS);
                }
            }
            break;
            // PLAYING END
            // GAME ARCADE END START
            case GameDef.MODE_ARCADE_OVER:
            {
                if ( key_fn2 )
                {
                    // The table object must exist before isScoreForTable can be asked; if the
                    // score does not qualify the object is dropped again and the game returns to
                    // the main menu.
                    createScorePosting();

                    if ( scorePosting.isScoreForTable(level.player.iScore) )
                    {
                        scorePosting.prepareForGetNewName(level.player.iScore);
                        bShowAd = true;
                        setMode( GameDef.MODE_ARCADE_TOPSCORE );
                    }
                    else
                    {
                        scorePosting = null;
                        Common.garbageCollect();
                        bShowAd = true;
                        setMode(GameDef.MODE_MAINMENU);
                    }

                }
            }
            break;
            // GAME ARCADE END END
            // GAME CONTINUE START
            case GameDef.MODE_LEVEL_COMPLETED:
            case GameDef.MODE_LEVEL_FAILED:
            {
                if ( key_fn2 )
                {
                	System.out.println("FN2 FN2 FN2 FN2");
                    // After the last story level, exactly 50 medals of kind 0 route through the
                    // achievement screen first; testAchievement is only reached when the count
                    // matches. That screen's back key then continues to STORY_COMPLETED1 because
                    // bStoryCompleted is set.
                    if ( mode==GameDef.MODE_LEVEL_COMPLETED && level.bStoryCompleted )
                    {
                        if(level.getMedals(0) == 50 && level.testAchievement(GameDef.ACT_GOLDMEDALS)){
                            setMode(GameDef.MODE_ACHIEVEMENT_UNLOCKED);
                            return;
                        }
                        else{
                            setMode(GameDef.MODE_STORY_COMPLETED1);
                        }

                    }
                    else
                    {
                        // A failed level restarts its story state before the hint screen; a
                        // completed one goes straight to MODE_LEVEL_READY1.
                        if(mode==GameDef.MODE_LEVEL_FAILED){
                            level.onStoryRestart(true);
                        }
                    	System.out.println("tak a sme tu ");
                        setMode( GameDef.MODE_LEVEL_READY1 );
                    }
                }
                if ( key_fn1 )
                {
                	System.out.println("FN1 FN1 FN1 FN1");
                    // Once the story is finished the map is not offered; paint also omits the MAP
                    // button in that case.
                    if (mode == GameDef.MODE_LEVEL_COMPLETED && level.bStoryCompleted) return;
                    setMode( GameDef.MODE_LEVEL_SELECTION );
                }
            }
            break;
            // GAME CONTINUE END
            // ACHIEVEMENTS START
            case GameDef.MODE_ACHIEVEMENT_UNLOCKED:
            {
                // Up and down page the achievement text and repaint at once.
                if ( key_up )
                {
                    if( hintPage > 0 )
                    {
                        hintPage--;
                        repaintEx();
                    }
                }
                if ( key_down )
                {
                    if( hintPage < hintPages-1 )
                    {
                        hintPage++;
                        repaintEx();
                    }
                }
                // Back returns to the ending when the story is done; otherwise it resumes play
                // with player actions reset and the status bar forced to redraw.
                if ( key_fn1 )
                {
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    if(level.bStoryCompleted){
                        menuNextMode = GameDef.MODE_STORY_COMPLETED1;
                    }else{
                        level.player.resetPlayerActions();
                        menuNextMode = GameDef.MODE_LEVEL_PLAYING;
                        level.bRefreshStatusBarOverride = true;
                    }
                }
            }
            break;
            // ACHIEVEMENTS END

            case GameDef.MODE_STORY_COMPLETED1:{
                if ( key_fn2) {
                    // Continue moves to the second ending screen at once, without a slide.
                    X.canvas.setMode(GameDef.MODE_STORY_COMPLETED2);
                }
            }
            break;

            case GameDef.MODE_STORY_COMPLETED2:{
                if(key_fn2){

                    // The story table is index 1, which also makes paintScoreBackground title it
                    // STORY_MODE; the total across all levels is the score checked and entered.
                    createScorePosting();
                    scorePosting.activeTable = 1;
                    int score = level.totalScore();

                    if ( scorePosting.isScoreForTable(score) )
                    {
                        scorePosting.prepareForGetNewName(score);
                        setMode( GameDef.MODE_STORY_TOPSCORE );
                    }
                    else
                    {
                        scorePosting = null;
                        Common.garbageCollect();
                        bShowAd = true;
                        setMode(GameDef.MODE_MAINMENU);
                    }
                }
            }
            break;
            }
    }

    /**
     * Handles menu-style screens. It calls updateKeys first, which also prepares the flags
     * keyPressed_Game reads right after.
     */
    void keyPressed_Menu(int keyCode)
    {
        updateKeys( keyCode ) ;
        switch(mode)
        {
        // SOUND SETUP START
    case GameDef.MODE_SOUND_SETUP:
        {
            // handle FN1 and FN2 keys
            if ( key_fn1 )
            {   
                // Yes switches music and sounds on and sets 75 and 50 only when a volume is 0 or
                // below, so a level chosen earlier is kept.
                WholeGame.sounds.musicOn = true;
                if(WholeGame.sounds.musicVol <= 0)
                    WholeGame.sounds.musicVol = 75;
                WholeGame.sounds.soundsOn = true;
                if(WholeGame.sounds.soundsVol <= 0)
                	WholeGame.sounds.soundsVol = 50;
            }
            if ( key_fn2 )
            {
            	// No mutes both and zeroes both volumes.
            	WholeGame.sounds.musicOn = false;
                WholeGame.sounds.musicVol = 0;
                WholeGame.sounds.soundsOn = false;
            	WholeGame.sounds.soundsVol = 0;
            }
            
            // Settings are saved on every key press on this screen, including keys that change
            // nothing.
            State.saveSettings();
            
            if(key_fn1 || key_fn2){
                menuState = GameDef.MSTATE_CLOSING;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = GameDef.MODE_MAINMENU;

                // Dropping the old image and collecting before loading /s.png lets the logo image
                // be freed before the menu background is decoded.
                Resources.imgBackground = null;
                System.gc();
                Resources.loadBackgroundImage("/s.png");
            }

        }
        break;
        // SOUND SETUP END
        // MAIN MENU START
        case GameDef.MODE_MAINMENU:
            {
                if ( key_up )
                    {
                    // Rows wrap: up on row 0 selects the last row, and down on the last row
                    // selects row 0.
                    if( selectedMenuItem > 0 )
                        selectedMenuItem--;
                    else
                        selectedMenuItem = menuItemsMainSize-1;
                }
                if( key_down )
                {
                    if( selectedMenuItem < menuItemsMainSize-1 )
                        selectedMenuItem++;
                    else
                        selectedMenuItem = 0;
                }
                if ( key_fire )
                {
                    if ( selectedMenuItem==MI_ARCADE_MODE )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        // Arcade offers the new/continue choice only when a saved ARCADE game can
                        // be loaded.
                        menuNextMode = State.canLoadGame("ARCADE") ? GameDef.MODE_ARCADE_NEW_CONT : GameDef.MODE_ARCADE_READY1;
                    }
                    if ( selectedMenuItem==MI_STORY_MODE )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;

                        // A fresh Level is built to count finished levels; with none, the
                        // new/continue choice is skipped and the map opens.
                        level = new Level();
                        level.init();
                        menuNextMode = level.getFinishedLevels() > 0 ? GameDef.MODE_STORY_NEW_CONT : GameDef.MODE_LEVEL_SELECTION;
                    }
                    if ( selectedMenuItem==MI_PROFILE )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_PROFILE;
                    }
                    if ( selectedMenuItem==MI_INSTRUCTIONS )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_ABOUT;
                    }
                    if ( selectedMenuItem==MI_OPTIONS )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_OPTIONS;
                    }
                    if ( selectedMenuItem==MI_HIGHSCORE )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_HIGHSCORE;
                    }
                    if ( selectedMenuItem==MI_QUIT )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_CONFIRMATION;
                        // QUIT_CONF is loaded now because entering MODE_CONFIRMATION wraps
                        // sbTexts, which happens only after this close finishes.
                        menuConfirmationCode = GameDef.CONF_QUIT;
                        menuModeConf = mode;
                        X.texts.loadTextFromRes("QUIT_CONF", sbTexts);
                    }
                }

            }
            break;

            // PROFILE MENU START
        case GameDef.MODE_PROFILE:
            {
                 if ( key_up )
                    {
                    if( selectedMenuItem > 0 )
                        selectedMenuItem--;
                    else
                        selectedMenuItem = menuItemsProfileSize-1;
                }
                if( key_down )
                {
                    if( selectedMenuItem < menuItemsProfileSize-1 )
                        selectedMenuItem++;
                    else
                        selectedMenuItem = 0;
                }
                if (  key_fn1 )
                {
                    // Back stores MI_PROFILE so the main menu, which setMode does not reset,
                    // highlights the Profile row again.
                    selectedMenuItem = MI_PROFILE;
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_MAINMENU;
                    // Leaves the switch so fire is not also handled for this press.
                    break;
                }
                if ( key_fire )
                {
                    switch(selectedMenuItem){
                        case MIP_STAT_ARCADE:
                            selectedMenuItem = MI_PROFILE;
                            menuState = GameDef.MSTATE_CLOSING;
                            menuAnimOffs = iarrElasticMovement.length-1;
                            menuNextMode = GameDef.MODE_STATS;
                            // Rows are rebuilt from scratch; calculateStatsWidths must follow the
                            // last addElement because paintStats sizes the panel from its results.
                            vecStatsLeft.removeAllElements();
                            vecStatsRight.removeAllElements();
                            vecStatsLeft.addElement(X.texts.getHashedString("TBUBBLES"));
                            vecStatsRight.addElement(""+level.lArcadeTotalBubbles);
                            // timeToStringBuffer leaves its text in stringBuffer, which is read
                            // back immediately, before anything else reuses it.
                            level.timeToStringBuffer(level.lArcadeTotalTime);
                            vecStatsLeft.addElement(X.texts.getHashedString("TTIME"));
                            vecStatsRight.addElement(stringBuffer.toString());
                            vecStatsLeft.addElement(X.texts.getHashedString("GAMES_PLAYED"));
                            vecStatsRight.addElement(""+level.iArcadePlayedTimes);
                            vecStatsLeft.addElement(X.texts.getHashedString("TSCORE"));
                            vecStatsRight.addElement(""+level.iArcadeTopScore);
                            calculateStatsWidths();
                            break;

                        case MIP_STAT_STORY:
                            selectedMenuItem = MI_PROFILE;
                            menuState = GameDef.MSTATE_CLOSING;
                            menuAnimOffs = iarrElasticMovement.length-1;
                            menuNextMode = GameDef.MODE_STATS;
                            vecStatsLeft.removeAllElements();
                            vecStatsRight.removeAllElements();
                            vecStatsLeft.addElement(X.texts.getHashedString("TBUBBLES"));
                            vecStatsRight.addElement(""+level.totalPerls());
                            level.timeToStringBuffer(level.totalTime());
                            vecStatsLeft.addElement(X.texts.getHashedString("TTIME"));
                            vecStatsRight.addElement(stringBuffer.toString());
                            // "#m" markers make paintStatsLine draw the matching medal sprite in
                            // place of text, with the count shown as x followed by the number.
                            vecStatsLeft.addElement("#m0");
                            vecStatsRight.addElement("x"+level.getMedals(0));
                            vecStatsLeft.addElement("#m1");
                            vecStatsRight.addElement("x"+level.getMedals(1));
                            vecStatsLeft.addElement("#m2");
                            vecStatsRight.addElement("x"+level.getMedals(2));
                            vecStatsLeft.addElement(X.texts.getHashedString("ASCORE"));
                            vecStatsRight.addElement(""+level.totalScore());
                            // A finished story shows 100% without asking getCompletition.
                            if ( level.bStoryCompleted )
                            {
                                vecStatsLeft.addElement(X.texts.getHashedString("COMPLETED_AT"));
                                vecStatsRight.addElement("100%");
                            } else
                            {
                                vecStatsLeft.addElement(X.texts.getHashedString("COMPLETED_AT"));
                                vecStatsRight.addElement(level.getCompletition()+"%");
                            }
                            calculateStatsWidths();
                            break;

                        case MIP_ACHIEVEMENTS:
                            hintLeft = 0;
                            // TR0 matches selectedMenuItem, which setMode resets to 0 on entering
                            // achievements; a height of -1 lets prepareHint size the box to all
                            // the lines.
                            hintWidth = GameDef._WIDTH - 2*(Resources.sprBtnBlue.getWidth()+hintLeft);
                            X.texts.loadTextFromRes("TR0", sbTexts);
                            prepareHint( iAchievementsWidth - 2*Resources.sprBtnBlue.getWidth(), -1 );
                            // Centres the text box vertically, counting its top and bottom border
                            // sprites.
                            hintTop = (GameDef._HEIGHT - (hintHeight+2*Resources.sprBtnBlue.getHeight()))/2;

                            menuState = GameDef.MSTATE_CLOSING;
                            menuAnimOffs = iarrElasticMovement.length-1;
                            menuNextMode = GameDef.MODE_ACHIEVEMENTS;
                        break;

                        case MIP_RESET:
                            menuState = GameDef.MSTATE_CLOSING;
                            menuAnimOffs = iarrElasticMovement.length-1;
                            menuNextMode = GameDef.MODE_CONFIRMATION;
                            menuConfirmationCode = GameDef.CONF_RESET;
                            menuModeConf = mode;
                    // CNF3 becomes the confirmation text for resetting the stats.
                    X.texts.loadTextFromRes("CNF3", sbTexts);
                            break;
                    }

                }
            }
            break;
        case GameDef.MODE_ACHIEVEMENTS:
                // achievements: browse with up/down/left/right, back handled with the stats screen
                if ( key_up )
                {
                    if( hintPage > 0 )
                    {
                        hintPage--;
                        repaintEx();
                    }
                }
                if ( key_down )
                {
                    if( hintPage < hintPages-1 )
                    {
                        hintPage++;
                        repaintEx();
                    }
                }
                // Left and right walk the 12 achievements with wrap-around and rewrap that
                // achievement's TR text into the hint box.
                if ( key_left )
                {
                    if( selectedMenuItem > 0 )
                        selectedMenuItem--;
                    else
                        selectedMenuItem = 11;

                    X.texts.loadTextFromRes("TR"+selectedMenuItem, sbTexts);
                    prepareHint( iAchievementsWidth - 2*Resources.sprBtnBlue.getWidth(), -1 );
                }
                if ( key_right )
                {
                    if( selectedMenuItem < 11 )
                        selectedMenuItem++;
                    else
                        selectedMenuItem = 0;

                    X.texts.loadTextFromRes("TR"+selectedMenuItem, sbTexts);
                    prepareHint( iAchievementsWidth - 2*Resources.sprBtnBlue.getWidth(), -1 );
                }
        // Achievements falls through to here, so back leaves both screens for the profile menu.
        case GameDef.MODE_STATS:
                if ( key_fn1 )
                    {
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_PROFILE;
                }
            break;
            case GameDef.MODE_INSTRUCTIONS:
            {
                // handle FN2 and FN1 keys
                if ( key_down )
                {
                    // Pages are clamped to 0 to hintPages-1, and only one of down and up acts per
                    // press.
                    if( hintPage < hintPages-1 ) hintPage++;
                } else if ( key_up )
                {
                    if( hintPage > 0 ) hintPage--;
                }
                if ( key_fn1 )
                {
                    selectedMenuItem = 0;
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_ABOUT;
                }
            }
            break;
        case GameDef.MODE_OPTIONS:
        case GameDef.MODE_INGAME_OPTIONS:
            {
                // Row indexes are assigned in painting order so they match paintOptions: in-game
                // story gives restart 0, map 1, menu 2, vibration 3, music 4, sounds 5; the
                // main-menu options give vibration 0, music 1, sounds 2. Absent rows stay -1 and
                // never match selectedMenuItem.
                int menuItems = 0;
                int restartItem = -1;
                int mapItem = -1;
                int mainMenuItem = -1;
                if ( mode == GameDef.MODE_INGAME_OPTIONS )
                {
                    restartItem = menuItems++;
                    if ( !level.bArcadeMode ) mapItem = menuItems++;
                    mainMenuItem = menuItems++;
                }
                int vibratorItem = menuItems++;
                int musicItem = menuItems++;
                int soundsItem = menuItems++;
                if ( key_up )
                {
                    if( selectedMenuItem > 0 )
                        selectedMenuItem--;
                    else
                        selectedMenuItem = menuItems-1;
                }
                if ( key_down )
                {
                    if( selectedMenuItem < menuItems-1 )
                        selectedMenuItem++;
                    else
                        selectedMenuItem = 0;
                }
                // Restart, map and menu act only on fire; the three toggles accept fire or right.
                if ( key_fire || key_right )
                {
                    if ( selectedMenuItem==restartItem && key_fire )
                    {

                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_CONFIRMATION;
                        // The confirmation code records whether YES restarts the arcade game or
                        // the story level.
                        menuConfirmationCode = level.bArcadeMode ? GameDef.CONF_ARCADE_RESTART : GameDef.CONF_LEVEL_RESTART;
                        menuModeConf = mode;

                        X.texts.loadTextFromRes("CNF1", sbTexts);
                        return;
                    }
                    if ( selectedMenuItem==mapItem && key_fire )
                    {
                        // Settings are saved before leaving for the map confirmation.
                        State.saveSettings();
                        
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_CONFIRMATION;
                        menuConfirmationCode = GameDef.CONF_LEVEL_MAP;
                        menuModeConf = mode;
                        X.texts.loadTextFromRes("CNF2", sbTexts);
                        return;
                    }
                    if ( selectedMenuItem==mainMenuItem && key_fire )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        // Arcade saves its run under ARCADE and leaves without asking; story asks
                        // for confirmation first.
                        if ( level.bArcadeMode ) 
                        {
                            selectedMenuItem = 0;
                            level.saveGame("ARCADE", false);
                    
                            bShowAd = true;
                            menuNextMode = GameDef.MODE_MAINMENU;
                        }
                        else
                        {
                        	menuNextMode = GameDef.MODE_CONFIRMATION;
                        	menuConfirmationCode = GameDef.CONF_MAINMENU;
                            menuModeConf = mode;
                            bShowAd = true;
                        	X.texts.loadTextFromRes("CNF2", sbTexts);
                        }
                        return;
                    }
                    if ( selectedMenuItem==vibratorItem )
                    {
                        vibraOn = !vibraOn;
                        vibrate(50);
                    }
                    if ( selectedMenuItem==musicItem )
                    {
                    	  // Music cycles 0, 25, 50, 75, 100 and back to 0, switching off at 0;
                    	  // e.g. 75 becomes 100, and 100 becomes 0 with music off. The new volume
                    	  // is applied right away.
                    	  if(WholeGame.sounds.musicVol == 0) 
                          {
                          	WholeGame.sounds.musicVol = 25;
                          	WholeGame.sounds.musicOn = true;
                          }
                          else if(WholeGame.sounds.musicVol < 100) 
                          	WholeGame.sounds.musicVol += 25;
                          else if(WholeGame.sounds.musicVol == 100) 
                          {
                          	WholeGame.sounds.musicVol = 0;
                          	WholeGame.sounds.musicOn = false;
                          }
                    	    WholeGame.sounds.setMusicVol(WholeGame.sounds.musicVol);
                    }
                    if ( selectedMenuItem==soundsItem )
                    {
                    	 if(WholeGame.sounds.soundsVol == 0) 
                         {
                    		 WholeGame.sounds.soundsVol = 25;
                    		 WholeGame.sounds.soundsOn = true;
                         }
                         else if(WholeGame.sounds.soundsVol < 100) 
                        	 WholeGame.sounds.soundsVol += 25;
                         else if(WholeGame.sounds.soundsVol == 100) 
                         {
                        	 WholeGame.sounds.soundsVol = 0;
                        	 WholeGame.sounds.soundsOn = false;
                         }
                         // The pop plays as an audible sample of the new sound volume.
                         if(WholeGame.sounds.soundsOn) WholeGame.sounds.playSound_Pop();
                    }
                }

                if ( key_left )
                {
                    if ( selectedMenuItem==vibratorItem )
                    {
                        vibraOn = !vibraOn;
                        vibrate(50);
                    }
                    if ( selectedMenuItem==musicItem )
                    {
                    	// Left lowers the volume by 25; at 25 or below it goes to 0 and off, e.g.
                    	// 50, then 25, then 0 off.
                    	if(WholeGame.sounds.musicVol > 25) 
                    		WholeGame.sounds.musicVol -= 25;
                    	else
                    	{
                    		WholeGame.sounds.musicOn = false;
                    		WholeGame.sounds.musicVol = 0;
                    	}
                    	  WholeGame.sounds.setMusicVol(WholeGame.sounds.musicVol);
                    }
                    if ( selectedMenuItem==soundsItem )
                    {
                    	 if(WholeGame.sounds.soundsVol > 25) 
                    		 WholeGame.sounds.soundsVol -= 25;
                    	 else
                    	 {
                    		 WholeGame.sounds.soundsOn = false;
                    		 WholeGame.sounds.soundsVol = 0;
                    	 }
                    	if(WholeGame.sounds.soundsOn) WholeGame.sounds.playSound_Pop();
                    }
                }

                // Back saves settings; in game it resumes play with player actions reset,
                // otherwise it returns to the main menu with the Options row highlighted.
                if ( key_fn1 )
                {
                    State.saveSettings();
                    
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    if ( mode==GameDef.MODE_INGAME_OPTIONS )
                    {
                        level.player.resetPlayerActions();
                        menuNextMode = GameDef.MODE_LEVEL_PLAYING;
                        level.bRefreshStatusBarOverride = true;
                    } else
                    {
                        selectedMenuItem = MI_OPTIONS;
                        menuNextMode = GameDef.MODE_MAINMENU;
                    }
                }
            }
            break;
            case GameDef.MODE_HIGHSCORE:
            case GameDef.MODE_ARCADE_TOPSCORE:
            case GameDef.MODE_STORY_TOPSCORE:
            {
                // High-score screens take the raw key code, since ScorePosting does its own key
                // handling.
                scorePosting.keyPressed(keyCode);
            }
            break;
            // OPTIONS END

            case GameDef.MODE_CONFIRMATION:
            {
                // handle fn1 and fn2 keys
                if ( key_fn2 )
                {
                	// NO slides back to the screen that asked.
                	menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;               
                    menuNextMode = menuModeConf;
                    return;
                }
                else if ( key_fn1 )
                {
                	// YES runs the stored action, which picks the next mode.
                	onConfirmation();

                    return;
                }   
            }
            break;

        // NEW / CONTINUE START
        case GameDef.MODE_ARCADE_NEW_CONT:
        case GameDef.MODE_STORY_NEW_CONT:
        {
            // handle FN2 and FN1 keys
            if ( key_up || key_down )
            {
                // Two rows, so up and down just toggle between 0 and 1.
                if( selectedMenuItem == 0 ) selectedMenuItem = 1; else selectedMenuItem = 0;
            }
            if ( key_fire )
            {
                if ( selectedMenuItem==0 )
                {
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    // Row 0 continues: the saved arcade game is loaded, or the story map opens
                    // with its progress.
                    menuNextMode = mode==GameDef.MODE_ARCADE_NEW_CONT ? GameDef.MODE_ARCADE_LOAD : GameDef.MODE_LEVEL_SELECTION;
                         return;
                }
                if ( selectedMenuItem==1 )
                {
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    // Row 1 starts over behind a confirmation whose text and code depend on which
                    // mode asked.
                    menuNextMode = GameDef.MODE_CONFIRMATION;
                    if ( mode==GameDef.MODE_ARCADE_NEW_CONT )
                    {
                        menuConfirmationCode = GameDef.CONF_ARCADE_RESTART;
                        X.texts.loadTextFromRes("CNF1", sbTexts);
                    } else
                    {
                        menuConfirmationCode = GameDef.CONF_STORY_RESTART;
                        X.texts.loadTextFromRes("CNF2", sbTexts);
                    }
                    menuModeConf = mode;

                    return;
                }
                
            }
            // handle FN1 keys
            if ( key_fn1 )
            {
                // Back returns to the main menu with the first row highlighted.
                selectedMenuItem = 0;
                menuState = GameDef.MSTATE_CLOSING;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = GameDef.MODE_MAINMENU;
            }
        }
        break;

        case GameDef.MODE_ABOUT:
            {
                if ( key_fire )
                {
                	
                    // Row 0 opens the instructions and row 1 the credits.
                    if ( selectedMenuItem==0 )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_INSTRUCTIONS;
                    }
                    if ( selectedMenuItem==1 )
                    {
                        menuState = GameDef.MSTATE_CLOSING;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = GameDef.MODE_CREDITS;
                    }
                } else
                if ( key_up || key_down )
                {
                	System.out.println("testujem toto tu ");
                    if( selectedMenuItem == 0 ) selectedMenuItem = 1; else selectedMenuItem = 0;
                }
                if ( key_fn1 )
                {
                    // Back highlights the main-menu row that opens this screen.
                    selectedMenuItem=MI_INSTRUCTIONS;
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_MAINMENU;
                }

            }
            break;

            case GameDef.MODE_CREDITS:
            {
                if ( key_fn1 )
                {
                    selectedMenuItem = 1;
                    menuState = GameDef.MSTATE_CLOSING;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = GameDef.MODE_ABOUT;
                }
            }
            break;
        }
            
    }
    
    /**
     * Runs the action stored in menuConfirmationCode; every branch except quit starts a closing
     * slide toward the mode that should follow.
     */
    final void onConfirmation()
    {
    	 if ( menuConfirmationCode==GameDef.CONF_LEVEL_RESTART )
         {
             menuState = GameDef.MSTATE_CLOSING;
             menuAnimOffs = iarrElasticMovement.length-1;
             menuNextMode = GameDef.MODE_LEVEL_READY1;

             // Restarts the current story level's state before its hint screen appears.
             WholeGame.level.onStoryRestart(true);
         }
         else if ( menuConfirmationCode==GameDef.CONF_ARCADE_RESTART )
         {
             menuState = GameDef.MSTATE_CLOSING;
             menuAnimOffs = iarrElasticMovement.length-1;
             menuNextMode = GameDef.MODE_ARCADE_READY1;

             // Level can be null when the restart came from the arcade new/continue screen, since
             // opening the main menu destroys the level; one is built first.
             if ( WholeGame.level==null)
             {
                 WholeGame.level = new Level();
                 WholeGame.level.init();
             }
             WholeGame.level.onArcadeRestart();
         }
         else if ( menuConfirmationCode==GameDef.CONF_STORY_RESTART )
         {
             menuState = GameDef.MSTATE_CLOSING;
             menuAnimOffs = iarrElasticMovement.length-1;
             menuNextMode = GameDef.MODE_LEVEL_SELECTION;
             // Level exists on this path because choosing Story in the main menu created it before
             // the new/continue screen.
             WholeGame.level.resetStory();
         }
         else if ( menuConfirmationCode==GameDef.CONF_LEVEL_MAP )
         {
             menuState = GameDef.MSTATE_CLOSING;
             menuAnimOffs = iarrElasticMovement.length-1;
             menuNextMode = GameDef.MODE_LEVEL_SELECTION;
         }
         else if ( menuConfirmationCode==GameDef.CONF_MAINMENU )
         {
             menuState = GameDef.MSTATE_CLOSING;
             menuAnimOffs = iarrElasticMovement.length-1;
             menuNextMode = GameDef.MODE_MAINMENU;
         }
         else if ( menuConfirmationCode==GameDef.CONF_RESET )
         {
        	 // Deletes the saved STATS record and clears the in-memory totals.
        	 Level.deleteSavedGame( "STATS" );
             level.resetStats();
             
             menuState = GameDef.MSTATE_CLOSING;
             menuAnimOffs = iarrElasticMovement.length-1;
             menuNextMode = GameDef.MODE_MAINMENU;
         }
         else if (menuConfirmationCode == GameDef.CONF_QUIT){
        	 // Quits at once, without a slide.
        	 X.quitApp();
         }
    }
    
    // ******************************************
    // ** handle keys - END **
    // ******************************************
    // ******************************************
    // ** handle posting BEGIN **
    // ******************************************
     final void createScorePosting()
    {
        // Lays out the score table under the title band: it gets the height left above the soft
        // buttons, rounded down to whole font lines; e.g. 203 pixels with a 14-pixel font gives
        // 196.
        int iBtnsH = Texts.iFontHeight+2;
        int iBorderalBtnSize = iBtnsH+2;
        int iBorderOffs = Resources.sprBtnGreen.getWidth();
        int iTop = Resources.sprBtnGreen.getHeight()+iBtnsH+2;

        int iTableH = GameDef._HEIGHT-buttonRectHeight-iTop-4;
        iTableH = iTableH/Texts.iFontHeight;
        iTableH = iTableH*Texts.iFontHeight;

        scorePosting = new ScorePosting( GameDef.GAME_NAME,
                                         this, Texts.font,
                                         KEY_FN1, KEY_FN2,
                                         2, iBorderOffs,
                                         iTop, GameDef._WIDTH-2*iBorderOffs, iTableH );

        // move edit boxes
        int iBorderedEditOffs = 10;
        // Shifts both name edit parts down 10 pixels, then places the password prompt below the
        // box, two 3-pixel borders and one font line further down.
        scorePosting.editNameTextY += iBorderedEditOffs;
        scorePosting.editNameBoxY += iBorderedEditOffs;
        scorePosting.setPassTextY( scorePosting.editNameBoxY+(getBorderEditSize()<<1)+Texts.font.getHeight() );
    }

    // **** ScorePostingRendererInterface BEGIN **
    public void paintScoreBackground( Graphics g, ScorePosting canvas )
    {
        // Draws the score screen backdrop: a green panel that slides down during the slide, and
        // the arcade or story title band once idle.
        paintMenuBackground(g);

        int iButtonH = GameDef._HEIGHT-menuRectHeight;

        int dsp2 = 0;
        if (menuState != GameDef.MSTATE_IDLE)
        {
            // During a slide the panel is raised by its full height and lowered again by the curve
            // value scaled to that height.
            dsp2 = -(iButtonH)+GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, iButtonH);
        }

        g.setColor(0xE8E4D2) ;
        paintGuiRect(g, Resources.sprBtnGreen,
                    0, dsp2, GameDef._WIDTH, iButtonH, 1);

        g.setColor(0x012D31);
        if ( menuState==GameDef.MSTATE_IDLE )
        {
            Texts.setFontSize(GameDef.FONT_BUTTON);
            int iBtnsH = Texts.iFontHeight+2;
            int iTop = Resources.sprBtnGreen.getHeight()+iBtnsH;

            g.setColor( 0xE8E4D2 );
            int iBorderOffs = Resources.sprBtnGreen.getWidth();
            g.fillRect( iBorderOffs,
                        Resources.sprBtnGreen.getHeight(),
                        GameDef._WIDTH-2*iBorderOffs,
                        iBtnsH );

            g.setColor(0x012D31);
            String strTitle;
            // activeTable 0 is the arcade table; any other value titles it as story.
            strTitle = scorePosting.activeTable == 0 ? X.texts.getHashedString("ARCADE_MODE") : X.texts.getHashedString("STORY_MODE");
            Texts.drawCenterString(strTitle, iTop, g, this, 0);
        }

        // The title used the button font, so the menu font is restored and handed to ScorePosting
        // for the table rows.
        Texts.setFontSize(GameDef.FONT_MENU);
        scorePosting.font = Texts.font;
    }
    public void paintBorderEdit( Graphics g,
                                 int x, int y, int w, int h,
                                 ScorePosting canvas )
    {
        // Fills the box two pixels in and outlines it one pixel in, then leaves the text colour
        // set for the caller.
        g.setColor( 0xEEDBCA );
        g.fillRect( x+2, y+2, w-3, h-3);
        g.setColor( 0x504A46 );
        g.drawRect( x+1, y+1, w-2, h-2 );

        g.setColor( 0x012D31 );
    }
    public void paintLeftButton( Graphics g, String str, ScorePosting canvas )
    {
        // Resets the clip, which the table may have narrowed, before drawing the soft button; the
        // menu font is restored afterwards.
        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        paintLeftButton(g, Resources.sprBtnGreen, str, 1);
        Texts.setFontSize(GameDef.FONT_MENU);
    }
    public void paintRightButton( Graphics g, String str, ScorePosting canvas )
    {
        // An empty label means no right button is drawn.
        if(str.length() > 0)
        {
            paintRightButton(g, Resources.sprBtnGreen, str, 1);
            Texts.setFontSize(GameDef.FONT_MENU);
        }
    }


    public boolean canPaintTable()
    {
        // The table is drawn only once the slide has finished, so it never appears over a moving
        // panel.
        return menuState==GameDef.MSTATE_IDLE;
    }

    public void paintBorderScoreItem( Graphics g,
                                      int x, int y, int w, int h, int pos,
                                      boolean bLocal, boolean bActive,
                                      ScorePosting canvas )
    {
        // Fill colour priority: the active row first, then the local player's row, then every
        // other row.
        if ( bActive ) g.setColor(0xCDEC78);
            else
        if ( bLocal ) g.setColor(0xEEDBCA);
            else
        g.setColor(0xFEFBEC);
        g.fillRect( x+2, y+2, w-4, h-4);

        
        if(bLocal){                                                     // your last entered score will be painted in red
            g.setColor(0xFF0000);
        }
        else{
            g.setColor( 0x504A46 );
        }
    }
    /**
     * Every border the score table reserves is 3 pixels.
     */
    public int getBorderEditSize(){ return 3; }
    public int getBorderButtonSize(){ return 3; }
    public int getBorderScoreItemSize(){ return 3; }

    public String getString( int id )
    {
        // Maps ScorePosting's string ids to localised text keys; an unknown id returns null.
        switch ( id )
        {
            case GameDef.STRING_ENTER_NAME: return X.texts.getHashedString("SC_ENTERNAME");
            case GameDef.STRING_ENTER_PASS: return X.texts.getHashedString("SC_ENTERPASS");
            case GameDef.STRING_OK: return X.texts.getHashedString("SC_OK");
            case GameDef.STRING_CLEAR: return X.texts.getHashedString("SC_CLEAR");
            case GameDef.STRING_SEND: return X.texts.getHashedString("SC_SEND");
                case GameDef.STRING_ENTER_PASS_FOR_USERNAME: return X.texts.getHashedString("SC_ENTER_PASS_FOR_USERNAME");
                case GameDef.STRING_VERIFYING_USER_PASS: return X.texts.getHashedString("SC_VERIFYING_USER_PASS");
                case GameDef.STRING_CANNOT_CONNECT_TO_SRV: return X.texts.getHashedString("SC_CANNOT_CONNECT_TO_SRV");
                case GameDef.STRING_WRONG_PASSWORD: return X.texts.getHashedString("SC_WRONG_PASSWORD");
                case GameDef.STRING_SENDING_SCORE: return X.texts.getHashedString("SC_SENDING_SCORE");
                case GameDef.STRING_BACK: return X.texts.getHashedString("BACK");
                case GameDef.STRING_SYNCHRONIZE: return X.texts.getHashedString("SC_SYNCHRONIZE");
                case GameDef.STRING_SYNCHRONIZING: return X.texts.getHashedString("SC_SYNCHRONIZING");
                case GameDef.STRING_DEMO_TEXT: return X.texts.getHashedString("BUY_GAME_TEXT");
            default: return null;
        }
    }
    // **** ScorePostingRendererInterface END **

    public void hideScorePosting()
    {
        // Closes the score screen with a slide back to the main menu.
        menuState = GameDef.MSTATE_CLOSING;
        menuAnimOffs = iarrElasticMovement.length-1;
        menuNextMode = GameDef.MODE_MAINMENU;
    }

    // ******************************************
    // ** handle posting END **
    // ******************************************

    // ******************************************
    // ** handle keys - BEGIN **
    // ******************************************

    // handle keys from midlet
    protected void keyPressed(int keyCode)
    {
        // Records the press and derives gameKey only for non-soft keys, so a soft key never also
        // reads as a game action. After keyStates is updated, keyPressed_Menu runs before
        // keyPressed_Game.
        keyDown = true;
        actualKeyCode = keyCode;

        // handle game key
        gameKey = GameDef.NO_KEY;
        if ( !IS_FN1(actualKeyCode) && !IS_FN2(actualKeyCode) ) gameKey = getGameAction( actualKeyCode ) ;
        // diagonal keys
        if ( keyCode==Canvas.KEY_NUM9 )
        {
            // Diagonal digits set two direction bits and clear the opposite pair, e.g. 9 sets DOWN
            // and RIGHT and clears UP and LEFT.
            keyStates |= GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED;
            keyStates &= ~(GameCanvas.UP_PRESSED|GameCanvas.LEFT_PRESSED);
        } else
        if ( keyCode==Canvas.KEY_NUM3 )
        {
            keyStates |= GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED;
            keyStates &= ~(GameCanvas.LEFT_PRESSED|GameCanvas.DOWN_PRESSED);
        } else
        if ( keyCode==Canvas.KEY_NUM7 )
        {
            keyStates |= GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED;
            keyStates &= ~(GameCanvas.UP_PRESSED|GameCanvas.RIGHT_PRESSED);
        } else
        if ( keyCode==Canvas.KEY_NUM1 )
        {
            keyStates |= GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED;
            keyStates &= ~(GameCanvas.RIGHT_PRESSED|GameCanvas.DOWN_PRESSED);
        } else
        if ( keyCode==Canvas.KEY_NUM8 || gameKey == Canvas.DOWN )
        {
            // Up and down set their own bit without clearing the other, while left and right clear
            // the opposite horizontal bit.
            keyStates |= GameCanvas.DOWN_PRESSED;
        } else
        if ( keyCode==Canvas.KEY_NUM2 || gameKey == Canvas.UP )
        {
            keyStates |= GameCanvas.UP_PRESSED;
        } else
        if ( keyCode==Canvas.KEY_NUM4 || gameKey == Canvas.LEFT )
        {
            keyStates |= GameCanvas.LEFT_PRESSED;
            keyStates &= ~GameCanvas.RIGHT_PRESSED;
        } else
        if ( keyCode==Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT )
        {
            keyStates |= GameCanvas.RIGHT_PRESSED;
            keyStates &= ~GameCanvas.LEFT_PRESSED;
        } else
        if ( keyCode==Canvas.KEY_NUM5 || gameKey == Canvas.FIRE )
        {
            keyStates |= GameCanvas.FIRE_PRESSED;
        }

        // handle menu keys
        keyPressed_Menu( actualKeyCode );
        // handle game keys
        keyPressed_Game( actualKeyCode );
    }

    // handle keys from midlet
    protected void keyReleased(int keyCode)
    {
        // Snapshots keyStates before clearing any bit, so lastKeyStates still holds the state with
        // the released key down.
        gameKey = GameDef.NO_KEY;

        lastKeyStates = keyStates;

        // handle game key
        if ( !IS_FN1(keyCode) && !IS_FN2(keyCode) ) gameKey = getGameAction( keyCode ) ;
        // diagonal keys
        if ( keyCode==Canvas.KEY_NUM9 )
        {
            // Each release clears the bits its press set and drops keyDown; the key flags are not
            // recomputed here and keep their last values until the next press or invalidateKeys.
            keyStates &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED);
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM3 )
        {
            keyStates &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM7 )
        {
            keyStates &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED);
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM1 )
        {
            keyStates &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM8 || gameKey == Canvas.DOWN )
        {
            keyStates &= ~(GameCanvas.DOWN_PRESSED);
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM2 || gameKey == Canvas.UP )
        {
            keyStates &= ~(GameCanvas.UP_PRESSED);
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM4 || gameKey == Canvas.LEFT )
        {
            keyStates &= ~GameCanvas.LEFT_PRESSED;
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT )
        {
            keyStates &= ~GameCanvas.RIGHT_PRESSED;
            keyDown = false;
        } else
        if ( keyCode==Canvas.KEY_NUM5 || gameKey == Canvas.FIRE )
        {
            // 256 is the bit value of GameCanvas.FIRE_PRESSED.
            keyStates &= ~256;
            keyDown = false;
        } else keyDown = false;
    }

    /**
     * Position of the last pointer press, stored before any hit test.
     */
    int iPointerX = 0;
    int iPointerY = 0;
    
    // handle pointer input from midlet
    protected void pointerPressed( int x, int y )
    {
        // Stores the tap and paints synchronously, then maps it onto synthetic key presses for the
        // current mode; usually it selects a row and presses key 5, which both handlers read as
        // fire.
        iPointerX = x;
        iPointerY = y; 
        	this.repaint();
        	this.serviceRepaints();
    	
    	if(mode == GameDef.MODE_MAINMENU){
			
	        // Rows use the layout of paintMainMenu, n rows of menuRectHeight plus 1 centred
	        // vertically; e.g. height 640, 40-pixel rows and 7 items put the first row at 176 and
	        // row 2 from 258 to 298. The main menu always returns here, so the soft-button check
	        // below never runs for it.
	        int iItems = menuItemsMainSize;
			int space = 1;
			int iStart = (GameDef._HEIGHT-iItems*(menuRectHeight+space))/2;
			for( int i = 0; i < iItems; i++ ){
				int ypos = iStart+i*(menuRectHeight+space);
				if( y >= ypos && y <= ypos+menuRectHeight && x >= menuXPos && x <= GameDef._WIDTH-menuXPos){
				    selectedMenuItem = i;
				    keyPressed(Canvas.KEY_NUM5);
				    return;
				}
			}
			
			return;
    	}
        
        // On hint screens the upper half of the box pages up, the lower half pages down while more
        // pages follow, and a tap elsewhere acts as fire.
        if( mode == GameDef.MODE_LEVEL_READY1 || mode == GameDef.MODE_ARCADE_READY1 || mode == GameDef.MODE_ARCADE_LOAD ){
        	if(x >= hintLeft && x<GameDef._WIDTH-hintLeft){
        		if ( y >= GameDef._HEIGHT-hintHeight && y < GameDef._HEIGHT-hintHeight/2 ){
                    keyPressed( KEY_NUM2 ); // up
        		}
        		else if( y >= GameDef._HEIGHT-hintHeight/2 && y < GameDef._HEIGHT )
                {
                  if ( hintPage < hintPages-1 ) keyPressed( KEY_NUM8 ); // down
                  
                }
        		else keyPressed(Canvas.KEY_NUM5);
        	}
        	else keyPressed(Canvas.KEY_NUM5);
        }
        else if ( mode == GameDef.MODE_OPTIONS || mode == GameDef.MODE_INGAME_OPTIONS ) {
			
        	// Row count mirrors keyPressed_Menu and paintOptions: three in-game rows in story, two
        	// in arcade, then vibration, music and sounds.
        	int menuItems = 0;
			int space = 1;
			if ( mode==GameDef.MODE_INGAME_OPTIONS ){
				menuItems=2;
				if ( !level.bArcadeMode ){
					menuItems++;
				}
			}
			menuItems++;//vibration
			menuItems++;//music
			menuItems++;//sounds
			int iStart = (GameDef._HEIGHT-menuItems*(menuRectHeight+space))/2;

			int xpos = menuXPos;
			int ypos = iStart;
	        Sprite spr = Resources.sprBtnRed;
	        
	        // Taps above the first row or outside the menu column return at once, skipping the
	        // soft-button check below.
	        if ( y < iStart ) return;
			if ( x < menuXPos ) return;
			if ( x > GameDef._WIDTH-menuXPos ) return;
			int iCurItem=0;

			if ( mode==GameDef.MODE_INGAME_OPTIONS ) {

				// Each row is selected and fired with the index keyPressed_Menu gives it, so
				// tapping music raises its volume just as fire would.
				if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = iCurItem; keyPressed(Canvas.KEY_NUM5); return;}
	            ypos += menuRectHeight+space;
	        	iCurItem++;
				if ( !level.bArcadeMode ){
					if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = iCurItem; keyPressed(Canvas.KEY_NUM5); return;}
		            ypos += menuRectHeight+space;
		        	iCurItem++;
				}
				
				if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = iCurItem; keyPressed(Canvas.KEY_NUM5); return;}
	            ypos += menuRectHeight+space;
	        	iCurItem++;
			}
				if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = iCurItem; keyPressed(Canvas.KEY_NUM5); return;}
				ypos += menuRectHeight+space;
	        	iCurItem++;
		        
	        	if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = iCurItem; keyPressed(Canvas.KEY_NUM5); return;}
	            ypos += menuRectHeight+space;
	        	iCurItem++;

	        	if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = iCurItem; keyPressed(Canvas.KEY_NUM5); return;}
	            ypos += menuRectHeight+space;
	        	iCurItem++;
				
        }
        else if ( mode == GameDef.MODE_PROFILE ) {
            // Profile rows use the same centred layout; a hit fires but does not return, so the
            // soft buttons below are still checked.
            int iItems = menuItemsProfileSize;
            int space = 1;
            int iStart = (GameDef._HEIGHT-iItems*(menuRectHeight+space))/2;
            if ( y < iStart ) return;
            if ( x < menuXPos ) return;
            if ( x > GameDef._WIDTH-menuXPos ) return;
            for( int i = 0; i < iItems; i++ ){
                int ypos = iStart+i*(menuRectHeight+space);
                if( y >= ypos && y < ypos+menuRectHeight ){
                    selectedMenuItem = i;
                    keyPressed(Canvas.KEY_NUM5);
                }
            }
        }
        else if ( mode == GameDef.MODE_ACHIEVEMENTS ) {
            // Mirrors paintAchievements: the grid ends at mid-screen, cells run row by row with
            // iCnt stopping after 12, and a hit selects that trophy and rewraps its TR text.
            int iLineHeight = Resources.sprTrophiesHeight;
            int iHeight = 2*Resources.sprBtnRed.getHeight()+iAchievementCntY*iLineHeight;
            int xpos = (GameDef._WIDTH - iAchievementsWidth)/2;
            int ypos = GameDef._HEIGHT/2-iHeight;
            if ( y < ypos ) return;
            if ( x < xpos ) return;
            if ( x > GameDef._WIDTH-xpos ) return;
            int dspx = xpos+Resources.sprBtnRed.getWidth();
            int dspy = ypos+Resources.sprBtnRed.getHeight();
            int iCnt = 12;
            for( int j = 0; j < iAchievementCntY && iCnt > 0; j++ )
            {
                for( int i = 0; i < iAchievementCntX && iCnt > 0; i++ )
                {
                    int idx = j*iAchievementCntX+i;
                    if ( y >= dspy && y < dspy+iLineHeight && x >= dspx && x < dspx+Resources.sprTrophiesWidth )
                    {
                        selectedMenuItem = idx;
                        X.texts.loadTextFromRes("TR"+selectedMenuItem, sbTexts);
                        prepareHint( iAchievementsWidth - 2*Resources.sprBtnRed.getWidth(), -1 );
                    }
                    dspx += Resources.sprTrophiesWidth;
                    iCnt--;
                }
                dspx = xpos+Resources.sprBtnRed.getWidth();
                dspy += iLineHeight;
            }
        }
        else if ( mode == GameDef.MODE_INSTRUCTIONS ) {
            // A tap in the top band pages up; one in the band just above the soft buttons pages
            // down.
            if ( y < menuRectHeight ) keyPressed( KEY_NUM2 ); // up
            if ( y >= GameDef._HEIGHT-2*menuRectHeight && y < GameDef._HEIGHT-menuRectHeight ) keyPressed( KEY_NUM8 ); // down
        }
        else if ( mode == GameDef.MODE_ARCADE_NEW_CONT || mode == GameDef.MODE_STORY_NEW_CONT ) {
            int space = 1;
            // Two rows, continue then new game, centred as in paintNewCont.
            int iStart = (GameDef._HEIGHT-2*(menuRectHeight+space))/2;
            int ypos = iStart;
            if ( y < iStart ) return;
            if ( x < menuXPos ) return;
            if ( x > GameDef._WIDTH-menuXPos ) return;
            if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = 0; keyPressed(Canvas.KEY_NUM5); }
            ypos += menuRectHeight+space;
            if ( y >= ypos && y < ypos+menuRectHeight ){ selectedMenuItem = 1; keyPressed(Canvas.KEY_NUM5); }
        }
        else if ( mode == GameDef.MODE_LEVEL_DETAIL ) {
            // Two rows of five square buttons inside borders with 3-pixel gaps, the top placed as
            // far down as the left edge is across; e.g. width 360, 50-pixel squares and 10-pixel
            // borders give a 288-wide grid at x 36 with the first button from 49 to 99. The top
            // row selects levels 0 to 4, the bottom 5 to 9.
            int borderWidth = Resources.sprBtnRed.getWidth();
            int borderHeight = Resources.sprBtnRed.getWidth();
            int gap = 3;
            int width = 5*Resources.imgBtnSqrWidth+6*gap+2*borderWidth;
            int xLeft = (GameDef._WIDTH-width)/2;
            int yTop = xLeft;
            if ( y < yTop ) return;
            if ( x < xLeft ) return;
            if ( x > GameDef._WIDTH-xLeft ) return;
            int ypos = yTop+borderHeight+gap;
            int xpos = xLeft+borderWidth+gap;
            if ( y >= ypos && y < ypos+Resources.imgBtnSqrWidth )
            {
                for( int i = 0; i < 5; i++ )
                {
                    if ( x >= xpos && x < xpos+Resources.imgBtnSqrWidth )
                    {
                        level.iSelectedLevel = i;
                        level.updateLevelInfo();
                    }
                    xpos += Resources.imgBtnSqrWidth+gap;
                }
            }
            ypos += Resources.imgBtnSqrWidth+gap;
            xpos = xLeft+borderWidth+gap;
            if ( y >= ypos && y < ypos+Resources.imgBtnSqrWidth )
            {
                for( int i = 0; i < 5; i++ )
                {
                    if ( x >= xpos && x < xpos+Resources.imgBtnSqrWidth )
                    {
                        level.iSelectedLevel = i+5;
                        level.updateLevelInfo();
                    }
                    xpos += Resources.imgBtnSqrWidth+gap;
                }
            }
        }
        else if (mode == GameDef.MODE_LEVEL_SELECTION){
				
				// The five flags sit at map points 0, 5, 10, 15 and 20; a hit on one selects it
				// and fires, which opens its detail if the flag can be selected.
				int iFlgW = Resources.sprFlags.getWidth();
				int iFlgH = Resources.sprFlags.getHeight();
				
				if ( x >= level.mapX[0] && x < level.mapX[0]+iFlgW &&
					 y >= level.mapY[0] && y < level.mapY[0]+iFlgH )
				{
					level.iSelectedFlag = 0;
					keyPressed(Canvas.KEY_NUM5);
				}
				if ( x >= level.mapX[5] && x < level.mapX[5]+iFlgW &&
					 y >= level.mapY[5] && y < level.mapY[5]+iFlgH )
				{
					level.iSelectedFlag = 1;
					keyPressed(Canvas.KEY_NUM5);
				}
				if ( x >= level.mapX[10] && x < level.mapX[10]+iFlgW &&
					 y >= level.mapY[10] && y < level.mapY[10]+iFlgH )
				{
					level.iSelectedFlag = 2;
					keyPressed(Canvas.KEY_NUM5);
				}
				if ( x >= level.mapX[15] && x < level.mapX[15]+iFlgW &&
					 y >= level.mapY[15] && y < level.mapY[15]+iFlgH )
				{
					level.iSelectedFlag = 3;
					keyPressed(Canvas.KEY_NUM5);
				}
				if ( x >= level.mapX[20] && x < level.mapX[20]+iFlgW &&
					 y >= level.mapY[20] && y < level.mapY[20]+iFlgH )
				{
					level.iSelectedFlag = 4;
					keyPressed(Canvas.KEY_NUM5);
				}
        }
        else if(mode == GameDef.MODE_LEVEL_PLAYING || mode == GameDef.MODE_ARCADE_PLAYING){
				
				// Taps at or below the fixed row 575 minus half the sprSas1 height fire; taps in
				// the top band twice the status bar height press back, which opens the in-game
				// options.
				if(y >= 575 - (Resources.sprSas1.getHeight()>>1)){
					keyPressed(Canvas.KEY_NUM5);
					return;
				}
				if(y < ((Resources.iStatusHeight << 1))){
					keyPressed(KEY_FN1);
					return;
				}
        }
        else if( mode == GameDef.MODE_HIGHSCORE || mode == GameDef.MODE_ARCADE_TOPSCORE || mode == GameDef.MODE_STORY_TOPSCORE ) {
            // Score screens take taps directly.
            scorePosting.pointerPressed(x, y);
        }

        // soft buttons at the bottom
        int iBtnW = GameDef._WIDTH/2;
        // The bottom band one row high holds the soft buttons: the left half is back and the right
        // half the second soft key, neither active during play.
        int iBtnH = menuRectHeight;

        if ( y > GameDef._HEIGHT-iBtnH )
        {
            if ( x <= iBtnW )
            {
                if ( mode != GameDef.MODE_LEVEL_PLAYING && mode != GameDef.MODE_ARCADE_PLAYING ) keyPressed(KEY_FN1);
            }
            else if( x >= (GameDef._WIDTH -iBtnW) && mode != GameDef.MODE_LEVEL_PLAYING && mode != GameDef.MODE_ARCADE_PLAYING )
            {
                keyPressed(KEY_FN2);
            }
        }
        else if ( mode == GameDef.MODE_ABOUT )
        {
            // About rows are hit-tested by dividing the offset from the first row by the row
            // pitch; e.g. first row at 279 with a 41-pixel pitch, y 330 gives row 1, the credits.
            int space = 1;
            int iStart = (GameDef._HEIGHT-2*(menuRectHeight+space))/2;
            int iMenuHeight = menuRectHeight+space;
            int selected = 0;
            if ( y > iStart && y < GameDef._HEIGHT-iBtnH )
            {
                selected = (y-iStart)/iMenuHeight;
                if ( selected < 2 && selected >= 0 )
                {
                    selectedMenuItem = selected;
                    keyPressed(Canvas.KEY_NUM5);
                    return;
                }
                return;
            }
            if ( y >= GameDef._HEIGHT-iBtnH )
            {
                if ( x <= iBtnW ) keyPressed(KEY_FN1);
                else if ( x >= GameDef._WIDTH-iBtnW ) keyPressed(KEY_FN2);
            }
        }
    }

    /**
     * During play, dragging between the status band and the fire row steers the aim: a press of 4
     * or 6 turns it toward the finger and the target x is stored for run to stop at. A drag
     * exactly on the aim, or outside the band, releases instead.
     */
    public void pointerDragged(int x, int y){
       
    	if( mode == GameDef.MODE_LEVEL_PLAYING || mode == GameDef.MODE_ARCADE_PLAYING){

	    	if(y > Resources.iStatusHeight << 1 &&
	    			y < 575 - (Resources.sprSas1.getHeight()>>1)){
		    	// Same aim position as run computes; the cosine product is shifted right by 8, the
		    	// scaling the ending ring also applies to COS and SIN.
		    	int px = level.player.perlBaseXPx - ((Common.COS(level.player.playerAngle)*
	    			  ((level.player.playerPointer+1)*12))>>8);
		    	
		    	if(x != px){
		    		if(x < px) 
		    			keyPressed(Canvas.KEY_NUM4);
		    		if(x > px)
		    			keyPressed(Canvas.KEY_NUM6);
		    		
		    		iDraggingX = x;
		    		bPointerDragging = true;
		    	}
		    	else{
		    		pointerReleased(x , y);
		    	}
	    	}
	    	else pointerReleased(x, y);
    	}
    }
    
    public void pointerReleased(int x, int y)
    {
    	 // During play, releasing lifts left, right and fire so the keyStates bits set by taps and
    	 // drags are cleared.
    	 if( mode == GameDef.MODE_LEVEL_PLAYING || mode == GameDef.MODE_ARCADE_PLAYING){
    		 bPointerDragging = false;
	         keyReleased(Canvas.KEY_NUM4);
	         keyReleased(Canvas.KEY_NUM6);
	         keyReleased(Canvas.KEY_NUM5);
    	 }

        int iBtnW = GameDef._WIDTH/2;
        int iBtnH = menuRectHeight;

        // Soft-button releases mirror the press zones.
        if ( y > GameDef._HEIGHT-iBtnH )
        {
            if ( x <= iBtnW )
            {
                keyReleased(KEY_FN1);
            }
            else if( x >= (GameDef._WIDTH -iBtnW) )
            {
                keyReleased(KEY_FN2);
            }
        }

            // Hint-screen releases mirror the press zones, so the keys pressed there are released.
            if ( mode==GameDef.MODE_LEVEL_READY1 || mode == GameDef.MODE_ARCADE_READY1 || mode == GameDef.MODE_ARCADE_LOAD )
            {
            	if(x >= hintLeft && x<GameDef._WIDTH-hintLeft){
            		 if ( y >= GameDef._HEIGHT-hintHeight && y < GameDef._HEIGHT-hintHeight/2 ){
                           keyReleased( KEY_NUM2 ); // up
               		}
               		else if( y >= GameDef._HEIGHT-hintHeight/2 && y < GameDef._HEIGHT )
                       {
                         if ( hintPage < hintPages-1 ) keyReleased( KEY_NUM8 ); // down
                         
                       }
               		else keyReleased(Canvas.KEY_NUM5);
               	}
               	else keyReleased(Canvas.KEY_NUM5);
            }

            if ( mode==GameDef.MODE_HIGHSCORE || mode==GameDef.MODE_ARCADE_TOPSCORE  || mode==GameDef.MODE_STORY_TOPSCORE){
                scorePosting.pointerReleased( x, y );
            }


        
        // Finally every key flag and code is cleared, whatever the tap did.
        invalidateKeys() ;
    }

    // ******************************************
    // ** handle keys - END **
    // ******************************************
	   
    public void run()
    {
    	// Any exception leaves the loop, so the game thread ends.
    	try{
	        // Loops while mainThread still refers to this thread; pointing it elsewhere stops the
	        // loop.
	        while(mainThread == Thread.currentThread())
	        {
	            Thread.yield();
	
	            // limit fps
	            if( NOW()-lLastRun < 30 )
	                continue;
	
	            // Nothing advances while another displayable is shown, so the game pauses behind
	            // other screens.
	            if( Display.getDisplay(X.singleton).getCurrent() != this )
	                continue;
	
	            switch(mode)
	            {
	                case GameDef.MODE_COMPANY_LOGO:
	                    // After the scan reaches the image width the logo holds for modeDelay; the
	                    // mode is then set directly rather than through setMode, so the logo image
	                    // stays loaded until the sound setup keys replace it.
	                    if ( iLogoXScan >= Resources.imgBackground.getWidth() )
	                    {
	                        if ( modeDelay > 0 ) modeDelay -= 30;
	                            else mode = GameDef.MODE_SOUND_SETUP;
	                    }
	                    repaint();
	                    break;
	                case GameDef.MODE_ARCADE_PLAYING:
	                case GameDef.MODE_LEVEL_PLAYING:
	                    // A drag ends once the aim is within 2 pixels of the target, e.g. a target
	                    // of 120 stops at any aim from 118 to 122.
	                    if ( bPointerDragging )
	                    {
	                    	int px = level.player.perlBaseXPx - ((Common.COS(level.player.playerAngle)*
	                    			  ((level.player.playerPointer+1)*12))>>8);
	                    	if(px <= iDraggingX+2 && px >= iDraggingX-2)
	                    	{
	                    		bPointerDragging = false;
	                            pointerReleased(0, 0);
	                    	}
	                
	                    }
	                    level.update();
	                    // The achievement delay counts down in 30 ms steps, one per processed
	                    // tick.
	                    if ( iAchievementDelay > 0 )
	                    {
	                        iAchievementDelay -= 30;
	                        if ( iAchievementDelay <= 0 )
	                        {
	                            setMode(GameDef.MODE_ACHIEVEMENT_UNLOCKED);
	                            iAchievementDelay = 0;
	                        }
	                    }
	                    repaint();
	                    break;
	                // All first loading happens here on the game thread; without a logo image the
	                // logo screen is skipped.
	                case GameDef.MODE_INIT:
	                {
	                    Resources.imgBackground = Common.createImage("/l.png");       
	                    Resources.loadLoadingSprite();
	                    
	                    Resources.loadInitialResources();    
		                
	                    level = new Level();
	                    particles = new Particles();
	                    particles.resetParticles();
	
	                    if(Resources.imgBackground == null) 
	                    {
	                        mode = GameDef.MODE_SOUND_SETUP;
	                    }
	                    else
	                    {
	                        mode = GameDef.MODE_COMPANY_LOGO;
	                        modeDelay = 2000;
	                    }
	                    repaintEx();
	                }
	                    break;
	                default:
	                    repaint() ;
	                    break;
	            }
	
	            // Stamped after the work, so a slow tick still waits 30 ms before the next one.
	            lLastRun = NOW();
	            lRunCounter++;
	        }
	        }
	        catch(Exception ex){
            System.out.println("vynimka je v rune");
        }
    }

   /**
    * Clears the x slots, which mark free labels, and the active count.
    */
   final void resetScoreLabels()
    {
        Arrays.resetIntsArray(scoreLabelX);
        iActiveScoreLabels = 0;
    }

    /**
     * Takes the highest-index free slot; with all five busy the label is dropped. y is stored
     * times four so the label can rise half a pixel per paint, and the text reads 10x3 for 10 and
     * 3.
     */
    final void createScoreLabel(int x, int y, int score1, int score2)
    {
        for ( int i = scoreLabelX.length-1; i >= 0; i-- )
        {
            if ( scoreLabelX[i] == GameDef.INT_NULL )
            {
                scoreLabelX[i] = x;
                scoreLabelY[i] = y << 2;
                scoreLabelTim[i] = TIME_SCORE_LABEL;
                scoreLabelPos[i] = true;
                stringBuffer.setLength(0);
                stringBuffer.append(score1);
                stringBuffer.append("x");
                stringBuffer.append(score2);
                scoreLabelStr[i] = stringBuffer.toString();
                // correctScoreLabelPos measures stringBuffer, so it must run before the buffer is
                // reused.
                correctScoreLabelPos(i);
                iActiveScoreLabels++;
                return;
            }
        }
    }

    /**
     * Scores of zero or more are yellow; negative ones are red and prefixed with x, e.g. -5 gives
     * x-5.
     */
    final void createScoreLabel(int x, int y, int score1)
    {
        for ( int i = scoreLabelX.length-1; i >= 0; i-- )
        {
            if ( scoreLabelX[i] == GameDef.INT_NULL )
            {
                scoreLabelX[i] = x;
                scoreLabelY[i] = y << 2;
                scoreLabelTim[i] = TIME_SCORE_LABEL;
                scoreLabelPos[i] = score1 >= 0;
                stringBuffer.setLength(0);
                if (score1 < 0) stringBuffer.append("x");
                stringBuffer.append(score1);
                scoreLabelStr[i] = stringBuffer.toString();
                correctScoreLabelPos(i);
                iActiveScoreLabels++;
                return;
            }
        }
    }

    /**
     * Multiplier label: always yellow, text x followed by the number, e.g. x3.
     */
    final void createScoreLabelMul(int x, int y, int score1)
    {
        for ( int i = scoreLabelX.length-1; i >= 0; i-- )
        {
            if ( scoreLabelX[i] == GameDef.INT_NULL )
            {
                scoreLabelX[i] = x;
                scoreLabelY[i] = y << 2;
                scoreLabelTim[i] = TIME_SCORE_LABEL;
                scoreLabelPos[i] = true;
                stringBuffer.setLength(0);
                stringBuffer.append("x");
                stringBuffer.append(score1);
                scoreLabelStr[i] = stringBuffer.toString();
                correctScoreLabelPos(i);
                iActiveScoreLabels++;
                return;
            }
        }
    }

   /**
    * Pulls a label left so its right edge stays 3 pixels inside the screen; e.g. on a 360-wide
    * screen with 12-pixel glyphs, "10x3" is 48 wide, so x 330 moves to 309.
    */
   final void correctScoreLabelPos(int i)
    {
        // number images hold 11 glyphs: "1234567890x"
        int iLetterW = ((scoreLabelPos[i]) ?
                        Resources.imgNumbersYellow.getWidth() : Resources.imgNumbersRed.getWidth())/11;
        // Width comes from stringBuffer, which still holds this label's text.
        int iWidth = stringBuffer.length()*iLetterW;
        int iLeft = GameDef._WIDTH-3;
        if ( iWidth+scoreLabelX[i] > iLeft )
        {
            scoreLabelX[i] = iLeft-iWidth;
        }
    }

    /**
     * Draws and ages each active label: y is converted back from quarter pixels, drops half a
     * pixel per paint, and after 30 paints the slot is freed. Lifetime is counted in paints, not
     * time.
     */
    final void paintScoreLabels(Graphics g)
    {
    	Texts.NUMBERS = GameDef.BIG_NUMS;
        for ( int i = scoreLabelX.length-1; i >= 0; i-- )
        {
            if ( scoreLabelX[i] != GameDef.INT_NULL )
            {
                int xpos = scoreLabelX[i];
                int ypos = scoreLabelY[i];
                
                System.out.println("scoreLabelPos[i]: "+scoreLabelPos[i]);
                Texts.drawNumbers( g, scoreLabelPos[i] ?
                                       Resources.imgNumbersYellow : Resources.imgNumbersRed,
                                   scoreLabelStr[i], xpos, ypos >> 2 );
                scoreLabelY[i] -= 2;
                scoreLabelTim[i]--;
                if ( scoreLabelTim[i] <= 0 )
                {
                    scoreLabelX[i] = GameDef.INT_NULL;
                    iActiveScoreLabels--;
                }
            }
        }
    }

   final void resetCongratLabels()
    {
        Arrays.resetIntsArray(congratLabelX);
    }

    /**
     * Ignores the x and y it is given and centres the whole frame strip; resetting first means a
     * new label replaces any current one.
     */
    final void createCongratLabel(int x, int y, Sprite spr)
    {
        resetCongratLabels();
        x = (GameDef._WIDTH-spr.getRawFrameCount()*spr.getWidth())/2;
        y = (GameDef._HEIGHT-spr.getHeight())/2;
        for ( int i = congratLabelX.length-1; i >= 0; i-- )
        {
            if ( congratLabelX[i] == GameDef.INT_NULL )
            {
                congratLabelX[i] = x;
                congratLabelY[i] = y;
                congratLabelTim[i] = TIME_CONGRAT_LABEL;
                congratLabelSpr[i] = spr;
                return;
            }
        }
    }

    /**
     * Draws each frame of the label sprite side by side like letters, each raised or lowered by a
     * sine whose phase comes from the remaining life and advances by a fixed step per letter, so
     * the word waves.
     */
    final void paintCongratLabels(Graphics g)
    {
        g.setClip(0, 0, GameDef._WIDTH, GameDef._HEIGHT);
        for ( int i = congratLabelX.length-1; i >= 0; i-- )
        {
            if ( congratLabelX[i] != GameDef.INT_NULL )
            {
                int xpos = congratLabelX[i];
                int ypos = congratLabelY[i];
                Sprite spr = congratLabelSpr[i];
                int len = spr.getRawFrameCount();
                int step = GameDef.barValue(1,7,360);
                int angle = GameDef.barValue(congratLabelTim[i], TIME_CONGRAT_LABEL, 360);
                for ( int n = 0; n < len; n++ )
                {
                    spr.setFrame(n);
                    spr.setPosition( xpos, ypos+Common.SIN(angle)/80 );
                    spr.paint(g);
                    xpos += spr.getWidth();
                    angle += step;
                }
                congratLabelTim[i]--;
                if ( congratLabelTim[i] <= 0 )
                {
                    congratLabelX[i] = GameDef.INT_NULL;
                }
            }
        }
    }

    /**
     * Shifts the channel to the low byte and masks it, e.g. 0x123456 gives 0x12 here, 0x34 from
     * GetGValue and 0x56 from GetBValue.
     */
    static final int GetRValue(int rgb)
    {
        // red component
        return (rgb>>16) & 0xFF;
    }
    static final int GetGValue(int rgb)
    {
        // green component
        return (rgb>>8) & 0xFF;
    }
    static final int GetBValue(int rgb)
    {
        // blue component
        return (rgb) & 0xFF;
    }

    /**
     * Requests a repaint and waits until it has been serviced, so the screen is updated before the
     * caller continues.
     */
    public void repaintEx()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Synchronized so paints never overlap. Most screens advance the slide animation one step per
     * paint here, so slide speed follows the paint rate.
     */
    public synchronized void paint( Graphics g )
    {
        try
        {
        int iH = getHeight();
        // Keeps the largest height seen.
        if ( iH>HEIGHT_REAL ) HEIGHT_REAL = iH;
        int dspx = 0, dspy = 0, dsp;
        
        //clean screen when loading first graphics
        if ( mode == GameDef.MODE_INIT )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        }

        // paint loading resources
        if ( bLoadingData )
        {
            // While loading, only the spinner is drawn in the bottom-right corner, frames 0 to 3
            // in turn; a missing sprite just ends the paint.
            Sprite spr = Resources.sprLoading;
            if ( spr == null )
            {
                bPaintComplete = true;
                return;
            }
            if ( iLoadingOffs < 3 )
            {
                iLoadingOffs++;
            } else
            {
                iLoadingOffs = 0;
            }
            spr.setFrame(iLoadingOffs);
            spr.setPosition( GameDef._WIDTH-5-Resources.sprLoadingWidth,
                                    GameDef._HEIGHT-5-Resources.sprLoadingHeight );
            g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
            spr.paint(g);
            bPaintComplete = true;
            Debug.trace("paint() - out [loading]");
            return;
        }

        // Skips the frame while bPaintComplete is false; the end of paint and the catch both set
        // it back so one failure cannot freeze drawing.
        if ( !bPaintComplete )
        {
            return;
        }
        bPaintComplete = false;

        dsp = 0;
        switch (mode)
        {
             case GameDef.MODE_COMPANY_LOGO:
             {
                int xpos, ypos;
                g.setColor(0);
                g.fillRect( 0, 0, GameDef._WIDTH, GameDef._HEIGHT) ;
                // The logo is revealed left to right through a clip 10 pixels wider than
                // iLogoXScan, each image row drawn with a small sideways offset from a sine of row
                // and frame count, so the rows ripple and the wave moves 4 steps per frame.
                if ( Resources.imgBackground!=null )
                 {
                    xpos = (GameDef._WIDTH-Resources.imgBackground.getWidth())/2;
                    ypos = (GameDef._HEIGHT-Resources.imgBackground.getHeight())/2;
                    g.setClip( xpos-5, ypos, iLogoXScan+10, GameDef._HEIGHT );
                    for( int i = 0; i < Resources.imgBackground.getHeight(); i++  )
                     {
                         g.drawRegion( Resources.imgBackground,
                                       0, i,
                                       Resources.imgBackground.getWidth(), 1,
                                       0,
                                       xpos+GameDef.barValue(
                                            Common.SIN( i*2+4L*lRunCounter ),
                                            255,
                                            3
                                            ), ypos+i,
                                       Graphics.LEFT|Graphics.TOP ) ;
                    }
                    g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                    // Every 10 pixels of progress, bubbles spawn down the scan edge every 13 rows;
                    // at 5 pixels per paint that is every second paint, and a 200-wide logo is
                    // revealed in 40 paints.
                    if ( iLogoXScan % 10 == 0 && iLogoXScan < Resources.imgBackground.getWidth() )
                    {
                        for( int i = 0; i < Resources.imgBackground.getHeight(); i += 13 )
                        {
                            particles.createBubbles( xpos+iLogoXScan, ypos+i+Common.getRandomInt(2), 5 );
                        }
                    }
                    if ( iLogoXScan < Resources.imgBackground.getWidth() ) iLogoXScan += 5;
                    particles.paintParticles(g);
                 }
                 break;
             }
            case GameDef.MODE_SOUND_SETUP:
                paintSoundSetup(g);
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_MAINMENU:
                paintMainMenu(g) ;
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_PROFILE:
                paintProfileMenu(g) ;
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_ACHIEVEMENTS:
                paintAchievements(g) ;
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_STATS:
                paintStats(g) ;
                updateMenuAnimation() ;
                paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4) ;
                break;
            case GameDef.MODE_INSTRUCTIONS:
                paintInstructions(g) ;
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_OPTIONS:
            	paintOptions(g);
            	updateMenuAnimation() ;
                break;
            case GameDef.MODE_INGAME_OPTIONS:
            	paintOptions(g);
            	updateMenuAnimation() ;
                break;
            case GameDef.MODE_HIGHSCORE:
            case GameDef.MODE_ARCADE_TOPSCORE:
            case GameDef.MODE_STORY_TOPSCORE:
            {
                scorePosting.paintX(g);
                // Once idle on the score list, an arrow points to the other table: right on the
                // arcade table, left on the story table.
                if ( menuState==GameDef.MSTATE_IDLE && scorePosting.mode==GameDef.MODE_SHOW_SCORES )
                        {
                    g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                    Sprite spr = Resources.sprArrowsG;
                    int ypos = (GameDef._HEIGHT-menuRectHeight-spr.getHeight())/2;
                    if(scorePosting.activeTable == 0)
                    {
                        spr.setFrame(1);
                        spr.setPosition( GameDef._WIDTH-spr.getWidth(), ypos);
                        spr.paint(g);
                    }
                    else
                    {
                        spr.setFrame(0);
                        spr.setPosition( 0, ypos);
                        spr.paint(g);
                    }
                }
                updateMenuAnimation();
                break;
            }

            case GameDef.MODE_LEVEL_SELECTION:
            case GameDef.MODE_LEVEL_DETAIL:
            case GameDef.MODE_LEVEL_INFO:
                level.paint(g);

                break;
            case GameDef.MODE_LEVEL_READY1:
            case GameDef.MODE_ARCADE_READY1:
            case GameDef.MODE_ARCADE_LOAD:
            {
                level.paint(g);
                g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                paintHorse(g, 0);

                dspy = Resources.sprBtnBlue.getHeight();
                // The hint box slides in from the right over the level and horse; its offset
                // shrinks to its resting place as the curve advances.
                if (menuState != GameDef.MSTATE_IDLE)
                {
                    dsp = (GameDef._WIDTH-hintLeft)-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, (GameDef._WIDTH-hintLeft));
                }
                g.setColor(0xE8E4D2) ;
                paintGuiRect( g, Resources.sprBtnYellow,
                              hintLeft+dsp, GameDef._HEIGHT-hintHeight-2*dspy,
                              GameDef._WIDTH-hintLeft, hintHeight+2*dspy, 5);
                if( menuState == GameDef.MSTATE_IDLE )
                {
                    dspx = Resources.sprBtnBlue.getWidth();
                    // Arrows appear only when there are several pages, and only toward pages that
                    // exist.
                    if ( hintPages > 1 )
                    {
                        Sprite spr = Resources.sprArrowsY;
                        if ( hintPage > 0 )
                        {
                            spr.setFrame(0);
                            spr.setPosition( hintLeft+dspx+(hintWidth -spr.getWidth())/2,
                                                                        GameDef._HEIGHT-hintHeight-2*dspy );
                            spr.paint(g);
                        }
                        if ( hintPage < hintPages-1 )
                        {
                            spr.setFrame(1);
                            spr.setPosition( hintLeft+dspx+(hintWidth -spr.getWidth())/2,
                                                                        GameDef._HEIGHT-spr.getHeight() );
                            spr.paint(g);
                        }
                    }
                    g.setColor(0x504A46);
                    int startLine = hintPage*hintLinesOnPage;
                    customFontClass.drawLineSeparatedText( hintLines, startLine, hintLeft+dspx, GameDef._HEIGHT-hintHeight-dspy, hintWidth, hintHeight, g );
                }
                updateMenuAnimation();
                break;
            }
            case GameDef.MODE_LEVEL_READY2:
            case GameDef.MODE_ARCADE_READY2:
            {
                level.paint(g);
                GameDef.barValue(menuAnimOffs, iarrElasticMovement.length-1, 6);
                // With 17 curve entries quarter is 4, so the horse switches to sprHor2 once the
                // closing count falls to 5 or less; its frame is then the distance from 3 on a
                // 0-to-5 scale, capped at 2.
                int quarter = iarrElasticMovement.length/4;
                g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                int frm = 0;
                if ( menuAnimOffs <= iarrElasticMovement.length-3*quarter )
                {
                    horseState = 5;
                    frm = Math.abs(GameDef.barValue(menuAnimOffs, iarrElasticMovement.length-3*quarter, 5)-3);
                    if ( frm > 2 ) frm = 2;
                }
                paintHorse(g, frm);
                updateMenuAnimation();
                break;
            }
            case GameDef.MODE_ARCADE_PLAYING:
            case GameDef.MODE_LEVEL_PLAYING:
            {
                level.paint(g);
                // Playing always uses the idle bounce.
                horseState = 0;
                g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                paintHorse(g, 0);
                
                Resources.paintPause(g);
                break;
            }
            case GameDef.MODE_ARCADE_OVER:
            {
                paintMenuBackground(g);
                paintStats(g) ;
                paintRightButton(g, Resources.sprBtnYellow, X.texts.getString("CONTINUE"), 5) ;
                updateMenuAnimation() ;
                break;
            }
            case GameDef.MODE_LEVEL_COMPLETED:
            {
                paintMenuBackground(g);
                paintStats(g) ;
                updateMenuAnimation() ;
                // MAP is hidden once the story is finished, matching keyPressed_Game, which
                // ignores back in that case.
                if ( !level.bStoryCompleted )
                {
                    paintLeftButton(g, Resources.sprBtnYellow, X.texts.getHashedString("MAP"), 5) ;
                }
                paintRightButton(g, Resources.sprBtnYellow, X.texts.getHashedString("CONTINUE"), 5) ;
                break;
            }
            case GameDef.MODE_LEVEL_FAILED:
            {
                paintMenuBackground(g);
                paintCenteredText(g, Resources.sprBtnYellow, X.texts.getHashedString("LEVELFAILED"), 5) ;
                paintLeftButton(g, Resources.sprBtnYellow, X.texts.getHashedString("MAP"), 5) ;
                paintRightButton(g, Resources.sprBtnYellow, X.texts.getHashedString("RESTART"), 5) ;
                updateMenuAnimation() ;

                break;
            }

            case GameDef.MODE_CONFIRMATION:
            {
                paintMenuBackground(g);
                // YES on the left soft key is fn1 and NO on the right is fn2, matching the
                // confirmation handler.
                paintSimpleText(g, Resources.sprBtnYellow) ;
                paintLeftButton(g, Resources.sprBtnGreen, X.texts.getHashedString("YES"), 1) ;
                
                paintRightButton(g, Resources.sprBtnRed, X.texts.getHashedString("NO"), 4) ;
                updateMenuAnimation() ;

                break;
            }


            case GameDef.MODE_ACHIEVEMENT_UNLOCKED:
            {
                paintAchievementDetail(g) ;
                updateMenuAnimation() ;
                paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4) ;
                break;
            }
            case GameDef.MODE_ARCADE_NEW_CONT:
            case GameDef.MODE_STORY_NEW_CONT:
                paintNewCont(g) ;
                updateMenuAnimation() ;

                break;
            case GameDef.MODE_STORY_COMPLETED1: {
                {
                    System.out.println("paint 1");
                    int cx = GameDef._WIDTH/2;
                    int cy = GameDef.POSY_ENDING_RING;

                    System.out.println("paint 2");
                    paintMenuBackground(g);

                    if ( Resources.sprStar1!=null )
                    {
                        Resources.sprStar1.setFrame(0);
                        Resources.sprStar1.setPosition( GameDef._WIDTH-Resources.sprStar1.getWidth(), GameDef.POSY_ENDING_STAR ) ;
                        Resources.sprStar1.paint(g);
                    }

                    System.out.println("paint 3");
                    if ( Resources.imgEndingOct!=null )    g.drawImage( Resources.imgEndingOct,  GameDef.POSX_ENDING_OCT, GameDef.POSY_ENDING_OCT, Graphics.LEFT|Graphics.TOP );
                    // The player image bobs by |(-12 + counter mod 24)/6| pixels: 2 at counter 0,
                    // 0 at 12, 1 at 23.
                    if ( Resources.imgEndingSas!=null )    g.drawImage( Resources.imgEndingSas,  GameDef.POSX_ENDING_PLAYER, GameDef.POSY_ENDING_PLAYER+Math.abs((-12+(int)(lRunCounter%24))/6), Graphics.LEFT|Graphics.TOP );

                    System.out.println("paint 4");
                    g.drawImage(Resources.imgEndingRing, cx, cy, Graphics.VCENTER|Graphics.HCENTER);
                    g.drawImage(Resources.imgEndingRibbon, cx, cy+Resources.imgEndingRing.getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);

                    System.out.println("paint 5");
                    stringBuffer.setLength(0);
                    stringBuffer.append(iEndingScore);
                    // The score is centred by shifting left by half its digit count times the
                    // glyph width.
                    Texts.drawNumbers( g, Resources.imgScoreFont, stringBuffer.toString(), cx-stringBuffer.length()*Resources.imgScoreFontWidth/2, cy+Resources.imgEndingRing.getHeight()/2 );

                    System.out.println("paint 6");
                    g.setClip(0, 0, GameDef._WIDTH, GameDef._HEIGHT);

                    // Twelve trophy slots spread 30 degrees apart around a ring that turns 4
                    // degrees per frame, repeating every 90 frames.
                    int len = 12;
                    int step = 360/len;
                    int angle = (int)(lRunCounter%90)*4;
                    int rad;
                    Sprite spr = Resources.sprTrophies;

                    System.out.println("paint 7");
                    int cnt = 0;
                    int score;
                    for ( int i=0; i<len; i++ )
                    {
                        if ( iaRadiusTrophies[i] > 0 )
                        {
                            rad = iaRadiusTrophies[i];
                            // Trophies sit on the ring until their countdown drops below its
                            // radius, then spiral in; on landing each adds its score to
                            // iEndingScore, pops a score label and bursts stars twice.
                            if ( rad > GameDef.RADIUS_ENDING_TROPHIES ) rad = GameDef.RADIUS_ENDING_TROPHIES;
                            int x = cx+((Common.COS(angle)*rad)>>8);
                            int y = cy+((Common.SIN(angle)*rad)>>8);
                            spr.setPosition(x-Resources.sprTrophiesWidth/2, y-Resources.sprTrophiesHeight/2 );
                            spr.setFrame(i);
                            spr.paint(g);
                            angle+=step;

                            iaRadiusTrophies[i] -= 2;
                            if ( iaRadiusTrophies[i]<=0 )
                            {
                                score = level.getTrophyScore(i);
                                iEndingScore+=score;
                                createScoreLabel(cx+10*Common.getRandomInt(2), cy, score);
                                particles.createExplosion(cx+Common.getRandomInt(2), cy+Common.getRandomInt(2), Resources.sprStars);
                                particles.createExplosion(cx+Common.getRandomInt(2), cy+Common.getRandomInt(2), Resources.sprStars);
                            }
                            cnt++;
                        } else
                        {
                            angle+=step;
                        }
                    }

                    System.out.println("paint 8");
                    particles.paintParticles(g);
                    System.out.println("paint 8.1");
                    paintScoreLabels(g);

                    System.out.println("paint 9");
                    // cnt counts trophies still flying; the slide advances only once at most one
                    // remains, so CONTINUE slides in after the trophies.
                    if ( cnt<=1 )
                    {
                        updateMenuAnimation();
                    }

                    paintRightButton(g, Resources.sprBtnYellow, X.texts.getHashedString("CONTINUE"), 5) ;
                System.out.println("paint 10");
                }
                break;
            }
            case GameDef.MODE_STORY_COMPLETED2:
            {
                paintMenuBackground(g);
                paintStats(g) ;
                updateMenuAnimation() ;
                paintRightButton(g, Resources.sprBtnYellow, X.texts.getHashedString("CONTINUE"), 5) ;
                break;
            }
            case GameDef.MODE_ABOUT:
                paintAbout(g) ;
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_CREDITS:
                paintCredits(g) ;
                updateMenuAnimation() ;
                break;
            case GameDef.MODE_TEST:
                g.setColor(0xFFFF00);
                g.fillRect( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                break;
        }
        bPaintComplete = true;
        }
        catch(Exception ex){
            System.out.println("vyninmka je v painte: "+ex.toString()+" "+mode);
            // Restores the flag so the next frame still paints after a failure.
            bPaintComplete = true;
        }
    }

   //Walk the horse up and down
   final void paintHorse(Graphics g, int idx )
    {
        // In state 5 the caller's sprHor2 frame is drawn; otherwise the frame is |bounce/5| (0 or
        // 1) with a |bounce/4| downward bob of 0 to 2 pixels, e.g. bounce 7 gives frame 1 and
        // offset 1. The bounce keeps its last value in state 5, freezing the bob.
        g.setColor(0xFF0000);
        Sprite spr = Resources.sprHor1;
        int xpos = GameDef.POSX_HORSE;
        int ypos = GameDef.POSY_HORSE;
        if ( horseState==5 && Resources.sprHor2!=null )
        {
            spr = Resources.sprHor2;
            spr.setFrame(idx);
        } else
        {
            if ( horseBounce < 9 ) horseBounce++; else horseBounce = -9;
            spr.setFrame(Math.abs(horseBounce/5));
        }
        spr.setPosition( xpos, ypos+Math.abs(horseBounce/4) );
        spr.paint(g);
    }

    final void calculateMenuVars(Graphics g)
    {
        // Computed once; every later screen, including the pointer hit tests, relies on these
        // values.
        if ( menuTextHeight==0 )
        {
            
            Texts.setFontSize(GameDef.FONT_MENU);
            menuTextHeight = Texts.iFontHeight;
            // A menu row is the text height plus the top and bottom border sprite heights; rows
            // start one eighth of the width in from each side.
            menuRectHeight = menuTextHeight+2*Resources.sprBtnYellow.getHeight();
            menuXPos = GameDef._WIDTH/8;
            menuWidth = GameDef._WIDTH-2*menuXPos;
            menuTextDspy = menuRectHeight - ((menuRectHeight-fontGraphic.iHeight)>>1);

            // Trophy grid: columns that fit between the borders, rows rounded up for 12 trophies;
            // e.g. width 360, 10-pixel borders and 48-pixel trophies give 7 columns, 2 rows and a
            // 356-wide panel.
            iAchievementCntX=(GameDef._WIDTH-2*Resources.sprBtnRed.getWidth())/Resources.sprTrophiesWidth;
            iAchievementCntY=12/iAchievementCntX+(12%iAchievementCntX > 0 ? 1 : 0);
            iAchievementsWidth=iAchievementCntX*Resources.sprTrophiesWidth+2*Resources.sprBtnRed.getWidth();

            Texts.setFontSize(GameDef.FONT_BUTTON);
            buttonTextHeight = Texts.iFontHeight;
            buttonRectHeight = buttonTextHeight+2*Resources.sprBtnYellow.getHeight();
            buttonTextDspy = fontGraphic.iHeight+((buttonRectHeight-fontGraphic.iHeight) >> 1);
        }
        
    }
    /**
     * Draws a framed panel from a nine-frame sprite: 0, 1, 2 across the top, 3 and 5 on the sides,
     * 6, 7, 8 along the bottom, over a fill chosen by ColorIndex; indexes outside 0 to 6 keep the
     * caller's colour. The clip is left set to the panel, so callers reset it before drawing
     * elsewhere.
     */
    final void paintGuiRect( Graphics g, Sprite spr, int x, int y, int w, int h, int ColorIndex )
    {
    
        int sw = spr.getWidth();
        int sh = spr.getHeight();

        if(ColorIndex == 0)
        g.setColor(0x36BDCD);
        if(ColorIndex == 1)
        g.setColor(0x98C300);
        if(ColorIndex == 2)
        g.setColor(0xEE839D);
        if(ColorIndex == 3)
        g.setColor(0xA82FC4);
        if(ColorIndex == 4)
        g.setColor(0xCF2A00);
        if(ColorIndex == 5)
        g.setColor(0xE0B81B);
        if(ColorIndex == 6)
        g.setColor(0xFFFFFF);
        
        // The fill is clipped to run 3 pixels under the left side pieces and 4 under the right,
        // and the top and bottom edge tiles are clipped to the same span.
        g.setClip( x+sw-3, y, w-2*sw+7, h) ;
        g.fillRect( x, y, w, h );

        int xx,yy ;
        for( xx = x+sw; xx <= x+w-sw; xx += sw )
        {
            spr.setFrame(1);
            spr.setPosition( xx, y );
            spr.paint(g);

            spr.setFrame(7);
            spr.setPosition( xx, y+h-sh );
            spr.paint(g);
        }

        // Side tiles are clipped between the corners so the last tile cannot overrun the bottom
        // corner.
        g.setClip( x, y+sh, w, h-2*sh) ;
        for( yy = y+sh; yy <= y+h-sh; yy += sh )
        {
            spr.setFrame(3);
            spr.setPosition( x, yy );
            spr.paint(g);

            spr.setFrame(5);
            spr.setPosition( x+w-sw, yy );
            spr.paint(g);
        }

        g.setClip( x, y, w, h ) ;
        spr.setFrame(0);
        spr.setPosition( x, y );
        spr.paint(g);
        spr.setFrame(2);
        spr.setPosition( x+w-sw, y );
        spr.paint(g);
        spr.setFrame(0);
        spr.setPosition( x, y );
        spr.paint(g);
        spr.setFrame(6);
        spr.setPosition( x, y+h-sh );
        spr.paint(g);
        spr.setFrame(8);
        spr.setPosition( x+w-sw, y+h-sh );
        spr.paint(g);
    } 

    /**
     * Back-style button on the left half of the bottom row; during a slide it is shifted left by
     * half the width minus the scaled curve value, so it enters from the left edge. Its label is
     * drawn only once idle.
     */
    final void paintLeftButton(Graphics g, Sprite spr, String str, int colorIndex)
    {
        int iButtonW = GameDef._WIDTH/2;
        int iButtonH = menuRectHeight;
        int xpos = 0;
        int ypos = GameDef._HEIGHT-iButtonH;

        if(menuState!=GameDef.MSTATE_IDLE)
        {
            xpos -= iButtonW-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, iButtonW);
        }
        
        g.setColor(0xE8E4D2) ;
        paintGuiRect(g, spr, xpos, ypos, iButtonW, buttonRectHeight, colorIndex);

        if(menuState==GameDef.MSTATE_IDLE)
        {
            int dsp = spr.getWidth();
            g.setClip( dsp, 0, iButtonW-2*dsp, GameDef._HEIGHT);
            g.setColor(0x012D31);
            Texts.setFontSize(GameDef.FONT_BUTTON);    
            Texts.drawCenterString(str,ypos+buttonTextDspy, g, this, 0);
        }
    }
 
    /**
     * Panel sized to the text plus four border widths and centred; during a slide its top equals
     * the curve value scaled to its resting top, so it drops in from above.
     */
    final void paintCenteredText(Graphics g, Sprite spr, String str, int colorIndex)
    {
        int iButtonW = Texts.strWidth(str, 0)+4*spr.getWidth();
        int xpos = (GameDef._WIDTH-iButtonW)/2;
        int iButtonH = menuRectHeight;    
        int ypos = (GameDef._HEIGHT-iButtonH)/2;

        if(menuState!=GameDef.MSTATE_IDLE)
        {
            ypos -= ypos-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, ypos);
        }

        g.setColor(0xE8E4D2) ;
        paintGuiRect(g, spr, xpos, ypos, iButtonW, menuRectHeight, colorIndex);

        if(menuState==GameDef.MSTATE_IDLE)
        {
        	int dsp = spr.getWidth();
            g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
            g.setColor(0x012D31);
            Texts.setFontSize(GameDef.FONT_MENU);
            Texts.drawCenterString(str,ypos+menuTextDspy, g, this, 0);
        }
    }
    
    /**
     * Mirror of the left button on the right half, entering from the right edge.
     */
    final void paintRightButton(Graphics g, Sprite spr, String str, int colorIndex)
    {
        int iButtonW = GameDef._WIDTH/2;
        int iButtonH = menuRectHeight;
        int xpos = (GameDef._WIDTH/2);
        int ypos = GameDef._HEIGHT-iButtonH;
        int dsp;

        if(menuState!=GameDef.MSTATE_IDLE)
        {
            xpos += iButtonW-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, iButtonW);
        }

        g.setColor(0xE8E4D2) ;
        paintGuiRect(g, spr, xpos, ypos, iButtonW, buttonRectHeight, colorIndex);
        
        if(menuState==GameDef.MSTATE_IDLE)
        {
        	dsp = spr.getWidth();
            int left = iButtonW+dsp;
            g.setClip( left, 0, iButtonW-2*dsp, GameDef._HEIGHT );
            g.setColor(0x012D31);
            Texts.setFontSize(GameDef.FONT_BUTTON);
            Texts.drawCenterString(str,ypos+buttonTextDspy, g, this, 0);
        }
    }


    final void paintMenuBackground(Graphics g)
    {
        if(Resources.imgBackground!=null)
        {
            g.drawImage(Resources.imgBackground, 0, 0, Graphics.LEFT|Graphics.TOP) ;
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, GameDef._WIDTH, GameDef._HEIGHT);
        }
    }
    
    /**
     * Cycles -10 to 10; the selected row grows by |bounce| and shifts left by half as much, so it
     * pulses around its centre, e.g. bounce 6 moves it 3 left and widens it by 6.
     */
    final void updateMenuBounce()
    {
           if(menuBounce < 10)
               menuBounce++;
           else
               menuBounce = -10;
    }

    /**
     * While a slide runs even rows enter from the right and odd rows from the left; once idle the
     * selected row pulses and the label is drawn centred within the row's borders.
     */
    final void paintMenuRect(Graphics g, int x, int y, Sprite spr, String text, int index, int ColorIndex)
    {
        int w = menuWidth;

        g.setColor(0xE8E4D2) ;
        
        if ( menuState != GameDef.MSTATE_IDLE )
        {
            if(index%2==0)
                x += w-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, menuWidth);
            else
                x -= w-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, menuWidth);
        }
        else
        {
            if ( index == selectedMenuItem )
            {
                // The bounce advances only when the selected row is painted, so once per frame.
                updateMenuBounce();
                x -= Math.abs(menuBounce/2);
                w += Math.abs(menuBounce);
                 g.setColor(0xFEFBEC) ;
            }
        }
        paintGuiRect(g, spr, x, y, w, menuRectHeight, ColorIndex);

        if(menuState != GameDef.MSTATE_IDLE) return;
            g.setColor(0x012D31);
        int left = menuXPos+(Resources.sprBtnYellow.getWidth());
        g.setClip( left, 0, GameDef._WIDTH-2*left, GameDef._HEIGHT);
        Texts.setFontSize(GameDef.FONT_MENU);
        Texts.drawCenterString(text,y+menuTextDspy, g, this, 0 );
    }

    /**
     * Confirmation and info text box at hintTop, sliding in from the right like the hint box; the
     * text is drawn only once idle.
     */
    final void paintSimpleText(Graphics g, Sprite spr)
    {
        int dsp = 0;
        if (menuState != GameDef.MSTATE_IDLE)
        {
            dsp = (GameDef._WIDTH-hintLeft)-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, (GameDef._WIDTH-hintLeft));
        }
        g.setColor(0xE8E4D2) ;
        paintGuiRect( g, spr,
                      hintLeft+dsp, hintTop,
                      GameDef._WIDTH-hintLeft, hintHeight, 5);

        g.setColor(0x000000);
        g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
        if( menuState == GameDef.MSTATE_IDLE )
        {
            int dspx = spr.getWidth();
            // Subtraction binds tighter than the shift, so this is half the space left after the
            // font height.
            int dspy = Resources.iSprButtonH-g.getFont().getHeight() >> 1;
            g.setColor(0x504A46);
            int startLine = hintPage*hintLinesOnPage;
            customFontClass.drawLineSeparatedText( hintLines, startLine, hintLeft+dspx, hintTop+dspy, hintWidth, hintHeight, g );
        }
    }
   
    /**
     * Rows are centred vertically with a 1-pixel gap, and each MI index gets its own sprite and
     * fill colour.
     */
    final void paintMainMenu(Graphics g)
    {
        paintMenuBackground(g);
        calculateMenuVars(g);
        g.setColor(0xFF0000);

        Sprite spr = Resources.sprBtnYellow;
        int len = menuItemsMainSize;

        int space = 1;
        int iStart = (GameDef._HEIGHT-len*(menuRectHeight+space))/2;
        int ypos = iStart;
        int colorIndex = 0;
        for ( int i = 0; i < len; i++ )
        {
            ypos = iStart+i*(menuRectHeight+space);
            
            switch(i)
            {
                case MI_ARCADE_MODE:spr = Resources.sprBtnPurple;colorIndex = 3;break;
                case MI_STORY_MODE:spr = Resources.sprBtnPink;colorIndex = 2;break;
                case MI_PROFILE:spr = Resources.sprBtnYellow;colorIndex = 5;break;
                case MI_INSTRUCTIONS:spr = Resources.sprBtnBlue;colorIndex = 0;break;
                case MI_OPTIONS:spr = Resources.sprBtnRed;colorIndex = 4;break;
                case MI_HIGHSCORE:spr = Resources.sprBtnGreen;colorIndex = 1;break;
                case MI_QUIT:spr = Resources.sprBtnPurple;colorIndex = 3;break;
            }
            paintMenuRect(g, menuXPos, ypos, spr, menuItemsMain.elementAt(i).toString(), i, colorIndex);
        }
    }
    /**
     * Stats row box; when there is a right value, a lighter inner area leaves the last w2 pixels,
     * the right column, uncovered.
     */
    final void paintGuiTextLine( Graphics g,
                                 int x, int y, int w, int h, int w2,
                                 boolean bDrawRect )
    {
        g.setColor(0xD7CB96);
        g.fillRect( x, y, w, h );
        if ( bDrawRect )
        {
            g.setColor(0xF4EAC0);
            g.fillRect( x+2, y+2, w-w2, h-3 );
        }
        g.setColor(0xffffff);
        g.drawRect( x, y, w, h );

        g.setColor(0x000000);
    }
    
    final void paintNewCont(Graphics g)
    {
        paintMenuBackground(g);
        g.setColor(0xFF0000);

        Sprite spr = Resources.sprBtnYellow;
        int len = 2;

        int space = 1;
        int iStart = (GameDef._HEIGHT-len*(menuRectHeight+space))/2;
        int ypos = iStart;

        // After the story is finished the first row shows the story stats label instead of
        // CONTINUE.
        if ( mode == GameDef.MODE_STORY_NEW_CONT && level.bStoryCompleted )
        {
            paintMenuRect(g, menuXPos, ypos, spr, X.texts.getHashedString("STATS_STORY"), 0, 5);
        } else
        {
            paintMenuRect(g, menuXPos, ypos, spr, X.texts.getHashedString("CONTINUE"), 0, 5 );
        }
        ypos += menuRectHeight+space;
        paintMenuRect(g, menuXPos, ypos, spr, X.texts.getHashedString("NEW_GAME"), 1, 5 );
        paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4 );
    }
    
    final void paintProfileMenu(Graphics g)
    {
        paintMenuBackground(g);
        g.setColor(0xFF0000);

        Sprite spr = Resources.sprBtnYellow;
        int len = menuItemsProfileSize;

        int space = 1;
        int iStart = (GameDef._HEIGHT-len*(menuRectHeight+space))/2;
        int ypos;

        ypos = iStart;
        for ( int i = 0; i < len; i++ )
        {
            ypos = iStart+i*(menuRectHeight+space);
            paintMenuRect(g, menuXPos, ypos, spr, menuItemsProfile.elementAt(i).toString(), i, 5);
        }


        paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4 );
    }

    /**
     * Achievement popup: its height is borders, title line, trophy and text lines; if that
     * overflows the space above the buttons, lines per page are reduced and the text is paged.
     */
    final void paintAchievementDetail(Graphics g)
    {
        System.out.println("paint achievment");
        paintMenuBackground(g);

        int xpos, ypos, dsp = 0;
        xpos = 10;
        int iWidth = GameDef._WIDTH-2*xpos;
        int iHeight = 2*Resources.sprBtnRed.getHeight();
        int iTitleHeight = Texts.iFontHeight+2;
        iHeight += iTitleHeight;
        iHeight += Resources.sprTrophiesHeight+4;

        int iLineHeight = customFontClass.fntActiveFont.getHeight()+
                customFontClass.iLineSpacing;
        int totalHeight=iLineHeight*(hintLines.size()-2);

        int sz = hintLines.size() - 2;

        if ( iHeight+totalHeight > GameDef._HEIGHT-buttonRectHeight )
        {
            int tmpHeight = iHeight;

            // The loop tests the height for sz lines and decrements afterwards, so it stops one
            // below the first count that fits; e.g. room 500, base 150, 20-pixel lines and 30
            // lines end with a 490-high box and 16 lines per page, giving 2 pages.
            do
            {
                tmpHeight = iHeight+iLineHeight*sz;
                sz--;
            }while ( tmpHeight > GameDef._HEIGHT-buttonRectHeight);

            iHeight = tmpHeight;
            hintLinesOnPage = sz;
            // Pages round up: divide, then add one for any remainder.
            hintPages = (hintLines.size()-2)/hintLinesOnPage;
            hintPages += (((hintLines.size()-2)%hintLinesOnPage) > 0) ? 1 : 0;
        } else
        {
            iHeight+=iLineHeight*(hintLines.size()-2);
        } 

        // Centred in the space above the buttons, sliding down from above while animating.
        ypos = (GameDef._HEIGHT-buttonRectHeight-iHeight)/2;

        if (menuState != GameDef.MSTATE_IDLE)
        {
            dsp = -(ypos+iHeight)+GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, ypos+iHeight);
        }
        g.setColor(0xE6D89F) ;
        paintGuiRect(g, Resources.sprBtnRed,
                     xpos, ypos+dsp,
                     iWidth, iHeight, 4 );

        if ( menuState==GameDef.MSTATE_IDLE )
        {
            int dspy = ypos;
            Sprite spr;
            int dspx = Resources.sprBtnRed.getWidth();
            dspy += Resources.sprBtnRed.getHeight();
            g.setColor(0x000000);
            // An expired demo shows DEMO instead of the title and hides the trophy.
            if ( !bDemoExpired )
            {
                Texts.drawCenterString( sAchievementTitle, dspy+iTitleHeight-1, g, this, 0 );
            }
            if ( bDemoExpired )
            {
                Texts.drawCenterString( "DEMO", dspy+iTitleHeight-1, g, this, 0 );
            }
            dspy+=iTitleHeight;

            g.setColor(0xFFF6CF);
            int th4 = Resources.sprTrophiesHeight/4;
            if ( !bDemoExpired ) g.fillRoundRect((GameDef._WIDTH-Resources.sprTrophiesWidth)/2, dspy+th4+2, Resources.sprTrophiesWidth, th4*3, 4, 4);
            if ( !bDemoExpired )
            {
                spr=Resources.sprTrophies;
                spr.setFrame(iAchievementIdx);
                spr.setPosition((GameDef._WIDTH-Resources.sprTrophiesWidth)/2, dspy+2);
                spr.paint(g);
            }
            dspy+=Resources.sprTrophiesHeight+4;
            
            g.setColor(0x504A46);
            int startLine = hintPage*hintLinesOnPage;
            customFontClass.drawLineSeparatedText( hintLines, hintPage*hintLinesOnPage, xpos+dspx, dspy, hintWidth, iLineHeight*hintLinesOnPage, g );
            
            if ( !bDemoExpired && hintPages > 1 )
            {
                spr = Resources.sprArrowsY;
                if ( hintPage > 0 )
                {
                    spr.setFrame(0);
                    spr.setPosition( xpos+dspx+(hintWidth -spr.getWidth())/2, ypos+dsp );
                    spr.paint(g);
                }
                if ( hintPage < hintPages-1 )
                {
                    spr.setFrame(1);
                    spr.setPosition( xpos+dspx+(hintWidth -spr.getWidth())/2, ypos+iHeight+dsp-spr.getHeight() );
                    spr.paint(g);
                }
            }
        }
    }

    /**
     * Panel height is the top and bottom borders plus each row and a 2-pixel gap, medal rows
     * taking the taller of medal and text height; this matches what paintStatsLine returns, so the
     * rows fill the panel exactly.
     */
    final int calcStatsHeight()
    {
        Texts.setFontSize(GameDef.FONT_MENU);
        int len = vecStatsLeft.size();
        int iHeight = 2*Resources.sprBtnRed.getHeight();
        int iLineGap = 2;
        int iLineHeight = Texts.iFontHeight+2;
        int iMedalHeight = Resources.sprMedalsHeight+2;
        iMedalHeight = (iMedalHeight < iLineHeight) ? iLineHeight : iMedalHeight;
        for( int i = 0; i < len; i++ )
        {
            if ( vecStatsLeft.elementAt(i).toString().indexOf("#m") > -1 ||
                 vecStatsRight.elementAt(i).toString().indexOf("#m") > -1  )
            {
                iHeight += iMedalHeight+iLineGap;
            } else
            {
                iHeight += iLineHeight+iLineGap;
            }
        }
        return iHeight;
    }
    int iStatsLnWidthLeft = 0;
    int iStatsLnWidthRight = 0;
    /**
     * Widest left and right texts plus padding from the width of "Game": one width on the left,
     * one and a half on the right, e.g. 40 pixels adds 40 and 60. Run it after filling the vectors
     * and before paintStats.
     */
    final void calculateStatsWidths()
    {
        Texts.setFontSize(GameDef.FONT_MENU);
        iStatsLnWidthLeft = 0;
        iStatsLnWidthRight = 0;
        int len = vecStatsLeft.size();
        for( int i = 0; i < len; i++ )
        {
            int lw = Texts.strWidth( vecStatsLeft.elementAt(i).toString(), 0) ;
            int rw = Texts.strWidth(vecStatsRight.elementAt(i).toString(), 0);
            if ( iStatsLnWidthLeft < lw ) iStatsLnWidthLeft = lw;
            if ( iStatsLnWidthRight < rw ) iStatsLnWidthRight = rw;
        }
        int tmp = Texts.strWidth("Game", 0);
        iStatsLnWidthLeft+=tmp;
        iStatsLnWidthRight+=tmp+tmp/2;
    }

    /**
     * Draws one stats row and returns its height, which grows to the medal height when either side
     * holds a #m marker.
     */
    final int paintStatsLine( Graphics g, String strLeft, String strRight, int dspx, int y, int iWidth, int iButtonH )
    {
        int ih = 2;
        Sprite spr = Resources.sprMedals;
        boolean bDrawMedalsOnLeft = false;
        boolean bDrawMedalOnRight = false;
        int iLineGap = 2;
        int iMedalHeight = Resources.sprMedalsHeight + 2;
        // check for medals
        if ( strLeft.indexOf("#m") > -1 )
        {
            iButtonH = (iMedalHeight > iButtonH) ? iMedalHeight : iButtonH;
            bDrawMedalsOnLeft = true;
        }
        if ( strRight.indexOf("#m") > -1 )
        {
            iButtonH = (iMedalHeight > iButtonH) ? iMedalHeight : iButtonH;
            bDrawMedalOnRight = true;
        }

        // paint box for this line
        paintGuiTextLine(g, dspx, y, iWidth, iButtonH, iStatsLnWidthRight, strRight.length()>0);

        int xp;
        // #m0 to #m2 pick the frame; on the left three copies are drawn half a medal apart.
        if ( bDrawMedalsOnLeft )
        {
            if ( strLeft.compareTo("#m0") == 0 ) spr.setFrame(0);
            else
            if ( strLeft.compareTo("#m1") == 0 ) spr.setFrame(1);
            else
            if ( strLeft.compareTo("#m2") == 0 ) spr.setFrame(2);
            xp = dspx+spr.getWidth()/2;
            for( int i = 0; i < 3; i++ )
            {
                spr.setPosition(xp, y+(iButtonH-spr.getHeight())/2);
                spr.paint(g);
                xp+=Resources.sprMedalsWidth/2;
            }
        }

        if ( bDrawMedalOnRight )
        {
            spr.setFrame(0);
            if ( strRight.compareTo("#m0") == 0 ) spr.setFrame(0);
            else
            if ( strRight.compareTo("#m1") == 0 ) spr.setFrame(1);
            else
            if ( strRight.compareTo("#m2") == 0 ) spr.setFrame(2);
            int w = Resources.sprBtnRed.getWidth();
            int tmp = ((iWidth-2*w)/6)*4;
            int tmp2=(iWidth-2*w-tmp)/2;
            // On the right a single medal is centred in the right column.
            spr.setPosition( dspx+iWidth-iStatsLnWidthRight+(iStatsLnWidthRight-spr.getWidth())/2, y+(iButtonH-spr.getHeight())/2);
            spr.paint(g);
        }

        // draw text
        Texts.setFontSize(GameDef.FONT_MENU);
        g.setClip( dspx, y, iWidth, iButtonH);
        y += Texts.iFontHeight + ih;
        // Text sits one font height plus 2 below the row top; a left text with no right value is
        // centred, as for title rows.
        if ( !bDrawMedalsOnLeft )
        {
            if ( strRight.length()>0 )
            {
                Texts.drawLeftString( strLeft, y, g, X.canvas, 1 );
            } else
            {
                Texts.drawCenterString( strLeft, y, g, X.canvas, 1);   
            }
        }

        if ( !bDrawMedalOnRight )
        {
            Texts.drawRightString( strRight, y, g, X.canvas, 1);
        }

        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );

        return iButtonH;
    }

    final void paintStats(Graphics g)
    {
        paintMenuBackground(g);
        int xpos, ypos, dsp = 0;
        g.setColor(0xE6D89F);
        Texts.setFontSize(GameDef.FONT_MENU);
        int iLineHeight = Texts.iFontHeight+2;
        int iLineGap = 2;

        // Width is both columns plus borders, capped at the screen width, and the panel is
        // centred.
        int iWidth = 2*Resources.sprBtnRed.getWidth()+iStatsLnWidthLeft+iStatsLnWidthRight;
        if ( iWidth>GameDef._WIDTH ) iWidth = GameDef._WIDTH;
        xpos = (GameDef._WIDTH-iWidth)/2;

        // calculate height
        int iHeight = calcStatsHeight();
        ypos = (GameDef._HEIGHT-iHeight)/2;
        dsp = 0;
        if (menuState != GameDef.MSTATE_IDLE)
        {
            dsp = -(ypos+iHeight)+GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, ypos+iHeight);
        }

        paintGuiRect(g, Resources.sprBtnRed,
                     xpos, ypos+dsp, iWidth, iHeight, 4 );

        if ( menuState==GameDef.MSTATE_IDLE )
        {
            int dspx = Resources.sprBtnRed.getWidth(), dspy;
            dspy = Resources.sprBtnRed.getHeight();

            dspy+=ypos;
            int len = vecStatsLeft.size();
            for( int i = 0; i < len; i++ )
            {
                // Rows are stacked using each row's returned height plus the 2-pixel gap.
                dspy += paintStatsLine(g, vecStatsLeft.elementAt(i).toString(),
                            vecStatsRight.elementAt(i).toString(), dspx+xpos, dspy, iWidth-2*dspx, iLineHeight)+iLineGap;
            }
        }
    }

    /**
     * Profile achievements screen: a trophy grid ending at mid-screen and, 5 pixels below it, the
     * selected achievement's text or a locked notice.
     */
    final void paintAchievements(Graphics g)
    {
        paintMenuBackground(g);

        int xpos, ypos, ih, iw, dsp = 0;
        Sprite spr;
        int iLineHeight = Resources.sprTrophiesHeight;
        int iHeight = 2*Resources.sprBtnRed.getHeight();
        iHeight += iAchievementCntY*iLineHeight;
        xpos = (GameDef._WIDTH - iAchievementsWidth)/2;
        ypos = GameDef._HEIGHT/2-iHeight;
        ih = ypos;
        g.setColor(0xE8E4D2) ;
        dsp = 0;
        if (menuState != GameDef.MSTATE_IDLE)
        {
            dsp = -(ypos+iHeight)+GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, ypos+iHeight);
        }
        paintGuiRect(g, Resources.sprBtnRed,
                     xpos, ypos+dsp, iAchievementsWidth, iHeight, 4 );

        if( menuState == GameDef.MSTATE_IDLE )
        {
            int dspx = xpos+Resources.sprBtnRed.getWidth(), dspy;
            dspy=ypos+Resources.sprBtnRed.getHeight();
            spr = Resources.sprTrophies;
            int iCnt = 12;
            for( int j = 0; j < iAchievementCntY && iCnt > 0; j++ )
            {
                for( int i = 0; i < iAchievementCntX  && iCnt > 0; i++ )
                {
                    // Earned trophies show their own frame and locked ones a grey square; the
                    // selected cell gets a frame image on top.
                    if ( level.baAchievements[j*iAchievementCntX+i] > 0 )
                    {
                        spr.setFrame(j*iAchievementCntX+i);
                        spr.setPosition( dspx,
                                                                    dspy );
                        spr.paint(g);
                    } else
                    {
                        g.drawImage( Resources.imgBtnSqrGr, dspx, dspy, Graphics.LEFT|Graphics.TOP);
                    }
                    if ( selectedMenuItem == j*iAchievementCntX+i )
                    {
                        g.drawImage( Resources.imgBtnSqrFr, dspx, dspy, Graphics.LEFT|Graphics.TOP);
                    }

                    dspx+=Resources.sprTrophiesWidth;
                    iCnt--;
                }
                dspx = xpos+Resources.sprBtnRed.getWidth();
                dspy+=iLineHeight;
            }
        }
        // HINT
        ypos=ih+iHeight+5;
        dsp = 0;
        int sz = hintLines.size() - 2;
        iHeight = 2*Resources.sprBtnRed.getHeight();
        iLineHeight = customFontClass.fntActiveFont.getHeight()+
                customFontClass.iLineSpacing;
        int totalHeight=iLineHeight*(hintLines.size()-2);
        ih = ypos;
        // Same paging loop as the achievement popup, with the room reduced by the hint panel's top
        // position.
        if ( iHeight+totalHeight > GameDef._HEIGHT-buttonRectHeight-ypos )
        {
            int tmpHeight = iHeight;

            do
            {
                tmpHeight = iHeight+iLineHeight*sz;
                sz--;
            }while ( tmpHeight > GameDef._HEIGHT-buttonRectHeight-ypos);

            iHeight = tmpHeight;
            hintLinesOnPage = sz;
            hintPages = (hintLines.size()-2)/hintLinesOnPage;
            hintPages += (((hintLines.size()-2)%hintLinesOnPage) > 0) ? 1 : 0;
        } else
        {
            iHeight+=iLineHeight*(hintLines.size()-2);
        }
        // The hint panel uses ypos - dsp while the grid uses ypos + dsp, so during a slide the two
        // move in from opposite sides.
        if (menuState != GameDef.MSTATE_IDLE)
        {
            dsp = -(ypos+hintHeight)+GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, ypos+hintHeight);
        }
        g.setColor(0xE8E4D2) ;
        // A locked achievement shows only a one-row panel with AC_LOCKED, and its text is never
        // drawn.
        if ( level.baAchievements[selectedMenuItem] == 0 )
        {
            paintGuiRect( g, Resources.sprBtnRed,
                          xpos, ypos-dsp,
                          iAchievementsWidth, menuRectHeight, 4 );
            if( menuState == GameDef.MSTATE_IDLE )
            {
                g.setColor(0x012D31);
                int left = xpos+Resources.sprBtnRed.getWidth();
                g.setClip( left, 0, GameDef._WIDTH-2*left, GameDef._HEIGHT);
                Texts.setFontSize(GameDef.FONT_MENU);
                Texts.drawCenterString(X.texts.getHashedString("AC_LOCKED"),ypos-dsp+menuTextDspy, g, this, 0 );
            }
        } else
        {
            paintGuiRect( g, Resources.sprBtnRed,
                    xpos, ypos-dsp,
                    iAchievementsWidth, iHeight, 4 );
        }

        if( menuState == GameDef.MSTATE_IDLE && level.baAchievements[selectedMenuItem] > 0)
        {
            int dspx = Resources.sprBtnBlue.getWidth(), dspy;
            dspy = Resources.sprBtnBlue.getHeight();
            g.setColor(0x504A46);
            int startLine = hintPage*hintLinesOnPage;
            customFontClass.drawLineSeparatedText( hintLines, startLine, xpos+dspx, ypos+dspy, iAchievementsWidth-2*dspx, iLineHeight*hintLinesOnPage, g );
            if ( hintPages > 1 )
            {
                iw = Resources.sprBtnRed.getWidth();
                spr = Resources.sprArrowsY;
                if ( hintPage > 0 )
                {
                    spr.setFrame(0);
                    spr.setPosition( xpos+iw+(hintWidth -spr.getWidth())/2, ih );
                    spr.paint(g);
                }
                if ( hintPage < hintPages-1 )
                {
                    spr.setFrame(1);
                    spr.setPosition( xpos+iw+(hintWidth -spr.getWidth())/2, ih+iHeight-spr.getHeight() );
                    spr.paint(g);
                }
            }
        }

        paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4);
    }

    //method that prepare menu animation
     final void updateMenuAnimation()
    {
        // Opening counts menuAnimOffs up to 16 and on the next call resets it to 0 and goes idle;
        // closing counts down from 16 and on reaching 0 calls setMode with menuNextMode, so both
        // take 17 paints.
        if(menuState==GameDef.MSTATE_OPENING)
        {
            if (menuAnimOffs < iarrElasticMovement.length-1)
            {
                menuAnimOffs++;
            } else
            {
                menuAnimOffs = 0;
                menuState=GameDef.MSTATE_IDLE;
            }
        }
        else if(menuState==GameDef.MSTATE_CLOSING)
        {
            if (menuAnimOffs > 0)
            {
                menuAnimOffs--;
            } else
            {
                setMode( menuNextMode );
            }
        }
    }

    /**
     * Credits text, centred both ways, in a full-height panel above the back button.
     */
    final void paintCredits(Graphics g)
    {
        paintMenuBackground(g);
        calculateMenuVars(g);

        int ypos;
        int iButtonH = GameDef._HEIGHT-menuRectHeight;

        ypos = 0;
        if(menuState != GameDef.MSTATE_IDLE)
        {
            ypos -= iButtonH-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, iButtonH);
        }
        
        g.setColor(0xE8E4D2) ;
        paintGuiRect(g, Resources.sprBtnBlue, 0, ypos, GameDef._WIDTH, iButtonH, 0);

        paintLeftButton(g, Resources.sprBtnBlue, X.texts.getHashedString("BACK"), 0) ;

        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        if ( menuState==GameDef.MSTATE_IDLE )
        {
            int dspx = Resources.sprBtnBlue.getWidth();
            int dspy = Resources.sprBtnBlue.getHeight();
            int startLine = hintPage*hintLinesOnPage;
            // Subtraction binds tighter than the shift, so the text block is centred in the panel
            // height.
            int dspyy = iButtonH-((hintLines.size()-2)*Texts.iFontHeight) >> 1;
            // Centering is switched on only for this draw because the CFont instance is shared
            // with the other hint painters.
            customFontClass.bCentering = true;
            customFontClass.drawLineSeparatedText( hintLines, startLine, dspx, dspy+dspyy, hintWidth, hintHeight, g );
            customFontClass.bCentering = false;
        }
    }

    /**
     * Instructions page in a full-height panel that drops in from above, with arrows at the
     * panel's top and bottom when more pages exist.
     */
    final void paintInstructions(Graphics g)
    {
        paintMenuBackground(g);
        calculateMenuVars(g);

        int ypos;
        int iButtonH = GameDef._HEIGHT-menuRectHeight;

        ypos = 0;
        if(menuState != GameDef.MSTATE_IDLE)
        {
            ypos -= iButtonH-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, iButtonH);
        }

        g.setColor(0xE8E4D2) ;
        paintGuiRect(g, Resources.sprBtnBlue, 0, ypos, GameDef._WIDTH, iButtonH, 0);
        paintLeftButton(g, Resources.sprBtnBlue, X.texts.getHashedString("BACK"),0) ;

        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        if ( menuState==GameDef.MSTATE_IDLE )
        {
            int dspx = Resources.sprBtnBlue.getWidth();
            int dspy = Resources.sprBtnBlue.getHeight();
            int startLine = hintPage*hintLinesOnPage;
            customFontClass.drawLineSeparatedText( hintLines, startLine, dspx, dspy, hintWidth, hintHeight, g );
            if ( hintPages > 1 )
            {
                Sprite spr = Resources.sprArrowsB;
                if ( hintPage > 0 )
                {
                    spr.setFrame(0);
                    spr.setPosition( (GameDef._WIDTH-spr.getWidth())/2, 0 );
                    spr.paint(g);
                }
                if ( hintPage < hintPages-1 )
                {
                    spr.setFrame(1);
                    spr.setPosition( (GameDef._WIDTH-spr.getWidth())/2, iButtonH-spr.getHeight() );
                    spr.paint(g);
                }
            }
        }
    }

    final void paintAbout(Graphics g)
    {
        paintMenuBackground(g);
        g.setColor(0xFF0000);

        Sprite spr = Resources.sprBtnYellow;
        int len = 2;

        int space = 1;
        int iStart = (GameDef._HEIGHT-len*(menuRectHeight+space))/2;
        int ypos = iStart;
        
        paintMenuRect(g, menuXPos, ypos, spr, X.texts.getHashedString("INSTRUCTIONS"), 0,5);
        ypos += menuRectHeight+space;
        paintMenuRect(g, menuXPos, ypos, spr, X.texts.getHashedString("CREDITS"), 1,5 );
        paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4);
    }

    /**
     * Options row: like a menu row but with the label on the left and the value on the right; the
     * selected row also widens by a fiftieth of the screen width, e.g. 7 pixels at 360, shifted 3
     * left.
     */
    void paintOptionsRect(Graphics g, int x, int y, Sprite spr, String textLeft, String textRight, int index, int ColorIndex)
    {
        int w = menuWidth;

        g.setColor(0xE8E4D2) ;
        if ( menuState != GameDef.MSTATE_IDLE )
        {
            if(index%2==0)
                x += w-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, menuWidth);
            else
                x -= w-GameDef.barValue(iarrElasticMovement[menuAnimOffs], 100, menuWidth);
        }
        else if ( index == selectedMenuItem ) 
        {
            int dw;
            updateMenuBounce();
            x -= Math.abs(menuBounce/2);
            w += Math.abs(menuBounce);
            dw = (GameDef._WIDTH/50);
            x -= dw/2;
            w += dw;
            g.setColor(0xFEFBEC) ;
        }
        paintGuiRect(g, spr, x, y, w, menuRectHeight, ColorIndex);

        if(menuState != GameDef.MSTATE_IDLE) return;
        g.setColor(0x012D31);
        int left = menuXPos+(Resources.sprBtnRed.getWidth());
        g.setClip( left, 0, GameDef._WIDTH-2*left, GameDef._HEIGHT);
        Texts.drawLeftString(textLeft, y+menuTextDspy, g, this, 0);
        Texts.drawRightString(textRight, y+menuTextDspy, g, this, 0 );
    }

    void paintSoundSetup(Graphics g)
    {
        // This is the first menu screen reached after the logo, so it computes the shared menu
        // metrics.
        calculateMenuVars(g);

        g.setColor(0);
        g.fillRect( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );

        g.setColor(0xE8E4D2) ;
        paintCenteredText(g, Resources.sprBtnYellow, X.texts.getHashedString("ASKMUSIC"), 5);

        g.setColor(0xE8E4D2);
        paintLeftButton(g, Resources.sprBtnGreen, X.texts.getHashedString("YES"), 1) ;
        paintRightButton(g, Resources.sprBtnRed, X.texts.getHashedString("NO"), 4) ;
    }

    /**
     * Rows follow the order and count of keyPressed_Menu's numbering: in-game restart, map in
     * story, menu, then vibration, music and sounds with their current values.
     */
    void paintOptions(Graphics g)
    {
        paintMenuBackground(g);
        int len;
        calculateMenuVars(g);

        Sprite spr;
        int space = 1;
        int xpos;
        int ypos;
        len = 0;
        if ( mode == GameDef.MODE_INGAME_OPTIONS )
        {
            len = 2;
            if ( !level.bArcadeMode ) len++;
        }
        len++;
        len++;
        len++;

        int iStart = (GameDef._HEIGHT-len*(menuRectHeight+space))/2;
        xpos = menuXPos;
        ypos = iStart;
        spr = Resources.sprBtnRed;
        int i = 0;
        if ( mode == GameDef.MODE_INGAME_OPTIONS )
        {
            paintMenuRect(g, xpos, ypos, spr, X.texts.getHashedString("RESTART"), i, 4 );
            ypos += menuRectHeight+space;
            i++;
            if ( !level.bArcadeMode )
            {
                paintMenuRect(g, xpos, ypos, spr, X.texts.getHashedString("MAP"), i, 4 );
                    ypos += menuRectHeight+space;
                i++;
            }
            paintMenuRect(g, xpos, ypos, spr, X.texts.getHashedString("MENU"), i, 4 );
                    ypos += menuRectHeight+space;
            i++;
        }

        String textLeft;
        paintOptionsRect(g, xpos, ypos, spr, X.texts.getHashedString("VIBRATION"), vibraOn ? X.texts.getHashedString("OPT_ON") : X.texts.getHashedString("OPT_OFF"), i, 4);
        ypos+=menuRectHeight+space;
        i++;

        int iStartMusic = ypos;
        
        textLeft = X.texts.getHashedString("MUSIC");
        // Music shows its volume percentage while on, otherwise the off text.
        String textRight = WholeGame.sounds.musicOn ? ""+WholeGame.sounds.musicVol+"%" : X.texts.getHashedString("OPT_OFF");
        paintOptionsRect(g, xpos, iStartMusic, spr, textLeft,
                         textRight, i, 4);  

        ypos += menuRectHeight+space;
        i++;
        
       int iStartSounds = ypos;
        
        textLeft = X.texts.getHashedString("SOUNDS");
        textRight = WholeGame.sounds.soundsOn ? ""+WholeGame.sounds.soundsVol+"%" : X.texts.getHashedString("OPT_OFF");
        
        paintOptionsRect(g, xpos, iStartSounds, spr, textLeft, textRight, i, 4);          

        ypos+=menuRectHeight+space;
        i++;

        paintLeftButton(g, Resources.sprBtnRed, X.texts.getHashedString("BACK"), 4);


    }

    /**
     * Vibrates only when enabled; any failure from the platform call is swallowed so play
     * continues.
     */
    static void vibrate(int length)
    {
        if(vibraOn)
        {
            try
            {
                Display.getDisplay( X.singleton ).vibrate(length);
            }
            catch(Throwable t) {  }
        }
    }

    public WholeGame()
    {
        // false keeps ordinary key events flowing to keyPressed and keyReleased.
        super(false);
        Resources.strPrefix = "";
        this.setFullScreenMode(true);
        HEIGHT_REAL = 696;
        Resources.createBmpFont();
        Resources.loadRotationIcon();
        initKeys();
        Texts.initFont();

        sounds = new Sounds();
        Common._class = this.getClass();
        
        //create menu items

        createMenuItems();
    }

    /**
     * Resets the selections and builds the item vectors; the insertion order defines the MI and
     * MIP indexes.
     */
    public void createMenuItems()
    {
        selectedMenuItem = 0;
        prevSelectedMenuItem = 1;
        selectedOptionsMenuItem = 0;

        vecStatsLeft = new Vector();
        vecStatsRight = new Vector();

        menuItemsMain = new Vector();
        menuItemsMain.addElement(X.texts.getHashedString("ARCADE_MODE"));
        menuItemsMain.addElement(X.texts.getHashedString("STORY_MODE"));
        menuItemsMain.addElement(X.texts.getHashedString("PROFILE"));
        menuItemsMain.addElement(X.texts.getHashedString("ABOUT"));
        menuItemsMain.addElement(X.texts.getHashedString("OPTIONS"));
        menuItemsMain.addElement(X.texts.getHashedString("HIGHSCORE"));
        menuItemsMain.addElement(X.texts.getHashedString("QUIT"));
        menuItemsMainSize = menuItemsMain.size();


        menuItemsProfile = new Vector();
        menuItemsProfile.addElement(X.texts.getHashedString("STATS_ARCADE"));
        menuItemsProfile.addElement(X.texts.getHashedString("STATS_STORY"));
        menuItemsProfile.addElement(X.texts.getHashedString("ACHIEVEMENTS"));
        menuItemsProfile.addElement(X.texts.getHashedString("RESET"));
        menuItemsProfileSize = menuItemsProfile.size();
    }

    /**
     * Puts the game in MODE_INIT and starts the game thread, which loads resources on its first
     * tick.
     */
    public void init()
    {
        State.defaultSettings();
        mode = GameDef.MODE_INIT;
        mainThread = new Thread(this);
        mainThread.start();
    }

    /**
     * Destroys and drops the level when there is one, then asks for collection either way.
     */
    final void destroyLevel()
    {
        if ( level != null )
        {
            level.destroy();
            level = null;
        }
        Common.garbageCollect();
    }

	// change actual mode
    final void setMode( int newMode )
    {
        // A negative mode only snaps the slide to idle without changing screen.
        if ( newMode<0 )
        {
            menuAnimOffs = 0;
            menuState = GameDef.MSTATE_IDLE;
            return;
        }
        
        // Entering the current mode again does nothing.
        if(newMode != mode)
        {
            if (mode == GameDef.MODE_HIGHSCORE)
            {
                scorePosting = null;
                Common.garbageCollect();
            }
            // Returning to the main menu always stops music, frees the map and destroys the level,
            // so later screens that need a level rebuild it.
            if ( newMode == GameDef.MODE_MAINMENU)
            {
                sounds.stopMusic();
                Resources.releaseMapResources();
                destroyLevel();
            }
            // Coming from game over, a confirmation or the in-game options to the main menu also
            // frees the game resources.
            if((mode == GameDef.MODE_ARCADE_OVER || 
                mode == GameDef.MODE_CONFIRMATION || 
                mode == GameDef.MODE_INGAME_OPTIONS) && 
                (newMode == GameDef.MODE_MAINMENU))
            {
                Resources.releaseGameResources();
                destroyLevel();
            }
            
            if((mode == GameDef.MODE_LEVEL_COMPLETED ||  
                mode == GameDef.MODE_CONFIRMATION) && 
                 (newMode == GameDef.MODE_LEVEL_SELECTION))
            {
                Resources.releaseGameResources();
            }

            boolean bGameResLoaded = false;

            // bGameResLoaded records that the mode being left already holds game resources, so the
            // READY and load branches skip reloading; e.g. restarting a level through the
            // confirmation keeps them.
            if ( mode==GameDef.MODE_LEVEL_READY1 ||
                 mode==GameDef.MODE_LEVEL_READY2 ||
                 mode==GameDef.MODE_ARCADE_READY1 ||
                 mode==GameDef.MODE_ARCADE_READY2 ||
                 mode==GameDef.MODE_LEVEL_PLAYING ||
                 mode==GameDef.MODE_ARCADE_PLAYING ||
                 mode==GameDef.MODE_LEVEL_COMPLETED ||
                 mode==GameDef.MODE_LEVEL_FAILED ||
                 mode==GameDef.MODE_INGAME_OPTIONS ||
                 (mode == GameDef.MODE_CONFIRMATION && menuConfirmationCode == GameDef.CONF_LEVEL_RESTART)){
                bGameResLoaded = true;
            }

            int oldMode = mode;
            // While the next screen is prepared, paint and run see MODE_VOID, which no paint case
            // draws.
            mode = GameDef.MODE_VOID;

            int iLevelNum;

            switch(newMode)
            {
            case GameDef.MODE_SOUND_SETUP:
                Resources.imgBackground = null;
                Common.garbageCollect();
                break;
            case GameDef.MODE_MAINMENU:
                menuAnimOffs = 0;
                menuState = GameDef.MSTATE_OPENING;
                Resources.loadMenuResources();
                sounds.playMusic_MainMenu();
                break;
            case GameDef.MODE_PROFILE:
                if(level == null) level = new Level();
        case GameDef.MODE_LEVEL_COMPLETED:
        {
            System.out.println("test 1");
            iLevelNum = level.iLevelNum;
            vecStatsLeft.removeAllElements();
            vecStatsRight.removeAllElements();
            // Level stats: title, score without bonus, one of bubbles, fish or time as
            // statItemToShow chooses, the medal marker, optional bonus rows and the total.
            vecStatsLeft.addElement(X.texts.getHashedString("LCOMPLETED"));
            vecStatsRight.addElement("");
            vecStatsLeft.addElement(X.texts.getHashedString("LSCORE"));
            vecStatsRight.addElement(""+(level.iaLevelScore[iLevelNum]-level.iaLevelBonus[iLevelNum]));

            int iItemToShow = level.statItemToShow(iLevelNum);
            System.out.println("test 2");
            if ( iItemToShow == 0 )
            {
                vecStatsLeft.addElement(X.texts.getHashedString("LBUBBLES"));
                vecStatsRight.addElement(""+level.iaLevelPerls[iLevelNum]);
            } else
            if ( iItemToShow == 2 )
            {
                vecStatsLeft.addElement(X.texts.getHashedString("LFISHES"));
                vecStatsRight.addElement(""+level.iaLevelPerls[iLevelNum]);
            } else
            {
                level.timeToStringBuffer(level.iaLevelTime[iLevelNum]);
                vecStatsLeft.addElement(X.texts.getHashedString("LTIME"));
                vecStatsRight.addElement(stringBuffer.toString());
            }
            vecStatsLeft.addElement(X.texts.getHashedString("LMEDAL"));
            vecStatsRight.addElement("#m"+level.baLevelMedal[iLevelNum]);

            // A played count of exactly 1 adds the +100 row, and a positive timeBonus adds the
            // +150 row.
            if ( level.baLevelPlayed[iLevelNum] == 1 )
            {
                vecStatsLeft.addElement(X.texts.getHashedString("BONUS_FT"));
                vecStatsRight.addElement("+100");
            }
            if ( level.timeBonus(iLevelNum) > 0 )
            {
                vecStatsLeft.addElement(X.texts.getHashedString("BONUS_TIME"));
                vecStatsRight.addElement("+150");
            }

            vecStatsLeft.addElement(X.texts.getHashedString("TOTAL_SCORE"));
            vecStatsRight.addElement(""+level.totalScore());
            calculateStatsWidths();
            System.out.println("test 3");
            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = GameDef.MSTATE_OPENING;
        }
        break;
            case GameDef.MODE_ACHIEVEMENTS:
            case GameDef.MODE_STATS:
            case GameDef.MODE_OPTIONS:
            case GameDef.MODE_INGAME_OPTIONS:
            case GameDef.MODE_LEVEL_DETAIL:
            case GameDef.MODE_LEVEL_FAILED:
            case GameDef.MODE_ARCADE_TOPSCORE:
            case GameDef.MODE_STORY_TOPSCORE:
            case GameDef.MODE_ARCADE_NEW_CONT:
            case GameDef.MODE_STORY_NEW_CONT:
                // These screens open with a slide and the first row selected.
                selectedMenuItem = 0;
                menuAnimOffs = 0;
                menuState = GameDef.MSTATE_OPENING;
            break;
            case GameDef.MODE_INSTRUCTIONS:
                menuAnimOffs = 0;
                menuState = GameDef.MSTATE_OPENING;
                X.texts.loadTextFromRes("INS", sbTexts);
                // Instructions wrap to the screen width minus borders and page by the height above
                // the back button.
                prepareHint( GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth(), GameDef._HEIGHT-menuRectHeight-2*Resources.sprBtnBlue.getHeight() );
            break;
        case GameDef.MODE_HIGHSCORE:
            {
                menuAnimOffs  = 0;
                menuState     = GameDef.MSTATE_OPENING;
                createScorePosting();

            }
            break;

            // LEVEL SELECTION MAP START
    case GameDef.MODE_LEVEL_SELECTION:
            {
                // Menu images are freed before the map images load; an existing level is kept so
                // its progress stays.
                Resources.releaseMenuResources();
                menuAnimOffs = 0;
                menuState     = GameDef.MSTATE_OPENING;

                if ( level == null )
                {
                    level = new Level();
                    level.init();
                }
            
                Resources.loadMapResources();
                level.updateLevelInfo();
                sounds.playMusic_LevelSelection();

            }
            break;
            // LEVEL SELECTION MAP END
    case GameDef.MODE_LEVEL_INFO:
            {
                selectedMenuItem = 0;
                menuAnimOffs = 0;
                menuState     = GameDef.MSTATE_OPENING;
                
                // The TO text fills a box centred vertically.
                X.texts.loadTextFromRes("TO", sbTexts);
                hintLeft = 0;
                hintWidth = GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth();
                prepareHint( hintWidth, -1 );
                hintTop = (GameDef._HEIGHT-(hintHeight+2*Resources.sprBtnBlue.getHeight()))/2;

            }
            break;
            // PLAY LEVEL START
    case GameDef.MODE_LEVEL_READY1:
            {
                sounds.stopMusic();
                // Game resources load only when the previous mode did not already hold them.
                if ( !bGameResLoaded ) Resources.loadGameResources();
                level.reset();

                level.prepareLevel();
                
                hintTop = GameDef._HEIGHT/3;
                hintLeft = 10+Resources.sprHor1.getWidth()+5;
                // Levels below 50 use their own number as text id; any other number uses text 1.
                if ( level.iLevelNum<50 )
                {
                    X.texts.loadTextFromRes( ""+level.iLevelNum, sbTexts);
                    prepareHint( GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth()-hintLeft, GameDef._HEIGHT-hintTop-2*Resources.sprBtnBlue.getHeight() );
                } else
                {
                    X.texts.loadTextFromRes( "1", sbTexts );
                    prepareHint( GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth()-hintLeft, GameDef._HEIGHT-hintTop-2*Resources.sprBtnBlue.getHeight() );
                }

                // With a single page the box shrinks to exactly the text lines.
                if ( hintPages == 1 )
                {
                    int iLineHeight = customFontClass.fntActiveFont.getHeight()+
                            customFontClass.iLineSpacing;
                    hintLinesOnPage = hintLines.size() - 2;
                    hintHeight = iLineHeight*hintLinesOnPage;
                }

                menuState = GameDef.MSTATE_OPENING;

                horseState = 0;

            }
            break;
            // PLAY LEVEL END

            case GameDef.MODE_LEVEL_READY2:
            case GameDef.MODE_ARCADE_READY2:
            {
                // READY2 begins already closing from 16, so the horse animation runs and play
                // starts when the count reaches 0.
                menuState     = GameDef.MSTATE_CLOSING;
                menuAnimOffs  = iarrElasticMovement.length-1;
                menuNextMode  = newMode==GameDef.MODE_LEVEL_READY2 ? GameDef.MODE_LEVEL_PLAYING : GameDef.MODE_ARCADE_PLAYING;
                sounds.playMusic_LevelStart();
                break;
            }
            // PLAY ARCADE START
    case GameDef.MODE_ARCADE_READY1:
    {
        // Arcade setup mirrors the story hint screen, using the ARC text and marking the level as
        // arcade.
        sounds.stopMusic();
        if ( !bGameResLoaded ) Resources.loadGameResources();
        if ( level== null )
        {
            level = new Level();
            level.init();
        }
        level.reset();
        level.bArcadeMode = true;
        level.prepareArcade();

        hintTop = GameDef._HEIGHT/3;
        hintLeft = 10+Resources.sprHor1.getWidth()+5;
        X.texts.loadTextFromRes("ARC", sbTexts);
        prepareHint( GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth()-hintLeft, GameDef._HEIGHT-hintTop-2*Resources.sprBtnBlue.getHeight() );
        if ( hintPages == 1 )
        {
            int iLineHeight = customFontClass.fntActiveFont.getHeight()+
                    customFontClass.iLineSpacing;
            hintLinesOnPage = hintLines.size() - 2;
            hintHeight = iLineHeight*hintLinesOnPage;
        }
        menuState = GameDef.MSTATE_OPENING;
        horseState = 0;

    }
    break;
    // PLAY ARCADE END
    case GameDef.MODE_ARCADE_OVER:
                // Game-over stats: title, score, bubbles and time.
                iLevelNum = level.iLevelNum;
                vecStatsLeft.removeAllElements();
                vecStatsRight.removeAllElements();
                vecStatsLeft.addElement(X.texts.getHashedString("GAMEOVER"));
                vecStatsRight.addElement("");
                vecStatsLeft.addElement(X.texts.getHashedString("PSCORE"));
                vecStatsRight.addElement(""+level.player.iScore);
                vecStatsLeft.addElement(X.texts.getHashedString("BUBBLES"));
                vecStatsRight.addElement(""+level.lArcadeBubbles);
                level.timeToStringBuffer( level.iLevelTimer );
                vecStatsLeft.addElement(X.texts.getHashedString("PTIME"));
                vecStatsRight.addElement(stringBuffer.toString());
                calculateStatsWidths();

                selectedMenuItem = 0;
                menuAnimOffs = 0;
                menuState    = GameDef.MSTATE_OPENING;

                break;
            case GameDef.MODE_LEVEL_PLAYING:
            {
                // Level-start music plays except when resuming from the options or an achievement.
                if ( oldMode!=GameDef.MODE_INGAME_OPTIONS && oldMode!=GameDef.MODE_ACHIEVEMENT_UNLOCKED ) sounds.playMusic_LevelStart();
            }
            break;

    case GameDef.MODE_CONFIRMATION:
            {
                // The caller has already loaded sbTexts; it is wrapped and the box centred here.
                hintLeft = 0;
                hintWidth = GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth();
                prepareHint( hintWidth, -1);
                hintTop = (GameDef._HEIGHT-(hintHeight+2*Resources.sprBtnBlue.getHeight()))/2;
                selectedMenuItem = 0;
                menuAnimOffs  = 0;
                menuState     = GameDef.MSTATE_OPENING;
            }
            break;
    case GameDef.MODE_ACHIEVEMENT_UNLOCKED:
            
            // With the demo expired no text is loaded, so whatever sbTexts already held is
            // wrapped.
            if ( !bDemoExpired )
            {
                sounds.playMusic_Achievement();
                X.texts.loadTextFromRes( "TR"+iAchievementIdx, sbTexts );
            }

                hintLeft = 10;
                hintWidth = GameDef._WIDTH-2*(Resources.sprBtnBlue.getWidth()+hintLeft);
                prepareHint( hintWidth, -1 );

                selectedMenuItem = 0;
                menuAnimOffs = 0;
                menuState    = GameDef.MSTATE_OPENING;
    
            
            break;  

            // LOAD SAVED ARCADE GAME
            case GameDef.MODE_ARCADE_LOAD:
            {
                sounds.stopMusic();
                if ( !bGameResLoaded ) Resources.loadGameResources();
                if ( level== null )
                {
                    level = new Level();
                    level.init();
                }
                level.reset();
                level.bArcadeMode = true;
                level.prepareArcade();
                level.loadGame("ARCADE", false);
                // After loading the saved game the mode becomes arcade play directly, with no
                // opening slide.
                newMode = GameDef.MODE_ARCADE_PLAYING;
                break;
            }

            case GameDef.MODE_STORY_COMPLETED1:{
                menuAnimOffs = 0;
                menuState = GameDef.MSTATE_OPENING;
                Resources.loadEndingResources();

                // Earned trophies start 40 pixels further out each, so they land one after another
                // 20 paints apart; their scores are taken off the starting total for paint to add
                // back.
                int cnt = 0;
                int len = iaRadiusTrophies.length;
                iEndingScore = level.totalScore();
                for ( int i=0; i<len; i++ )
                {
                    iaRadiusTrophies[i] = 0;
                    if ( level.baAchievements[i] == 1 )
                    {
                        iaRadiusTrophies[i] = GameDef.RADIUS_ENDING_TROPHIES+cnt*40;
                        iEndingScore -= level.getTrophyScore(i); // paint adds it when the trophy arrives
                        cnt++;
                    }
                }
            }
            break;

            case GameDef.MODE_STORY_COMPLETED2:{
                // Story totals for the second ending screen, the same rows as the profile story
                // stats but with TSCORE for the total.
                vecStatsLeft.removeAllElements();
                vecStatsRight.removeAllElements();
                vecStatsLeft.addElement(X.texts.getHashedString("TBUBBLES"));
                vecStatsRight.addElement(""+level.totalPerls());

                level.timeToStringBuffer( level.totalTime() );
                vecStatsLeft.addElement(X.texts.getHashedString("TTIME"));
                vecStatsRight.addElement(stringBuffer.toString());
                vecStatsLeft.addElement("#m0");
                vecStatsRight.addElement("x"+level.getMedals(0));
                vecStatsLeft.addElement("#m1");
                vecStatsRight.addElement("x"+level.getMedals(1));
                vecStatsLeft.addElement("#m2");
                vecStatsRight.addElement("x"+level.getMedals(2));
                vecStatsLeft.addElement(X.texts.getHashedString("TSCORE"));
                vecStatsRight.addElement(""+level.totalScore());
                calculateStatsWidths();
                selectedMenuItem = 0;
                menuAnimOffs = 0;
                menuState    = GameDef.MSTATE_OPENING;

            }
            break;
            case GameDef.MODE_ABOUT:
                menuAnimOffs = 0;
                selectedMenuItem = 0;
                menuState = GameDef.MSTATE_OPENING;
                break;
            case GameDef.MODE_CREDITS:
            {    
            	
                menuAnimOffs = 0;
                menuState     = GameDef.MSTATE_OPENING;
                X.texts.loadTextFromRes("ABOUT_GAME", sbTexts);
                // prepareHintAbout skips addSpaces, and paintCredits draws these lines centred.
                prepareHintAbout( GameDef._WIDTH-2*Resources.sprBtnBlue.getWidth(), GameDef._HEIGHT-menuRectHeight-2*Resources.sprBtnBlue.getHeight() );
            }
            break;
            }
            mode = newMode;
        }
    }

    /**
     * Wraps sbTexts into hintLines with a new small system CFont and sets the page metrics. A
     * negative h sizes the box to size()-1 lines, which fits all lines on one page; otherwise
     * lines per page is h divided by line height, e.g. h 300 with 18-pixel lines gives 16 lines
     * and 288 pixels. Empty text returns early with hintLines null.
     */
    final void prepareHint(int width, int h)
    {
        hintLines = null;
        Common.garbageCollect();

        customFontClass = new CFont();
        customFontClass.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        customFontClass.iMaxSpaces = 1;
        customFontClass.reset();

        if ( sbTexts.length() == 0 ) return;

        int iLineHeight = customFontClass.fntActiveFont.getHeight()+
                customFontClass.iLineSpacing;
        int dsp = GameDef._WIDTH-width;
        hintWidth = width;
        hintLines = customFontClass.preprocessText( sbTexts.toString(), width );
        hintLines = customFontClass.addSpaces(hintLines, width);
        if ( h < 0 )
        {
            hintHeight = iLineHeight*(hintLines.size()-1);
            hintLinesOnPage = hintHeight/iLineHeight;
        } else
        {
            hintLinesOnPage = h/iLineHeight;
            hintHeight = hintLinesOnPage*iLineHeight;
        }

        // Pages round up over size()-2 lines, e.g. 20 entries hold 18 lines, which at 16 per page
        // make 2 pages.
        hintPages = (hintLines.size()-2)/hintLinesOnPage;
        hintPages += (((hintLines.size()-2)%hintLinesOnPage) > 0) ? 1 : 0;
        hintPage = 0;
    }

    /**
     * Same as prepareHint except that the wrapped lines are kept without addSpaces.
     */
    final void prepareHintAbout(int width, int h)
    {
        hintLines = null;
        Common.garbageCollect();

        customFontClass = new CFont();
        customFontClass.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        customFontClass.iMaxSpaces = 1;
        customFontClass.reset();

        if ( sbTexts.length() == 0 ) return;

        int iLineHeight = customFontClass.fntActiveFont.getHeight()+
                customFontClass.iLineSpacing;
        int dsp = GameDef._WIDTH-width;
        hintWidth = width;
        hintLines = customFontClass.preprocessText( sbTexts.toString(), width );

        if ( h < 0 )
        {
            hintHeight = iLineHeight*(hintLines.size()-1);
            hintLinesOnPage = hintHeight/iLineHeight;
        } else
        {
            hintLinesOnPage = h/iLineHeight;
            hintHeight = hintLinesOnPage*iLineHeight;
        }

        hintPages = (hintLines.size()-2)/hintLinesOnPage;
        hintPages += (((hintLines.size()-2)%hintLinesOnPage) > 0) ? 1 : 0;
        hintPage = 0;
    }

    /**
     * Drops the current CFont and asks for collection.
     */
    public void closeHint()
    {
        Debug.trace("closeHint() - in");
        if ( customFontClass != null )
        {
            customFontClass.reset();
            customFontClass = null;
            System.gc();
            Debug.trace( "hintFile = "+hintFile );
        }
        Debug.trace("closeHint() - out");
    }

    /**
     * On return to view, main-menu music restarts and the screen is redrawn at once.
     */
    protected void showNotify()
    {
        if ( mode == GameDef.MODE_MAINMENU )
        {
            sounds.playMusic_MainMenu();
        }
        repaintEx();
    }

    /**
     * Going to the background stops music and pauses play into the in-game options.
     */
    protected void hideNotify()
    {
        sounds.stopMusic();

        if ( mode==GameDef.MODE_ARCADE_PLAYING || mode==GameDef.MODE_LEVEL_PLAYING )
        setMode( GameDef.MODE_INGAME_OPTIONS )  ;
     }

    /**
     * Records the new size.
     */
    protected void sizeChanged(int w, int h)
    {
        CH_W = w;
        CH_H = h;
        if ( w!=Defines.WIDTH )
        {
            WRONG_SIZE = false;
        } else
        {
            WRONG_SIZE = false;
        }
    }
}
