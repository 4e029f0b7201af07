/*
 * Starts the game, keeps settings saved and drives every menu screen. The constructor fills the
 * shared Game state, opens the save store and loads saved state and music; startApp then opens a
 * splash canvas on first start, or restores the canvas or pause menu on resume. Each menu is built
 * by showScreen, which records its id in Game.screenId, and each command reaches handleMenuCommand
 * as a list index or -1 for Back, which picks the next screen or action from that id. startMission
 * swaps in a new GameCanvas and runs the chosen level.
 */
package game.engine;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It owns the menu screens, built as one List or Form at a time, and routes
 * their commands through handleMenuCommand by the current Game.screenId.
 */
public class Stargate extends MIDlet implements CommandListener 
{
	/**
	 * Screen ids are stored in Game.screenId as a byte, so new ids must stay below 128.
	 * Ids 8, 9 and 18 appear in handleMenuCommand with no action.
	 */
	private static final int SCREEN_MAIN = 2;
	private static final int SCREEN_SETTINGS = 4;
	private static final int SCREEN_SOUND = 6;
	private static final int SCREEN_DIFFICULTY = 7;
	private static final int SCREEN_CONFIRMATION = 11;
	private static final int SCREEN_ABOUT = 12;
	private static final int SCREEN_HELP = 13;
	private static final int SCREEN_VIBRATION = 14;
	private static final int SCREEN_CONTINUE = 20;
	private static final int SCREEN_CUTSCENE = 21;
	private static final int SCREEN_PAUSE = 22;
	private static final int SCREEN_DOWNLOAD_FAIL = 23;
	private static final int SCREEN_ERROR = 24;
	private static final int SCREEN_NO_MEMORY = 25;
	
	private Form infoForm;
	
	private List menuList;
	
	/**
	 * Screen to return to when the exit confirmation is answered No; captured in showScreen before
	 * screenId changes.
	 */
	private int returnScreen = 0;
	
	public Stargate() 
	{			
	 	// Shared state is set before loadGame and showError, which read Game.
	 	Game.display = Display.getDisplay(this);
	 	Game.appPaused = false;
		Game.midlet = this;		
		
	    //Prepare random
	    Game.random = new Random();
	    // Seeded from the clock so each run gets a different sequence.
	    Game.random.setSeed(System.currentTimeMillis());
		
		try 
		{
	        // loadGame creates Game.store, which loadState needs, so this order is required. Any
	        // exception in these steps is passed to Game.showError with its message.
	        loadGame();
	        Game.store.loadState();
	        SoundManager.loadTracks();        
	        
	        // Hide the vibration settings
	        SoundManager.vibrationEnabled = false;
		} 
		catch (Exception ex) 
		{
			Game.showError(ex.getMessage());
		}        
	}
	
    /**
     * Closes any store left open, then opens a fresh SaveStore; if opening fails the app is
     * destroyed.
     */
    private void loadGame() 
    {
    	// Release previously opened stores
    	if (Game.store != null) 
    	{
    		Game.store.closeStores();
    		Game.store = null;
    		System.gc();
    	}
    	
    	// Get new the Stores of persistent data
    	Game.store = new SaveStore();

    	// Quit if the stores cannot be opened
        if (!Game.store.openStores()) 
        {
    		exitApp();
    	}
    }	

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() 
	{
		// appPaused is set only by pauseApp. While it is false this is a first start and the
		// splash opens; otherwise it is a resume.
		if (!Game.appPaused) 
		{
			// First start: a splash canvas with id 1 and no download, which leads on to the main
			// menu.
			openScreen(1, false, (byte) SCREEN_MAIN);
		} 
		else 
		{
			Game.appPaused = false;
			
			if (Game.getCanvas() != null) 
			{
				// A menu canvas is current: it is shown again and its repaint restarted.
				if (Game.getMenuCanvas() != null) 
				{
					Game.display.setCurrent(Game.getCanvas());
					Game.getMenuCanvas().restartRepaint();
				} 
				else if (Game.getGameCanvas().repaintTimer == null && 
						!Game.levelLoading) 
				{
					// A game canvas with no repaint timer and no level loading: the main menu
					// comes back only when Game.musicOn is set.
					if (Game.musicOn) 
					{
						showScreen(SCREEN_MAIN, 0);
					}
				} 
				else 
				{
					Game.display.setCurrent(Game.getCanvas());
					// On screen 0 the game is paused and the pause menu shown; any other screen
					// except 9 resumes the game directly. While a level is loading the canvas is
					// only shown again.
					if (Game.screenId == 0 && 
						!Game.levelLoading) 
					{	
						Game.getGameCanvas().pauseGame();
						Game.midlet.showScreen(SCREEN_PAUSE, 0);
					} 
					else if (!Game.levelLoading) 
					{
						if (Game.screenId != 9) 
						{
							Game.getGameCanvas().resumeGame();
						}
					}
				}
			} 
			else if (Game.musicOn) 
			{
				showScreen(SCREEN_MAIN, 0);
			}
		}
	}

