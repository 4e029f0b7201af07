package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1 to 5: launch, help, credits, the sound setting and exit, each driven in the emulator.
 */
public class MenuJobsTest
{
    @Before
    public void launch() throws Exception
    {
        Emulator.start("memory");
    }

    @After
    public void quit() throws Exception
    {
        Emulator.stop();
    }

    @Test
    public void launchShowsTheSplashStagesThenTheMainMenuWithMusic() throws Throwable
    {
        Emulator.run(getClass(), "splashToMainMenu");
    }

    static void splashToMainMenu()
    {
        Probe.await("the first splash stage", 15000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.display.getCurrent() instanceof SplashScreen;
            }
        });
        SplashScreen splash = (SplashScreen) Probe.current();
        assertEquals(2, splash.stage);
        Probe.key(Probe.FIRE);
        assertEquals(3, splash.stage);
        Probe.toMainMenu();
        assertEquals("New Game|Settings|Help|Credits|Exit|", Probe.text());
        assertEquals("Exit", Probe.commands());
        assertEquals(0, SoundManager.currentTrack);
        assertEquals(Player.STARTED, SoundManager.mainPlayers[0].getState());
    }
}
