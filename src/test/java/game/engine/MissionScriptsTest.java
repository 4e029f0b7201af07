package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Missions 2 to 6 of Choose Mission (the first has a test of its own in MissionJobsTest), each
 * played in the emulator from "Loading..." to its results: the player walks right, units are shot
 * down, script objects picked up and lit gates entered, and cut-scenes skipped with fire.
 */
public class MissionScriptsTest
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
    public void mission2() throws Throwable
    {
        Emulator.run(getClass(), "playMission2");
    }

    @Test
    public void mission3() throws Throwable
    {
        Emulator.run(getClass(), "playMission3");
    }

    @Test
    public void mission4() throws Throwable
    {
        Emulator.run(getClass(), "playMission4");
    }

    @Test
    public void mission5() throws Throwable
    {
        Emulator.run(getClass(), "playMission5");
    }

    @Test
    public void mission6() throws Throwable
    {
        Emulator.run(getClass(), "playMission6");
    }

    static void playMission2()
    {
        playToTheEnd(1);
    }

    static void playMission3()
    {
        playToTheEnd(2);
    }

    static void playMission4()
    {
        playToTheEnd(3);
    }

    static void playMission5()
    {
        playToTheEnd(4);
    }

    static void playMission6()
    {
        playToTheEnd(5);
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
        assertTrue(Game.hud.healthBarWidth > 0);
        assertEquals(0, Game.hud.pose);
    }
}