	/**
	 * Replace the current canvas with a new splash canvas
	 */
	public final void openScreen(int id, boolean doDownload, byte nextScreen)
	{
		// The current canvas is closed and collected before the splash is built, so only one
		// canvas stays alive.
		Game.closeCanvas();
		System.gc();

		Game.setMenuCanvas(new SplashScreen(id, doDownload, nextScreen));
		Game.display.setCurrent(Game.getCanvas());
	}
	
	public final void resumeAt(byte screen)
	{
		Game.closeCanvas();
		System.gc();
		showScreen(screen, 0);

		//play next bg sound
		SoundManager.playMain(SoundManager.trackMain);
		// The second call finds the same track current and takes playMain's resume branch; when
		// nothing was playing the first call already started it.
		SoundManager.playMain(SoundManager.trackMain);
		Game.musicOn = false;
	}

	/*(non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() 
	{
		// appPaused lets startApp tell this resume apart from a first start.
		SoundManager.stopTrack();
		Game.appPaused = true;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional) 
	{
		// close record stores if they opened
		if (Game.store != null) 
		{
			Game.store.closeStores();
			Game.store = null;
			System.gc();
		}
		
		// notifyDestroyed is called whatever unconditional says, so the MIDlet ends here.
		notifyDestroyed();
	}

	/** Quit the application
	 */
	public final void exitApp() 
	{
		destroyApp(true);
	}
	

	/** Implement the Command Listener
	 *
	 * @param c			The Command
	 * @param sender	The Displayable
	 */
	public final void commandAction(Command c, Displayable sender) 
	{
		// SELECT_COMMAND comes from an implicit List pick, OK from a soft key; a Form has no
		// selection, so its OK counts as index 0.
		if (c == List.SELECT_COMMAND || c.getCommandType() == Command.OK) 
		{
			if (menuList != null) 
			{
				handleMenuCommand(menuList.getSelectedIndex());
			} 
			else 
			{
				handleMenuCommand(0);
			}
		} 
		else if (c.getCommandType() == Command.BACK) 
		{
			// Back is passed as index -1, which most screens treat as going one level up or to the
			// main menu.
			handleMenuCommand(-1);
		} 
		else if (c.getCommandType() == Command.EXIT) 
		{
			// A second Exit while the confirmation is open does nothing, so returnScreen is not
			// overwritten with the confirmation's own id.
			if (Game.screenId != SCREEN_CONFIRMATION) {
				showScreen(SCREEN_CONFIRMATION, 0);
			}
		}
	}
	
