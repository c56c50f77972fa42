import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Flying bubbles, explosion pieces and falling perls.
// Positions and speeds are fixed point << 2 (like the score labels), lives are in frames.
class Particles
{
    static final int MAX_PARTICLES = 256;

    int[]    partX      = new int[ MAX_PARTICLES ];
    int[]    partY      = new int[ MAX_PARTICLES ];
    int[]    partSpeedX = new int[ MAX_PARTICLES ];
    int[]    partSpeedY = new int[ MAX_PARTICLES ];
    int[]    partAccX   = new int[ MAX_PARTICLES ];
    int[]    partAccY   = new int[ MAX_PARTICLES ];
    int[]    partFrame  = new int[ MAX_PARTICLES ];
    int[]    partLife   = new int[ MAX_PARTICLES ];    // 0 = free slot
    Sprite[] partSprite = new Sprite[ MAX_PARTICLES ];

    void resetParticles()
    {
        for ( int i = 0; i < MAX_PARTICLES; i++ )
        {
            partLife[ i ] = 0;
            partSprite[ i ] = null;
        }
    }

    int activeParticles()
    {
        int cnt = 0;
        for ( int i = 0; i < MAX_PARTICLES; i++ )
        {
            if ( partLife[ i ] > 0 ) cnt++;
        }
        return cnt;
    }

    // x, y: top left corner in pixels; speeds and accelerations in 1/4 pixel per frame.
    // Returns the slot used (the caller may change partSprite, partFrame, partLife) or -1.
    int createParticle( int x, int y, int speedX, int speedY, int accX, int accY, int frame, int life )
    {
        for ( int i = 0; i < MAX_PARTICLES; i++ )
        {
            if ( partLife[ i ] <= 0 )
            {
                partX[ i ] = x << 2;
                partY[ i ] = y << 2;
                partSpeedX[ i ] = speedX;
                partSpeedY[ i ] = speedY;
                partAccX[ i ] = accX;
                partAccY[ i ] = accY;
                partFrame[ i ] = frame;
                partLife[ i ] = life;
                partSprite[ i ] = Resources.sprBubbles;
                return i;
            }
        }
        return -1;
    }

    // one bubble rising from the point x, y
    void createBubble( int x, int y )
    {
        createParticle( x - Resources.sprBubblesWidth / 2, y - Resources.sprBubblesHeight / 2,
                        Common.getRandomInt( 3 ), -( Common.getRandomUInt( 3 ) + 2 ) * 4, 0, 0,
                        Common.getRandomUInt( 3 ), GameDef.LIFE_BUBBLES );
    }

    void createBubbles( int x, int y )
    {
        createBubbles( x, y, 3 );
    }

    void createBubbles( int x, int y, int count )
    {
        for ( int i = 0; i < count; i++ )
        {
            createBubble( x + Common.getRandomInt( 5 ), y + Common.getRandomInt( 5 ) );
        }
    }

    // pieces of the sprite (one per frame, at least 4) fly apart from the point x, y
    void createExplosion( int x, int y, Sprite spr )
    {
        int frames = spr.getRawFrameCount();
        int cnt = frames < 4 ? 4 : frames;
        for ( int i = 0; i < cnt; i++ )
        {
            int idx = createParticle( x - spr.getWidth() / 2, y - spr.getHeight() / 2,
                                      Common.getRandomInt( 5 ) * 4, ( Common.getRandomInt( 5 ) - 2 ) * 4, 0, 2,
                                      i % frames, GameDef.LIFE_EXPLOSION );
            if ( idx != -1 ) partSprite[ idx ] = spr;
        }
    }

    // explosion over the perl whose top left corner is x, y
    void createPerlExplosion( int x, int y )
    {
        int idx = createParticle( x + Resources.sprPerlsWidth2 - Resources.sprExplosionWidth / 2,
                                  y + Resources.sprPerlsWidth2 - Resources.sprExplosionHeight / 2,
                                  0, 0, 0, 0, 0, GameDef.LIFE_EXPLOSION );
        if ( idx != -1 ) partSprite[ idx ] = Resources.sprExplosion;
    }

    // paints, moves and ages the particles (called once a frame)
    void paintParticles( Graphics g )
    {
        for ( int i = 0; i < MAX_PARTICLES; i++ )
        {
            if ( partLife[ i ] <= 0 ) continue;

            Sprite spr = partSprite[ i ];
            int x = partX[ i ] >> 2;
            int y = partY[ i ] >> 2;
            if ( spr == Resources.sprExplosion )
            {
                // 2 frame animation over the life
                partFrame[ i ] = partLife[ i ] > GameDef.LIFE_EXPLOSION / 2 ? 0 : 1;
            }
            spr.setFrame( partFrame[ i ] );
            spr.setPosition( x, y );
            spr.paint( g );

            partX[ i ] += partSpeedX[ i ];
            partY[ i ] += partSpeedY[ i ];
            partSpeedX[ i ] += partAccX[ i ];
            partSpeedY[ i ] += partAccY[ i ];
            partLife[ i ]--;
            if ( x < -spr.getWidth() || x > GameDef._WIDTH || y < -spr.getHeight() || y > GameDef._HEIGHT )
            {
                partLife[ i ] = 0;
            }
        }
    }
}
