/*
 * Holds the launcher's state: key flags, aim angle, animation mode and frame, targeting trail
 * length, score, and the single perl it fires. update() reads the key bitmask, turns the aim, arms
 * a shot, then calls updatePerlMovement, which bounces the perl off the side walls, ends it at the
 * top, at the bottom, on a figure or against the perl grid, and asks the level for the next perl.
 * The shot is launched from paintPerl when the shooting animation ends, so painting also advances
 * game state. Perl position is kept both in pixels and in 1/16-pixel fixed point.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/*************************************************************************************************
 * class Player
 * 
 * Player specific stuff: keys, position, aiming and the shot perl.
 *
 *************************************************************************************************/
class Player {
	// player constants
	static final int	HIT_DELAY			= 5;
	static final int    PMODE_IDLE          = 0;
	static final int    PMODE_SHOOTING      = 1;
	static final int    PMODE_HAPPY         = 2;

	// keys
	boolean         playerMovingLeft;
	boolean         playerMovingRight;
	boolean         playerMovingUp;
	boolean         playerMovingDown;
	boolean         playerPressingAttack;

	// game stuff
	int             playerXPx;
	int             playerYPx;
	/**
	 * Aim in degrees: starts at 90 and moves in steps of 2, staying within 10..170.
	 */
	int             playerAngle;
	int             playerMode;
	int             playerFrame;
	/**
	 * Number of targeting dots drawn; update() shrinks it towards 10 over time.
	 */
	int             playerPointer;
	int             playerPointerDelay;
	/**
	 * Wall-bounce count used as the score multiplier; fire perls do not add to it.
	 */
	int             playerBounces;

	// shooted perl
	int	perlBaseXPx;
	int	perlBaseYPx;
	/**
	 * perlX and perlY are fixed point with 4 fraction bits, so perlX = perlXPx * 16; the Px fields
	 * are the shifted-down pixel copies.
	 */
	int	perlX;
	int	perlXPx;
	int	perlY;
	int perlYPx;
	int	perlAngle;
	/**
	 * Zero means the perl is resting on the launcher; paintPerl sets it to 2 when the shot leaves.
	 */
	int	perlSpd;
	int	perlSpdX;
	int	perlSpdY;
	int perlType;

	int	iScore;
	/**
	 * Horizontal range for the perl centre: the grid walls moved inward by half a perl width.
	 */
	int	iTargetLeft;
	int	iTargetRight;




	/*************************************************************************************
	 * void reset()
	 * 
	 * Reset player
	 *************************************************************************************/
	void reset()
	{
		Debug.trace("Player.reset() - in");
		initPlayerPos();

		playerMode			= Player.PMODE_IDLE;
		playerFrame			= 0;
		playerAngle			= 90;
		playerPointer		= 8;
		perlType			= GameDef.INT_NULL;	// no perl
		iScore				= 0;
		// Reads X.canvas.level.perls, so the level and its perl grid must exist before reset() is
		// called.
		iTargetLeft			= X.canvas.level.perls.iLeft	+Resources.sprPerlsWidth/2;
		iTargetRight		= X.canvas.level.perls.iRight   -Resources.sprPerlsWidth/2;
		playerPointerDelay	= GameDef.POINTER_DELAY;

		Debug.trace("Player.reset() - out");
	}



	/*************************************************************************************
	 * void initPlayerPos()
	 *************************************************************************************/
	void initPlayerPos()
	{
		playerXPx	= GameDef.POSX_PLAYER;
		playerYPx	= GameDef.POSY_PLAYER;

		// The perl base is offset from the player by the DSPX/DSPY constants: left by DSPX_PERL
		// and down by DSPY_PERL.
		perlBaseXPx	= playerXPx	-GameDef.DSPX_PERL;
		perlBaseYPx	= playerYPx	+GameDef.DSPY_PERL;
	}



	/*************************************************************************************
	 * void initPerl(int nextPerlType)
	 *************************************************************************************/
	void initPerl(int nextPerlType)
	{
		perlXPx     = perlBaseXPx;
		// Shift left by 4 to give the fixed-point copy; e.g. pixel 40 becomes 640.
		perlX       = (perlXPx<<4);
		perlYPx     = perlBaseYPx;
		perlY       = (perlYPx<<4);
		perlSpdX    = 0;
		perlSpdY    = 0;
		perlSpd     = 0;
		perlType    = nextPerlType;
	}



