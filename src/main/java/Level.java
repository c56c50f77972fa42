/*
 * Holds the game's level state and drives a story level or an arcade run from setup to result.
 * Story progress lives in 50-entry parallel arrays indexed by flag * 10 + level. Those arrays and
 * the arcade totals are written as one record to the "STATS" record store, and a running game is
 * saved through the same methods under a store name the caller chooses. Moving figures are kept as
 * parallel slot arrays, which GameDef also reaches through aliases set in createObjects. A run is
 * set up by prepareLevel or prepareArcade. update() then steps the player, perls, figures, timed
 * actions and clock each tick until it detects failure or completion, and paint() draws according
 * to WholeGame.mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Owns the per-level records, the figure slot arrays and the player and perls objects. Some of its
 * own paint and hedgehog code reaches perls and player through WholeGame.level rather than this,
 * so that reference and this instance must name the same objects for the results to agree.
 */
class Level
{
    /**
     * Number of figure slots. Every fig array is sized to it, and each update, paint and hit loop
     * walks the slots from the last index down to 0, skipping slots whose type is
     * GameDef.INT_NULL.
     */
    static final int MAX_FIGURES = 25;
    /**
     * Default period before a fish adds another top row. getTimeToAction returns it for story
     * levels that have no case of their own. Like the other action times, it is counted down by 30
     * per update.
     */
    static int TIME_TO_NEXT_ROW = 20000;
    /**
     * Period returned for every story level whose perls.iLevelType is GameDef.LTYPE_ANCHOR. It is
     * checked before the per-level switch, so it overrides those cases.
     */
    static int TIME_TO_MOVE_ANCHOR = (18000);
    /**
     * Length of all per-level arrays: five flags of ten levels, so a level index is flag * 10 +
     * level and runs from 0 to 49.
     */
    static int MAX_NUBERS_OF_LEVELS = 50;

    /**
     * Selects the arcade branches in timing, actions, bubble counting and objectives. Story-only
     * logic returns early when it is set, for example testAchievement and objectiveCompleted.
     */
    boolean bArcadeMode; // o/n Arcade Mode
    /**
     * Indexes the per-level arrays in story mode. In arcade it starts at 0 and grows by one each
     * time the perl quota runs out.
     */
    int iLevelNum; // aktualne hrany level alebo arkadovy level
    /**
     * Level clock. It grows by 30 per update on most levels and in arcade, and falls by 30 on
     * countdown levels. timeToStringBuffer formats it as milliseconds.
     */
    int iLevelTimer;
    /**
     * Time left before the next timed action. updateActions decrements it by 30 and restarts it
     * from getTimeToAction once it drops below zero while no perl is in flight.
     */
    int iTimeToAction;
    /**
     * Full length of the current action period. incTimeToAction caps the counter at this value,
     * and the status bar uses it to show the share left. When it is zero the status bar shows the
     * plain clock instead of the timer box.
     */
    int iTimeToActionInit;
    /**
     * Pause that updateActions burns down, 30 per update, before it touches the action counter.
     * While it is positive, the time box in the status bar is filled green. setTimeToAction clears
     * it.
     */
    int iTimeToActionDelay;
    int iTypeOfBackground = 0;
    /**
     * Dirty flags for the status bar: full redraw, score box, and the arcade perl and level boxes.
     * paintStatusBar clears the score and perl flags after drawing them.
     */
    boolean bRefreshStatusBar, bRefreshStatusScore, bRefreshStatusPerls;

    // **************************************************************************
    // Game objects
    Player player;
    /**
     * Perl board object. Its state (level type, counts, top, left and right edges) feeds the
     * timing, figure and border code in this class.
     */
    Perls perls; // kulicky
    /**
     * Copied from Resources.sprPerlsWidth in reset(). It serves as the column width when a screen
     * x is mapped to a perl column.
     */
    int iPerlWidth; // sirka kulicky
    /**
     * Integer half of iPerlWidth, e.g. 9 for a width of 19. It is used as the hit tolerance and to
     * centre bubbles on a perl.
     */
    int iPerlWidth2; // polovica sirky kulicky

    /**
     * Figure type per slot, GameDef.INT_NULL for a free slot. Slots are taken through
     * Arrays.addIntToArray, which returns the chosen index. Unlike the other fig arrays this is an
     * instance field, and createObjects replaces it.
     */
    int figType[] = new int[MAX_FIGURES];
    /**
     * Per-slot animation state, one of the GameDef.FSTATE values. It is static, like the figRes
     * arrays, so all Level instances share it.
     */
    static byte figState[];
    /**
     * figRes1 to figRes8 are generic per-slot storage, given meaning by the GameDef aliases set in
     * createObjects. figRes1 holds frame and bounce counters, figRes2 lane offsets, figRes3 and
     * figRes4 column and row, figRes7 speed and figRes8 the painted x.
     */
    static byte figRes1[];
    static byte figRes2[];
    static byte figRes3[];
    static byte figRes4[];
    /**
     * Shared by two aliases, GameDef.figStateTimer and GameDef.figDepth, so a state timer and a
     * depth are the same int for a slot.
     */
    static int figRes5[];
    /**
     * Shared likewise by GameDef.figAngle and GameDef.figPerl: a slot's rotation angle and its
     * carried perl are the same int.
     */
    static int figRes6[];
    static int figRes7[];
    static int figRes8[];

    /**
     * Slot indexes of special figures, as returned by Arrays.addIntToArray. idx_fish is
     * GameDef.INT_NULL while no row-adding fish is swimming.
     */
    int idx_star;
    int idx_hedgegog;
    int idx_octopus;
    int idx_fish;

    // story
    int iSelectedFlag; // aktualne vybrana vlajka 0..4
    /**
     * Together with iSelectedFlag, gives the level index flag * 10 + level that prepareLevel and
     * the level screens use.
     */
    int iSelectedLevel; // aktualne vybrany level 0..9
    /**
     * Score per level after its last completion, including the first-finish and time bonuses.
     * prepareLevel and onStoryRestart zero it.
     */
    int iaLevelScore[] = null; // score
    int iaLevelBonus[] = null; // bonus
    /**
     * Clock value stored per level at completion. After resetStory, -1 means never played, and
     * totalTime skips it.
     */
    int iaLevelTime[] = null; // time
    int iaLevelPerls[] = null; // perls
    /**
     * Lock per level: 0 is playable, 1 is locked. updateLevelLocks recomputes it from
     * baLevelPlayed.
     */
    byte baLevelLock[] = null; // locks
    /**
     * Medal code from getMedal (0, 1 or 2). It is -1 when there is no medal, as after resetStory
     * or while the level is being played.
     */
    byte baLevelMedal[] = null; // medals
    /**
     * 0 means never finished, 1 to 99 counts finishes, and 100 marks the last attempt as failed.
     * getFinishedLevels and updateLevelLocks count only values from 1 to 99.
     */
    byte baLevelPlayed[] = null; // retries ( 100 == failed )
    /**
     * One byte per achievement index, set to 1 once unlocked. There are twelve entries, so any
     * index given to testAchievement or read by totalScore must stay below 12.
     */
    byte baAchievements[] = null; // achievements

    /**
     * perls.iTop captured by setTimeToAction. Levels 40 to 43 slide the board top down from this
     * base as the action period runs.
     */
    int iLastPerlsTop;
    /**
     * Alternates the colour of the row-adding fish on levels above 37. It starts from red because
     * prepareLevel and prepareArcade clear it.
     */
    boolean bFinaleNextRow;

    /**
     * Arcade totals. lArcadeTotalTime grows by the clock at each arcade game over. lArcadeBubbles
     * counts the current run and lArcadeTotalBubbles counts all runs.
     */
    long lArcadeTotalTime, lArcadeBubbles, lArcadeTotalBubbles;
    int iArcadePlayedTimes;
    int iArcadeTopScore;
    long lStoryTotalTime;
    /**
     * Set when the last level of the fifth flag is completed. From then on, totalScore adds trophy
     * points.
     */
    boolean bStoryCompleted;
    /**
     * Shrimp hits in the current level. prepareLevel and prepareArcade zero it, and the fifth hit
     * tests ACT_SHRIMP_KILLER.
     */
    int iShrimpHits;

    /**
     * iArcadePerlsLeft is the arcade quota still to clear. Once it reaches zero or below,
     * updateActions moves to the next arcade level and sets a larger quota.
     */
    int iArcadePerlsLeft, iArcadeLevel;

    /**
     * Lines for the level details panel: left labels and right values, kept the same length. These
     * are the same Vector objects as X.canvas.vecStatsLeft and vecStatsRight, taken in the
     * constructor.
     */
    Vector vecStatsLeft, vecStatsRight;

    //==========================================================================
    //  LOAD SAVE STUFF
    RecordStore rsobj_loadsave = null;  //! Device saved games object identifiers reference

    /**
     * Constructor
     */
    Level()
    {
        Debug.trace( "Level() - in" );

        // The arrays are allocated before loadGame because loadGameStats fills them in place, and
        // resetStats, its fallback, writes into them as well.
        iaLevelScore = new int[ MAX_NUBERS_OF_LEVELS ];
        iaLevelBonus = new int[ MAX_NUBERS_OF_LEVELS ];
        iaLevelTime = new int[ MAX_NUBERS_OF_LEVELS ];
        iaLevelPerls = new int[ MAX_NUBERS_OF_LEVELS ];
        baLevelLock = new byte[ MAX_NUBERS_OF_LEVELS ];
        baLevelMedal = new byte[ MAX_NUBERS_OF_LEVELS ];
        baLevelPlayed = new byte[ MAX_NUBERS_OF_LEVELS ];
        baAchievements = new byte[ 12 ];

        // The stats vectors come from X.canvas, so X.canvas must already exist when a Level is
        // built.
        vecStatsLeft = X.canvas.vecStatsLeft;
        vecStatsRight = X.canvas.vecStatsRight;

        createObjects();

        bArcadeMode = false;

        // Reads stored progress. If the store is missing or unreadable, resetStats runs and saves
        // a fresh default record, so the first run leaves a STATS store behind.
        loadGame( "STATS", true );
        // Locks are recomputed instead of trusted from the record, so every index that
        // updateLevelLocks writes replaces the loaded value.
        updateLevelLocks();

        Debug.trace( "Level() - out" );
    }


    /**
     * Creates the objects.
     */
     void createObjects()
     {
         // Replaces every slot array and then re-points the GameDef aliases. The aliases must be
         // set after the arrays are created, or GameDef would keep using the previous arrays.
         player = new Player();
         perls = new Perls();

         figType = new int[ MAX_FIGURES ];
         figState = new byte[ MAX_FIGURES ];
         figRes1 = new byte[ MAX_FIGURES ];
         figRes2 = new byte[ MAX_FIGURES ];
         figRes3 = new byte[ MAX_FIGURES ];
         figRes4 = new byte[ MAX_FIGURES ];
         figRes5 = new int[ MAX_FIGURES ];
         figRes6 = new int[ MAX_FIGURES ];
         figRes7 = new int[ MAX_FIGURES ];
         figRes8 = new int[ MAX_FIGURES ];

         // Three aliases share figRes1, so octopus bounce, bonus hedgehog bounce and frame counter
         // are one byte per slot. figRes5 and figRes6 are each shared by two aliases below.
         GameDef.octopusBounce = figRes1;
         GameDef.hedgegogBounce = figRes1;
         GameDef.figFrame = figRes1;
         GameDef.figOffs = figRes2;
         GameDef.figStateTimer = figRes5;
         GameDef.figAngle = figRes6;
         GameDef.figCol = figRes3;
         GameDef.figRow = figRes4;
         GameDef.figDepth = figRes5;
         GameDef.figPerl = figRes6;
         GameDef.figSpeed = figRes7;
         GameDef.figPosX = figRes8;
    }


    /**
     * Reset story.
     */
    void resetStory()
    {
        Debug.trace( "Level.resetStory() - in" );

        // Clears story progress. Medals and times of -1 mark levels as never played, the locks are
        // rebuilt from the cleared played counts so only the first three levels open, and the
        // result is saved at once.
        iSelectedFlag = 0;
        iSelectedLevel = 0;
        for ( int i = iaLevelScore.length - 1; i >= 0; i-- )
        {
            iaLevelScore[i] = 0;
            iaLevelBonus[i] = 0;
            iaLevelTime[ i ] = -1;
            iaLevelPerls[ i ] = 0;
            baLevelLock[i] = 0;
            baLevelMedal[ i ] = -1;
            baLevelPlayed[ i ] = 0;
        }
        for ( int i = baAchievements.length - 1; i >= 0; i-- )
        {
            baAchievements[i] = 0;
        }
        // Must run after baLevelPlayed is cleared, because the locks are derived from it.
        updateLevelLocks();
        lStoryTotalTime = 0;
        bStoryCompleted = false;

        saveGame( "STATS", true );
        Debug.trace( "Level.resetStory() - out" );
    }


    /**
     * Reset stats i.e. delete all.
     */
    void resetStats()
    {
        Debug.trace( "Level.resetStats() - in" );

        // The story reset saves once with the old arcade totals still set. The second save below
        // stores the cleared totals, so both saves are needed before the wipe is on disk.
        resetStory();

        lArcadeBubbles = 0;
        lArcadeTotalBubbles = 0;
        lArcadeTotalTime = 0;
        iArcadePlayedTimes = 0;
        iArcadeTopScore = 0;

        saveGame( "STATS", true );
        Debug.trace( "Level.resetStats() - out" );
    }


    /**
     * Update level locks i.e. lock or unlock special levels.
     */
    void updateLevelLocks()
    {
        // Rebuilds the locks flag by flag from finish counts in baLevelPlayed. Only values 1 to 99
        // count; 0 (never) and 100 (failed) do not.
        int cnt = 0;
        int iUnlock = 0;

        // First flag: levels 0 to 2 open, levels 3 to 9 locked, then every finished level is
        // opened again.
        for ( int i = 0 ; i < 10; ++i )
        {
            if ( i < 3 ) // odomknute defaultne
            {
                baLevelLock[i] = 0;
            }
            else // zamknute defaultne
            {
                baLevelLock[i] = 1;
            }
        }
        // pocita kolko levelov odohrane
        for ( int i = 0 ; i < 10; ++i )
        {
            if ( baLevelPlayed[i] > 0 && baLevelPlayed[i] < 100 )
            {
                baLevelLock[i] = 0;
                cnt++;
                iUnlock = i;
            }
        }
        // Once three or more first-flag levels are finished, the level after the highest finished
        // one opens. With 0, 1, 2 and 5 finished, cnt is 4, iUnlock is 5, and index 6 opens. If
        // level 9 is finished, this opens index 10, the first level of the second flag.
        if ( cnt >= 3 )
        {
            baLevelLock[ iUnlock + 1 ] = 0;
        }

        // pocita kolko druhej flagy odohrane
        cnt = 0;
        // Second flag: levels 14 and 15 need four finished second-flag levels, 16 and 17 need six,
        // and 18 and 19 need eight. Indexes 10 to 13 are not written by this block.
        for ( int i = 0 ; i < 10; ++i )
        {
            if ( baLevelPlayed[ 10 + i] > 0 && baLevelPlayed[ 10 + i] < 100 )
            {
                cnt++;
            }
        }
        for ( int i = 5; i >= 4; --i )
        {
            baLevelLock[ 10 + i ] = (byte)(cnt >= 4 ? 0 : 1);
        }
        for ( int i = 7; i >= 6; --i )
        {
            baLevelLock[ 10 + i ] = (byte)(cnt >= 6 ? 0 : 1);
        }
        for ( int i = 9; i >= 8; --i )
        {
            baLevelLock[ 10 + i ] = (byte)(cnt >= 8 ? 0 : 1);
        }

        // pocita kolko tretej flagy odohrane
        cnt = 0;
        // Third flag: levels 23 to 25 open with three finished third-flag levels and 26 to 29 with
        // six. Indexes 20 to 22 are left as they were.
        for ( int i = 0 ; i < 10; ++i )
        {
            if ( baLevelPlayed[ 20 + i] > 0 && baLevelPlayed[ 20 + i] < 100 )
            {
                cnt++;
            }
        }
        for ( int i = 5; i >= 3; --i )
        {
            baLevelLock[ 20 + i ] = (byte)(cnt >= 3 ? 0 : 1);
        }
        for ( int i = 9; i >= 6; --i )
        {
            baLevelLock[ 20 + i ] = (byte)(cnt >= 6 ? 0 : 1);
        }
        // pocita kolko stvrtej flagy odohrane
        cnt = 0;
        // Fourth flag: level 32 needs two finished, 33 to 35 need three, 36 needs six, 37 needs
        // seven, and 38 and 39 need eight. Indexes 30 and 31 are left as they were.
        for ( int i = 0 ; i < 10; ++i )
        {
            if ( baLevelPlayed[ 30 + i] > 0 && baLevelPlayed[ 30 + i] < 100 )
            {
                cnt++;
            }
        }
        baLevelLock[ 30 + 2 ] = (byte)(cnt >= 2 ? 0 : 1);
        for ( int i = 5; i >= 3; --i )
        {
            baLevelLock[ 30 + i ] = (byte)(cnt >= 3 ? 0 : 1);
        }
        baLevelLock[ 30 + 6 ] = (byte)(cnt >= 6 ? 0 : 1);
        baLevelLock[ 30 + 7 ] = (byte)(cnt >= 7 ? 0 : 1);
        for ( int i = 9; i >= 8; --i )
        {
            baLevelLock[ 30 + i ] = (byte)(cnt >= 8 ? 0 : 1);
        }

        // pocita kolko piatej flagy odohrane
        cnt = 0;
        // The fifth flag uses the same thresholds as the fourth, on indexes 40 to 49.
        for ( int i = 0 ; i < 10; ++i )
        {
            if ( baLevelPlayed[ 40 + i] > 0 && baLevelPlayed[ 40 + i] < 100 )
            {
                cnt++;
            }
        }
        baLevelLock[ 40 + 2 ] = (byte)(cnt >= 2 ? 0 : 1);
        for ( int i = 5; i >= 3; --i )
        {
            baLevelLock[ 40 + i ] = (byte)(cnt >= 3 ? 0 : 1);
        }
        baLevelLock[ 40 + 6 ] = (byte)(cnt >= 6 ? 0 : 1);
        baLevelLock[ 40 + 7 ] = (byte)(cnt >= 7 ? 0 : 1);
        for ( int i = 9; i >= 8; --i )
        {
            baLevelLock[ 40 + i ] = (byte)(cnt >= 8 ? 0 : 1);
        }
    }


