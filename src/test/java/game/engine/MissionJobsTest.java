/*
 * Drives missions in the emulator from the main menu, and each test method runs inside the
 * MIDlet's class loader through run. The tests check that difficulty scales the spawn values,
 * check movement, camera and shooting, and follow the first mission's script through its wave,
 * cut-scene, gate and object. Other tests cover the results and game-over screens, pause and
 * suspend, and the error screen for a missing level. The test pack is selected by setting
 * Game.store.missionPack to 2 before choosing New Game.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Jobs 6 to 13, each driven in the emulator from the main menu. The test pack (record 3 set to 2)
 * holds two test missions: one that ends at its start, one whose level is missing.
 */
public class MissionJobsTest extends Emulator
{
    @Test
    public void newGameStartsTheMissionScaledByDifficulty() throws Throwable
    {
        run(getClass(), "newGame");
    }

    static void newGame()
    {
        // startMission(4, 5) has to leave difficulty 4 and level 5 loaded, with Pause as the only
        // command.
        Probe.startMission(4, 5);
        assertEquals(5, Game.level.levelId);
        assertEquals(4, Game.difficulty);
        assertEquals("Pause", Probe.commands());
        // "mc|3" at Very Hard: three times the wave, three more units at once, a quarter of the gap
        assertEquals(Byte.valueOf((byte) 9), Probe.get(Game.units, "maxSpawn"));
        // Worked back from the numbers: the unscaled values are a wave of 3, 4 units at once and a
        // gap of 2100.
        assertEquals(Byte.valueOf((byte) 7), Probe.get(Game.units, "maxUnits"));
        assertEquals(Short.valueOf((short) 525), Probe.get(Game.units, "spawnGap"));
    }

    @Test
    public void playMovesTheCameraAndShotsKillUnitsForPoints() throws Throwable
    {
        run(getClass(), "play");
    }

