import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music and sound effects. Volumes are 0, 25, 50, 75, 100 (the options screen steps).
// Any failure (no sound device, missing file) is ignored: the game just stays silent.
class Sounds
{
    static final int MUSIC_MAINMENU       = 0;
    static final int MUSIC_LEVELSELECTION = 1;
    static final int MUSIC_LEVELSTART     = 2;
    static final int MUSIC_ACHIEVEMENT    = 3;

    static final String[] MUSIC_FILES = { "/snd/m_menu.wav", "/snd/m_select.wav", "/snd/m_start.wav", "/snd/m_achiev.wav" };

    // indexed by GameDef.SND_*
    static final String[] SOUND_FILES = { "/snd/pop1.wav", "/snd/pop2.wav", "/snd/pop3.wav", "/snd/pop4.wav",
                                          "/snd/happy1.wav", "/snd/happy2.wav", "/snd/happy3.wav",
                                          "/snd/sad1.wav", "/snd/sad2.wav", "/snd/sad3.wav",
                                          "/snd/bounce.wav" };

    boolean musicOn   = true;
    int     musicVol  = 75;
    boolean soundsOn  = true;
    int     soundsVol = 50;

    int      iMusic      = -1;      // music wanted now (-1 = none), kept while the music is switched off
    Player   musicPlayer = null;    // non-null while the music plays
    boolean  bNoAudio    = false;   // set after the first failure (e.g. no sound device): stay silent

    // MicroEmulator closes a player when it stops, so every sound gets a new player.
    Player createPlayer( String file )
    {
        if ( bNoAudio ) return null;
        try
        {
            InputStream is = Sounds.class.getResourceAsStream( file );
            Player p = Manager.createPlayer( is, "audio/x-wav" );
            p.realize();
            p.prefetch();
            return p;
        }
        catch ( Exception e )
        {
            Debug.trace( "Sounds: no audio, " + file + " " + e );
            bNoAudio = true;
            return null;
        }
    }

    static void setVolume( Player p, int vol )
    {
        VolumeControl vc = (VolumeControl) p.getControl( "VolumeControl" );
        if ( vc != null ) vc.setLevel( vol );    // MicroEmulator has no VolumeControl
    }

    void setMusicVol( int vol )
    {
        musicVol = vol;
        if ( !musicOn || vol <= 0 )
        {
            closeMusic();
        }
        else if ( musicPlayer == null )
        {
            if ( iMusic != -1 ) startMusic( iMusic );
        }
        else
        {
            setVolume( musicPlayer, vol );
        }
    }

    void stopMusic()
    {
        iMusic = -1;
        closeMusic();
    }

    void closeMusic()
    {
        if ( musicPlayer != null )
        {
            musicPlayer.close();    // also stops it
            musicPlayer = null;
        }
    }

    void playMusic( int music )
    {
        if ( music == iMusic && musicPlayer != null ) return;
        stopMusic();
        iMusic = music;
        if ( musicOn && musicVol > 0 ) startMusic( music );
    }

    void startMusic( int music )
    {
        Player p = createPlayer( MUSIC_FILES[ music ] );
        if ( p == null ) return;
        try
        {
            setVolume( p, musicVol );
            p.setLoopCount( -1 );
            p.start();
        }
        catch ( Exception e )
        {
            Debug.trace( "Sounds: music " + e );
        }
        musicPlayer = p;
    }

    void playMusic_MainMenu()
    {
        playMusic( MUSIC_MAINMENU );
    }

    void playMusic_LevelSelection()
    {
        playMusic( MUSIC_LEVELSELECTION );
    }

    void playMusic_LevelStart()
    {
        playMusic( MUSIC_LEVELSTART );
    }

    void playMusic_Achievement()
    {
        playMusic( MUSIC_ACHIEVEMENT );
    }

    // priority: 1 or 2, sound: GameDef.SND_*, param: always 10 (both unused here)
    void playSound( int priority, int sound, int param )
    {
        if ( !soundsOn || soundsVol <= 0 ) return;
        Player p = createPlayer( SOUND_FILES[ sound ] );
        if ( p == null ) return;
        try
        {
            setVolume( p, soundsVol );
            p.start();
        }
        catch ( Exception e )
        {
            Debug.trace( "Sounds: sound " + e );
        }
    }

    void playSound_Pop()
    {
        playSound( 1, GameDef.SND_POP1 + Common.getRandomUInt( 4 ), 10 );
    }

    void playSound_Bounce()
    {
        playSound( 1, GameDef.SND_BOUNCE, 10 );
    }
}