    /**
     Destroy all.
     */
    void destroy()
    {
        Debug.trace( "Level.destroy() - in" );
        // Stats are saved before the arrays they are read from are released.
        saveGame( "STATS", true );

        //*********************
        // Delete all stuff
        figType = null;
        // The static fig arrays are nulled here, but the GameDef aliases still hold the old arrays
        // until createObjects runs again.
        figState = null;
        figRes1 = null;
        figRes2 = null;
        figRes3 = null;
        figRes4 = null;
        figRes5 = null;
        figRes6 = null;
        figRes7 = null;
        figRes8 = null;

        // story
        iaLevelScore = null;
        iaLevelBonus = null;
        iaLevelTime = null;
        iaLevelPerls = null;
        baLevelLock = null;
        baLevelMedal = null;
        baLevelPlayed = null;
        baAchievements = null;

        // game objects
        player = null;
        perls.destroy();
        perls = null;

        // feed the garbage collector
        System.gc();
        Debug.trace( "Level.destroy() - out" );
    }


    /**
     * Increases bubbles counter during gameplay.
     * @param inc
     */
    void incPoppedBubbles( int inc )
    {
        // In arcade, each call adds exactly one to both counters whatever inc is. In story, inc is
        // added to the current level's perl count, which updateLevelInfo later shows as bubbles or
        // fishes.
        if ( bArcadeMode )
        {
            lArcadeBubbles++;
            lArcadeTotalBubbles++;
        }
        else
        {
            iaLevelPerls[ iLevelNum ] += inc;
        }
    }


    /**
     Saves arcade and story statistics.
     @param data Stream object to which the values are written to
     */
    void saveGameStats( DataOutputStream data )
    {
        // The field order here is the record format, and loadGameStats must read it in the same
        // order. The record holds 41 bytes of header, 19 bytes for each of the 50 levels written
        // from index 49 down to 0, and the 12 achievement bytes from last to first: 1003 bytes in
        // all.
        try
        {
            // arcade mode
            data.writeLong( lArcadeTotalTime );
            data.writeLong( lArcadeTotalBubbles );
            data.writeInt( iArcadePlayedTimes );
            data.writeInt( iArcadeTopScore );

            // story mode
            data.writeLong( lStoryTotalTime );
            data.writeBoolean( bStoryCompleted );
            data.writeInt( iSelectedFlag );
            data.writeInt( iSelectedLevel );
            for ( int i = iaLevelScore.length - 1; i >= 0; --i )
            {
                data.writeInt( iaLevelScore[i] );
                data.writeInt( iaLevelBonus[i] );
                data.writeInt( iaLevelTime[i] );
                data.writeInt( iaLevelPerls[i] );
                data.writeByte( baLevelLock[i] );
                data.writeByte( baLevelMedal[i] );
                data.writeByte( baLevelPlayed[i] );
            }
            for ( int i = baAchievements.length - 1; i >= 0; --i )
            {
                data.writeByte( baAchievements[i] );
            }
        }
        catch ( Throwable ex )
        {
            Debug.trace( ex.toString() );
        }
    }


    /**
     Saves the state of the running arcade game.
     @param data Stream object to which the values are written to
     */
    void saveGameArcade( DataOutputStream data )
    {
        // Snapshot of a running game: five timing ints, 25 bytes for each of the 25 figure slots,
        // the four special-slot indexes, the board top and the shrimp hits. Whatever perls.save
        // and player.save write follows. loadGameArcade reads the same sequence.
        try
        {
            data.writeInt( iLevelNum );
            data.writeInt( iLevelTimer );
            data.writeInt( iTimeToActionInit );
            data.writeInt( iTimeToAction );
            data.writeInt( iTimeToActionDelay );
            for ( int i = 0; i < MAX_FIGURES; ++i )
            {
                data.writeInt( figType[i] );
                data.writeByte( figState[i] );
                data.writeByte( figRes1[i] );
                data.writeByte( figRes2[i] );
                data.writeByte( figRes3[i] );
                data.writeByte( figRes4[i] );
                data.writeInt( figRes5[i] );
                data.writeInt( figRes6[i] );
                data.writeInt( figRes7[i] );
                data.writeInt( figRes8[i] );
            }
            data.writeInt( idx_star );
            data.writeInt( idx_hedgegog );
            data.writeInt( idx_octopus );
            data.writeInt( idx_fish );

            data.writeInt( iLastPerlsTop );
            data.writeInt( iShrimpHits );

            perls.save( data );
            player.save( data );
        }
        catch ( Throwable ex )
        {
            Debug.trace( ex.toString() );
        }
    }


    /**
     Saves statistics or the arcade game into the given record store.
     The old record store is deleted first.
     @param rstoreName Name of the record store
     @param bStats If true, saves statistics, otherwise the arcade game
     */
    public void saveGame( String rstoreName, boolean bStats )
    {
        Debug.trace( "Level.saveGame(" + ( bStats ? "STATS" : "" ) + ") - in" );

        // Delete old saved games
        deleteSavedGame( rstoreName );

        // The whole store is deleted first, so after a successful save it holds exactly one
        // record. loadGame relies on this when it reads only the first record id.
        try
        {
            // Opened with create set to true, since the delete above has removed the store.
            rsobj_loadsave = RecordStore.openRecordStore( rstoreName, true );

            ByteArrayOutputStream array = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream( array );

            // what stats to save?
            if ( bStats )
            {
                saveGameStats( data );
            }
            else
            {
                saveGameArcade( data);
            }
            // toByteArray is called twice, once for the data and once for its length; both calls
            // return the same contents.
            rsobj_loadsave.addRecord( array.toByteArray(), 0, array.toByteArray().length );
            rsobj_loadsave.closeRecordStore();
        }
        catch ( Exception ex )
        {
            // On failure the store is deleted, so the next loadGame of this name finds no store
            // and falls back to defaults.
            Debug.trace( ex.toString() );
            deleteSavedGame( rstoreName );
        }
        finally
        {
            // Closes the store on paths where the try block threw before its own close. Any error
            // from this close is ignored.
            if (rsobj_loadsave != null)
            {
                try { rsobj_loadsave.closeRecordStore(); }
                catch (Exception ignore) {}
            }
        }

        Debug.trace( "Level.saveGame() - out" );
    }


    /**
     * Delete saved game.
     */
    public static void deleteSavedGame( String rstoreName )
    {
        Debug.trace( "Level.deleteSavedGame(boolean) - in" );

        try
        {
            // Deleting a store that does not exist throws, and that exception is only traced here,
            // so callers can use this whether or not the store exists.
            RecordStore.deleteRecordStore( rstoreName );
        }
        catch ( Exception ex )
        {
            Debug.trace( ex.toString() );
        }

        Debug.trace( "Level.deleteSavedGame(boolean) - out" );
    }


    /**
     Loads statistics or the arcade game. The order of loading must match the saving order.
     On failure all statistics are reset.
     @param rstoreName Name of the record store
     @param bStats If true, loads statistics, otherwise the arcade game
     @return always false
     */
    public boolean loadGame( String rstoreName, boolean bStats )
    {
        Debug.trace( "Level.loadGame(" + ( bStats ? "STATS" : "" ) + ") - in" );

        boolean bLoaded = false;

        try
        {
            // Opened without create, so a missing store throws and lands in the catch below.
            rsobj_loadsave = RecordStore.openRecordStore( rstoreName, false );
            RecordEnumeration enumr = rsobj_loadsave.enumerateRecords( null, null, false );

            // Only the first record of the enumeration is read. saveGame keeps one record per
            // store, so the enumeration order does not matter.
            int i = enumr.nextRecordId();
            byte[] record = rsobj_loadsave.getRecord( i );

            DataInputStream data = new DataInputStream( new ByteArrayInputStream( record) ) ;

            // what stats to load?
            if ( bStats )
            {
                loadGameStats( data );
            }
            else
            {
                loadGameArcade( data );
            }

            rsobj_loadsave.closeRecordStore();
        }
        catch ( Exception ex )
        {
            Debug.trace( ex.toString() );
            resetStats(); // init all
        }
        finally
        {
            if (rsobj_loadsave != null)
            {
                try { rsobj_loadsave.closeRecordStore(); }
                catch (Exception ignore) {}
            }
            // The handle is cleared after every load, whether it succeeded or not.
            rsobj_loadsave = null;
            System.gc();
        }
        Debug.trace( "Level.loadGame(" + ( bStats ? "STATS" : "" ) + ") - out" );
        return bLoaded;
    }


    /**
     Loads arcade and story statistics.
     @param data Stream object from which the values are read to
     */
    void loadGameStats( DataInputStream data )
    {
        // Reads the 1003-byte layout written by saveGameStats, level entries from index 49 down.
        // The arrays must already be allocated, since values are stored in place. A short or
        // corrupt record throws here and is turned into resetStats, so loadGame's own catch is not
        // reached for it.
        try
        {
            // arcade mode
            lArcadeTotalTime = data.readLong();
            lArcadeTotalBubbles = data.readLong();
            iArcadePlayedTimes = data.readInt();
            iArcadeTopScore = data.readInt();

            // story mode
            lStoryTotalTime = data.readLong();
            bStoryCompleted = data.readBoolean();
            iSelectedFlag = data.readInt();
            iSelectedLevel = data.readInt();
            for ( int i = iaLevelScore.length - 1; i >= 0; --i )
            {
                iaLevelScore[ i ] = data.readInt();
                iaLevelBonus[ i ] = data.readInt();
                iaLevelTime[ i ] = data.readInt();
                iaLevelPerls[ i ] = data.readInt();
                baLevelLock[ i ] = data.readByte();
                baLevelMedal[ i ] = data.readByte();
                baLevelPlayed[ i ] = data.readByte();
            }
            for ( int i = baAchievements.length - 1; i >= 0; --i )
            {
                baAchievements[i] = data.readByte();
            }
        }
        catch ( Throwable ex )
        {
            Debug.trace( ex.toString() );
            resetStats(); // init all
        }
    }


    /**
     Load the state of the arcade game.
     @param data Stream object from which the values are read to
     */
    void loadGameArcade( DataInputStream data )
    {
        // Mirror of saveGameArcade. Reading into the fig arrays fills the same storage the GameDef
        // aliases see, so figure positions and timers are restored with no further step. A read
        // failure resets all statistics, not only the game state.
        try
        {
            iLevelNum = data.readInt();
            iLevelTimer = data.readInt();
            iTimeToActionInit = data.readInt();
            iTimeToAction = data.readInt();
            iTimeToActionDelay = data.readInt();
            for ( int i = 0; i < MAX_FIGURES; ++i )
            {
                figType[i] = data.readInt();
                figState[i] = data.readByte();
                figRes1[i] = data.readByte();
                figRes2[i] = data.readByte();
                figRes3[i] = data.readByte();
                figRes4[i] = data.readByte();
                figRes5[i] = data.readInt();
                figRes6[i] = data.readInt();
                figRes7[i] = data.readInt();
                figRes8[i] = data.readInt();
            }
            idx_star = data.readInt();
            idx_hedgegog = data.readInt();
            idx_octopus = data.readInt();
            idx_fish = data.readInt();

            iLastPerlsTop = data.readInt();
            iShrimpHits = data.readInt();

            perls.load( data );
            player.load( data );
        }
        catch ( Throwable ex )
        {
            Debug.trace( ex.toString() );
            resetStats(); // init all
        }
    }


    //============================================================
    //Calculated score

    int getTrophyScore( int iTrophy )
    {
        // Points per achievement index; an index without a case earns 0. totalScore calls it only
        // for unlocked achievements.
        switch ( iTrophy )
        {
            case GameDef.ACT_CHAINING_BOMBS: return 100;
            case GameDef.ACT_MULTIPLIER15: return 500;
            case GameDef.ACT_FALLING10: return 100;
            case GameDef.ACT_FALLING20: return 200;
            case GameDef.ACT_BOUNCE2: return 100;
            case GameDef.ACT_BOUNCE3: return 200;
            case GameDef.ACT_SHRIMP_KILLER: return 500;
            case GameDef.ACT_POP10: return 100;
            case GameDef.ACT_POP25: return 250;
            case GameDef.ACT_CLEARALL: return 500;
            case GameDef.ACT_FISH_KILLER: return 500;
            case GameDef.ACT_GOLDMEDALS: return 1000;
        }
        return 0;
    }
    int totalScore()
    {
        // Sum of the stored level scores, which already include the first-finish and time bonuses.
        // Unlocked trophies add their points only once bStoryCompleted is set.
        int iTotalScore = 0;

        for ( int i = MAX_NUBERS_OF_LEVELS - 1; i >= 0; --i )
        {
            iTotalScore += iaLevelScore[i];
        }


        // trophy points count only after the story is completed
        if ( bStoryCompleted )
        {
            // The number of trophies checked is the length of X.canvas.iaRadiusTrophies, so that
            // length must not exceed the 12 entries of baAchievements.
            int len = X.canvas.iaRadiusTrophies.length;
            for ( int i = 0; i < len; ++i )
            {
                if ( baAchievements[ i ] == 1 )
                {
                    iTotalScore += getTrophyScore( i );
                }
            }
        }
        return iTotalScore;
    }
    int totalTime()
    {
        // Sums the stored completion times, skipping both the -1 entries and zeros.
        int iTotalTime = 0;

        for ( int i = MAX_NUBERS_OF_LEVELS - 1; i >= 0; --i )
        {
            if ( iaLevelTime[i] > 0 ) iTotalTime += iaLevelTime[i]; // -1: never played
        }
        return iTotalTime;
    }
    int totalPerls()
    {
        int iTotalPerls = 0;

        for ( int i = MAX_NUBERS_OF_LEVELS - 1; i >= 0; --i )
        {
            iTotalPerls += iaLevelPerls[i];
        }
        return iTotalPerls;
    }
    int getMedals( int bMedal )
    {
        // Counts the levels whose medal code equals bMedal. Passing -1 counts the levels with no
        // medal.
        int iTotalMedals = 0;

        for ( int i = MAX_NUBERS_OF_LEVELS - 1; i >= 0; --i )
        {
            if ( baLevelMedal[i] == bMedal )
            {
                iTotalMedals++;
            }
        }
        return iTotalMedals;
    }
    int getFinishedLevels()
    {
        // Counts levels finished at least once and not failed on the last try. A level failed
        // after earlier finishes drops out of the count until it is finished again, because
        // onStoryRestart sets it to 100.
        int iTotalCompleted = 0;

        for ( int i = MAX_NUBERS_OF_LEVELS - 1; i >= 0; --i )
        {
            if ( baLevelPlayed[i] > 0 && baLevelPlayed[i] < 100 )
            {
                iTotalCompleted++;
            }
        }
        return iTotalCompleted;
    }
    int getCompletition()
    {
        // Percentage of levels with a positive score, rounded down: 17 such levels give 1700 / 50
        // = 34.
        int iTotalCompleted = 0;

        for ( int i = MAX_NUBERS_OF_LEVELS - 1; i >= 0; --i )
        {
            if ( iaLevelScore[i] > 0 )
            {
                iTotalCompleted++;
            }
        }
        return ( 100 * iTotalCompleted ) / MAX_NUBERS_OF_LEVELS;
    }