	/** Switch implementation of the Main Menu
	 */
	public final void handleMenuCommand(int index) 
	{
		switch (Game.screenId) 
		{
		// Indices follow the main list order: 0 New Game, 1 Settings, 2 Help, 3 Credits, 4 Exit.
		case SCREEN_MAIN:
			switch (index) 
			{
			case -1:
			case 4:
				showScreen(SCREEN_CONFIRMATION, 0);
				break;
			case 0:
				showScreen(SCREEN_DIFFICULTY, 0);
				break;
			case 1:
				showScreen(SCREEN_SETTINGS, 0);
				break;
			case 2:
				showScreen(SCREEN_HELP, 0);
				break;
			case 3:
				showScreen(SCREEN_ABOUT, 0);
				break;
			}
			break;
		case SCREEN_SETTINGS:
			// This mapping must match the settings list built in showScreen, which has a Vibration
			// entry only when vibrationEnabled is set; without it index 1 is Back.
			if (SoundManager.vibrationEnabled) 
			{
				switch(index) 
				{
				case 2:
				case -1:
					showScreen(SCREEN_MAIN, 0);
					break;
				case 0:
					showScreen(SCREEN_SOUND, 0);
					break;
				default:
					showScreen(SCREEN_VIBRATION, 0);
					break;
				} 
			} 
			else 
			{
				switch(index) 
				{
				case 1:
				case -1:
					showScreen(SCREEN_MAIN, 0);
					break;
				default:
					showScreen(SCREEN_SOUND, 0);
					break;
				}
			}
			break;
			
		case SCREEN_SOUND:
			switch (index) 
			{
			case 0:
				SoundManager.playMain(SoundManager.trackMain);
				// playMain returns at once while soundOn is false. When sound was off, only the
				// call after this line starts the track.
				Game.soundOn = true;
				SoundManager.playMain(SoundManager.trackMain);
				break;
				
			case 1:
				SoundManager.stopTrack();
				Game.soundOn = false;
				break;
			case -1:
				showScreen(SCREEN_SETTINGS, 0);
				return;
			}

			// When SaveStore.dirty is set the choice is not saved and the memory-full message is
			// shown instead; otherwise state is saved and Settings reopens.
			if (SaveStore.dirty) 
			{
				showScreen(SCREEN_NO_MEMORY, 0);
				return;
			}
				
			Game.store.saveState();
			showScreen(SCREEN_SETTINGS, 0);
			break;

		case SCREEN_VIBRATION:
			switch (index) 
			{
			case 0:
				Game.vibrationOn = true;
				break;
			case 1:
				Game.vibrationOn = false;
				break;
			case -1:
				showScreen(SCREEN_SETTINGS, 0);
				return;
			}

			Game.store.saveState();
			showScreen(SCREEN_SETTINGS, 0);
			break;
			
		case SCREEN_DIFFICULTY:
			if (index == -1) 
			{
				showScreen(SCREEN_MAIN, 0);
			} 
			else 
			{
				// Index 0 to 4 follows the five difficulty names, Super Easy to Very Hard.
				Game.difficulty = (byte) index;
				showScreen(SCREEN_CONTINUE, 0);
			}
			break;
		case 8:
			break;

		case 9:
			break;

		case 18:
			break;
			
		case SCREEN_CONTINUE:
			if (index == -1) 
			{
				showScreen(SCREEN_DIFFICULTY, 0);
			}
			else 
			{
				// Index 0 to 5 is Mission 1 to Mission 6; it is stored and passed on unchanged.
				Game.missionIndex = (byte)index;
				startMission((byte)index);
			}
			break;
			
		case SCREEN_CUTSCENE:
			break;
			
		case SCREEN_PAUSE:
			// The pause list is disposed before either choice; Back (-1) only disposes it and
			// takes no other action.
			disposeScreens();
			
			switch (index) 
			{
			case 0:
				Game.display.setCurrent(Game.getCanvas());
				Game.getGameCanvas().resumeGame();
				break;
				
			case 1:
				// With a script runner the script is reset, which releases the game state; without one the state is
				// released directly, before returning to the main menu.
				if (Game.script != null) 
				{
					Game.script.reset();
				} 
				else 
				{
					Game.releaseGameState();
				}
				
				//Start bg
				SoundManager.playMain(SoundManager.trackMain);
				// The repeated call resumes the same track as elsewhere; pause is cleared before
				// the main menu is shown.
				SoundManager.playMain(SoundManager.trackMain);
				Game.setPaused(false);
				
				showScreen(SCREEN_MAIN, 0);
				break;
			}
			break;

		case SCREEN_DOWNLOAD_FAIL:
			showScreen(SCREEN_SETTINGS, 0);
			break;

		case SCREEN_ERROR:
			showScreen(SCREEN_MAIN, 0);
			break;

		case SCREEN_HELP:
			showScreen(SCREEN_MAIN, 0);
			break;

		case SCREEN_ABOUT:
			showScreen(SCREEN_MAIN, 0);
			break;

		case SCREEN_CONFIRMATION:
			if (index == -1) 
			{
				showScreen(SCREEN_MAIN, 0);
			} 
			else 
			{
				switch (index) 
				{
				case 0:
					// No returns to the screen that was current when the confirmation opened.
					showScreen(returnScreen, 0);
					break;

				case 1:
					exitApp();
					break;
				}
			}
			break;
			
		case SCREEN_NO_MEMORY:
			showScreen(SCREEN_MAIN, 0);
			break;
		}
	}
	