    static void play()
    {
        Probe.startMission(0, 0);
        short startX = Game.player.posX;
        Probe.hold(Probe.RIGHT, 1500L);
        // Holding right for 1.5 s has to move the player more than 40 px.
        assertTrue(Game.player.posX > startX + 40);
        // followCamera sets cameraX to posX - viewX while that lies inside the level, so
        // toScreenX(posX) comes to viewX.
        assertEquals(Game.viewX, Game.level.toScreenX(Game.player.posX));
        Probe.run(new Runnable()
        {
            public void run()
            {
                // A type-2 unit placed 60 px to the player's left.
                Game.units.spawnUnit((byte) 0, (byte) 2, (short) (Game.player.posX - 60), Game.player.posY, null);
            }
        });
        Probe.key(Probe.FIRE);
        // The first FIRE turns the player left (direction 0, as in moveShot) and uses one round.
        assertEquals(0, Game.player.direction);
        assertEquals(99, Game.player.ammo);
        Probe.key(Probe.FIRE);
        // The second shot travels left, and the kill has to bring the score to 1000 within 3 s.
        Probe.await("the unit's death", 3000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.player.score == 1000;
            }
        });
    }

    @Test
    public void theFirstMissionsScriptRunsThroughWaveCutSceneGateAndObject() throws Throwable
    {
        run(getClass(), "missionScript");
    }

    static void missionScript()
    {
        Probe.startMission(0, 0);
        final GameCanvas canvas = Game.getGameCanvas();
        Probe.await("the status line", 2000L, new Probe.Check()
        {
            public boolean met()
            {
                return "Reach the gate past the bridge".equals(canvas.statusText);
            }
        });
        // A scenery record (kind 16) is in the pool from the start.
        assertNotNull(Probe.record(16, 0));
        // Right stays held until maxSpawn becomes 3, which marks that the wave at x 250 has begun.
        Probe.press(Probe.RIGHT);
        Probe.await("the popup and the wave at x 250", 10000L, new Probe.Check()
        {
            public boolean met()
            {
                return Byte.valueOf((byte) 3).equals(Probe.get(Game.units, "maxSpawn"));
            }
        });
        Probe.release(Probe.RIGHT);
        assertTrue(Game.player.posX >= 250);
        assertEquals("Snakes ahead!", canvas.popupText);
        assertEquals(0, Game.script.gateState);
        // At this point the gate is still in state 0, and no threshold record (kind 15) exists
        // yet.
        assertNull(Probe.record(15, 0));
        Probe.await("the cut-scene once the wave is down", 40000L, new Probe.Check()
        {
            public boolean met()
            {
                // Units are killed on every poll, so the wave ends and the cut-scene (screen 8)
                // follows.
                Probe.killUnits();
                return Game.screenId == 8;
            }
        });
        // The cut-scene sets the gate to state 1, creates the threshold record and puts the banner
        // in state 1.
        assertEquals(1, Game.script.gateState);
        assertNotNull(Probe.record(15, 0));
        assertEquals(Byte.valueOf((byte) 1), Probe.get(Game.banner, "state"));
        // "ik": keys are ignored for the first 700 ms
        Probe.sleep(1000L);
        Probe.key(Probe.FIRE);
        // One FIRE after the ignored period returns to play (screen 0).
        assertEquals(0, Game.screenId);
        final Cell2 front = Game.entities.entities[Game.script.gateFront];
        // frame 4 shows nothing: the unlit gate's, until the first tick after the cut-scene
        final boolean[] seen = new boolean[5];
        Probe.await("the lit gate's frames", 3000L, new Probe.Check()
        {
            public boolean met()
            {
                // seen is indexed by the frame of the gate's front record, and the wait ends once
                // frames 0, 1 and 2 have all shown.
                seen[front.frame] = true;
                return seen[0] && seen[1] && seen[2];
            }
        });
        // Walking right from (930, 118) reaches the threshold, whose pickup calls holdPlayer, and
        // the next level (id 1) loads.
        Probe.moveTo(930, 118);
        Probe.press(Probe.RIGHT);
        Probe.await("the next level", 10000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.level != null && Game.level.levelId == 1 && !Game.script.running;
            }
        });
        assertEquals(0, Game.player.state);
        // The player is back in state 0 at x 60.
        assertEquals(60, Game.player.posX);
        Cell2 object = Probe.record(1, 1);
        // This is the second kind-1 record. Standing 10 px from it is inside REACH (16), so update
        // picks it up, and the script goes on to the results screen (9).
        Probe.moveTo(object.x - 10, object.y);
        Probe.awaitScreen(9);
    }

    @Test
    public void theResultsOfACompletedMissionLeadOn() throws Throwable
    {
        run(getClass(), "complete");
    }

    static void complete()
    {
        Probe.toMainMenu();
        // Mission 0 of the test pack ends at its start, so the results come without any play.
        Game.store.missionPack = 2;
        Probe.select(0);
        Probe.select(0);
        Probe.select(0);
        Probe.awaitScreen(9);
        // Screen 9 gets Select and Back from setupCommands.
        assertEquals("Select Back", Probe.commands());
        assertTrue(Game.player.health > 0);
        assertEquals(0, Game.player.pose);
        assertEquals(SoundManager.trackTheme, SoundManager.currentTrack);
        // Back leads to the main menu, and Select after a second run leads to screen 20. From
        // there entry 0 leads back to the results, where FIRE also leads to screen 20.
        Probe.command("Back");
        Probe.awaitScreen(2);
        Probe.select(0);
        Probe.select(0);
        Probe.select(0);
        Probe.awaitScreen(9);
        Probe.command("Select");
        Probe.awaitScreen(20);
        Probe.select(0);
        Probe.awaitScreen(9);
        Probe.key(Probe.FIRE);
        Probe.awaitScreen(20);
    }

    @Test
    public void gameOverWaitsBeforeAKeyLeadsToChooseMission() throws Throwable
    {
        run(getClass(), "gameOver");
    }

    static void gameOver()
    {
        Probe.startMission(0, 0);
        Probe.run(new Runnable()
        {
            public void run()
            {
                // Health falls from 50 to 0, which has to show screen 9 at once.
                Game.player.addHealth(-50);
            }
        });
        assertEquals(9, Game.screenId);
        assertEquals(0, Game.player.health);
        Probe.key(Probe.FIRE);
        // A key this soon is ignored, while one after 3 s leads to screen 20.
        assertEquals(9, Game.screenId);
        Probe.sleep(3000L);
        Probe.key(Probe.FIRE);
        Probe.awaitScreen(20);
    }

    @Test
    public void pauseHoldsTheClockAndEndMissionStartsTheNextClean() throws Throwable
    {
        run(getClass(), "pause");
    }

    static void pause()
    {
        Probe.startMission(0, 0);
        Probe.command("Pause");
        assertEquals("Continue|End Mission|", Probe.text());
        long held = Game.getGameTime();
        Probe.sleep(300L);
        // updateFrameTime adds nothing to gameTime while paused, so 300 ms of waiting leaves the
        // clock unchanged.
        assertEquals(held, Game.getGameTime());
        Probe.select(0);
        assertEquals(0, Game.screenId);
        Probe.sleep(300L);
        // Continue unpauses, and the clock moves again.
        assertTrue(Game.getGameTime() > held);
        Probe.hold(Probe.RIGHT, 500L);
        Probe.command("Pause");
        Probe.select(1);
        assertEquals(2, Game.screenId);
        // End Mission returns to the main menu, and releaseGameState has dropped the level.
        assertNull(Game.level);
        Probe.select(0);
        Probe.select(0);
        Probe.select(0);
        Probe.await("a new mission", 15000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.screenId == 0 && Game.level != null && !Game.script.running;
            }
        });
        // The new mission starts at the level's start point with full health of 50, with nothing
        // kept from the ended one.
        assertEquals(Game.level.startX, Game.player.posX);
        assertEquals(50, Game.player.health);
    }

    @Test
    public void aSuspendedMissionComesBackPaused() throws Throwable
    {
        run(getClass(), "suspend");
    }

    static void suspend()
    {
        Probe.toMainMenu();
        assertEquals(0, SoundManager.currentTrack);
        suspendAndResume();
        // Suspending on the main menu leaves no track playing.
        assertEquals(-1, SoundManager.currentTrack);
        assertEquals(2, Game.screenId);
        Probe.chooseMission(0, 0);
        suspendAndResume();
        // A mission that is suspended comes back on the pause menu (22), paused, with its repaint
        // timer stopped.
        assertEquals(22, Game.screenId);
        assertTrue(Probe.current() instanceof List);
        assertTrue(Game.paused);
        assertNull(Game.getGameCanvas().repaintTimer);
        Probe.select(0);
        // Continue unpauses and creates the repaint timer again.
        assertFalse(Game.paused);
        assertNotNull(Game.getGameCanvas().repaintTimer);
    }

    /**
     * What the emulator does when it pauses the MIDlet and starts it again.
     */
    private static void suspendAndResume()
    {
        // pauseApp and then startApp, each passed through Probe.run.
        Probe.run(new Runnable()
        {
            public void run()
            {
                Game.midlet.pauseApp();
            }
        });
        Probe.run(new Runnable()
        {
            public void run()
            {
                Game.midlet.startApp();
            }
        });
    }

    @Test
    public void aMissingLevelShowsTheErrorThenMain() throws Throwable
    {
        run(getClass(), "loadError");
    }

    static void loadError()
    {
        Probe.toMainMenu();
        Game.store.missionPack = 2;
        Probe.select(0);
        Probe.select(0);
        // Mission 1 of the test pack names level 9, and Level.load throws for it with the path in
        // the message.
        Probe.select(1);
        Probe.awaitScreen(24);
        assertEquals("Level data not found: /level9.txt", Probe.text());
        // Screen 24 gets OK and Back, and OK leads back to the main menu.
        assertEquals("OK Back", Probe.commands());
        Probe.command("OK");
        Probe.awaitScreen(2);
    }
}