    boolean testAchievement( int iType )
    {
        // Returns true only for the first unlock of iType in story mode; arcade never unlocks
        // anything. On unlock, the flag is saved immediately, and X.canvas is given the index, the
        // AC_UNLOCKED text and a delay of 1000 for its notice.
        Debug.trace( "Level.testAchievement() - in" );
        System.out.println( "typ: " + iType );
        if ( bArcadeMode )
        {
            return false;
        }
        else if ( baAchievements[iType] != 1 )
        {
            baAchievements[iType] = 1;
            saveGame( "STATS", true );

            X.canvas.iAchievementDelay = 1000;
            X.canvas.iAchievementIdx = iType;
            X.canvas.sAchievementTitle = ( X.texts.getString( "AC_UNLOCKED" ) );
            Debug.trace( "Level.testAchievement() - out 1" );
            return true;
        }
        Debug.trace( "Level.testAchievement() - out 2" );
        return false;
    }

    //============================================================
    //Init

    void init()
    {
        Debug.trace( "Level.init() - in" );

        // Per-game setup: clears the current arcade run's bubble count and the action period, then
        // resets perls through init() and reset().
        lArcadeBubbles = 0;
        iTimeToActionInit = 0;
        perls.init();
        reset();
        Debug.trace( "Level.init() - out" );
    }
    void reset()
    {
        // Resets perls and player, caches the perl sprite width, clears score labels and
        // particles, and forces a full status bar redraw.
        perls.reset();
        player.reset();
        iPerlWidth = Resources.sprPerlsWidth;
        // Example: a sprite width of 19 gives iPerlWidth2 of 9.
        iPerlWidth2 = (Resources.sprPerlsWidth) / 2;

        X.canvas.resetScoreLabels();
        WholeGame.particles.resetParticles();
        bRefreshStatusBar = true;
    }
    void initTime()
    {
        // Arcade always starts the clock at zero and counts up. The period comes from
        // getTimeToAction, which reads perls, so perls must already be prepared.
        if ( bArcadeMode )
        {
            iLevelTimer = 0; // koli postupnemu zvysovaniu pri kazdom novom leveli
            setTimeToAction( getTimeToAction() );
            return;
        }
        // Every story level first gets a 1000 period so the status bar draws its timer box; levels
        // with timed actions replace it through setTimeToAction. Countdown levels start at 30000,
        // 60000, 180000 or 240000, which updateTime lowers by 30 per update. Levels 44 and 45 use
        // fixed periods of 5000 and 7000 instead of getTimeToAction.
        iTimeToActionInit = 1000;
        switch ( iLevelNum )
        {
            case 10:
            case 11:
            case 12:
                iLevelTimer = 0;
                setTimeToAction( getTimeToAction() );
                break;

            case 13:
            case 14:
            case 36:
                iLevelTimer = 30000;
                setTimeToAction( getTimeToAction() );
                break;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                iLevelTimer = 60000;
                setTimeToAction( getTimeToAction() );
                break;

            case 22:
                iLevelTimer = 60000;
                setTimeToAction( getTimeToAction() );
                break;
            case 29:
                iLevelTimer = 30000;
                setTimeToAction( getTimeToAction() );
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                iLevelTimer = 0;
                setTimeToAction( getTimeToAction() );
                break;
            case 44:
                iLevelTimer = 180000;
                setTimeToAction( 5000 );
                break;

            case 45:
                iLevelTimer = 240000;
                setTimeToAction( 7000 );
                break;
            // The remaining levels only reset the clock to zero; iTimeToAction keeps whatever
            // value it already had.
            default:
                iLevelTimer = 0;
                break;
        }
    }
    void initFigures()
    {
        Debug.trace( "Level.initFigures() - in" );

        // Frees every slot, then adds the star and the octopus and records their slots. No
        // row-adding fish exists after this.
        Arrays.resetIntsArray( figType );
        // *************************************************************
        // init figures
        idx_fish = GameDef.INT_NULL;
        idx_star = Arrays.addIntToArray( figType, GameDef.FTYPE_STAR );
        idx_octopus = Arrays.addIntToArray( figType, GameDef.FTYPE_OCTOPUS );

        GameDef.figAngle[ idx_star ] = 0;
        GameDef.figFrame[ idx_star ] = 0;
        figState[ idx_star ] = GameDef.FSTATE_IDLE;

        figState[ idx_octopus ] = GameDef.FSTATE_IDLE;
        GameDef.figFrame[ idx_octopus ] = 0;

        // Levels 13 and 14 get bonus fish in two lanes across offsets -100 to 99. cnt is how many
        // fish widths, plus a fifth of a width each, fit into twice the screen width, and step
        // spreads that many over the 200-unit span. With a 240-wide screen and 60-wide fish, cnt =
        // 480 / 72 = 6 and step = 33. Offsets -100, -67, -34, -1, 32, 65 and 98 then give 7 pairs.
        // Level 14 adds a hedgehog lane, for 21 figures plus the star and octopus.
        if ( iLevelNum > 12 && iLevelNum < 15 )
        {
            int cnt =  2 * GameDef._WIDTH / ( Resources.sprFishBlueWidth + (Resources.sprFishBlueWidth / 5) );
            int step = 200 / cnt;
            int halfStep = step / 2;
            int fidx;
            for ( int i = ( -100 ); i < 100; i += step )
            {
                fidx = Arrays.addIntToArray( figType, GameDef.FTYPE_BONUS_FISH_BLUE );
                GameDef.figOffs[ fidx ] = (byte)(i );
                // The blue lane sits at depth 10 with speed 2. The red lane is one and a half fish
                // heights lower and moves at speed 1.
                GameDef.figDepth[ fidx ] = 10;
                GameDef.figSpeed[ fidx ] = 2;
                GameDef.figFrame[ fidx ] = 0;

                fidx = Arrays.addIntToArray( figType, GameDef.FTYPE_BONUS_FISH_RED );
                GameDef.figOffs[ fidx ] = (byte)(i );
                GameDef.figDepth[ fidx ] = 10 + ( 3 * Resources.sprFishBlueHeight ) / 2;
                GameDef.figSpeed[ fidx ] = 1;
                GameDef.figFrame[ fidx ] = 0;

                // Hedgehog lane: four fish heights down and moving at -1, so updateFigures wraps
                // it from -100 back to 100.
                if ( iLevelNum == 14 )
                {
                    fidx = Arrays.addIntToArray( figType, GameDef.FTYPE_BONUS_HEDGEGOG );
                    GameDef.figFrame[ fidx ] = 0;
                    GameDef.figOffs[ fidx ] = (byte)(i );
                    GameDef.figDepth[ fidx ] = 10 + ( 4 * Resources.sprFishBlueHeight );
                    GameDef.figSpeed[ fidx ] = -1;
                }
            }
        }

        // Levels 20 and 21 get four rotating hedgehogs a quarter turn apart (angles 0, 90, 180,
        // 270), each turning by 1 per update.
        if ( iLevelNum == 20 || iLevelNum == 21 )
        {
            int fidx;
            for ( int i = ( 0 ); i < 360; i += 90 )
            {
                fidx = Arrays.addIntToArray( figType, GameDef.FTYPE_ROTATE_HEDGEGOG );
                GameDef.figOffs[ fidx ] = (byte)(i );
                GameDef.figAngle[ fidx ] = i;
                GameDef.figSpeed[ fidx ] = 1;
                GameDef.figFrame[ fidx ] = 0;
            }
        }

        // Level 22 gets only the hedgehog lane, spaced as on levels 13 and 14.
        if ( iLevelNum == 22 )
        {
            int cnt =  2 * GameDef._WIDTH / ( Resources.sprFishBlueWidth + (Resources.sprFishBlueWidth / 5) );
            int step = 200 / cnt;
            int halfStep = step / 2;
            int fidx;
            for ( int i = ( -100 ); i < 100; i += step )
            {
                fidx = Arrays.addIntToArray( figType, GameDef.FTYPE_BONUS_HEDGEGOG );
                GameDef.figFrame[ fidx ] = 0;
                GameDef.figOffs[ fidx ] = (byte)(i );

                GameDef.figDepth[ fidx ] = 10 + ( 4 * Resources.sprFishBlueHeight );
                GameDef.figSpeed[ fidx ] = -1;
            }
        }
        Debug.trace( "Level.initFigures() - out" );
    }
    /**
     * Status bar colours. paintStatusBar overwrites all four with fixed values whenever it
     * repaints, and paintStatusBarNumbers and paintStatusBarTime then use those values.
     */
    int iStatusColor1, iStatusColor2, iStatusColor3, iStatusColor4;

    void prepareBackround( int iBackNum )
    {
        // Sets the status colours and loads one background image for each index 0 to 4; any other
        // index changes nothing. Indexes 3 and 4 share their colours.
        switch ( iBackNum )
        {
            case 0:
                iStatusColor1 = 0x97db04;
                iStatusColor2 = 0x8fb500;
                iStatusColor3 = 0x598200;
                iStatusColor4 = 0xfefbfb;
                Resources.loadBackgroundImage( "/b1.png" );
                break;
            case 1:
                iStatusColor1 = 0xfcdb24;
                iStatusColor2 = 0xfcb324;
                iStatusColor3 = 0xe08e19;
                iStatusColor4 = 0xfcfafa;
                Resources.loadBackgroundImage( "/b2.png" );
                break;
            case 2:
                iStatusColor1 = 0xfc798e;
                iStatusColor2 = 0xe65a71;
                iStatusColor3 = 0xcc5064;
                iStatusColor4 = 0xfcfafa;
                Resources.loadBackgroundImage( "/b3.png" );
                break;
            case 3:
                iStatusColor1 = 0xfc8353;
                iStatusColor2 = 0xf85f33;
                iStatusColor3 = 0xcf3f17;
                iStatusColor4 = 0xfcfafa;
                Resources.loadBackgroundImage( "/b4.png" );
                break;
            case 4:
                iStatusColor1 = 0xfc8353;
                iStatusColor2 = 0xf85f33;
                iStatusColor3 = 0xcf3f17;
                iStatusColor4 = 0xfcfafa;
                Resources.loadBackgroundImage( "/b5.png" );
               break;
        }
    }
    void prepareLevel()
    {
        Debug.trace( "Level.prepareLevel() - in" );

        // Level index from the current selection: flag 2, level 3 gives 23, which also selects
        // background 2.
        iLevelNum = iSelectedFlag * 10 + iSelectedLevel;
        iShrimpHits = 0;
        bFinaleNextRow = false;

        prepareBackround( iLevelNum / 10 );
        iTypeOfBackground = iLevelNum / 10;

        // Perls are prepared before initTime because getTimeToAction and setTimeToAction read
        // perls state: level type, counts and top.
        perls.prepareLevel( iLevelNum );
        initTime();
        // Figures are set up after the level number, since the extra figures depend on it.
        initFigures();
        X.canvas.resetScoreLabels();
        X.canvas.resetCongratLabels();

		System.out.println( "--------------------------- iLevelNum: " + iLevelNum );
        // The level's stored result is cleared before play. Until update() records a completion,
        // the level shows no score or time, and its medal is -1.
        iaLevelScore[ iLevelNum ] = 0;
        iaLevelBonus[ iLevelNum ] = 0;
        iaLevelTime[ iLevelNum ] = 0;
        iaLevelPerls[ iLevelNum ] = 0;
        baLevelMedal[ iLevelNum ] = -1;
    
        Debug.trace( "Level.prepareLevel() - out" );
    }
    void prepareArcade()
    {
        Debug.trace( "Level.prepareArcade() - in" );

        // Arcade always starts at level 0 with a quota of 50 perls and background 0; initTime then
        // takes its arcade branch.
        iLevelNum = 0;
        iShrimpHits = 0;
        bFinaleNextRow = false;
        iArcadePerlsLeft = 50;
        iArcadeLevel = 0;

        prepareBackround( 0 );

        perls.prepareArcade();
        initTime();
        initFigures();
        X.canvas.resetScoreLabels();
        X.canvas.resetCongratLabels();

        Debug.trace( "Level.prepareArcade() - out" );
    }


    //============================================================
    //Actions

    int getTimeToAction()
    {
        // The arcade period depends on the level. iMul1 = 2 + (level + 1) / 2 rows' worth of
        // perls, and iLineDec = 4 - (level + 1) / 5, but not below 2. When fewer perls than iMul1
        // full rows remain and the lowest addable row is above totalLines - iLineDec, 100 is
        // returned so rows come quickly. At level 3, iMul1 is 4 and iLineDec is 4.
        if ( bArcadeMode )
        {
            int iMul1 = 2;
            iMul1 += ((iLevelNum + 1) / 2);
            int iSpeed;
            int iLineDec = 4;
            iLineDec -= ((iLevelNum + 1) / 5);
            if ( iLineDec < 2 )
            {
                iLineDec = 2;
            }
            if ( perls.iPerlsLeft < iMul1 * perls.iPerlsInLine && perls.getLastRowForAdd() < perls.iTotalLines - iLineDec )
            {
                return 100;
            }
            // Otherwise the period is 15000 minus 300 per full ten and 150 per unit. Level 12
            // gives 15000 - 300 - 300 = 14400, level 9 gives 13650, and level 10 gives 14700.
            iSpeed = 15000;
            iSpeed -= (( iLevelNum / 10 ) * 300);
            iSpeed -= (( iLevelNum % 10 ) * 150);
            return iSpeed;
        }

        // Anchor-type levels use TIME_TO_MOVE_ANCHOR whatever their number, before any per-level
        // case is checked.
        if ( perls.iLevelType == GameDef.LTYPE_ANCHOR )
        {
            return TIME_TO_MOVE_ANCHOR;
        }
        switch ( iLevelNum )
        {
            case 3:
                return 10000;
            case 4:
            case 5:
            return 15000;
            case 6:
            case 7:
                return 15000;
            case 10:
            case 11:
                return 15000;
            case 12:
            case 13:
                return 25000;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return 10000;
            // Levels 38, 39, 44 and 45 use a refill rule. After failure the period is a long
            // 20000. If the lowest addable row is more than 3 (or 2) rows above the bottom and
            // fewer perls remain than five sixths (or four fifths) of the rows hold, it is 200;
            // otherwise 12000 or 18000. With 12 rows of 8, five sixths is (12 / 6) * 5 * 8 = 80
            // perls.
            case 38:
                if ( perls.bFailed )
                {
                    return 20000;
                }
                if ( perls.getLastRowForAdd() < perls.iTotalLines - 3 && perls.iPerlsLeft < ( ( ( ( perls.iTotalLines / 6 ) * 5 ) * perls.iPerlsInLine ) ) )
                {
                    return 200;
                }
                return 12000;
            case 39:
                if ( perls.bFailed )
                {
                    return 20000;
                }
                if ( perls.getLastRowForAdd() < perls.iTotalLines - 2 && perls.iPerlsLeft < ((( perls.iTotalLines / 5 ) * 4) * perls.iPerlsInLine) )
                {
                    return 200;
                }
                return 18000;
            case 44:
                if ( perls.bFailed )
                {
                    return 20000;
                }
                if ( perls.getLastRowForAdd() < perls.iTotalLines - 3 && perls.iPerlsLeft < ( ( ( ( perls.iTotalLines / 6 ) * 5 ) * perls.iPerlsInLine ) ) )
                {
                    return 200;
                }
                return 12000;
            case 45:
                if ( perls.bFailed )
                {
                    return 20000;
                }
                if ( perls.getLastRowForAdd() < perls.iTotalLines - 2 && perls.iPerlsLeft < ((( perls.iTotalLines / 5 ) * 4) * perls.iPerlsInLine) )
                {
                    return 200;
                }
                return 18000;
        }
        // Levels without a case fall back to TIME_TO_NEXT_ROW.
        return TIME_TO_NEXT_ROW;
    }
    void setTimeToAction( int iTime )
    {
        // Starts a new period. The counter and its full length are set together, the current
        // perls.iTop is saved as the base for levels 40 to 43, and any delay is cleared.
        iTimeToAction = iTime;
        iTimeToActionInit = iTimeToAction;
        iLastPerlsTop = perls.iTop;

        iTimeToActionDelay = 0;
    }
    void incTimeToAction( int inc )
    {
        // Adds inc to the time left, but never beyond the full period: 9000 left of 10000, plus
        // 2500, gives 10000. A negative inc is not limited here.
        iTimeToAction += inc;
        if ( iTimeToAction > iTimeToActionInit )
        {
            iTimeToAction = iTimeToActionInit;
        }
    }


