package game.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shared static state: the MIDlet and its display, the parts of a running mission, the screen
 * size, the game clock, the settings and the commands of each screen id.
 */
final class Game
{
    static Stargate midlet;
    static Display display;
    static Random random;
    static SaveStore store;
    static ScriptRunner script;
    static SpawnManager units;
    static Player2 player;
    static EntityManager entities;
    static DrawQueue drawQueue;
    static Banner banner;
    static Level level;

    static short screenWidth;
    static short screenHeight;
    static short viewX;
    static short viewY;
    static byte screenId;
    static byte difficulty;
    static byte missionIndex;
    /**
     * Milliseconds between the last two updateFrameTime calls.
     */
    static long frameTime;
    /**
     * The line the splash prints at its bottom; never null.
     */
    static String errorMessage = "";

    static boolean paused;
    static boolean appPaused;
    static boolean levelLoading;
    static boolean resumeScript;
    /**
     * Sound on. Saved as record 2; a new save store takes this default.
     */
    static boolean soundOn = true;
    /**
     * Saved as record 1.
     */
    static boolean vibrationOn;
    static boolean musicOn;

    static final Command pauseCommand = new Command("Pause", Command.STOP, 1);
    static final Command selectCommand = new Command("Select", Command.OK, 1);
    static final Command backCommand = new Command("Back", Command.BACK, 2);
    static final Command okCommand = new Command("OK", Command.OK, 1);
    static final Command exitCommand = new Command("Exit", Command.EXIT, 2);

    private static long gameTime = 0L;
    private static long lastFrame = System.currentTimeMillis();
    private static SplashScreen menuCanvas = null;
    private static GameCanvas gameCanvas = null;

    /**
     * The game clock in ms. It only moves in updateFrameTime, and not while paused.
     */
    static long getGameTime()
    {
        return gameTime;
    }

    static void updateFrameTime()
    {
        long now = System.currentTimeMillis();
        frameTime = now - lastFrame;
        lastFrame = now;
        if (!paused)
        {
            gameTime += frameTime;
        }
    }

    /**
     * The next frame is measured from now, so time spent loading does not count as one long frame.
     */
    static void resetTimer()
    {
        lastFrame = System.currentTimeMillis();
    }

    /**
     * The time spent paused does not reach the clock.
     */
    static void setPaused(boolean value)
    {
        paused = value;
        resetTimer();
    }

    static int randomInt(int n)
    {
        return random.nextInt(n);
    }

    /**
     * Play and cut-scene get Pause, the results Select and Back, the main menu Exit, the pause
     * menu only its entries, the error screen OK and Back, every other menu or form Back.
     */
    static void setupCommands(int id, Displayable displayable, CommandListener listener)
    {
        switch (id)
        {
            case 0:
            case 8:
                displayable.addCommand(pauseCommand);
                break;
            case 9:
                displayable.addCommand(selectCommand);
                displayable.addCommand(backCommand);
                break;
            case 2:
                displayable.addCommand(exitCommand);
                break;
            case 22:
                break;
            case 24:
                displayable.addCommand(okCommand);
                displayable.addCommand(backCommand);
                break;
            default:
                displayable.addCommand(backCommand);
                break;
        }
        displayable.setCommandListener(listener);
    }

    static void removeCommands(Displayable displayable)
    {
        displayable.removeCommand(pauseCommand);
        displayable.removeCommand(selectCommand);
        displayable.removeCommand(backCommand);
        displayable.removeCommand(okCommand);
        displayable.removeCommand(exitCommand);
        displayable.setCommandListener(null);
    }

    static Canvas getCanvas()
    {
        if (menuCanvas != null)
        {
            return menuCanvas;
        }
        return gameCanvas;
    }

    static SplashScreen getMenuCanvas()
    {
        return menuCanvas;
    }

    static void setMenuCanvas(SplashScreen canvas)
    {
        menuCanvas = canvas;
    }

    static GameCanvas getGameCanvas()
    {
        return gameCanvas;
    }

    static void setGameCanvas(GameCanvas canvas)
    {
        gameCanvas = canvas;
    }

    static void closeCanvas()
    {
        if (menuCanvas != null)
        {
            menuCanvas.stopTimer();
            menuCanvas = null;
        }
        if (gameCanvas != null)
        {
            gameCanvas.cancelRepaint();
            gameCanvas.releaseScreen();
            gameCanvas = null;
        }
    }

    /**
     * The game canvas is set and not hidden behind the pause menu.
     */
    static boolean isGameCanvasVisible()
    {
        return gameCanvas != null && !paused;
    }

    static void repaintCanvas()
    {
        if (getCanvas() != null)
        {
            getCanvas().repaint();
        }
    }

    /**
     * Drops what a level leaves behind. The script runner and the player stay for the results screen.
     */
    static void releaseGameState()
    {
        if (level != null)
        {
            level.unload();
            level = null;
        }
        banner = null;
        if (entities != null)
        {
            entities.clear();
        }
        System.gc();
    }

    static void showError(String message)
    {
        errorMessage = (message != null) ? message : "";
        midlet.showScreen(24, 0);
    }
}
