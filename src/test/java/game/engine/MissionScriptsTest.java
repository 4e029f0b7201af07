package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Missions 2 to 6 of Choose Mission (the first has a test of its own in MissionJobsTest), each
 * played in the emulator from "Loading..." to its results: the player walks right, units are shot
 * down, script objects picked up and lit gates entered, and cut-scenes skipped with fire.
 */
@RunWith(Parameterized.class)
public class MissionScriptsTest extends Emulator
{
    @Parameters(name = "mission {0}")
    public static Collection<Object[]> missions()
    {
        return Arrays.asList(new Object[][] { { 2 }, { 3 }, { 4 }, { 5 }, { 6 } });
    }

    @Parameter
    public int mission;

    @Test
    public void playsToItsResults() throws Throwable
    {
        run(getClass(), "playToTheEnd", Integer.valueOf(mission - 1));
    }

    private static void playToTheEnd(int mission)
    {
        Probe.startMission(0, mission);
        long end = System.currentTimeMillis() + 180000L;
        while (Game.screenId != 9)
        {
            assertTrue("mission " + (mission + 1) + " did not end", System.currentTimeMillis() < end);
            if (Game.screenId == 8)
            {
                Probe.sleep(750L);
                Probe.key(Probe.FIRE);
                continue;
            }
            Probe.press(Probe.RIGHT);
            Probe.killUnits();
            Cell2 target = Probe.record(15, 0) != null ? Probe.record(15, 0) : Probe.record(1, 1);
            if (target != null && Game.screenId == 0)
            {
                Probe.moveTo(target.x, target.y);
            }
            Probe.sleep(200L);
        }
        Probe.settle();
        assertTrue(Game.player.health > 0);
        assertEquals(0, Game.player.pose);
    }
}