    //============================================================
    // All
    void updateFigures()
    {
        // Moves figures once per update, slot by slot from high to low. Lane offsets run between
        // the ends -100 and 100, and the paint code converts them to screen x.
        for ( int i = MAX_FIGURES - 1; i >= 0 ; i-- )
        {
            if ( figType[i] == GameDef.INT_NULL )
            {
                continue;
            }
            switch ( figType[i] )
            {
                case GameDef.FTYPE_BONUS_HEDGEGOG: // hedgehog
                    // Bonus hedgehogs move by their speed of -1 and jump from -100 back to 100.
                    if ( GameDef.figOffs[i] > -100 )
                    {
                        GameDef.figOffs[i] += GameDef.figSpeed[i];
                    }
                    else
                    {
                        GameDef.figOffs[i] = 100;
                    }
                    break;
                case GameDef.FTYPE_BONUS_FISH_BLUE:
                case GameDef.FTYPE_BONUS_FISH_RED:
                    // Bonus fish advance by their speed until they reach 100, then restart at
                    // -100, so they keep looping until hit.
                    if ( GameDef.figOffs[i] < 100 )
                    {
                        GameDef.figOffs[i] += GameDef.figSpeed[i];
                    }
                    else
                    {
                        GameDef.figOffs[i] = -100;
                    }
                    break;
                case GameDef.FTYPE_SHRIMP: // shrimp
                    // A shrimp swims on to 125, past the lane end, and then its slot is freed,
                    // which lets addPerlOnBottom send another.
                    if ( GameDef.figOffs[i] < 125 )
                    {
                        GameDef.figOffs[i] += GameDef.figSpeed[i];
                    }
                    else
                    {
                        figType[i] = GameDef.INT_NULL;
                    }
                    break;

                case GameDef.FTYPE_OCTOPUS: // octopus
                    // When the perls are in a dangerous state, an idle octopus plays a sad sound
                    // and becomes afraid with a timer of 1000. That timer counts down once per
                    // paintFiguresBackground call. When the danger passes, an afraid octopus
                    // returns straight to idle.
                    if ( perls.bDangerousState )
                    {
                        if ( figState[idx_octopus] == GameDef.FSTATE_IDLE )
                        {
                            WholeGame.sounds.playSound( 1, GameDef.SND_SAD1, 10 );
                            figState[idx_octopus] = GameDef.FSTATE_AFRAID; // zatvara sa
                            GameDef.figStateTimer[idx_octopus] = 1000;
                        }
                    }
                    else
                    {
                        if ( figState[idx_octopus] == GameDef.FSTATE_AFRAID ) // zatvara sa
                        {
                            figState[idx_octopus] = GameDef.FSTATE_IDLE;
                        }
                    }
                    break;
                case GameDef.FTYPE_FISH_BLUE: // fish adding a perl row on top
                case GameDef.FTYPE_FISH_RED:
                    // A row-adding fish drops a perl into the column it is over on each update,
                    // two perls on levels above 37. The column is the one the last paint computed,
                    // and -1 before the first paint.
                    if ( !perls.bFailed )
                    {
                        perls.addPerlOnTop( GameDef.figCol[i] );
                        if ( iLevelNum > 37 )
                        {
                            perls.addPerlOnTop( GameDef.figCol[i] );
                        }
                    }
                    // The fish moves 3 per update. At 100 it leaves: perls are shaken without
                    // awarding points, and both its slot and idx_fish are freed so addPerlRowOnTop
                    // can send the next one.
                    if ( GameDef.figOffs[i] < 100 )
                    {
                        GameDef.figOffs[i] += 3;
                    }
                    else
                    {
                        perls.bNoScoreForShakenPerls = true;
                        perls.shakePerls();
                        figType[i] = GameDef.INT_NULL;
                        idx_fish = GameDef.INT_NULL;
                    }
                    break;
                case GameDef.FTYPE_ROTATE_HEDGEGOG: // demon
                    // Rotating hedgehogs turn by their speed and wrap to 0 once the angle reaches
                    // 360.
                    if ( GameDef.figAngle[i] < 360 )
                    {
                        GameDef.figAngle[i] += GameDef.figSpeed[i];
                    }
                    else
                    {
                        GameDef.figAngle[i] = 0;
                    }
                    break;
            }
        }
    }
    void paintFiguresBackground( Graphics g )
    {
		// Draws only the octopus, and also advances its animation counters, so the animation speed
		// follows the paint rate.
		Sprite spr = null;
        // *************************************************************
        // paint figures
        for ( int i = MAX_FIGURES - 1; i >= 0 ; i-- )
        {
            if ( figType[i] == GameDef.INT_NULL )
            {
                continue;
            }
            switch ( figType[i] )
            {
                case GameDef.FTYPE_OCTOPUS: // octopus
                    spr = Resources.sprOct1;
                    // Happy: the frame is |timer % 19| / 5, from 0 to 3, and the timer counts down
                    // by one per paint until the octopus returns to idle at 0. For a timer of 100,
                    // 100 % 19 = 5 gives frame 1.
                    if ( figState[i] == GameDef.FSTATE_HAPPY ) // roztvara sa
                    {
                        spr = Resources.sprOct2;
                        spr.setFrame( Math.abs( GameDef.figStateTimer[i] % 19) / 5 );
                        if ( GameDef.figStateTimer[i] > 0 )
                        {
                            --GameDef.figStateTimer[i];
                        }
                        else
                        {
                            figState[i] = GameDef.FSTATE_IDLE;
                        }
                    }
                    else if ( figState[i] == GameDef.FSTATE_AFRAID && Resources.sprOct3 != null ) // zatvara sa
                    {
                        // Afraid uses frames 0 to 2 from |timer % 14| / 5 when its sprite is
                        // loaded. Without that sprite, the idle animation is drawn but the state
                        // stays afraid.
                        spr = Resources.sprOct3;
                        spr.setFrame( Math.abs( GameDef.figStateTimer[i] % 14 ) / 5 );
                        if ( GameDef.figStateTimer[i] > 0 )
                        {
                            --GameDef.figStateTimer[i];
                        }
                        else
                        {
                            figState[i] = GameDef.FSTATE_IDLE;
                        }
                    }
                    else
                    {
                        // The idle bounce counts from -14 to 14 and wraps. |bounce / 5| gives
                        // frames 2, 1, 0 ... 0, 1, 2, and the same 0 to 2 is added to the sprite's
                        // y.
                        spr.setFrame( Math.abs( GameDef.octopusBounce[i] / 5) );
                        if ( GameDef.octopusBounce[i] < 14 )
                        {
                            ++GameDef.octopusBounce[i];
                        }
                        else
                        {
                            GameDef.octopusBounce[i] = -14;
                        }
                    }
                    // The bounce offset is applied in every state, but only the idle branch
                    // advances it.
                    spr.setPosition( GameDef.POSX_OCTOPUS, ( GameDef.POSY_OCTOPUS ) + ( Math.abs( GameDef.octopusBounce[i] / 5)) );
                    spr.paint( g );
                    break;
            }
        }
    }
    int testFigureHit( int x, int y )
    {
        int width, height; // sirka/vyska obrazku
        int xpos, ypos; // x,y pozicia pri hlave obrazku
        int dx, dy;
        // Returns the slot of the first figure hit at (x, y), scanning from the last slot down,
        // after applying that hit's effect; returns -1 when nothing is hit. At most one figure
        // reacts per call.
        for ( int i = MAX_FIGURES - 1; i >= 0 ; i-- )
        {
            if( figType[ i ] == GameDef.INT_NULL )
            {
                continue;
            }
            switch ( figType[ i ] )
            {
                case GameDef.FTYPE_ROTATE_HEDGEGOG: // demon
                    width = Resources.sprHed1Width;
                    height = Resources.sprHed1Height;
                    // Same position formula as the painting code. The COS and SIN products are
                    // shifted right by 8, i.e. divided by 256. x swings around the screen centre
                    // by half the free width, and y by half the screen width.
                    xpos = GameDef._WIDTH / 2 + ( ( ( ( ( Common.COS( GameDef.figAngle[i]) * ( ( GameDef._WIDTH - Resources.sprHed1Width ) / 2 ) >> 8 ) ) ) ) - Resources.sprHed1Width / 2 );
                    ypos = ( ( ( ( ( ( ( Common.SIN( GameDef.figAngle[i]) * ( GameDef._WIDTH / 2 ) ) >> 8 ) ) ) ) ) );
                    dx = x - xpos;
                    // The hit box is the sprite shrunk by half a perl width on each side: a
                    // 40-wide sprite with iPerlWidth2 of 9 accepts dx from 9 to 31. A hit costs 5
                    // points and leaves the hedgehog in play.
                    if ( dx >= ( iPerlWidth2 ) && dx <= ( width - iPerlWidth2 ) )
                    {
                        dy = y - ypos;
                        if ( dy >= ( iPerlWidth2 ) && dy <= ( height - iPerlWidth2 ) )
                        {
                            WholeGame.particles.createBubbles( x, y );

                            player.incScore( -5 );
                            X.canvas.createScoreLabel( x, y, -5 );
                            WholeGame.vibrate( 60 );
                            return i;
                        }
                    }
                    break;
                case GameDef.FTYPE_BONUS_FISH_BLUE:
                case GameDef.FTYPE_BONUS_FISH_RED:
                case GameDef.FTYPE_BONUS_HEDGEGOG:
                case GameDef.FTYPE_FISH_BLUE:
                case GameDef.FTYPE_FISH_RED:
                    boolean bBlueFish = ( figType[i] == GameDef.FTYPE_FISH_BLUE ) || ( figType[i] == GameDef.FTYPE_BONUS_FISH_BLUE );

                    {
                        // The vertical test is around the sprite's centre line, within half a perl
                        // width. Bonus hedgehogs are moved down by |frame / 3|, as in their
                        // painting.
                        ypos = GameDef.figDepth[i];
                        if ( figType[i] == GameDef.FTYPE_BONUS_HEDGEGOG )
                        {
                            ypos += Math.abs( GameDef.figFrame[i] / 3 );
                        }
                        height = Resources.sprFishBlueHeight;
                        width = Resources.sprFishBlueWidth;
                        if ( figType[i] == GameDef.FTYPE_BONUS_HEDGEGOG )
                        {
                            width = Resources.sprHed1Width;
                            height = Resources.sprHed1Height;
                        }
                        int h2 = ( height ) / 2;
                        int w2 = ( width ) / 2;

                        dy = y - ( ypos + ( h2 ) );
                        if ( dy <= ( iPerlWidth2 ) && dy >= -( iPerlWidth2 ) )
                        {
                            // x comes from figPosX stored by the last paint, so hits follow what
                            // was drawn. Horizontally, the whole sprite width counts.
                            xpos = GameDef.figPosX[ i ];

                            dx = x - ( xpos + ( w2 ) );
                            if ( dx <= ( w2 )&& dx >= -( w2 ) )
                            {
                                WholeGame.particles.createBubbles( x, y );

                                // A bonus hedgehog only costs 5 points and stays in play.
                                if ( figType[i] == GameDef.FTYPE_BONUS_HEDGEGOG )
                                {
                                    WholeGame.vibrate( 60 );
                                    player.incScore( -5 );
                                    X.canvas.createScoreLabel( x, y, -5 );
                                }
                                else
                                {
                                    // A fish raises the popped count and the multiplier first, so
                                    // its score already uses the raised multiplier. Blue scores 5
                                    // and red 2, times perls.iMultiplierVal; a blue fish at
                                    // multiplier 3 gives 15. The fish's slot is then freed.
                                    incPoppedBubbles( 1 );
                                    WholeGame.vibrate( 30 );
                                    perls.incMultiplier();
                                    for ( int ii = 0; ii < width; ii += 4 )
                                    {
                                        WholeGame.particles.createBubbles( x + ii, y + ( Common.getRandomInt( 4 ) ) );
                                    }
                                    int iScore = 2;
                                    if ( figType[i] == GameDef.FTYPE_FISH_BLUE || figType[i] == GameDef.FTYPE_BONUS_FISH_BLUE )
                                    {
                                        iScore = 5;
                                    }
                                    if ( perls.iMultiplierVal > 1 )
                                    {
                                        X.canvas.createScoreLabel( x, y, perls.iMultiplierVal, iScore );
                                    }
                                    else
                                    {
                                        X.canvas.createScoreLabel( x, y, iScore );
                                    }

                                    player.incScore( iScore * perls.iMultiplierVal );
                                    figType[i] = GameDef.INT_NULL;
                                    // The scan stops at the first remaining bonus fish. When none
                                    // is left on level 13 or 14, ACT_FISH_KILLER is tested.
                                    int cnt = 0;
                                    int len = figType.length;
                                    for ( int ii = len - 1; ii >= 0 && cnt == 0; --ii )
                                    {
                                        if ( figType[ii] != GameDef.INT_NULL && ( ( figType[ii] == GameDef.FTYPE_BONUS_FISH_RED ) || ( figType[ii] == GameDef.FTYPE_BONUS_FISH_BLUE )  ) )
                                        {
                                            cnt++;
                                        }
                                    }
                                    if ( cnt == 0 && ( iLevelNum == 13 || iLevelNum == 14 ) )
                                    {
                                        testAchievement( GameDef.ACT_FISH_KILLER );
                                    }
                                }
                                return i;
                            }
                        }
                    }
                    break;
                case GameDef.FTYPE_SHRIMP: // shrimp
{
                    width = Resources.sprShrimpWidth;
                    height = Resources.sprShrimpHeight;

                    // Shrimp x comes from its lane offset scaled against Defines.WIDTH. pxpos is
                    // where its carried perl is drawn, and xpos is moved to the sprite's left
                    // edge, as in painting.
                    xpos = ( GameDef.barValue( GameDef.figOffs[i], 100, Defines.WIDTH ) );

                    int pxpos = ( xpos - iPerlWidth2 );

                    xpos -= ( width - ( ( iPerlWidth / 4 ) * 3 ) );
                    dx = x - xpos;
                    if ( dx >= ( iPerlWidth2 ) && dx <= ( width - iPerlWidth2 ) )
                    {
                        ypos = GameDef.figDepth[ i ];
                        dy = y - ypos;
                        if ( dy >= ( iPerlWidth2 ) && dy <= ( height - iPerlWidth2 ) )
                        {
                            // A shrimp hit is worth 20, or 40 if it carried a perl. The perl is
                            // released as a particle with perl frame 16 and life 14, but only when
                            // createParticle returns something other than -1.
                            int scoreinc = 20;
                            if ( GameDef.figPerl[i] != GameDef.INT_NULL )
                            {
                                WholeGame.particles.createBubbles( pxpos, y );
                                WholeGame.particles.createBubbles( pxpos, y );
                                GameDef.figPerl[i] = GameDef.INT_NULL;
                                int pidx = WholeGame.particles.createParticle( pxpos, y, 0, 4, 0, 1, 0, 0 );
                                if ( pidx != -1 )
                                {
                                    WholeGame.particles.partSprite[ pidx] = Resources.sprPerls;
                                    WholeGame.particles.partFrame[ pidx] = 16;
                                    WholeGame.particles.partLife[ pidx] = 14;
                                }
                                scoreinc *= 2;
                            }
                            // prepareLevel resets the counter, so the achievement needs five hits
                            // within one level. It is tested on exactly the fifth hit.
                            ++iShrimpHits;
                            if ( iShrimpHits == 5 )
                            {
                                testAchievement( GameDef.ACT_SHRIMP_KILLER );
                            }

                            // After a hit, the shrimp speeds up to 3 per update and stays in play
                            // until updateFigures frees it at 125.
                            GameDef.figSpeed[i] = 3;
                            WholeGame.sounds.playSound( 1, GameDef.SND_SAD2, 10 );
                            player.incScore( scoreinc );
                            X.canvas.createScoreLabel( x, y, scoreinc );
                            return i;
                        }
                    }
}
                    break;

            }
        }
        return -1;
    }
    void paintFiguresForeground( Graphics g )
    {
        // *************************************************************
        // paint figures
		Sprite spr = null;
        // Draws the foreground figures and also advances animation: the star's slide and throw,
        // and the frame counters of fish, hedgehogs and shrimp. It computes figCol and figPosX
        // here, which updateFigures and testFigureHit then read.
        for ( int i = MAX_FIGURES - 1; i >= 0; i-- )
        {
            if ( figType[i] == GameDef.INT_NULL )
            {
                continue;
            }
            int xpos, ypos; // x,y pozicia pri hlave obrazku

            switch ( figType[i] )
            {
                case GameDef.FTYPE_ROTATE_HEDGEGOG: // demon
                    {
                    spr = Resources.sprHed1;

                    // Rotating hedgehog position, with the same formula as testFigureHit so the
                    // drawn sprite and the hit box agree.
                    xpos = GameDef._WIDTH / 2 + ( ( ( ( ( Common.COS( GameDef.figAngle[i]) * ( ( GameDef._WIDTH - Resources.sprHed1Width ) / 2 ) >> 8 ) ) ) ) - Resources.sprHed1Width / 2 );
                    ypos = ( ( ( ( ( ( ( Common.SIN( GameDef.figAngle[i]) * ( GameDef._WIDTH / 2 ) ) >> 8 ) ) ) ) ) );

                    spr.setPosition( xpos, ypos );
                    spr.paint( g );
                    }
                    break;
                case GameDef.FTYPE_STAR: // star
                    {
                        // While sliding, figFrame counts from 0 to 11, so frame runs from 0 to 5
                        // and selects one of the six perl offsets below.
                        int frame = GameDef.figFrame[i] / 2;
                        xpos = GameDef._WIDTH - Resources.sprStar1Width;
                        ypos = GameDef._HEIGHT - Resources.sprStar1Height;
                        spr = Resources.sprStar1;
                        spr.setPosition( xpos, ypos );

                        spr.setFrame( frame );

                        spr.paint( g );     //base star

                        perls.updatePreparedPerl();

                        spr = Resources.sprPerls;
                        int v = WholeGame.level.perls.iPreparedPerl;

                        // Prepared perl codes 600 to 699, 700 to 799 and 800 to 899 get pointer,
                        // bomb and stop overlays. getPerlVal turns the code into the perl sprite
                        // frame.
                        boolean bPointer = v >= 600 && v < 700;
                        boolean bBomb = v >= 700 && v < 800;
                        boolean bStop = v >= 800 && v < 900;
                        v = WholeGame.level.perls.getPerlVal( WholeGame.level.perls.iPreparedPerl );
                        spr.setFrame( v );

                        if ( figState[i] == GameDef.FSTATE_IDLE || figState[i] == GameDef.FSTATE_SLIDING_PERL )
                        {
                            switch ( frame )
                            {
                                case 0:
                                    xpos += GameDef.DSPX_STAR_PERL0;
                                    ypos += GameDef.DSPY_STAR_PERL0;
                                    break;
                                case 1:
                                    xpos += GameDef.DSPX_STAR_PERL1;
                                    ypos += GameDef.DSPY_STAR_PERL1;
                                    break;
                                case 2:
                                    xpos += GameDef.DSPX_STAR_PERL2;
                                    ypos += GameDef.DSPY_STAR_PERL2;
                                    break;
                                case 3:
                                    xpos += GameDef.DSPX_STAR_PERL3;
                                    ypos += GameDef.DSPY_STAR_PERL3;
                                    break;
                                case 4:
                                    xpos += GameDef.DSPX_STAR_PERL4;
                                    ypos += GameDef.DSPY_STAR_PERL4;
                                    break;
                                case 5:
                                    xpos += GameDef.DSPX_STAR_PERL5;
                                    ypos += GameDef.DSPY_STAR_PERL5;
                                    break;
                            }
                            spr.setPosition( xpos, ypos );
                            spr.paint( g );
                            if ( bPointer )
                            {
                                Sprite sprP = Resources.sprPtr;
                                sprP.setPosition( xpos, ypos );
                                // Pointer animation: lRunCounter % 12 / 4 gives frames 0, 1 and 2,
                                // each held for four counts.
                                sprP.setFrame( Math.abs( (int)(WholeGame.lRunCounter % 12L) / 4)  );
                                sprP.paint( g );
                            }
                            if ( bBomb )
                            {
                                // The overlays reuse the perl sprite at the same spot, with frame
                                // 14 for bombs and frame 12 for stops.
                                spr.setFrame( 14 );
                                spr.paint( g );
                            }
                            if ( bStop )
                            {
                                spr.setFrame( 12 );
                                spr.paint( g );
                            }
                            // prepared perl
                            if ( figState[i] == GameDef.FSTATE_SLIDING_PERL )
                            {
                                WholeGame.particles.createBubbles( ( xpos + ( iPerlWidth2 ) ), ( ypos + ( iPerlWidth2 ) ) );
                                // When the frame counter reaches 11, the slide ends and throwing
                                // starts on the next paint.
                                if ( GameDef.figFrame[i] < 11 )
                                {
                                    ++GameDef.figFrame[i];
                                }
                                else
                                {
                                    figState[i] = GameDef.FSTATE_THROWING_PERL;
                                }
                            }
                        }
                        else if ( figState[i] == GameDef.FSTATE_THROWING_PERL ) // push
                        {
                            // Throwing moves the perl along an ellipse around the star's centre,
                            // with radii RADX_STAR_PERL and RADY_STAR_PERL shifted by 8, from the
                            // current angle up to STAR_ANGLE_END.
                            xpos = GameDef.DSPX_STAR_PERL_CENTER + ( ( ( Common.COS( GameDef.figAngle[i]) * GameDef.RADX_STAR_PERL ) >> 8 ) );
                            ypos = GameDef.DSPY_STAR_PERL_CENTER + ( ( ( Common.SIN( GameDef.figAngle[i]) * GameDef.RADY_STAR_PERL ) >> 8 ) );
                            spr.setPosition( xpos, ypos );
                            spr.paint( g );

                            WholeGame.particles.createBubbles( ( xpos + ( iPerlWidth2 ) ), ( ypos + ( iPerlWidth2 ) ) );
                            if ( GameDef.figAngle[i] < GameDef.STAR_ANGLE_END )
                            {
                                GameDef.figAngle[i] += GameDef.STAR_ANGLE_SPEED;
                            }
                            else
                            {
                                // At the end, the star goes idle, the player receives the prepared
                                // perl, and a new one is prepared. This completes the throw that
                                // nextPerl started.
                                GameDef.figFrame[i] = 0;
                                figState[i] = GameDef.FSTATE_IDLE;
                                WholeGame.level.player.initPerl( WholeGame.level.perls.iPreparedPerl );
                                WholeGame.level.perls.prepareNextPerl();
                            }
                        }
                    }
                    break;
                case GameDef.FTYPE_BONUS_HEDGEGOG:
                case GameDef.FTYPE_BONUS_FISH_RED:
                case GameDef.FTYPE_FISH_BLUE:
                case GameDef.FTYPE_FISH_RED:
                case GameDef.FTYPE_BONUS_FISH_BLUE:
                    boolean bBlueFish = figType[i] == GameDef.FTYPE_FISH_BLUE || figType[i] == GameDef.FTYPE_BONUS_FISH_BLUE;
                    // Fish x is the lane offset scaled against the screen width. Blue fish are
                    // mirrored, so they cross in the opposite direction.
                    xpos = GameDef.barValue( GameDef.figOffs[i], 100, GameDef._WIDTH );
                    ypos = GameDef.figDepth[i];

                    if ( bBlueFish )
                    {
                        xpos = ( GameDef._WIDTH - xpos );
                    }
                    // Column under the fish: (x - (perls.iLeft - iPerlWidth2)) / iPerlWidth. With
                    // iLeft 20, width 16 and x 100, that is (100 - 12) / 16 = 5. updateFigures
                    // drops perls into this column.
                    GameDef.figCol[i] = (byte)(( ( xpos - ( WholeGame.level.perls.iLeft - iPerlWidth2 ) ) / iPerlWidth ));
                    if ( figType[i] == GameDef.FTYPE_BONUS_HEDGEGOG )
                    {
                        spr = Resources.sprHed1;
                        spr.setFrame( 0 );
                        ypos +=  Math.abs( GameDef.figFrame[i] / 3 ) ;
                    }
                    else
                    {
                        spr = bBlueFish ? Resources.sprFishBlue : Resources.sprFishRed;
                        spr.setFrame( Math.abs( GameDef.figFrame[ i] / 3 )  );
                    }
                    // Blue fish are shifted left by their width. The result is kept in figPosX for
                    // hit tests.
                    xpos -= bBlueFish ? Resources.sprFishBlueWidth : 0;
                    GameDef.figPosX[i] = xpos;
                    spr.setPosition( xpos, ypos );
                    spr.paint( g );
                    // The frame counter runs from -5 to 5 and wraps. |frame / 3| gives sprite
                    // frame 0 or 1, and the hedgehog's bob offset.
                    if ( GameDef.figFrame[i] < 5 )
                    {
                        ++GameDef.figFrame[i];
                    }
                    else
                    {
                        GameDef.figFrame[i] = -5;
                    }
                    break;
                case GameDef.FTYPE_SHRIMP: // shrimp
                    xpos = GameDef.barValue( GameDef.figOffs[i], 100, GameDef._WIDTH );

                    // When the shrimp reaches its target column while carrying a perl, it drops
                    // the perl one row below figRow if the perls allow it, and then carries
                    // nothing.
                    int col = ( ( xpos - ( WholeGame.level.perls.iLeft - ( iPerlWidth2 ) ) ) / iPerlWidth );
                    if ( col == GameDef.figCol[ i ] && GameDef.figPerl[i] != GameDef.INT_NULL )
                    {
                        g.setColor( 0xff0000 );

                        if (  WholeGame.level.perls.canAddPerl( GameDef.figRow[ i] + 1, GameDef.figCol[ i] ) )
                        {
                            WholeGame.level.perls.addPerl( GameDef.figRow[ i] + 1, GameDef.figCol[ i], GameDef.figPerl[ i] );
                            GameDef.figPerl[ i] = GameDef.INT_NULL;
                        }
                    }

                    spr = Resources.sprShrimp;
                    spr.setFrame( Math.abs( GameDef.figFrame[i] / 2) );
                    // The sprite is drawn so that it overlaps x by three quarters of a perl width,
                    // matching the hit box in testFigureHit.
                    spr.setPosition(( xpos - ( Resources.sprShrimpWidth ) + ( ( ( ( iPerlWidth ) / 4 ) * 3 ) ) ), GameDef.figDepth[i] );
                    spr.paint( g );

                    // Bubbles trail the shrimp on lane offsets divisible by 4.
                    if ( ( ( GameDef.figOffs[i] % 4 ) == 0 ) )
                    {
                        WholeGame.particles.createBubbles( xpos - Resources.sprShrimpWidth / 2, GameDef.figDepth[i] + 30);
                    }
                    if ( GameDef.figPerl[i] != GameDef.INT_NULL )
                    {
                        spr = Resources.sprPerls;
                        spr.setFrame( GameDef.figPerl[i] );
                        spr.setPosition( ( xpos - ( iPerlWidth2 ) ), GameDef.figDepth[i] );
                        spr.paint( g );
                    }
                    // The frame counter runs from -7 to 7, giving sprite frames 0 to 3 through
                    // |frame / 2|.
                    if ( GameDef.figFrame[ i] < 7 )
                    {
                        ++GameDef.figFrame[i];
                    }
                    else
                    {
                        GameDef.figFrame[i] = -7;
                    }
                    break;
            }
        }
    }
    int statItemToShow( int iLevel )
    {
        // Chooses which stat updateLevelInfo shows: fishes on 13 and 14, bubbles on 15 to 19, 43
        // and 44, and time elsewhere. Fishes and bubbles both display the stored perl count.
        switch ( iLevel )
        {
            case 13:
            case 14:
                return GameDef.SI_FISHES;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 43:
            case 44:
                return GameDef.SI_BUBBLES;
        }
        return GameDef.SI_TIME;
    }
    boolean objectiveCompleted()
    {
        // Arcade never completes. Story levels are judged by number, and every level from 0 to 49
        // has a case.
        if ( bArcadeMode )
        {
            return false;
        }
        switch ( iLevelNum )
        {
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
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // Clear-the-board levels finish when no perl is in flight or stacked, all score
                // labels are gone and the game has not failed, so the result waits for the labels
                // to fade.
                return ( ( perls.iActivePerlsCount == 0 )
                         && ( perls.iStackedPerlsCount == 0 )
                         && ( X.canvas.iActiveScoreLabels == 0 ) && !perls.bFailed );

            case 13:
            case 14:
                {
                // Fish levels end when the clock runs out or no bonus fish is left. The scan stops
                // at the first bonus fish found.
                int cnt = 0;
                int len = figType.length;
                for ( int i = len - 1; i >= 0 && cnt == 0; --i )
                {
                    if ( figType[i] != GameDef.INT_NULL )
                    {
                        if ( ( figType[i] == GameDef.FTYPE_BONUS_FISH_RED ) || ( figType[i] == GameDef.FTYPE_BONUS_FISH_BLUE ) )
                        {
                            cnt++;
                        }
                    }
                }
                return ( ( iLevelTimer <= 0 ) || ( cnt == 0 ) );
                }
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // Countdown levels end when the clock reaches zero or below.
                return ( iLevelTimer <= 0 );

            case 29:
                return ( iLevelTimer <= 0 );

            case 44:
            case 45:
                return ( iLevelTimer <= 0 );

            case 46:
            case 47:
            case 48:
            case 49:
                // Levels 46 to 49 end when the zuma and stacked counts are zero and the labels are
                // gone. Failure is not checked here, but update() checks objectiveFailed before
                // calling this.
                return ( ( perls.iZumaPerlsCount == 0 )
                         && ( perls.iStackedPerlsCount == 0 )
                         && ( X.canvas.iActiveScoreLabels == 0 ) );
        }
        // Reached only for numbers outside 0 to 49, since every story level has a case above.
        Debug.trace( "level " + iLevelNum + " -> Level.objectiveCompleted() not defined" );
        return false;
    }
    boolean objectiveFailed()
    {
        // Failure is reported only after the perls have failed and every particle has finished, so
        // the failing animation plays out first.
        if ( perls.bFailed )
        {
            return ( WholeGame.particles.activeParticles() == 0 );
        }
        return false;
    }
    void updateTime()
    {
        // Each update stands for 30 ms of clock. Arcade counts up, the listed story countdown
        // levels count down, and the rest count up.
        if ( bArcadeMode )
        {
            iLevelTimer += 30;
            return;
        }
        switch ( iLevelNum )
        {
            // ak maju lety k nule
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 29:
            case 44:
            case 45:
                iLevelTimer -= 30;
                break;

            default:
                iLevelTimer += 30;
                break;
        }
    }
    void updateActions()
    {
        // A positive delay holds back everything else in this method, burning down 30 per update.
        if ( iTimeToActionDelay > 0 )
        {
            iTimeToActionDelay -= 30;
            return;
        }
        if ( bArcadeMode )
        {
            // When the arcade period runs out, it is restarted and a row-adding fish is sent, but
            // only while no perl is in flight (player.perlSpd is 0). Otherwise the counter stays
            // negative and is retried on the next update.
            iTimeToAction -= 30;
            if ( iTimeToAction < 0 )
            {
                if ( player.perlSpd == 0 )
                {
                    setTimeToAction( getTimeToAction() );
                    addPerlRowOnTop();
                }
            }
            // Arcade level up: the new quota is 50 + 10 times the old level, so 50 when leaving
            // level 0, and then the level grows by one. The perl kinds in play become 0 to iCnt -
            // 1, with iCnt = 4 + (level % 10) / 3. Levels 1 and 2 use 4 kinds, 3 to 5 use five, 6
            // to 8 six, 9 seven, and 10 returns to 4.
            if ( iArcadePerlsLeft <= 0 && !perls.bFailed )
            {
                iArcadePerlsLeft = 50 + iLevelNum * 10;
                X.canvas.createCongratLabel( 0, 0, Resources.sprLabelLevelUp );
                ++iLevelNum;
                WholeGame.level.bRefreshStatusPerls = true;

                int iCnt = 4 + ((iLevelNum % 10) / 3);    // level: na 3 zmenime druh (od 0),
                Arrays.resetIntsArray( perls.iaPerlsInGame );
                Arrays.resetIntsArray( perls.iaPerlsOnStart );

                for ( int i = 0; i < iCnt; ++i )
                {
                    Arrays.addIntToArray( perls.iaPerlsInGame, i );
                    Arrays.addIntToArray( perls.iaPerlsOnStart, i );
                }
            }
            return;
        }
        switch ( iLevelNum )
        {
            // Levels 6, 7 and 25 to 28 send a perl-carrying shrimp from below at each period,
            // under the same rule that no perl may be in flight.
            case 6:
            case 7:
            case 25:
            case 26:
            case 27:
            case 28:
                iTimeToAction -= 30;
                if ( iTimeToAction < 0 )
                {
                    if ( player.perlSpd == 0 )
                    {
                        setTimeToAction( getTimeToAction() );
                        addPerlOnBottom();
                    }
                }
                break;

            // Levels 15 to 19, 44 and 45 send a row-adding fish from above at each period.
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 44:
            case 45:
                iTimeToAction -= 30;
                if ( iTimeToAction < 0 )
                {
                    if ( player.perlSpd == 0 )
                    {
                        setTimeToAction( getTimeToAction() );
                        addPerlRowOnTop();
                    }
                }
                break;
            // Levels 40 to 43 lower the board continuously. perls.iTop is the saved base plus
            // GameDef.barValue of the elapsed time, the full getTimeToAction() period and
            // perls.iPerlWidth. The danger state is rechecked on every third run count. When the
            // period ends with no perl in flight, a new period starts from the current top.
            case 40:
            case 41:
            case 42:
            case 43:
                iTimeToAction -= 30;
                if ( iTimeToAction < 0 && player.perlSpd == 0 )
                {
                    setTimeToAction( getTimeToAction() );
                }
                else
                {
                    perls.iTop = iLastPerlsTop + GameDef.barValue( ( getTimeToAction() - iTimeToAction ), getTimeToAction(), perls.iPerlWidth );
                    if ( WholeGame.lRunCounter % 3L == 0L )
                    {
                        perls.updateDangerousState();
                    }
                }
                break;
        }
    }

