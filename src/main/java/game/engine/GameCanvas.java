/*
 * Runs the play screen on a canvas whose state is shared through static fields of Game. The
 * constructor builds the draw queue, script runner, spawn manager, player and entity manager, and
 * releaseScreen drops them again. resumeGame starts a repeating task that advances frame time and
 * calls repaint; pauseGame and cancelRepaint stop it. Each paint either shows a loading frame,
 * advances and draws a play frame, animates and then shows the results, or passes the frame to the
 * banner. Key events become player key codes, and popup and status texts are shown until a stored
 * game time.
 */
package game.engine;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frames are driven by a Timer that repaints every 50 ms. paint dispatches on Game.screenId: 0 is
 * play, 9 is results, and 8 hands drawing to Game.banner.
 */
final class GameCanvas extends Canvas implements CommandListener
{
    /**
     * Text drawn near the player while popupUntil is ahead of game time; an expiry of 0 means
     * nothing is shown.
     */
    String popupText = null;
    String statusText = null;
    long popupUntil = 0L;
    long statusUntil = 0L;
    TimerTask repaintTask = null;
    Timer repaintTimer = null;
    /**
     * Screen id saved by setMode and pauseGame; resumeGame restores it only when it is 0, 8 or 9.
     */
    byte previousMode = 0;
    /**
     * While set, paint draws only the loading frame and skips every update.
     */
    boolean loading = false;
    Timer hideTimer = null;
    /**
     * Set by each loading frame so that the first normal frame afterwards releases all five player
     * keys, dropping any key left held across the load.
     */
    public boolean commandsDirty = false;

    /**
     * Reads the canvas size once and centres viewX/viewY on it; a 176 by 208 screen gives 88 and
     * 104. Everything that paint and the key handlers use on the play screen is created here, and
     * the player and entity images load at once.
     */
    public GameCanvas()
    {
        Game.screenWidth = (short) getWidth();
        Game.screenHeight = (short) getHeight();
        Game.viewX = (short) (Game.screenWidth / 2);
        Game.viewY = (short) (Game.screenHeight / 2);
        Game.drawQueue = new DrawQueue();
        Game.script = new ScriptRunner();
        Game.units = new SpawnManager();
        Game.player = new Player2();
        Game.player.loadSprite();
        Game.entities = new EntityManager();
        Game.entities.loadImages();
    }

    /**
     * Drops the shared game objects and asks for a collection. paint on the play screen and the
     * key handlers use these objects, so after this call the canvas needs a new constructor run
     * before it can draw play frames again.
     */
    public final void releaseScreen()
    {
        Game.drawQueue = null;
        Game.script = null;
        Game.units = null;
        Game.player = null;
        Game.entities = null;
        System.gc();
    }

    /**
     * Called when the system hides the canvas. The paused check stops a second hide from pausing
     * again and re-showing screen 22.
     */
    public final void hideNotify()
    {
        if (!Game.paused && ((Game.screenId == 0) || (Game.screenId == 8)))
        {
            pauseGame();
            Game.midlet.showScreen(22, 0);
        }
    }

    /**
     * Releases the five player key codes first, so no movement or fire stays held while paused.
     * The rest runs only while the timer exists, so a second call only releases keys and leaves
     * previousMode unchanged.
     */
    public final void pauseGame()
    {
        if (Game.screenId == 0)
        {
            Game.player.onKeyReleased(1);
            Game.player.onKeyReleased(2);
            Game.player.onKeyReleased(5);
            Game.player.onKeyReleased(8);
            Game.player.onKeyReleased(6);
        }
        if (this.repaintTimer != null)
        {
            this.repaintTimer.cancel();
            this.repaintTimer = null;
            this.repaintTask = null;
            Game.setPaused(true);
            this.previousMode = Game.screenId;
            Game.removeCommands(this);
            Game.paused = true;
        }
    }