	/*************************************************************************************
	 * void save(DataOutputStream data)
	 *************************************************************************************/
	void save(DataOutputStream data)
	{
		try
		{
			// Writes 18 ints, and load() must read them back in exactly this order; key flags, the
			// perl base and the target limits are not stored.
			data.writeInt(playerXPx);
			data.writeInt(playerYPx);
			data.writeInt(playerAngle);
			data.writeInt(playerMode);
			data.writeInt(playerFrame);
			data.writeInt(playerPointer);
			data.writeInt(playerPointerDelay);
			data.writeInt(playerBounces);
			data.writeInt(perlX);
			data.writeInt(perlXPx);
			data.writeInt(perlY);
			data.writeInt(perlYPx);
			data.writeInt(perlAngle);
			data.writeInt(perlSpd);
			data.writeInt(perlSpdX);
			data.writeInt(perlSpdY);
			data.writeInt(perlType);
			data.writeInt(iScore);
		}
		catch (Throwable ex)
		{
			// Any write error is traced and swallowed, so a save can stop partway without the
			// caller knowing.
			Debug.trace(ex.toString());
		}
	}



	/*************************************************************************************
	 * void load( DataInputStream data)
	 *************************************************************************************/
	void load(DataInputStream data)
	{
		try
		{
			playerXPx           = data.readInt();
			playerYPx           = data.readInt();
			playerAngle         = data.readInt();
			playerMode          = data.readInt();
			playerFrame         = data.readInt();
			playerPointer       = data.readInt();
			playerPointerDelay	= data.readInt();
			playerBounces       = data.readInt();
			perlX               = data.readInt();
			perlXPx             = data.readInt();
			perlY               = data.readInt();
			perlYPx             = data.readInt();
			perlAngle           = data.readInt();
			perlSpd             = data.readInt();
			perlSpdX            = data.readInt();
			perlSpdY            = data.readInt();
			perlType            = data.readInt();
			iScore              = data.readInt();
		}
		catch (Throwable ex)
		{
			// On a failed read, the fields not yet read keep their previous values.
			Debug.trace(ex.toString());
		}
	}



	/*************************************************************************************
	 * void incScore(int inc)
	 *************************************************************************************/
	void incScore(int inc)
	{
		iScore += inc;
		// The score never drops below zero; e.g. 1 plus -2 gives 0, not -1.
		if (iScore<0)	iScore=0;
		X.canvas.level.bRefreshStatusScore = true;
	}