	/** Dispose all not needed Forms
	 */
	public final void disposeScreens() 
	{
		// Commands are removed before each screen is dropped, and both fields end null, so
		// showScreen sees only the screen it builds next.
		if (infoForm != null) 
		{
			Game.removeCommands(infoForm);
			infoForm = null;
		}

		if (menuList != null) 
		{
			Game.removeCommands(menuList);
			menuList = null;
		}	

		System.gc();
	}	
	
	/** Show the specified screen
	 *
	 * @param id	ID of the screen to show
	 * @param param	Additional argument
	 */
	public final void showScreen(int id, int param) 
	{
		int i = 0;
		String text;
		StringItem item;
		String error = "In order to download a mission pack, enable network access when prompted.";
		
		// After this only the screen built below is non-null; an id with no case builds nothing
		// but still becomes screenId.
		disposeScreens();
		// Any menu shown ends the loading state that startMission sets.
		Game.levelLoading = false;

		switch (id) 
		{
			case SCREEN_MAIN:
				text = "Stargate SG-1(TM)";
				menuList = new List(text, List.IMPLICIT, 
							new String[] {"New Game", "Settings", "Help", "Credits", "Exit"},
							null);
				break;
				
			case SCREEN_SETTINGS:
				String[] settingsLine;
				
				if (SoundManager.vibrationEnabled) 
				{
					settingsLine = new String[] {"Sound", "Vibration", "Back"};
				} 
				else 
				{
					settingsLine = new String[] {"Sound", "Back"};
				}
				
				menuList = new List("Settings Menu: ", List.IMPLICIT, settingsLine, null);
				break;
				
			case SCREEN_SOUND:
				menuList = new List("Sound: ", List.IMPLICIT, 
										new String[] {"On", "Off"},
										null);
				break;
				
			case SCREEN_VIBRATION:
				menuList = new List("Sound: ", List.IMPLICIT, 
												new String[] {"On", "Off"},
												null);
				break;
				
			case SCREEN_DIFFICULTY:
				menuList = new List("Difficulty: ", List.IMPLICIT, 
												new String[] {"Super Easy", "Easy", "Normal", "Hard", "Very Hard"},
												null);
				break;
				
			case SCREEN_CONTINUE:
				{
					text = "Mission ";
					
					String[] contLoadLine = new String[6];		
					// Builds Mission 1 to Mission 6, so list index i picks mission i.
					for (i=0;i<contLoadLine.length;i++)
					{
						contLoadLine[i] = text+(i+1);
					}
					menuList = new List("Choose Mission: ", List.IMPLICIT, 
										contLoadLine, null);
				}
				break;
				
			case SCREEN_CUTSCENE:
				// Shows the main menu and returns before screenId is set, so screenId ends as the
				// main menu id, not 21.
				showScreen(SCREEN_MAIN, 0);
				SoundManager.playMain(SoundManager.trackMain);
				SoundManager.playMain(SoundManager.trackMain);
				return;
				
			case SCREEN_PAUSE:
				menuList = new List("Paused:", List.IMPLICIT, 
										new String[] {"Continue", "End Mission"},
										null);
				break;
				
			case SCREEN_HELP:
				text = "Control Pad - Movement\n\n"+
				"-- Numeric Pad --\n\n"+
				"2(up) - Move Up\n"+
				"8(down) - Move Down\n"+
				"4(left) - Move Left\n"+
				"6(right) - Move Right\n"+
				"5 - Fire\n\n" +
				"Help:\n" +
				"support@bluepeak.example";
				
				// Screens wider than 200 pixels get the letter-key text instead of the numeric pad
				// one.
				if (Game.screenWidth > 200) 
				{
					text = "Select/OK - Fire\n"+
					"Control Pad - Movement\n\n\n"+
					"W(up) - Move Up\n"+
					"X(down) - Move Down\n"+
					"A(left) - Move Left\n"+
					"D(right) - Move Right\n"+
					"S - Fire\n\n"+
					"Skip cutscenes with the fire button\n\n"+
					"Help:\n"+
					"support@bluepeak.example";
				}
				
				item = new StringItem(null, text);
				infoForm = new Form("Help:");
				infoForm.append(item);
				break;
				
			case SCREEN_ABOUT:
				// getAppProperty reads MIDlet-Version from the descriptor or manifest; if it is
				// absent it returns null and the text shows null.
				text = "Stargate SG-1 (TM)\n\n"+
				"Version " + getAppProperty("MIDlet-Version") +
				"\n\nJ2ME Version licensed to Bluepeak Media.\n\n"+
				"www.bluepeak.example\n\nProduced under license from Silverline Pictures.\n"+
				"-------------\n"+
				"Producer:\n"+
				"Peter Lang\n"+
				"\nironleaf.example\n"+
				"\nProject Manager:\n"+
				"Dana Hollis\n"+
				"\nProgrammer:\n"+
				"Tom Becker\n"+
				"\nBREW Programming:\n"+
				"Nick Halden\n"+
				"\nLevel Editor:\n"+
				"Carl Ostrow\n"+
				"\nArtists:\n"+
				"Ray Dunmore\n"+
				"Gil Sanders\n"+
				"Mina Halden\n"+
				"\nQA:\n"+
				"Owen Park\n"+
				"\nPorted by:\n"+
				"Leo Varga";
				
				item = new StringItem(null, text);
				infoForm = new Form("Credits:");
				infoForm.append(item);
				break;
			case SCREEN_CONFIRMATION:
				// Captured before screenId is overwritten at the end of this method, so No can
				// return here.
				returnScreen = Game.screenId;
				menuList = new List("Exit?", List.IMPLICIT, 
										new String[] {"No", "Yes"}, 
										null);
				break;
			case SCREEN_ERROR:
				item = new StringItem(null, Game.errorMessage);
				infoForm = new Form("Error");
				infoForm.append(item);
				break;
			case SCREEN_NO_MEMORY:
				item = new StringItem(null, "Memory is Full\n"+
									"Cannot Save\n"+
									"Information\n");
				infoForm = new Form("Message:");
				infoForm.append(item);
				break;
			case SCREEN_DOWNLOAD_FAIL:
				text="Required resources failed to download.\n"+
					error+"\n"+
					"Please exit the game and restart.";
				item = new StringItem(null, text);
				infoForm = new Form("Download Error");
				infoForm.append(item);
				break;
		}
	
		// Only one of the two can be set here; the one built becomes current and gets the commands
		// for this id.
		if (infoForm != null) 
		{
			Game.display.setCurrent(infoForm);
			Game.setupCommands(id, infoForm, this);
		}
		if (menuList != null) 
		{
			Game.display.setCurrent(menuList);
			Game.setupCommands(id, menuList, this);
		}
		
		// Set last, so commands arriving afterwards are routed by the new id.
		Game.screenId = (byte)id;
	}	
	
	/** Load the specified mission data
	 *
	 * @param mission	Mission ID
	 */
	public final void startMission(byte mission) 
	{
		disposeScreens();
		
		// Any open canvas is closed first, so only the new GameCanvas stays alive.
		if (Game.getCanvas() != null) 
		{
			Game.closeCanvas();
			System.gc();
		}
		Game.setGameCanvas(new GameCanvas());

		//start game
		GameCanvas gameCanvas = Game.getGameCanvas();
		// levelLoading is raised before the canvas is shown, so a resume in startApp during
		// loading only shows the canvas again; playLevel loads the data, then resumeGame starts
		// the loop.
		Game.levelLoading = true;
		Game.display.setCurrent(gameCanvas);
		
		//Load level data
		gameCanvas.playLevel(mission);
		//Start level game loop
		gameCanvas.resumeGame();
	}
}