    /**
     * A fresh TimerTask and Timer are built on each resume, because a cancelled java.util.Timer
     * cannot schedule again. The zero delay paints a frame at once, then one every 50 ms. Keys are
     * released again so presses made while paused have no effect.
     */
    public final void resumeGame()
    {
        if ((this.previousMode == 0) || (this.previousMode == 8) || (this.previousMode == 9))
        {
            Game.screenId = this.previousMode;
        }
        Game.setPaused(false);
        Game.removeCommands(this);
        Game.setupCommands(Game.screenId, this, this);
        // Each tick takes a new frame time before asking for a repaint, so paint reads the time of
        // the current frame.
        this.repaintTask = new TimerTask()
        {
            public final void run()
            {
                Game.updateFrameTime();
                GameCanvas.this.repaint();
            }
        };
        this.repaintTimer = new Timer();
        this.repaintTimer.schedule(this.repaintTask, 0L, 50L);
        Game.appPaused = false;
        Game.paused = false;
        if (Game.screenId == 0)
        {
            Game.player.onKeyReleased(1);
            Game.player.onKeyReleased(2);
            Game.player.onKeyReleased(5);
            Game.player.onKeyReleased(8);
            Game.player.onKeyReleased(6);
        }
    }

    /**
     * Saves the current screen before switching, so a later pause and resume can return to it.
     */
    public final void setMode(byte mode)
    {
        this.previousMode = Game.screenId;
        Game.screenId = mode;
    }

    /**
     * Zeroing both expiry times hides any popup or status left from the previous level. If the
     * spawn manager cannot set up the level, the timer stops, the screen id is left as it was and
     * false is returned.
     */
    public final boolean startGame()
    {
        Game.resumeScript = false;
        this.popupUntil = 0L;
        this.statusUntil = 0L;
        Game.player.respawn();
        Game.player.moveTo(Game.level.startX, Game.level.startY);
        if (!Game.units.initLevel())
        {
            stopTimer();
            return false;
        }
        Game.removeCommands(this);
        setMode((byte) 0);
        // Commands are removed before the play-screen set is added, so the two sets never appear
        // together.
        Game.setupCommands(0, this, this);
        return true;
    }

    /**
     * Unlike cancelRepaint this does not check for null, so it expects the timer to be running.
     */
    public final void stopTimer()
    {
        this.repaintTimer.cancel();
        this.repaintTimer = null;
        this.repaintTask = null;
    }

    public final void cancelRepaint()
    {
        if (this.repaintTimer != null)
        {
            this.repaintTimer.cancel();
            this.repaintTimer = null;
            this.repaintTask = null;
        }
    }

    /**
     * Pause works on any screen, while select and back act only on the results screen. Both
     * release the game state and stop repainting before switching to screen 20 or 21.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == Game.pauseCommand)
        {
            pauseGame();
            Game.midlet.showScreen(22, 0);
        }
        if ((command == Game.selectCommand) && (Game.screenId == 9))
        {
            Game.releaseGameState();
            cancelRepaint();
            Game.midlet.showScreen(20, 0);
            SoundManager.playMain(SoundManager.trackMain);
            SoundManager.playMain(SoundManager.trackMain);
        }
        if ((command == Game.backCommand) && (Game.screenId == 9))
        {
            Game.releaseGameState();
            cancelRepaint();
            Game.midlet.showScreen(21, 0);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Input is ignored while the script runs or while levelLoading is set, which happens during
        // the loading frame.
        if (((Game.screenId == 0) || (Game.screenId == 9)) && ((Game.script != null) && !Game.script.running))
        {
            if (!Game.levelLoading)
            {
                // Game actions map to player codes with the same numbers, which match the MIDP
                // constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. A handled action returns, so
                // the raw key check runs only for keys the device reports as no game action.
                switch (getGameAction(keyCode))
                {
                    case 1:
                        Game.player.onKeyPressed(1);
                        return;
                    case 2:
                        Game.player.onKeyPressed(2);
                        return;
                    case 3:
                    case 4:
                    case 7:
                    default:
                        // not a handled game action: check raw key codes below
                        break;
                    case 5:
                        Game.player.onKeyPressed(5);
                        return;
                    case 6:
                        Game.player.onKeyPressed(6);
                        return;
                    case 8:
                        Game.player.onKeyPressed(8);
                        return;
                }
                // Raw codes are digit characters: '2' (50) is up, '4' (52) left, '6' (54) right,
                // '8' (56) down and '5' (53) fire, which covers phones that report no game action
                // for the keypad.
                switch (keyCode)
                {
                    case 50:
                        Game.player.onKeyPressed(1);
                        return;
                    case 51:
                    case 55:
                    default:
                        return;
                    case 52:
                        Game.player.onKeyPressed(2);
                        return;
                    case 53:
                        Game.player.onKeyPressed(8);
                        return;
                    case 54:
                        Game.player.onKeyPressed(5);
                        return;
                    case 56:
                        Game.player.onKeyPressed(6);
                        return;
                }
            }
        }
        else if (Game.screenId == 8)
        {
            Game.banner.onTimeout(keyCode);
        }
    }

    /**
     * Only the play screen handles releases, and releases are not blocked while the script runs or
     * a level loads. The first switch breaks instead of returning, so the digit switch runs too; a
     * '2' that the device also reports as UP releases code 1 twice.
     */
    protected final void keyReleased(int keyCode)
    {
        if (Game.screenId == 0)
        {
            switch (getGameAction(keyCode))
            {
                case 1:
                    Game.player.onKeyReleased(1);
                    break;
                case 2:
                    Game.player.onKeyReleased(2);
                    break;
                case 3:
                case 4:
                case 7:
                default:
                    // raw key codes are checked below as well
                    break;
                case 5:
                    Game.player.onKeyReleased(5);
                    break;
                case 6:
                    Game.player.onKeyReleased(6);
                    break;
                case 8:
                    Game.player.onKeyReleased(8);
                    break;
            }
            switch (keyCode)
            {
                case 50:
                    Game.player.onKeyReleased(1);
                    return;
                case 51:
                case 55:
                default:
                    return;
                case 52:
                    Game.player.onKeyReleased(2);
                    return;
                case 53:
                    Game.player.onKeyReleased(8);
                    return;
                case 54:
                    Game.player.onKeyReleased(5);
                    return;
                case 56:
                    Game.player.onKeyReleased(6);
                    return;
            }
        }
    }