	/*************************************************************************************
	 * void updatePerlMovement()
	 *************************************************************************************/
	void updatePerlMovement()
	{
		// no perl to move?
		if (perlType == GameDef.INT_NULL)
		{
			// With no perl loaded, the next one is requested only when the grid reports it ready;
			// otherwise this repeats each frame until it is.
			if(X.canvas.level.perls.bNextPerlReady)
				X.canvas.level.nextPerl();
			return;
		}

		// perl not moving, don't need to update
		if (perlSpd==0)
			return;

		// move perl
		perlX += perlSpdX;
		perlY += perlSpdY;
		// Shift right by 4 to go back to pixels; e.g. perlX 650 gives pixel 40.
		perlXPx = perlX>>4;
		perlYPx = perlY>>4;

		// right or left?
		int	sprW2 = (Resources.sprPerlsWidth/2);
		// The edge of the perl touching the left wall counts as a hit: the centre is at most half
		// a width from iLeft.
		if (perlXPx-sprW2 <= X.canvas.level.perls.iLeft)
		{
			if (perlType != GameDef.PTYPE_FIRE)
				playerBounces++;
			// The label shows playerBounces + 1, so the first bounce of a normal perl shows 2.
			X.canvas.createScoreLabelMul(perlXPx, perlYPx, playerBounces+1);
			perlSpdX = -perlSpdX;
			// The perl is clamped back inside the wall and the fixed-point value resynced, so it
			// cannot stay past the wall and bounce again next frame.
			perlXPx = X.canvas.level.perls.iLeft + sprW2;
			perlX = perlXPx<<4;
			X.canvas.particles.createExplosion(perlXPx -sprW2, perlYPx, Resources.sprStars);
			X.canvas.sounds.playSound_Bounce();
			// A bounce frame returns before the figure and grid tests, so no collision is checked
			// on that step.
			return;
		}
		else if (perlXPx+sprW2 >= X.canvas.level.perls.iRight)
		{
			if (perlType != GameDef.PTYPE_FIRE)
				playerBounces++;
			X.canvas.createScoreLabelMul(perlXPx, perlYPx, playerBounces+1);
			perlSpdX = -perlSpdX;
			perlXPx = X.canvas.level.perls.iRight - sprW2;
			perlX = perlXPx<<4;
			X.canvas.particles.createExplosion(perlXPx +sprW2, perlYPx, Resources.sprStars);
			X.canvas.sounds.playSound_Bounce();
			return;
		}
		else if (perlYPx+sprW2 < 0)
		{
			// Leaving through the top costs 2 points and scares the octopus for 300 timer units,
			// but fire perls end there without penalty.
			if (perlType != GameDef.PTYPE_FIRE)
			{
				incScore(-2);
				X.canvas.createScoreLabel(perlXPx, 3*Resources.sprPerlsWidth, -2);
				X.canvas.sounds.playSound(1, GameDef.SND_SAD3, 10);
				X.canvas.level.figState[X.canvas.level.idx_octopus]      = GameDef.FSTATE_AFRAID;
				GameDef.figStateTimer[X.canvas.level.idx_octopus]   = 300;
			}
			perlType = GameDef.INT_NULL;
			X.canvas.level.nextPerl();
			return;
		}
		else if ((perlYPx+sprW2 > X.canvas.level.perls.getBottom()) && (perlSpdY > 0))
		{
			X.canvas.particles.createBubbles(perlXPx, perlYPx);
			perlType = GameDef.INT_NULL;
			X.canvas.level.nextPerl();
			return;
		}
		else
			if (X.canvas.level.testFigureHit(perlXPx, perlYPx) != -1)
			{
				perlType = GameDef.INT_NULL;
				X.canvas.level.nextPerl();
			}


		// levels 23 and 24 skip the short-range test
		if (!((X.canvas.level.iLevelNum>22) && (X.canvas.level.iLevelNum<25)) &&
			X.canvas.level.perls.testPerl(perlX, perlY, perlSpdX /6, perlSpdY /6, perlType))
		{
			// A grid hit clears the perl and stops it without calling nextPerl, so the no-perl
			// branch above requests the next one on a later frame.
			perlType = GameDef.INT_NULL;
			perlSpd = 0;
			return;
		}
		if (X.canvas.level.perls.testPerl(perlX, perlY, (perlSpdX * 2) / 6, (perlSpdY * 2) / 6, perlType))
		{
			perlType = GameDef.INT_NULL;
			perlSpd = 0;
			return;
		}
	}



	/*************************************************************************************
	 * void resetPlayerActions()
	 *************************************************************************************/
	void resetPlayerActions()
	{
		playerMovingLeft    = false;
		playerMovingRight   = false;
		playerMovingUp      = false;
		playerMovingDown    = false;
		playerPressingAttack= false;
		// Clears the flags and the canvas key state together, so a held key does not carry over.
		X.canvas.invalidateKeys();
	}