    byte getMedal( int iLevel )
    {
        // Medal code from the stored score: 0 at or above the first threshold, 1 at or above the
        // second, otherwise 2. Level 0 with 700 gets 1. update() calls this before adding the
        // first-finish and time bonuses, so those bonuses never change the medal. Levels without a
        // case get 2.
        switch ( iLevel )
        {
            case 0:
            {
                if ( iaLevelScore[iLevel] >= 750 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 1:
            {
                if ( iaLevelScore[iLevel] >= 650 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 1;
                }
                return 2;
            }
            case 2:
            {
                if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 3:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 4:
            {
                if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 1;
                }
                return 2;
            }
            case 5:
            {
                if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 250 )
                {
                    return 1;
                }
                return 2;
            }
            case 6:
            {
                if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 1;
                }
                return 2;
            }
            case 7:
            {
                if ( iaLevelScore[iLevel] >= 550 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 1;
                }
                return 2;
            }
            case 8:
            {
                if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 1;
                }
                return 2;
            }
            case 9:
            {
                if ( iaLevelScore[iLevel] >= 900 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 1;
                }
                return 2;
            }
            case 10:
            {
                if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 1;
                }
                return 2;
            }
            case 11:
            {
                if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 1;
                }
                return 2;
            }
            case 12:
            {
                if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 1;
                }
                return 2;
            }
            case 13:
            {
                if ( iaLevelScore[iLevel] >= 140 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 110 )
                {
                    return 1;
                }
                return 2;
            }
            case 14:
            {
                if ( iaLevelScore[iLevel] >= 150 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 115 )
                {
                    return 1;
                }
                return 2;
            }
            case 15:
            {
                if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 1;
                }
                return 2;
            }
            case 16:
            {
                if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 450 )
                {
                    return 1;
                }
                return 2;
            }
            case 17:
            {
                if ( iaLevelScore[iLevel] >= 550 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 1;
                }
                return 2;
            }
            case 18:
            {
                if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 1;
                }
                return 2;
            }
            case 19:
            {
                if ( iaLevelScore[iLevel] >= 220 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 180 )
                {
                    return 1;
                }
                return 2;
            }
            case 20:
            {
                if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 1;
                }
                return 2;
            }
            case 21:
            {
                if ( iaLevelScore[iLevel] >= 430 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 370 )
                {
                    return 1;
                }
                return 2;
            }
            case 22:
            {
                if ( iaLevelScore[iLevel] >= 450 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 370 )
                {
                    return 1;
                }
                return 2;
            }
            case 23:
            {
                if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 300 )
                {
                    return 1;
                }
                return 2;
            }
            case 24:
            {
                if ( iaLevelScore[iLevel] >= 650 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 1;
                }
                return 2;
            }
            case 25:
            {
                if ( iaLevelScore[iLevel] >= 250 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 200 )
                {
                    return 1;
                }
                return 2;
            }
            case 26:
            {
                if ( iaLevelScore[iLevel] >= 220 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 180 )
                {
                    return 1;
                }
                return 2;
            }
            case 27:
            {
                if ( iaLevelScore[iLevel] >= 300 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 250 )
                {
                    return 1;
                }
                return 2;
            }
            case 28:
            {
                if ( iaLevelScore[iLevel] >= 290 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 240 )
                {
                    return 1;
                }
                return 2;
            }
            case 29:
            {
                if ( iaLevelScore[iLevel] >= 900 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 30:
            {
                if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 400 )
                {
                    return 1;
                }
                return 2;
            }
            case 31:
            {
                if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 380 )
                {
                    return 1;
                }
                return 2;
            }
            case 32:
            {
                if ( iaLevelScore[iLevel] >= 450 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 350 )
                {
                    return 1;
                }
                return 2;
            }
            case 33:
            {
                if ( iaLevelScore[iLevel] >= 220 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 180 )
                {
                    return 1;
                }
                return 2;
            }
            case 34:
            {
                if ( iaLevelScore[iLevel] >= 220 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 140 )
                {
                    return 1;
                }
                return 2;
            }
            case 35:
            {
                if ( iaLevelScore[iLevel] >= 220 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 140 )
                {
                    return 1;
                }
                return 2;
            }
            case 36:
            {
                if ( iaLevelScore[iLevel] >= 900 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 37:
            {
                if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 500 )
                {
                    return 1;
                }
                return 2;
            }
            case 38:
            {
                if ( iaLevelScore[iLevel] >= 1000 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 1;
                }
                return 2;
            }
            case 39:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 40:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 41:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 42:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 43:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 44:
            {
                if ( iaLevelScore[iLevel] >= 1000 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 700 )
                {
                    return 1;
                }
                return 2;
            }
            case 45:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 46:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 47:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 48:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
            case 49:
            {
                if ( iaLevelScore[iLevel] >= 800 )
                {
                    return 0;
                }
                else if ( iaLevelScore[iLevel] >= 600 )
                {
                    return 1;
                }
                return 2;
            }
        }
        return 2;
    }
    int timeBonus ( int iLevel )
    {
        // Returns 150 when the stored time for the level is below its limit, otherwise 0. Levels 4
        // to 7, 24, 36 and 38 to 49 have no limit and never earn it. Level 0 at 45000 is under 50
        // * 1000 and earns 150.
        switch ( iLevel )
        {

            case 0:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
            case 1:
                if ( iaLevelTime[iLevel] < ( 80 * 1000 ) ) {  return 150; }
                break;
            case 2:
                if ( iaLevelTime[iLevel] < ( 80 * 1000 ) ) {  return 150; }
                break;
            case 3:
                if ( iaLevelTime[iLevel] < ( 90* 1000 ) ) {  return 150; }
                break;
            case 8:
                if ( iaLevelTime[iLevel] < ( 55* 1000 ) ) {  return 150; }
                break;
            case 9:
                if ( iaLevelTime[iLevel] < ( 65* 1000 ) ) {  return 150; }
                break;
            case 10:
                if ( iaLevelTime[iLevel] < ( 60* 1000 ) ) {  return 150; }
                break;
            case 11:
                if ( iaLevelTime[iLevel] < ( 60* 1000 ) ) {  return 150; }
                break;
            case 12:
                if ( iaLevelTime[iLevel] < ( 120 * 1000 ) ) {  return 150; }
                break;
            case 13:
                if ( iaLevelTime[iLevel] < ( 90* 1000 ) ) {  return 150; }
                break;
            case 14:
                if ( iaLevelTime[iLevel] < ( 90* 1000 ) ) {  return 150; }
                break;
            case 15:
                if ( iaLevelTime[iLevel] < ( 60* 1000 ) ) {  return 150; }
                break;
            case 16:
                if ( iaLevelTime[iLevel] < ( 65* 1000 ) ) {  return 150; }
                break;
            case 17:
                if ( iaLevelTime[iLevel] < ( 70* 1000 ) ) {  return 150; }
                break;
            case 18:
                if ( iaLevelTime[iLevel] < ( 60* 1000 ) ) {  return 150; }
                break;
            case 19:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
            case 20:
                if ( iaLevelTime[iLevel] < ( 200* 1000 ) ) {  return 150; }
                break;
            case 21:
                if ( iaLevelTime[iLevel] < ( 120* 1000 ) ) {  return 150; }
                break;
            case 22:
                if ( iaLevelTime[iLevel] < ( 120* 1000 ) ) {  return 150; }
                break;
            case 23:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
            case 25:
                if ( iaLevelTime[iLevel] < ( 100* 1000 ) ) {  return 150; }
                break;
            case 26:
                if ( iaLevelTime[iLevel] < ( 60* 1000 ) ) {  return 150; }
                break;
            case 27:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
            case 28:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
            case 29:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
            case 30:
                if ( iaLevelTime[iLevel] < ( 60* 1000 ) ) {  return 150; }
                break;
            case 31:
                if ( iaLevelTime[iLevel] < ( 140* 1000 ) ) {  return 150; }
                break;
            case 32:
                if ( iaLevelTime[iLevel] < ( 110* 1000 ) ) {  return 150; }
                break;
            case 33:
                if ( iaLevelTime[iLevel] < ( 90* 1000 ) ) {  return 150; }
                break;
            case 34:
                if ( iaLevelTime[iLevel] < ( 120* 1000 ) ) {  return 150; }
                break;
            case 35:
                if ( iaLevelTime[iLevel] < ( 120* 1000 ) ) {  return 150; }
                break;
            case 37:
                if ( iaLevelTime[iLevel] < ( 50* 1000 ) ) {  return 150; }
                break;
        }
        return 0;
    }

    //============================================================
    // Canvas
    void onArcadeRestart()
    {
        Debug.trace( "Level.onArcadeRestart() - in" );

        // Adds this run's clock to the arcade total and counts the play, saves the stats, then
        // deletes the ARCADE store so no in-progress arcade record remains.
        lArcadeTotalTime += iLevelTimer;
        iArcadePlayedTimes++;

        saveGame( "STATS", true );
        deleteSavedGame( "ARCADE" ); // zmaze rozohratu hru

        Debug.trace( "Level.onArcadeRestart() - out" );
    }
    void onStoryRestart( boolean bFailed )
    {
        Debug.trace( "Level.onStoryRestart() - in" );
        // Clears this level's score and perl count. A failure sets the played code to 100;
        // otherwise 100 becomes 2 and any other value grows by one. The result is saved at once.
        iaLevelPerls[iLevelNum] = 0;
        iaLevelScore[iLevelNum] = 0;
        if ( bFailed )
        {
            baLevelPlayed[iLevelNum] = 100;
        }
        else
        {
            if ( baLevelPlayed[iLevelNum] == 100 )
            {
                baLevelPlayed[iLevelNum] = 2;
            }
            else
            {
                baLevelPlayed[iLevelNum]++;
            }
        }
        saveGame( "STATS", true );
        Debug.trace( "Level.onStoryRestart() - out" );
    }

    void update()
    {
        // Order matters here. Failure is checked before completion, so a board that both fails and
        // empties counts as failed. The subsystems are stepped only when neither holds.
        if ( objectiveFailed() )
        {
            if ( bArcadeMode )
            {
                // Arcade game over keeps the best score, then records the totals and removes the
                // arcade save before switching mode.
                if ( player.iScore > iArcadeTopScore )
                {
                    iArcadeTopScore = player.iScore;
                }
                onArcadeRestart();
                X.canvas.setMode( GameDef.MODE_ARCADE_OVER );
                return;
            }
            onStoryRestart( true );
            X.canvas.setMode( GameDef.MODE_LEVEL_FAILED );
            return;
        }
        if ( objectiveCompleted() )
        {
            // prekontroluje ci neodomkol dalsi level / flag
            System.out.println("::::::::::::::::::::::::::::::::::: ------");
             System.out.println("pred odomknutim: " + iLevelNum);
            // Completion record: score and clock from this run, with the medal computed from the
            // plain score before any bonus.
            iaLevelBonus[ iLevelNum ] = 0;
            iaLevelScore[ iLevelNum ] = player.iScore;
            iaLevelTime[ iLevelNum ] = iLevelTimer;
            baLevelMedal[ iLevelNum ] = getMedal( iLevelNum );

            if ( baLevelPlayed[ iLevelNum ] == 100 ) baLevelPlayed[ iLevelNum ] = 1; // failed before: finished after a play, as onStoryRestart counts it
            // A first finish takes the code from 0 to 1 and adds 100 to both score and bonus. A
            // finish after a failure goes from 100 to 2 and gets no first-finish bonus. Example:
            // level 0 finished for the first time with 680 in 45000 gets medal 1, and then 680 +
            // 100 + 150 = 930.
            baLevelPlayed[ iLevelNum ]++;
            if ( baLevelPlayed[ iLevelNum ] == 1 )
            {
                iaLevelScore[ iLevelNum ] += 100;
                iaLevelBonus[ iLevelNum ] += 100;
            }
             int iTimeBonus = timeBonus( iLevelNum );
             if ( iTimeBonus > 0 )
            {
                iaLevelScore[ iLevelNum ] += iTimeBonus;
                iaLevelBonus[ iLevelNum ] += iTimeBonus;
           }
           System.out.println("po odomknuti iLevelNum: " + iLevelNum);
           // Locks are rebuilt after the played count changes, so the following levels can open.
           updateLevelLocks();

            // posunie dalej level
            iSelectedLevel++;
            // Selection moves to the next level, and after level 9 to the next flag. After the
            // last level of flag 4, it stays on flag 4 at level 0 and marks the story complete.
            if ( iSelectedLevel > 9 )
            {
                iSelectedLevel = 0;
                iSelectedFlag++;
                if ( iSelectedFlag > 4 )
                {
                    iSelectedFlag = 4;
                    bStoryCompleted = true;
                }
            }

            saveGame( "STATS", true );

            X.canvas.setMode( GameDef.MODE_LEVEL_COMPLETED );
            return;
        }
        // Per-update order: player, perls, figure movement, timed actions, then the clock.
        player.update();
        perls.update();
        updateFigures();
        updateActions();
        updateTime();
    }
    void nextPerl()
    {
        // Starts the star's slide: the bounce count is reset, the angle set to STAR_ANGLE_START,
        // the state to sliding and the frame to 0. paintFiguresForeground then carries the perl to
        // the player. perls.bNextPerlReady is cleared.
        player.playerBounces = 0;

        // star
        GameDef.figAngle[ idx_star] = GameDef.STAR_ANGLE_START;
        figState[ idx_star] = GameDef.FSTATE_SLIDING_PERL;
        GameDef.figFrame[ idx_star] = 0;
        WholeGame.level.perls.bNextPerlReady = false;
    }
    void addPerlRowOnTop()
    {
        Debug.trace( "addPerlRowOnTop() - in" );

        // Only one row-adding fish swims at a time. If a blue or red one is already present,
        // nothing happens and this period adds no row.
        for ( int i = MAX_FIGURES - 1; i >= 0; i-- )
        {
            if ( figType[i] != GameDef.INT_NULL )
            {
                if ( figType[i] == GameDef.FTYPE_FISH_BLUE )
                {
                    return;
                }
                if ( figType[i] == GameDef.FTYPE_FISH_RED )
                {
                    return;
                }
            }
        }
        // Levels above 37 alternate colours, red first. Other levels pick blue or red depending on
        // whether a random number below 100 is even or odd.
        if ( iLevelNum > 37 )
        {
            if ( bFinaleNextRow )
            {
                idx_fish = Arrays.addIntToArray( figType, GameDef.FTYPE_FISH_BLUE );
            }
            else
            {
                idx_fish = Arrays.addIntToArray( figType, GameDef.FTYPE_FISH_RED );
            }
            bFinaleNextRow = !bFinaleNextRow;
        }
        else
        {
            idx_fish = Arrays.addIntToArray( figType, ( ( Common.getRandomUInt( 100 ) % 2 == 0 ) ? GameDef.FTYPE_FISH_BLUE : GameDef.FTYPE_FISH_RED ) );
        }
        Debug.trace( "created : " + idx_fish );
        // The fish starts at lane offset 0, a quarter fish height down, with column -1 until
        // painting computes its real column.
        GameDef.figOffs[idx_fish] = 0;
        GameDef.figCol[idx_fish] = -1;
        GameDef.figFrame[idx_fish] = 0;
        GameDef.figDepth[idx_fish] = ( Resources.sprFishBlueHeight / 4 );

        WholeGame.level.perls.resetPerlAdd();

        Debug.trace( "addPerlRowOnTop() - out" );
    }
    void addPerlOnBottom()
    {
        Debug.trace( "addPerlOnBottom() - in" );

        // One shrimp at a time, as with the fish.
        for ( int i = MAX_FIGURES - 1; i >= 0; i-- )
        {
            if ( figType[i] != GameDef.INT_NULL )
            {
                if ( figType[i] == GameDef.FTYPE_SHRIMP )
                {
                    return;
                }
            }
        }
        int fidx = Arrays.addIntToArray( figType, GameDef.FTYPE_SHRIMP );
        GameDef.figFrame[fidx] = 0;
        GameDef.figOffs[fidx] = 0;
        // The shrimp targets the lowest row the perls can take. A negative row frees the slot
        // again, and no shrimp is sent.
        GameDef.figRow[fidx] = (byte)( WholeGame.level.perls.getLastRowForAdd() );
        if ( GameDef.figRow[fidx] < 0 )
        {
            figType[fidx] = GameDef.INT_NULL;
            return;
        }
        // Depth puts the shrimp just below that row: (row + 1) * iPerlWidth + perls.iTop. Row 4
        // with width 16 and top 30 gives 110.
        GameDef.figDepth[fidx] = ( ( GameDef.figRow[fidx] + 1 ) * iPerlWidth ) + WholeGame.level.perls.iTop;
        GameDef.figCol[fidx] = (byte)( WholeGame.level.perls.getColForAdd( GameDef.figRow[fidx] ) );
        // The carried perl is a random kind from those in play. On levels 25 to 28 it is replaced
        // by a shell with a 60 in 100 chance. It is stored in figPerl, which shares storage with
        // figAngle.
        GameDef.figPerl[fidx] = Arrays.intInArray( perls.iaPerlsInGame, ( Common.getRandomUInt( Arrays.intsInArray( perls.iaPerlsInGame ) ) ) );

        if ( ( iLevelNum == 25 || iLevelNum == 26 || iLevelNum == 27 || iLevelNum == 28 ) && ( Common.getRandomUInt( 100 ) < 60 ) )
        {
            GameDef.figPerl[fidx] = GameDef.PTYPE_SHELL;
        }
        GameDef.figSpeed[fidx] = 1;

        Debug.trace( "addPerlOnBottom() - out" );
    }


    //============================================================
    // Paint
    int paintStatusBarNumbers( Graphics g, int xpos, boolean bAlignRight )
    {
        // Box width from the text in WholeGame.stringBuffer: one font width of margin on each
        // side, less 2. Six characters at font width 8 give 62. Right alignment moves xpos left by
        // that width. The width is returned so callers can lay boxes out in a row.
        int width =  (( WholeGame.stringBuffer.length() + 2 ) * Resources.imgScoreFontWidth - 2);
        if ( bAlignRight )
        {
            xpos -= width;
        }

        // The clip is reset to the full screen, so the box is drawn wherever it lies.
        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        g.setColor( 0xfffbed );
        g.fillRect( xpos,  1, width, Resources.imgScoreFontHeight + 1 );

        g.setColor( iStatusColor3 );
        g.drawRect( xpos, 1, 1, Resources.imgScoreFontHeight + 1 );
        g.drawRect( xpos + width - 1, 1, 1, Resources.imgScoreFontHeight + 1 );
        Texts.drawNumbers( g, Resources.imgScoreFont, WholeGame.stringBuffer.toString(), xpos + Resources.imgScoreFontWidth, 2 );
        return width;
    }


    /** colors for time selection */
    int[] iaTimeBarColors = new int[] { 0xdd6930, 0xf37941, 0xf9966f};

    /**
     * Paint status bar counter
     */
    int paintStatusBarTime( Graphics g, int xpos, boolean bAlignRight )
    {
        // Same box as paintStatusBarNumbers, with a fill behind the digits that shows the action
        // period.
        int width =  (( WholeGame.stringBuffer.length() + 2 ) * Resources.imgScoreFontWidth - 2);
        if ( bAlignRight )
        {
            xpos -= width;
        }

        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        g.setColor( 0xfffbed );
        g.fillRect( xpos,  1, width, Resources.imgScoreFontHeight + 1 );
        // The box is green while an action delay runs. Otherwise, on classic levels, the fill
        // width is the remaining share of the period.
        if ( iTimeToActionDelay > 0 )
        {
            g.setColor( 0x00ff00 );
            g.fillRect( xpos, 1, width, Resources.imgScoreFontHeight + 1 );
        }
        else if ( perls.iLevelType == GameDef.LTYPE_CLASSIC )
        {
            // Periods longer than 3000 also change colour by the remaining share, clamped to the
            // three entries of iaTimeBarColors. Shorter periods fill with the box colour set
            // above.
            if ( iTimeToActionInit > 3000 )
            {
                // frequency
                int idx = GameDef.barValue( iTimeToAction, iTimeToActionInit, 2 );
                if ( idx < 0 )
                {
                    idx = 0;
                }
                if ( idx > 2 )
                {
                    idx = 2;
                }
                g.setColor( iaTimeBarColors[ idx ] );
            }
            g.fillRect( xpos, 1, GameDef.barValue( iTimeToAction, iTimeToActionInit, width ), Resources.imgScoreFontHeight + 1 );
        }

        g.setColor( iStatusColor3 );
        g.drawRect( xpos, 1, 1, Resources.imgScoreFontHeight + 1 );
        g.drawRect( xpos + width - 1, 1, 1, Resources.imgScoreFontHeight + 1 );
        Texts.drawNumbers( g, Resources.imgScoreFont, WholeGame.stringBuffer.toString(), xpos + Resources.imgScoreFontWidth, 2 );
        return width;
    }

    void timeToStringBuffer( long timer )
    {
        // Writes mm:ss into WholeGame.stringBuffer. 75000 gives 75 seconds, that is 1 minute and
        // 15 seconds, so "01:15". Seconds are padded to two digits, and minutes from 100 on show
        // three digits.
        long secs = timer / 1000L;
        long mins = secs / 60L;
        secs = secs % 60L;

        WholeGame.stringBuffer.setLength( 0 );
        WholeGame.stringBuffer.append( secs );
        if ( WholeGame.stringBuffer.length() < 2 )
        {
            WholeGame.stringBuffer.insert( 0, '0' );
        }
        WholeGame.stringBuffer.insert( 0, ':' );
        WholeGame.stringBuffer.insert( 0, mins );
        if ( mins < 10 )
        {
            WholeGame.stringBuffer.insert( 0, '0' );
        }
    }
    boolean flagCanBeSelected()
    {
        // A flag is selectable once ten finished levels per earlier flag exist, counted over all
        // flags: flag 2 needs 20 finished levels anywhere.
        return (( getFinishedLevels() >= iSelectedFlag * 10 ));
    }

    /**
     * Forces the next paintStatusBar call to draw even on a throttled frame; it is cleared once
     * that call draws.
     */
    boolean bRefreshStatusBarOverride = true;
    void paintStatusBar( Graphics g )
    {
        // in modes 18 and 20 the bar is repainted only every third frame
        if ( bRefreshStatusBarOverride || ( WholeGame.lRunCounter % 3L ) == 0L || ( WholeGame.mode != GameDef.MODE_ARCADE_PLAYING && WholeGame.mode != GameDef.MODE_LEVEL_PLAYING ) )
        {
            // The four status colours are reset to fixed values on every repaint, replacing the
            // ones prepareBackround chose.
            bRefreshStatusBarOverride = false;
            iStatusColor1 = 0x7fc3fc;
            iStatusColor2 = 0x78cbff;
            iStatusColor3 = 0x98e6ff;
            iStatusColor4 = 0xf4fcfc;

            // The background of the bar is drawn only on a full refresh. The other parts repaint
            // over their own boxes.
            if ( bRefreshStatusBar )
            {
                // clean rectangle
                g.setClip( 0,  0, GameDef._WIDTH, Resources.iStatusHeight );
                int ypos = 0;
                // fill rectangle
                g.setColor( iStatusColor1 );
                g.fillRect( 0, 0,  GameDef._WIDTH, Resources.iStatusHeight + 2 );

                // horizontal line
                g.setColor( iStatusColor2 );
                g.fillRect( 0, Resources.iStatusHeight32, GameDef._WIDTH, Resources.iStatusHeight3 );
                g.setColor( iStatusColor4 );
                g.fillRect( 0, Resources.iStatusHeight - 1, GameDef._WIDTH, 1 );
                g.setColor( iStatusColor3 );
                g.drawRect( 0, 0,  GameDef._WIDTH, Resources.iStatusHeight );
            }

            int xpos = 0;

            // Score box: the score is padded on the left with the 'O' character to six places and
            // drawn with GameDef.SCORE_NUMS as the digit set. xpos ends just past the box.
            if ( bRefreshStatusScore || bRefreshStatusBar )
            {
                // status bar score
                WholeGame.stringBuffer.setLength( 0 );
                WholeGame.stringBuffer.append( player.iScore );
                while ( WholeGame.stringBuffer.length() < 6 )
                {
                    WholeGame.stringBuffer.insert( 0, 'O' );
                }
                Texts.NUMBERS = GameDef.SCORE_NUMS;
                xpos = 4 + paintStatusBarNumbers( g, 4, false);

                bRefreshStatusScore = false;
            }
            // The clock box is redrawn on a full refresh or every fifth run count. When an action
            // period exists, the timer version with its fill is used.
            if ( bRefreshStatusBar || ( WholeGame.lRunCounter % 5L ) == 0L )
            {
                // status bar time
                timeToStringBuffer( iLevelTimer );
                if ( iTimeToActionInit > 0 )
                {
                    xpos += 4 + paintStatusBarTime(g, xpos + 4, false);
                }
                else
                {
                    xpos += 4 + paintStatusBarNumbers( g, xpos + 4, false );
                }
            }
            // Arcade adds two more boxes: perls left, padded to five places, and the level shown
            // as iLevelNum + 1, padded to two.
            if ( bArcadeMode &&( bRefreshStatusPerls || bRefreshStatusBar ) )
            {
                // Perls left
                WholeGame.stringBuffer.setLength( 0 );
                WholeGame.stringBuffer.append( iArcadePerlsLeft );
                while ( WholeGame.stringBuffer.length() < 5 )
                {
                    WholeGame.stringBuffer.insert( 0, 'O' );
                }
                Texts.NUMBERS = GameDef.SCORE_NUMS;
                xpos += 4 + paintStatusBarNumbers( g, 4 + xpos, false );
                // level
                WholeGame.stringBuffer.setLength( 0 );
                WholeGame.stringBuffer.append( ( iLevelNum + 1 ) );
                while ( WholeGame.stringBuffer.length() < 2 )
                {
                    WholeGame.stringBuffer.insert( 0, 'O' );
                }
                Texts.NUMBERS = GameDef.SCORE_NUMS;
                xpos += 4 + paintStatusBarNumbers( g, 4 + xpos, false );

                bRefreshStatusPerls = false;
            }
            // multiplier
            int iMultiplierLeft = xpos + 4;

            // Multiplier: at least two digits, right-aligned 4 pixels from the edge. xpos becomes
            // the left edge of that box minus 8.
            WholeGame.stringBuffer.setLength( 0 );
            WholeGame.stringBuffer.append( ( perls.iMultiplierVal ) );
            if ( WholeGame.stringBuffer.length() < 2 )
            {
                WholeGame.stringBuffer.insert( 0, '0' );
            }
            xpos = GameDef._WIDTH - 8 - paintStatusBarNumbers( g, GameDef._WIDTH - 4, true );

            // Except on zuma levels, a bar between the last left box and the multiplier shows the
            // multiplier's remaining time. width = xpos - iMultiplierLeft, so xpos - width puts
            // the bar's left edge back at iMultiplierLeft.
            if ( perls.iLevelType != GameDef.LTYPE_ZUMA )
              {
                g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
                int width = xpos - iMultiplierLeft;
                int height = Resources.imgScoreFontHeight;
                int ypos = 2;

                xpos = xpos - width;

                // fill rectangle
                g.setColor( 0x00695d );
                g.fillRect( xpos,  ypos, width, height );

                // The filled part is GameDef.barValue of the remaining multiplier time against
                // perls.getMultiplierTime().
                int wb = GameDef.barValue( perls.iMultiplierTime, perls.getMultiplierTime(), width );
                g.setColor( 0x6dffe7 );
                g.fillRect( xpos, ypos, wb, height );

                g.setColor( 0xfefbec );
                g.fillRect( xpos, ypos + 2, wb, height - 2 );

                g.setColor( iStatusColor3 );
                g.drawRect( xpos, ypos, width, height - 1 );
            }
        }
    }
    void paintGame( Graphics g )
    {
        // clear all
        int iStatusTop = Resources.iStatusHeight + 1;
        // The clip leaves the status bar area untouched. The background image is bottom-centred;
        // without it, a plain colour fills from a third of the player sprite's height below
        // POSY_PLAYER down to the bottom.
        g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT - iStatusTop );
        if ( Resources.imgBackground != null )
        {
            g.drawImage( Resources.imgBackground, GameDef._WIDTH / 2, GameDef._HEIGHT, Graphics.BOTTOM | Graphics.HCENTER );
        }
        else
        {
            int iY = GameDef.POSY_PLAYER + Resources.sprSas1Height / 3;
            g.setColor( Resources.iBackColor );
            g.fillRect( 0, iY, GameDef._WIDTH, GameDef._HEIGHT - iY);
        }
        // paint
        paintBorders( g );

        // Layer order is borders, octopus, player, perls, the player's perl, foreground figures,
        // particles and labels. The status bar is painted last, over everything, and it resets its
        // own clip.
        paintFiguresBackground( g );
        player.paint( g );
        perls.paint( g );
        player.paintPerl( g );
        paintFiguresForeground( g );
        WholeGame.particles.paintParticles( g );
        X.canvas.paintScoreLabels( g );
        X.canvas.paintCongratLabels( g );

        // status bar
        paintStatusBar( g );
    }

    /**
     * 21 map points. Every fifth index (0, 5, 10, 15, 20) is a flag, and the 16 others are buoys.
     * Both arrays must stay the same length, since paintLevelSelection loops over mapX and indexes
     * mapY with the same counter.
     */
    int[] mapX = new int[] { 253, 214, 156, 119, 91, 73,   116, 190, 263, 330, 363,  345, 278, 221, 166, 122,   141, 201, 268,330, 340 };
    int[] mapY = new int[] {   6,  90, 130, 185, 263, 200, 311, 330, 335, 351, 287, 401, 439, 471, 494, 421, 547, 577, 596, 595, 503 };
    /**
     * Shared blink and bob counter, cycling from -120 to 120. The selection frames here and in
     * paintLevelDetails show only while it is negative.
     */
    int buoyDepth = 0;
    void paintLevelSelection( Graphics g )
    {
        if ( Resources.imgMap != null )
        {
            g.drawImage( Resources.imgMap, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor( 0x6dfde7 );
            g.fillRect( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        }
        Sprite spr1 = Resources.sprFlags;
        Sprite spr2 = Resources.sprBuoys;

        int len = mapX.length;
        int iFinishedLevels = getFinishedLevels();

        int i;
        int dspy;
        for ( i = 0; i < len; ++i )
        {
            // Flag i / 5 shows frame 0 until ten finished levels per earlier flag exist, and frame
            // flag + 1 after that. The selected flag gets a frame while buoyDepth is negative.
            if ( ( i % 5 ) == 0 )
            {
                if ( iFinishedLevels < ( ( i / 5 ) * 10 ) )
                {
                    spr1.setFrame( 0 );
                }
                else
                {
                    spr1.setFrame( ( i / 5 ) + 1 );
                }
                spr1.setPosition( mapX[i], mapY[i] );
                spr1.paint( g );

                if ( ( i / 5 ) == iSelectedFlag && buoyDepth < 0 )
                {
                    g.drawImage( Resources.imgFlagFr, mapX[i] - 2, mapY[i] - 2, Graphics.TOP | Graphics.LEFT );
                }
            }
            else
            {
                dspy = 0;
                // A buoy shows frame 0 while fewer levels are finished than its map index. Reached
                // buoys use frame 2 below index 10 and frame 1 from there on, and bob by
                // |buoyDepth / 40|, 0 to 3: down on even indexes, up on odd ones.
                if ( iFinishedLevels < i )
                {
                    spr2.setFrame( 0 );
                }
                else
                {
                    // frames
                    if ( i < 10 )
                    {
                        spr2.setFrame( 2 );
                    }
                    else
                    {
                        spr2.setFrame( 1 );
                    }
                   dspy = Math.abs(buoyDepth / 40) * ( ( i % 2 ) == 0 ? 1 : -1); // buoy depth
                }
                spr2.setPosition( mapX[i], mapY[i] + dspy );
                spr2.paint( g );
            }
            // buoyDepth advances once per map point, so 21 steps per full paint.
            if ( buoyDepth < 120 )
            {
                ++buoyDepth;
            }
            else
            {
                buoyDepth = -120;
            }
        }
    }
    void updateLevelInfo()
    {
        // Rebuilds the two stat columns for the selected level. A failed level shows the failed
        // text. A played level shows its score, one stat and, when the score is above zero, the
        // medal as "#m" plus its code. An unplayed level shows the not-played text. The total
        // score line always comes last, and X.canvas then recomputes the column widths.
        int levelBase = iSelectedFlag * 10;
        int iLevel = levelBase + iSelectedLevel;
        vecStatsLeft.removeAllElements();
        vecStatsRight.removeAllElements();
        if ( baLevelPlayed[iLevel] == 100 )
        {
            vecStatsLeft.addElement( X.texts.getString( "LEVELFAILED" ) );
            vecStatsRight.addElement( "" );
        }
        else if ( baLevelPlayed[iLevel] > 0 )
        {
            vecStatsLeft.addElement( X.texts.getString( "LSCORE" ) );
            vecStatsRight.addElement( "" + iaLevelScore[iLevel] );
            // Bubbles and fishes both show the stored perl count. Other levels show the stored
            // time as mm:ss.
            int iItemToShow = statItemToShow( iLevel );
            if ( iItemToShow == GameDef.SI_BUBBLES )
            {
                vecStatsLeft.addElement( X.texts.getString( "LBUBBLES" ) );
                vecStatsRight.addElement( "" + iaLevelPerls[iLevel] );
            }
            else if ( iItemToShow == GameDef.SI_FISHES )
            {
                vecStatsLeft.addElement( X.texts.getString( "LFISHES" ) );
                vecStatsRight.addElement( "" + iaLevelPerls[iLevel] );
            }
            else
            {
                timeToStringBuffer( iaLevelTime[iLevel] );
                vecStatsLeft.addElement( X.texts.getString( "LTIME" ) );
                vecStatsRight.addElement( WholeGame.stringBuffer.toString() );
            }
            if ( iaLevelScore[iLevel] > 0 )
            {
                vecStatsLeft.addElement( X.texts.getString( "LMEDAL" ) );
                vecStatsRight.addElement( "#m" + baLevelMedal[iLevel] );
            }
        }
        else
        {
            vecStatsLeft.addElement( X.texts.getString( "NOT_PLAYED" ) );
            vecStatsRight.addElement( "" );
        }
        vecStatsLeft.addElement( X.texts.getString( "TOTSCORE" ) );
        vecStatsRight.addElement( "" + totalScore() );
        X.canvas.calculateStatsWidths();
    }
    void paintLevelDetails( Graphics g )
    {
        Texts.setFontSize( GameDef.FONT_MENU );
        System.out.println("tu to ide");
        // Level grid panel of 5 by 2 squares. width = 5 squares + 6 gaps of 3 + two borders; with
        // 30-pixel squares and 8-pixel borders that is 150 + 18 + 16 = 184.
        int iLines = 3;
        int iLineHeight = Texts.iFontHeight + 2;
        int borderWidth = Resources.sprBtnRed.getWidth();
        int borderHeight = Resources.sprBtnRed.getWidth();
        int iLineGap = 2;
        int gap = 3;
        int width = ( 5 * Resources.imgBtnSqrWidth  ) + ( 6 * gap  ) + ( 2 * borderWidth  );
        int height = ( 2 * Resources.imgBtnSqrWidth ) + ( 2 * borderHeight ) + ( 3 * iLineGap );
        int iLeft =   ( GameDef._WIDTH - width  ) / 2;
        int levelBase = iSelectedFlag * 10;

        // elastic movement
        int iTop = iLeft;
        // The panel top equals its left margin. During a menu animation it is lifted by the part
        // of iLeft + height that the elastic table value has not yet covered.
        int iWidth = GameDef._WIDTH - ( 2 * iLeft );
        if ( X.canvas.menuState != GameDef.MSTATE_IDLE )
        {
            iTop -= ( iLeft + height - GameDef.barValue( X.canvas.iarrElasticMovement[X.canvas.menuAnimOffs], 100, ( iLeft + height ) ) );
        }
        // background
        g.setColor( 0xE6D89F );
        X.canvas.paintGuiRect( g, Resources.sprBtnRed, iLeft, iTop, width, height, 4 );
        int xpos, ypos;

        // paint rectangles
        g.setClip( 0, 0, GameDef._WIDTH, GameDef._HEIGHT );
        ypos = iTop + borderHeight + gap;
        xpos = iLeft + borderWidth + gap;

        // The top row holds levels base to base + 4, and the bottom row base + 5 to base + 9.
        // Locked squares are grey and show no icon. The selection frame blinks with buoyDepth.
        for ( int i = 0; i < 5; ++i )
        {
            if ( baLevelLock[levelBase + i] != 0 )
            {
                g.drawImage( Resources.imgBtnSqrGr, xpos, ypos, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage( Resources.imgBtnSqr, xpos, ypos, Graphics.TOP | Graphics.LEFT );
                paintLevelIcon( g, xpos, ypos, levelBase + i );
            }
            if ( i == iSelectedLevel && buoyDepth < 0 )
            {
                g.drawImage( Resources.imgBtnSqrFr, xpos - 1, ypos - 1, Graphics.TOP | Graphics.LEFT );
            }
            xpos += Resources.imgBtnSqrWidth + gap;
        }
        ypos += Resources.imgBtnSqrWidth + gap;
        xpos = iLeft + borderWidth + gap;

        for ( int  i = 0; i < 5; ++i )
        {
            if ( baLevelLock[levelBase + 5 + i] != 0 )
            {
                g.drawImage( Resources.imgBtnSqrGr, xpos, ypos, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                g.drawImage( Resources.imgBtnSqr, xpos, ypos, Graphics.TOP | Graphics.LEFT );
                paintLevelIcon( g, xpos, ypos, levelBase  + 5 + i );
            }
            if ( i + 5 == iSelectedLevel && buoyDepth < 0 )
            {
                g.drawImage( Resources.imgBtnSqrFr,  xpos - 1, ypos - 1, Graphics.TOP | Graphics.LEFT );
            }
            xpos += Resources.imgBtnSqrWidth + gap;
        }
        // details

        iLines = 3;
        // The stats panel sits one pixel under the grid, with its height from
        // X.canvas.calcStatsHeight. While animating, it is pushed down by the share not yet
        // covered.
        iTop = iLeft + height + 1;
        height = X.canvas.calcStatsHeight();
        if ( X.canvas.menuState != GameDef.MSTATE_IDLE )
        {
            iTop += height - GameDef.barValue( X.canvas.iarrElasticMovement[X.canvas.menuAnimOffs], 100, height );
        }
        // background
        g.setColor( 0xE6D89F );
        X.canvas.paintGuiRect( g, Resources.sprBtnRed,  iLeft, iTop, width, height, 4 );

        borderWidth = Resources.sprBtnRed.getWidth();
        // Stat lines are drawn only once the animation is idle. Each line advances by the height
        // paintStatsLine returns plus the line gap.
        if ( X.canvas.menuState == GameDef.MSTATE_IDLE )
        {
            int pw = Resources.sprBtnRed.getWidth();
            int py = iTop + Resources.sprBtnRed.getHeight();

            int len = vecStatsLeft.size();
            for ( int i = 0; i < len; ++i )
            {
                py += X.canvas.paintStatsLine( g,  vecStatsLeft.elementAt( i ).toString(),
                vecStatsRight.elementAt( i ).toString(), iLeft + pw, py, width - 2 * pw,
                        iLineHeight ) + iLineGap;
            }
        }
    }
    /***
     *	Ikony levelov
     */

    void paintLevelIcon( Graphics g, int xpos, int ypos, int level )
    {
        // Offsets that centre the big and small icon sprites in a square, or place small icons at
        // its right or bottom edge.
        int dspxBigC = ( Resources.imgBtnSqrWidth  - Resources.sprBtnIcnsBgWidth  ) / 2;
        int dspyBigC = ( Resources.imgBtnSqrWidth  - Resources.sprBtnIcnsBgHeight ) / 2;
        int dspxSmallC = ( Resources.imgBtnSqrWidth  - Resources.sprBtnIcnsSmlWidth  ) / 2;
        int dspySmallC = ( Resources.imgBtnSqrWidth  - Resources.sprBtnIcnsSmlHeight ) / 2;

        int dspxSmallR = ( Resources.imgBtnSqrWidth  - Resources.sprBtnIcnsSmlWidth  );
        int dspySmallB   = ( Resources.imgBtnSqrWidth  - Resources.sprBtnIcnsSmlHeight );
        Sprite sprBig = Resources.sprBtnIcnsBg;
        Sprite sprSmall = Resources.sprBtnIcnsSml;
        // Icons are built in layers: a base picture per level, then optional cross-line, corner
        // and extra small sprites. A level with no case in a switch gets nothing from that layer;
        // levels 20 to 22 and 29 have no base icon.
        switch ( level )
        {
            // base icon
            case 0:
                case 1:
            case 2:
            case 3:
            case 23:
            case 24:
                sprBig.setFrame( 1 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 4:
                sprSmall.setFrame( 2 );
                sprSmall.setPosition( xpos + dspxSmallC , ypos + dspySmallC );
                sprSmall.paint( g );
                break;
            case 5:
                sprSmall.setFrame( 3 );
                sprSmall.setPosition( xpos + dspxSmallC , ypos + dspySmallC );
                sprSmall.paint( g );
                break;
            case 6:
            case 7:
                sprBig.setFrame( 4 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                sprBig.setFrame( 10 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 13:
            case 14:
                sprBig.setFrame( 9 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                sprBig.setFrame( 0 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                sprBig.setFrame( 4 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                sprBig.setFrame( 2 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                sprBig.setFrame( 6 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                sprBig.setFrame( 3 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;

            case 44:
                sprBig.setFrame( 8 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;

            case 45:
                sprBig.setFrame( 9 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
            case 46:
            case 47:
            case 48:
            case 49:
                sprBig.setFrame( 5 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );
                break;
        }
        // cross lines
        switch ( level )
        {
            case 8:
            case 9:
            case 10:
            case 11:
                sprSmall.setFrame( 4 );
                sprSmall.setPosition( xpos + dspxSmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 29:
                sprSmall.setFrame( 4 );
                sprSmall.setPosition( xpos, ypos + ( Resources.sprBtnIcnsSmlHeight / 3 ) );
                sprSmall.paint( g );

                sprSmall.setPosition( xpos + dspxSmallR, ypos );
                sprSmall.paint( g );

                sprSmall.setFrame( 5 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );

                break;
        }
        // corners
        switch ( level )
        {
            case 6:
                sprSmall.setFrame( 3 );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 7:
                sprSmall.setFrame( 2 );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 12:
                sprSmall.setFrame( 3 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;

            case 18:
                sprSmall.setFrame( 1 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 19:
                sprSmall.setFrame( 9 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 32:
                sprSmall.setFrame( 8 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 43:
                sprSmall.setFrame( 9 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 40:
                sprSmall.setFrame( 5 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 41:
                sprSmall.setFrame( 5 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );

                sprSmall.setFrame( 0 );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );
                break;

            case 1:
            case 2:
            case 3:
            case 9:
            case 10:
            case 11:
            case 16:
            case 17:
            case 26:
            case 27:
            case 42:
            case 47:
            case 48:
            case 49:
                sprSmall.setFrame( 0 );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );
                break;

            case 14:
                sprSmall.setFrame( 1 );
                sprSmall.setPosition( xpos + dspySmallC, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
        }
        // Extra layer. Level 21 draws its big icon here rather than in the base switch.
        switch ( level )
        {
            case 2:
            case 3:
            case 10:
            case 11:
            case 17:
            case 27:
            case 42:
            case 48:
            case 49:
                sprSmall.setFrame( 0 );
                sprSmall.setPosition( xpos, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 20:
                sprSmall.setFrame( 4 );
                sprSmall.setPosition( xpos + dspxSmallC, ypos + dspySmallC );
                sprSmall.paint( g );

                sprSmall.setFrame( 1 );
                sprSmall.setPosition( xpos + dspySmallC, ypos );
                sprSmall.paint( g );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );
                sprSmall.setPosition( xpos, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 21:
                sprBig.setFrame( 1 );
                sprBig.setPosition( xpos + dspxBigC, ypos + dspyBigC );
                sprBig.paint( g );

                sprSmall.setFrame( 1 );
                sprSmall.setPosition( xpos + dspySmallC, ypos );
                sprSmall.paint( g );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );
                sprSmall.setPosition( xpos, ypos + dspySmallB );
                sprSmall.paint( g );

                break;
            case 22:
                sprSmall.setFrame( 4 );
                sprSmall.setPosition( xpos + dspxSmallC, ypos + dspySmallC );
                sprSmall.paint( g );

                sprSmall.setFrame( 1 );
                sprSmall.setPosition( xpos + dspySmallC, ypos );
                sprSmall.paint( g );
                sprSmall.setPosition( xpos + dspySmallB, ypos + dspySmallB );
                sprSmall.paint( g );

                sprSmall.setFrame( 3 );
                sprSmall.setPosition( xpos , ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 23:
                sprSmall.setFrame( 2 );
                sprSmall.setPosition( xpos, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
            case 24:
                sprSmall.setFrame( 3 );
                sprSmall.setPosition( xpos, ypos + dspySmallB );
                sprSmall.paint( g );
                break;
        }
        // Top-centre mark for levels 3, 11 and 49.
        switch ( level )
        {
            case 3:
            case 11:
            case 49:
                sprSmall.setFrame( 0 );
                sprSmall.setPosition( xpos + dspxSmallC, ypos );
                sprSmall.paint( g );
                break;
        }
    }

    void paintBorders( Graphics g )
    {
        // clean rectangle
        int iStatusTop = Resources.iStatusHeight + 1;
        // Tiles the two border strips down the screen beside the board, below the status bar.
        g.setClip( 0, iStatusTop, GameDef._WIDTH, GameDef._HEIGHT - iStatusTop );

        Sprite spr = Resources.sprBorders;

        int w = spr.getWidth();
        int h = spr.getHeight();

        // The left strip sits at x 0 when there is room left of perls.iLeft; otherwise it sits at
        // iLeft - w, past the screen edge. With iLeft 30 and w 20 it is at 0, and with iLeft 12 at
        // -8.
        int x1 = perls.iLeft - w;
        x1 = ( x1 > 0 ? 0 : x1 );

        int x2 = perls.iRight;
        // The right strip starts at perls.iRight, or is pinned to the right edge when that leaves
        // room. With a width of 240, w 20 and iRight 200, it goes to 220.
        x2 = ( ( x2 + w ) < GameDef._WIDTH ? GameDef._WIDTH - w : x2 );

        int ypos = 0;
        // The do-while draws at least one tile, even when the sprite is taller than the screen.
        do
        {
            spr.setFrame( 0 );
            spr.setPosition( x1, ypos );
            spr.paint( g );
            spr.setFrame( 1 );
            spr.setPosition( x2, ypos );
            spr.paint( g );

            ypos += h;
        }
        while ( ypos < GameDef._HEIGHT );
    }
    void paint( Graphics g )
    {
        // Dispatches on WholeGame.mode; modes without a case draw nothing here.
        switch ( WholeGame.mode )
        {
            case GameDef.MODE_LEVEL_SELECTION: // vyber levla
                paintLevelSelection( g );
                X.canvas.updateMenuAnimation();

                // softbuttons
                X.canvas.paintLeftButton( g, Resources.sprBtnRed, X.texts.getHashedString("MENU"), 4 );
                break;

            case GameDef.MODE_LEVEL_DETAIL: // vyber levla details
                System.out.println("test test") ;

                paintLevelSelection( g );
                paintLevelDetails( g );
                X.canvas.updateMenuAnimation();

                // softbuttons
                X.canvas.paintLeftButton( g, Resources.sprBtnRed, X.texts.getHashedString( "BACK" ), 4 );
                // The PLAY softkey appears only when the selected level is unlocked.
                if ( baLevelLock[iSelectedFlag * 10 + iSelectedLevel] == 0 )
                {
                    X.canvas.paintRightButton( g, Resources.sprBtnRed, X.texts.getHashedString( "PLAY" ), 4 );
                }
                break;

            case GameDef.MODE_LEVEL_INFO:
                System.out.println("test test 2 a tal ") ;
                paintLevelSelection( g );
                X.canvas.paintSimpleText( g,Resources.sprBtnRed );
                X.canvas.updateMenuAnimation();

                // softbuttons
                X.canvas.paintLeftButton( g, Resources.sprBtnRed, X.texts.getHashedString( "BACK" ), 4 );
                break;

            // The ready and playing modes, for both story and arcade, all draw the game scene.
            case GameDef.MODE_LEVEL_READY1:
            case GameDef.MODE_LEVEL_READY2:
            case GameDef.MODE_ARCADE_READY1:
            case GameDef.MODE_ARCADE_READY2:
            case GameDef.MODE_ARCADE_PLAYING:
            case GameDef.MODE_LEVEL_PLAYING:
                paintGame( g );
                break;
        }
    }
}