    public final void paint(Graphics graphics)
    {
        // Each frame begins by filling the whole screen with black, so no earlier frame shows
        // through.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setFont(Font.getFont(0, 0, 8));
        // The loading branch returns before any object is updated, so the script and entities stay
        // frozen while a level loads.
        if (this.loading)
        {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            graphics.setColor(255, 0, 0);
            // Anchor 17 is HCENTER|TOP, so the text is centred horizontally on viewX.
            graphics.drawString("Loading...", Game.viewX, Game.viewY, 17);
            this.commandsDirty = true;
            // keyPressed checks levelLoading, so presses are ignored until the next normal frame
            // clears it.
            Game.levelLoading = true;
            return;
        }
        if (this.commandsDirty)
        {
            Game.player.onKeyReleased(1);
            Game.player.onKeyReleased(2);
            Game.player.onKeyReleased(5);
            Game.player.onKeyReleased(8);
            Game.player.onKeyReleased(6);
            this.commandsDirty = false;
        }
        Game.levelLoading = false;
        if (Game.screenId == 0)
        {
            // Nothing is updated while the script runs, so script commands never mix with a frame
            // update.
            if (!Game.script.running)
            {
                // The queue is cleared before the updates fill it again; it is then drawn over the
                // level, and the HUD is drawn over both.
                Game.drawQueue.clear();
                Game.script.tick();
                // The overlay is drawn even when no level is loaded, so popup and status texts can
                // still show.
                if (Game.level != null)
                {
                    Game.units.update();
                    Game.entities.update();
                    Game.player.update();
                    Game.level.render(graphics);
                    Game.drawQueue.draw(graphics);
                    Game.player.drawHud(graphics);
                }
                drawOverlay(graphics);
                // tickGate sets resumeScript when an alert expires, which resumes the script here.
                // A failed line releases the game and dispatches 2.
                if (Game.resumeScript)
                {
                    Game.resumeScript = false;
                    if (!Game.script.runLines())
                    {
                        // State is released and repainting stops before switching screens, so no
                        // later frame touches the released objects.
                        Game.releaseGameState();
                        cancelRepaint();
                        Game.midlet.showScreen(2, 0);
                        return;
                    }
                }
            }
        }
        else if (Game.screenId == 9)
        {
            if (!Game.script.running)
            {
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                // While resultsAt is still ahead, the player keeps animating; the results appear
                // afterwards.
                if (Game.player.resultsAt < Game.getGameTime())
                {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.setColor(255, 255, 255);
                    if (Game.player.health > 0)
                    {
                        // Anchor 65 is HCENTER|BASELINE and 17 is HCENTER|TOP. For example,
                        // missionPack 1 and missionIndex 0 give Mission 3.
                        graphics.drawString(
                                new StringBuffer().append("Mission ").append(
                                        (Game.store.missionPack * 2) + (Game.missionIndex + 1))
                                        .toString(),
                                Game.viewX, 40, 65);
                        // Pose 1 shows the mission as failed and any other pose as completed.
                        String status;
                        if (Game.player.pose == 1)
                        {
                            status = "Failed!!!";
                        }
                        else
                        {
                            status = "COMPLETED";
                        }
                        graphics.drawString(status, Game.viewX, 58, 65);
                    }
                    else
                    {
                        // Clamps the player to y 170 before drawing.
                        if (Game.player.posY > 170)
                        {
                            Game.player.moveTo(Game.player.posX, (short) 170);
                        }
                        Game.player.draw(graphics);
                        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        graphics.drawString("GAME OVER", Game.viewX, 30, 65);
                    }
                    // The score sits 20 px above the bottom edge; on a 208-high screen its top is
                    // at y 188.
                    graphics.drawString(new StringBuffer().append("SCORE: ").append(Game.player.score).toString(),
                            Game.viewX, Game.screenHeight - 20, 17);
                    return;
                }
                // Before resultsAt, each frame still updates and draws the player on a black
                // screen, with no level behind it.
                Game.player.update();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                Game.player.draw(graphics);
                return;
            }
        }
        else if ((Game.screenId == 8) && !Game.script.running)
        {
            // The banner's update can change the screen id, so the id is checked again before
            // rendering.
            Game.banner.update();
            if (Game.screenId == 8)
            {
                Game.banner.render(graphics);
            }
        }
    }