	/*************************************************************************************
	 * void update()
	 *************************************************************************************/
	void update()
	{
		// Each flag is one bit of the canvas key bitmask, read fresh on every update.
		playerMovingLeft     = (X.canvas.keyStates & GameDef.LEFT_PRESSED) != 0;
		playerMovingRight    = (X.canvas.keyStates & GameDef.RIGHT_PRESSED) != 0;
		playerMovingUp       = (X.canvas.keyStates & GameDef.UP_PRESSED) != 0;
		playerMovingDown     = (X.canvas.keyStates & GameDef.DOWN_PRESSED) != 0;
		playerPressingAttack = (X.canvas.keyStates & GameDef.FIRE_PRESSED) != 0;


		// Right raises the angle and left lowers it; with steps of 2 from 90, the limits 10 and
		// 170 are reached exactly.
		if (playerMovingRight)
			if (playerAngle < 170)
				playerAngle += 2;
		if (playerMovingLeft)
			if (playerAngle > 10)
				playerAngle -= 2;

		// Fire only arms a shot when a perl is loaded and still at rest; the launch itself happens
		// in paintPerl.
		if (playerPressingAttack)
			if (perlType!=GameDef.INT_NULL)
				if (perlSpd==0)			// check if we are not shooting, so key pressing gets ignored
					playerMode = Player.PMODE_SHOOTING;

		// player pointers
		if (playerPointer>10)
	    	if (playerPointerDelay>0)
	    		playerPointerDelay-=GameDef.RUN_LENGTH;
	    	else
	    	{
	    		playerPointerDelay=GameDef.POINTER_DELAY;
	    		playerPointer--;
	    	}

		updatePerlMovement();
	}



	/*************************************************************************************
	 * void drawCircle(Graphics g, int cx, int cy, int size)
	 *************************************************************************************/
	void drawCircle(Graphics g, int cx, int cy, int size)
	{
		// Uses fillArc over the full 360 degrees with a bounding box centred on (cx, cy).
		g.fillArc(cx-size/2, cy-size/2, size, size, 0, 360);
	}

	
	
	/*************************************************************************************
	 * int getMaxPlayerFrames()
	 *************************************************************************************/
	int getMaxPlayerFrames()
	{
		// Animation lengths: 14 frames while shooting, 9 otherwise; paintPerl wraps playerFrame
		// back to 0 after these.
		return playerMode == Player.PMODE_SHOOTING ? 14 : 9;
	}



	/*************************************************************************************
	 * int getRealPerlYPos()
	 *************************************************************************************/
	int getRealPerlYPos()
	{
		int	sprW2 = (Resources.sprPerlsWidth/2);
		int ypos        = perlBaseYPx - sprW2;
		if (playerMode == Player.PMODE_SHOOTING)
			switch (playerFrame / 3)
			{
			case 2:
			case 4:
				ypos+=1;
				break;
			case 3:
				ypos+=4;
				break;
			}
		return ypos;
	}



	/*************************************************************************************
	 * void paintPlayerCharacter(Graphics g)
	 *************************************************************************************/
	void paintPlayerCharacter(Graphics g)
	{
    	// paint character
    	Sprite spr = Resources.sprSas1;
    	// The shooting frames 0..14 map to sprite frames 0..4; idle frames 0..9 map to 0..1.
    	if (playerMode == Player.PMODE_SHOOTING)
            spr.setFrame(playerFrame / 3);
    	else
    		spr.setFrame(playerFrame / 5);
    	spr.setPosition(playerXPx-spr.getWidth()/2, playerYPx);
        spr.paint(g);
	}




	/*************************************************************************************
	 * void paintTargeting(Graphics g)
	 *************************************************************************************/
	void paintTargeting(Graphics g)
	{
   	 	int	sprW2 = (Resources.sprPerlsWidth/2);
   	 	int	WminW2 = Defines.WIDTH - sprW2;
   	 	int	dspx = (Resources.sprPointerWidth/2);
   	 	Sprite	spr = Resources.sprPointer;

    	// paint targeting
    	int idx = X.canvas.level.perls.getPerlVal(perlType);
    	// The dot frame follows the perl's value; values outside 0..6 use frame 7.
    	if ((idx < 0) || (idx > 6))
    		idx = 7;
    	spr.setFrame(idx);
    	int px, py = perlBaseYPx;
    	// The loop stops after playerPointer dots or once a dot reaches the top edge.
    	for (int i = 0; i < playerPointer && py > 0; i++)
    	{
    		// Each dot lies (i+1) * DSPR_TARGETING along the aim from the perl base; the product
    		// is shifted right by 8 to scale it back.
    		px = perlBaseXPx - (((Common.COS(playerAngle) * ((i + 1) * GameDef.DSPR_TARGETING)) >> 8));
    		py = perlBaseYPx - (((Common.SIN(playerAngle) * ((i + 1) * GameDef.DSPR_TARGETING)) >> 8));

    		// check if inside bounds
    		if (px<iTargetLeft)		px = iTargetLeft	- (px - iTargetLeft);
    		if (px>iTargetRight)	px = iTargetRight	- (px - iTargetRight);
    		if (px<iTargetLeft)		px = iTargetLeft	- (px - iTargetLeft);
    		if (px>iTargetRight)	px = iTargetRight	- (px - iTargetRight);
    		// A dot still past the left limit after folding is moved to y -100, off screen, which
    		// also ends the loop.
    		if (px<iTargetLeft)
    			py=-100;

    		spr.setPosition(px - dspx, py - dspx);
    		spr.paint(g);
    	}
	}




