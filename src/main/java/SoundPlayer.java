/*
 * Holds up to ten sound players in numbered slots, each built from an in-memory byte array as MIDI
 * or WAV, and plays one at a time: play stops and deallocates the last started player before
 * realizing and starting the new one, and close releases every slot. Failures in the media calls
 * are swallowed, with load reporting them as false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{
    public Player[] players;
    /** Index of the player that was last started, or -1 if none */
    public int current;
    
    public SoundPlayer()
    {
        current = -1;
        
        players = new Player[10];

        for ( int i = 0; i < players.length; ++i )
            players[i] = null;
    }
    
    public final void run() {}
    
    
    public final void close()
    {
        current = -1;
        
        try
        {
            for ( int i = 0; i < players.length; ++i )
            {
                if ( players[i] != null )
                {
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        catch ( Exception ex )
        {
        }
    }
    
    
    public final boolean load( byte[] data, int type, int soundIndex )
    {
        boolean success = true;
        
        try
        {
            if ( players[soundIndex] != null ) players[soundIndex].close();
            ByteArrayInputStream is = new ByteArrayInputStream( data );
            // Type 0 selects MIDI; any other value selects WAV. A soundIndex outside 0 to 9 throws
            // inside the try and returns false.
            players[soundIndex] = Manager.createPlayer( is, ( type == 0 ) ? "audio/midi" : "audio/x-wav" );
            is.close();
        }
        catch ( Exception ex )
        {
            success = false;
        }
        
        return success;
    }
    
    
    public final void stop()
    {
        if ( current != -1 )
        {
            try
            {
                if ( players[current] != null )
                {
                    players[current].stop();
                    // Deallocate frees the player's resources, so play must realize it again
                    // before each start.
                    players[current].deallocate();
                }
            }
            catch ( Exception ex )
            {
            }
        }
    }
    
    
    public final void play( int soundIndex )
    {
        // An empty slot returns before stop, so the sound already playing keeps running.
        if ( players[soundIndex] == null )
            return;

        stop();

        // Set before realize and start, so a later stop targets this slot even if starting failed.
        current = soundIndex;

        try
        {
            players[current].realize();
            players[current].start();
        }
        catch ( Exception ex )
        {
        }
    }
}
