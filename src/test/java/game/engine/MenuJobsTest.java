/*
 * Drives the main menu's screens in the emulator. Each @Test method passes the name of a static
 * method to run, which executes it through the MIDlet's own class loader, so the Game,
 * SplashScreen and SoundManager fields it reads belong to the running game. The sound test stops
 * the MIDlet and starts it again twice with file-backed record stores, so a setting chosen in one
 * run has to come back from storage in the next.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 1 to 5: launch, help, credits, the sound setting and exit, each driven in the emulator.
 */
public class MenuJobsTest extends Emulator
{
    @Test
    public void launchShowsTheSplashStagesThenTheMainMenuWithMusic() throws Throwable
    {
        run(getClass(), "splashToMainMenu");
    }

    static void splashToMainMenu() throws Exception
    {
        // The first splash the test sees is at stage 2, within 15 s of launch.
        Probe.await("the first splash stage", 15000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.display.getCurrent() instanceof SplashScreen;
            }
        });
        final SplashScreen splash = (SplashScreen) Probe.current();
        assertEquals(2, splash.stage);
        // Stage 3 has to come within 4.5 s with no key pressed, and one FIRE then moves the splash
        // to stage 4.
        Probe.await("the second stage by itself", 4500L, new Probe.Check()
        {
            public boolean met()
            {
                return splash.stage == 3;
            }
        });
        Probe.key(Probe.FIRE);
        assertEquals(4, splash.stage);
        Probe.toMainMenu();
        // Probe.text gives the entries each followed by a bar, and the main menu's only command is
        // Exit.
        assertEquals("New Game|Settings|Help|Credits|Exit|", Probe.text());
        assertEquals("Exit", Probe.commands());
        // Track 0 is both selected and started on the main menu.
        assertEquals(0, SoundManager.currentTrack);
        assertEquals(Player.STARTED, SoundManager.mainPlayers[0].getState());
        // the record-store check keeps the data when the key list's last line has no line break
        RecordStore data = RecordStore.openRecordStore("sgdata", true);
        data.addRecord("a\nb".getBytes(), 0, 3);
        data.addRecord(new byte[1], 0, 1);
        data.addRecord(new byte[1], 0, 1);
        // loadGame(false) has to succeed on these three records, and the store still has to hold
        // exactly three records afterwards.
        assertTrue(Game.store.loadGame(false));
        assertEquals(3, Game.store.countRecords(RecordStore.openRecordStore("sgdata", true)));
    }

    @Test
    public void helpShowsTheNumberKeysOnANarrowScreen() throws Throwable
    {
        run(getClass(), "help");
    }

    static void help()
    {
        Probe.toMainMenu();
        // Entry 2 is Help in the menu text above, and Back from it returns to screen id 2, the
        // main menu.
        Probe.select(2);
        assertEquals("Help:", Probe.current().getTitle());
        assertTrue(Probe.text().indexOf("2(up) - Move Up") >= 0);
        Probe.command("Back");
        assertEquals(2, Game.screenId);
    }

    @Test
    public void creditsShowTheDescriptorsVersion() throws Throwable
    {
        run(getClass(), "credits");
    }

    static void credits()
    {
        Probe.toMainMenu();
        // Entry 3 is Credits, and Back from it also returns to screen id 2.
        Probe.select(3);
        assertTrue(Probe.text().indexOf("Version 1.0.0") >= 0);
        Probe.command("Back");
        assertEquals(2, Game.screenId);
    }

    @Test
    public void theSoundChoiceActsAtOnceAndIsBackAfterARestart() throws Throwable
    {
        // launch has already started the MIDlet with in-memory stores, so it is stopped and
        // started again with "file" stores that outlive it.
        stop();
        start("file");
        run(getClass(), "soundOff");
        stop();
        start("file");
        run(getClass(), "soundStaysOffThenOn");
        stop();
        start("file");
        run(getClass(), "soundStaysOn");
    }

    static void soundOff()
    {
        Probe.toMainMenu();
        Probe.select(1);
        Probe.select(0);
        Probe.select(1);
        // The music stops as soon as the choice is made, without leaving the screen (id 4).
        assertEquals(-1, SoundManager.currentTrack);
        assertEquals(4, Game.screenId);
    }

    static void soundStaysOffThenOn()
    {
        Probe.toMainMenu();
        // After a restart, soundOn is read back as false, and no track starts on the main menu.
        assertFalse(Game.soundOn);
        assertEquals(-1, SoundManager.currentTrack);
        Probe.select(1);
        Probe.select(0);
        Probe.select(0);
        // Choosing entry 0 at the same place starts track 0 again at once.
        assertEquals(Player.STARTED, SoundManager.mainPlayers[0].getState());
        assertEquals(0, SoundManager.currentTrack);
    }

    static void soundStaysOn()
    {
        Probe.toMainMenu();
        assertTrue(Game.soundOn);
        assertEquals(0, SoundManager.currentTrack);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Throwable
    {
        run(getClass(), "exit");
    }

    static void exit()
    {
        Probe.toMainMenu();
        // Entry 4 asks "No|Yes". No returns to the main menu, and the Exit command leads to screen
        // 11, which Back leaves again.
        Probe.select(4);
        assertEquals("No|Yes|", Probe.text());
        Probe.select(0);
        assertEquals(2, Game.screenId);
        Probe.command("Exit");
        assertEquals(11, Game.screenId);
        Probe.command("Back");
        assertEquals(2, Game.screenId);
        Probe.command("Exit");
        Probe.select(1);
        // Yes ends the MIDlet, after which Game.store is null.
        assertNull(Game.store);
    }
}