	/*************************************************************************************
	 * void paintPerl(Graphics g)
	 *************************************************************************************/
	void paintPerl(Graphics g)
	{
		// Read before playerFrame advances, so the offset matches the character frame drawn this
		// step.
		int realPerlYPos = getRealPerlYPos();
        if (playerFrame < getMaxPlayerFrames())
        	playerFrame++;
        else // end of animation
        {
        	if (playerMode == Player.PMODE_SHOOTING)
        	{
        		{
        			System.out.println("shoting");
        		}	
        		
        		// When the shooting animation ends, the perl is launched from the base row along
        		// the current angle at half the angle's COS and SIN values; perlXPx is not reset
        		// here and comes from initPerl.
        		playerMode = Player.PMODE_IDLE;
		        perlYPx     = perlBaseYPx;
		        perlY       = perlYPx<<4;
		        perlSpd     = 2;
		        perlAngle   = playerAngle;
		        perlSpdX    = -(Common.COS(perlAngle)/2);
		        perlSpdY    = -(Common.SIN(perlAngle)/2);
        	}
        	playerFrame = 0;
        }
        if (perlType != GameDef.INT_NULL)
        {
	        int	sprW2 = (Resources.sprPerlsWidth/2);
	        int ypos    = perlYPx-sprW2;
			// While shooting, the perl follows the character's throw offset instead of its own y.
			if (playerMode == Player.PMODE_SHOOTING)
			    ypos = realPerlYPos;

		    int perlVal     = X.canvas.level.perls.getPerlVal(perlType);
		    // Type ranges select overlays: 600s draw the animated pointer, 700s the bomb frame 14,
		    // 800s the stop frame 12.
		    boolean bPointer= (perlType>=600 && perlType<700);
		    boolean bBomb	= (perlType>=700 && perlType<800);
		    boolean bStop	= (perlType>=800 && perlType<900);
	
	        Sprite spr = Resources.sprPerls;
	        spr.setFrame(perlVal);
	        spr.setPosition(perlXPx-sprW2, ypos);
	        spr.paint(g);
	        if (bPointer)
	        {
	        	Sprite sprP = Resources.sprPtr;
	        	sprP.setPosition(perlXPx-sprW2, ypos);
	        	// lRunCounter % 12 / 4 gives 0..2, so the pointer overlay cycles through three
	        	// frames, each lasting 4 ticks.
	        	sprP.setFrame(Math.abs((int)(X.canvas.lRunCounter%12)/4));
		        sprP.paint(g);
	        }
	        if (bBomb)
	        {
	        	spr.setFrame(14);
		        spr.paint(g);
	        }
	        if (bStop)
	        {
	        	spr.setFrame(12);
		        spr.paint(g);
	        }

		    // power UPs. Do effects here...
	        if (perlType==GameDef.PTYPE_FIRE)
        		X.canvas.particles.createBubbles(perlXPx, perlYPx);
        }
	}
	
	
	
	/*************************************************************************************
	 * void paint(Graphics g)
	 *************************************************************************************/
	void paint(Graphics g)
	{
		// The trail is drawn first so the character covers any dots that overlap it; the perl
		// itself is drawn separately by paintPerl.
		paintTargeting(g);
		paintPlayerCharacter(g);
	}
}