    /**
     * serviceRepaints makes the loading frame paint now rather than after the caller's blocking
     * work. The 50 ms sleep gives it time to appear, and an interrupt only ends the wait early.
     * The parameter is not read.
     */
    public final void showLoading(int unused)
    {
        this.loading = true;
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(50L);
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    public final void hideLoading()
    {
        if (this.hideTimer != null)
        {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
        // Clearing the flag lets the next paint run a normal frame; commandsDirty, set during
        // loading, then releases the keys.
        this.loading = false;
        SoundManager.stopTrack();
    }

    public final void drawOverlay(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(255, 255, 255);
        // Popup and status expire on their own; once a time has passed it is reset to 0, the same
        // value startGame uses for "none".
        if (this.popupUntil > Game.getGameTime())
        {
            // The popup sits 20 px left of and 50 px above the player. It is then clamped so it fits
            // across the screen: on a 176-wide screen, a 60 px string at x 150 moves to 116.
            short anchorX = (short) (Game.player.posX - 20);
            short anchorY = (short) (Game.player.posY - 50);
            int stringWidth = graphics.getFont().stringWidth(this.popupText);
            Point point;
            // The left clamp runs first and the right clamp second, so a string wider than the
            // screen ends up at a negative x; 200 px on a 176-wide screen gives -24.
            if ((point = Game.level.toScreenPoint(anchorX, anchorY)).x < 0)
            {
                point.x = 0;
            }
            if (point.x + stringWidth > Game.screenWidth)
            {
                point.x = (short) (Game.screenWidth - stringWidth);
            }
            // Anchor 0 is treated as TOP|LEFT, so the point is the text's top-left corner.
            graphics.drawString(this.popupText, point.x, point.y, 0);
        }
        else
        {
            this.popupUntil = 0L;
        }
        if (this.statusUntil > Game.getGameTime())
        {
            // The status line has a fixed place, at x 1 and y 18 from the top-left.
            graphics.drawString(this.statusText, 1, 18, 0);
            return;
        }
        this.statusUntil = 0L;
    }

    /**
     * Fresh frame time is taken before the script starts, so the times it sets are based on now.
     * The loading frame is hidden whether or not the script starts, and the script's result is
     * returned.
     */
    public final boolean playLevel(byte levelId)
    {
        showLoading(0);
        Game.updateFrameTime();
        Game.player.reset();
        boolean started = Game.script.startLevel(levelId);
        hideLoading();
        return started;
    }

    /**
     * A duration of 0 means the default of 2000 ms. At game time 10000, duration 0 shows the text
     * until 12000 and duration 500 until 10500. A new call replaces the text and the expiry.
     */
    public final void showPopup(String text, int duration)
    {
        this.popupText = text;
        if (duration == 0)
        {
            this.popupUntil = Game.getGameTime() + 2000L;
            return;
        }
        this.popupUntil = Game.getGameTime() + duration;
    }

    /**
     * Uses the same duration rules as showPopup, for the fixed status line.
     */
    public final void showStatus(String text, int duration)
    {
        this.statusText = text;
        if (duration == 0)
        {
            this.statusUntil = Game.getGameTime() + 2000L;
            return;
        }
        this.statusUntil = Game.getGameTime() + duration;
    }
}
