/*
 * Keeps two static arrays of MIDI players, one set that loops and one played once, and tracks the
 * single active player through playingSet (0 or 1) and currentTrack (-1 when none). loadTracks
 * must run before any play or stop call, since those methods index the player arrays it fills.
 * Starting a different track first stops the active one, so through these methods at most one
 * player runs at a time. Both play methods do nothing while Game.soundOn is false.
 */
package game.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 *    Static helper that handles the music playback.
 */
public final class SoundManager 
{
    public static int trackMain, trackTheme, mode;
	
    static int mainTrackCount, themeTrackCount;
    
    public static Player[] mainPlayers, themePlayers;
    
    public static boolean vibrationEnabled;
    
    public static String[] mainTrackPaths, themeTrackPaths;
    
    public static int playingSet, currentTrack;
    
    /**
     * Each count must not exceed the length of its path array, because loadTracks reads one path
     * per player slot.
     */
    static 
    {
	    trackMain = 0;
	    trackTheme = 1;
	    mode = 0;
	    mainPlayers = null;
	    playingSet = 0;
	    currentTrack = -1;
	    vibrationEnabled = false;
	    mainTrackCount = 2;
	    themeTrackCount = 1;
	    mainPlayers = null;
	    themePlayers = null;
	    mainTrackPaths = new String[] 
      	{
	            "/stargate.mid",
	            "/theme.mid",
      	};
        themeTrackPaths = new String[] 
        {
	            "/0.mid",
      	};
    }
	
	/** Load all tracks from the MIDI resources
	 */
	public static final void loadTracks() 
	{
		int i;
		mainPlayers = new Player[mainTrackCount];
		
		// Each loop sits inside one try, so a failure on slot i leaves that slot and every later
		// one null while earlier players stay usable.
		try 
		{
			for(i = 0; i < mainPlayers.length; i++) 
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(readResource(mainTrackPaths[i]));
				mainPlayers[i] = Manager.createPlayer(stream, "audio/midi");
	        }
		} 
		catch(Exception ex) {System.out.println("midi loading fail!");}
		
		themePlayers = new Player[themeTrackCount];
		
		try 
		{
			for(i = 0; i < themePlayers.length; i++) 
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(readResource(themeTrackPaths[i]));
				themePlayers[i] = Manager.createPlayer(stream, "audio/midi");				
			}
		} 
		catch(Exception ex) 
		{
			System.out.println("fail load");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Read a resource file into a byte array
	 * @param filename	Name of the file to load
	 */
	public static final byte[] readResource(String filename) 
	{
		byte[] resource = null;
		InputStream inStream = null;
		
		// The resource is looked up through the running thread's class; the leading slash on every
		// path makes it an absolute resource name. A missing resource or an IOException makes the
		// method return null.
		if ((inStream = Thread.currentThread().getClass().getResourceAsStream(filename)) != null) 
		{
			try 
			{
				// Reads in 1024-byte chunks until read returns -1 at end of stream, appending each
				// chunk in order.
				byte[] buffer = new byte[1024];
				int bytesRead;
				// buffered output stream for progressive saving
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				
				// read data from the stream and write it to temporary buffer
				while((bytesRead = inStream.read(buffer)) > 0) 
				{
					outStream.write(buffer, 0, bytesRead);					
				}
				
				// save data from temporary byte array stream
				resource = outStream.toByteArray();				
				
				// close streams
				outStream.close();
			} 
			catch (IOException ex) 
			{
				System.out.println("fail readResource");
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					// The input stream is closed on every path, including after an IOException; a
					// failing close is ignored.
					inStream.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return resource;
	}
	
	/**
     * Stop the current tune
     */
    public static final void stopTrack() 
    {
        // currentTrack -1 means nothing is playing, so the call does nothing; playingSet picks
        // which array currentTrack indexes.
        if (currentTrack != -1) 
        {
            if (playingSet == 0) 
            {
            	try 
            	{
					mainPlayers[currentTrack].stop();
	            	mainPlayers[currentTrack].deallocate();
				} 
            	catch (MediaException ex) {}
            } 
            else 
            {
            	try 
            	{
					themePlayers[currentTrack].stop();
	            	themePlayers[currentTrack].deallocate();
				} 
            	catch (MediaException e) {}
            }   
	    
            // Cleared even when stop or deallocate threw, so a later play call always takes its
            // fresh-start branch.
            currentTrack = -1;
        }
    }
    
    /**
     * Play a main theme 
     */
    public static final void playMain(int track) 
    {
    	if(!Game.soundOn) return;
    	
        // If we're resuming play back, then don't restart the track
	if (playingSet == 0 && track == currentTrack) 
	{
	    // Same looping track again: stop followed by start resumes the player from where it
	    // stopped rather than from the beginning, with the loop count reset to -1, meaning
	    // endless.
	    try 
	    {
		mainPlayers[track].stop();
		mainPlayers[track].setLoopCount(-1);		
		mainPlayers[track].start();		
		
	    } 
	    catch (MediaException mediaEx) 
	    {
		stopTrack();
	    } 
	}
	else 
	{	       
	    // Switching tracks: the old player is stopped and deallocated first. playingSet and
	    // currentTrack are set only after start succeeds, so a MediaException leaves currentTrack
	    // at -1.
	    stopTrack();
		
	    try 
	    {
			mainPlayers[track].prefetch();
	    	mainPlayers[track].setLoopCount(-1);	        	
	    	mainPlayers[track].start();	    	

	    	playingSet = 0;
	    	currentTrack = track;		
	    } 
	    catch (MediaException mediaEx) {}        
	}
    }  

    /**
     * Play a theme tune
     */
    public static final void playTheme(int track) 
    {
    	if(!Game.soundOn) return;
    	
        // If we're resuming play back, then don't restart the track
		if (playingSet == 1 && track == currentTrack) 
		{
			// An already running theme is left alone; a stopped one resumes from its current
			// position.
			if(themePlayers[track].getState() == Player.STARTED) return;
			try 
			{
				themePlayers[track].start();
			} 
			catch (MediaException ex) 
			{
				stopTrack();
			} 	
		} 
		else 
		{	       
			stopTrack();
            try 
            {
				themePlayers[track].prefetch();
            	// Themes play once and are rewound to the start with setMediaTime(0) before
            	// starting.
            	themePlayers[track].setLoopCount(1);
            	themePlayers[track].setMediaTime(0); 
				themePlayers[track].start();
				
				playingSet = 1;
				currentTrack = track;			
            } 
            catch (MediaException mediaEx) {}        
		}
    } 
}
