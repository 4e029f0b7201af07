package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Rules that play rests on: level data and the camera, the game clock, aiming and reloading, shots
 * and drops.
 */
public class PlayRulesTest extends Emulator
{
    @Test
    public void levelDataWalkableAreasAndCamera() throws Throwable
    {
        run(getClass(), "levelData");
    }

    static void levelData() throws IOException
    {
        Level level = new Level();
        level.load((byte) 0);
        assertEquals(40, level.startX);
        assertEquals(140, level.startY);
        // the edges of an area are outside it
        assertTrue(level.isWalkable((short) 1, (short) 61));
        assertFalse(level.isWalkable((short) 0, (short) 100));
        assertFalse(level.isWalkable((short) 100, (short) 60));
        // the bridge holds rows 115 to 122
        assertTrue(level.isWalkable((short) 800, (short) 115));
        assertTrue(level.isWalkable((short) 800, (short) 122));
        assertFalse(level.isWalkable((short) 800, (short) 114));
        assertFalse(level.isWalkable((short) 800, (short) 123));
        // the camera centres the point, kept inside the level's 1000 px
        level.followCamera((short) 10, (short) 100, (short) 0);
        assertEquals(10, level.toScreenX((short) 10));
        level.followCamera((short) 990, (short) 100, (short) 0);
        assertEquals(Game.screenWidth - 10, level.toScreenX((short) 990));
        level.followCamera((short) 500, (short) 100, (short) 0);
        assertEquals(Game.viewX, level.toScreenX((short) 500));
        assertEquals(Game.viewX, level.toScreenPoint((short) 500, (short) 100).x);
        // visible, and visible only once widened by 30 px
        short leftEdge = (short) (500 - Game.viewX);
        assertTrue(level.isBlocked(leftEdge, (short) 100, (byte) 0));
        assertFalse(level.isBlocked((short) (leftEdge - 20), (short) 100, (byte) 0));
        assertTrue(level.isBlocked((short) (leftEdge - 20), (short) 100, (byte) 30));
        try
        {
            new Level().load((byte) 9);
            fail();
        }
        catch (IOException ex)
        {
            assertEquals("Level data not found: /level9.txt", ex.getMessage());
        }
        try
        {
            new Level().load((byte) 8);
            fail();
        }
        catch (IOException ex)
        {
            assertEquals("Level data unreadable: /level8.txt", ex.getMessage());
        }
    }

    @Test
    public void theGameClockStandsStillWhilePaused() throws Throwable
    {
        run(getClass(), "clock");
    }

    static void clock()
    {
        // no timer of the game's runs at the main menu
        Probe.toMainMenu();
        Game.setPaused(false);
        Game.updateFrameTime();
        long start = Game.getGameTime();
        Probe.sleep(40L);
        Game.updateFrameTime();
        long played = Game.getGameTime();
        assertTrue(played - start >= 40L);
        assertEquals(played - start, Game.frameTime);
        Game.setPaused(true);
        Probe.sleep(40L);
        Game.updateFrameTime();
        assertEquals(played, Game.getGameTime());
        Probe.sleep(100L);
        Game.setPaused(false);
        Game.updateFrameTime();
        assertTrue(Game.getGameTime() - played < 40L);
    }

    @Test
    public void fireAimsDiagonallyOnlyAtVisibleUnitsAndReloadsWhenEmpty() throws Throwable
    {
        run(getClass(), "aimAndReload");
    }

    static void aimAndReload()
    {
        Probe.startMission(0, 0);
        Probe.moveTo(400, 140);
        // up and right, down and left: as units steer
        assertEquals(4, shotAt(60, -40));
        assertEquals(7, shotAt(-60, 40));
        // out of sight: the plain shot in the direction faced, which was left
        assertEquals(0, shotAt(300, 0));
        assertEquals(0, Game.player.direction);
        Game.player.ammo = 0;
        Probe.key(Probe.FIRE);
        assertEquals("Reloading...", Game.getGameCanvas().popupText);
        Probe.await("the refill", 3000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.player.ammo == 100;
            }
        });
    }

    /**
     * The direction of the shot fired with one unit at that offset from the player.
     */
    private static int shotAt(final int dx, final int dy)
    {
        Probe.killUnits();
        Probe.run(new Runnable()
        {
            public void run()
            {
                Game.entities.removeByKind((byte) 2);
                Game.units.spawnUnit((byte) 0, (byte) 2, (short) (Game.player.posX + dx), (short) (Game.player.posY + dy), null);
                Game.player.fire();
            }
        });
        return Probe.record(2, 0).stance;
    }

    @Test
    public void unitShotsHurtTheLifeBarAndDropsHealRefillOrGoOn() throws Throwable
    {
        run(getClass(), "hitsAndDrops");
    }

    static void hitsAndDrops()
    {
        Probe.startMission(0, 0);
        spawnAtThePlayer(2, 1, -20);
        Probe.await("the hit", 2000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.player.health == 47;
            }
        });
        assertTrue("Ouch! Ahhh! Urgh!".indexOf(Game.getGameCanvas().popupText) >= 0);
        Game.player.health = 45;
        spawnAtThePlayer(0, 1, 0);
        Probe.await("the heal, up to the full bar", 2000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.player.health == 50;
            }
        });
        Game.player.ammo = 200;
        spawnAtThePlayer(1, 1, 0);
        Probe.await("the refill, up to the most ammo", 2000L, new Probe.Check()
        {
            public boolean met()
            {
                return Game.player.ammo == 250;
            }
        });
        // a script object: the first pause of mission 1 goes on, to the gate's cut-scene
        Probe.run(new Runnable()
        {
            public void run()
            {
                Game.entities.setVariant(Game.entities.spawn((byte) 1, (byte) 1, (byte) 1, Game.player.posX, Game.player.posY, null), (byte) 1);
            }
        });
        Probe.awaitScreen(8);
    }

    /**
     * A record of that type from a unit, dx px beside the player and moving toward it.
     */
    private static void spawnAtThePlayer(final int type, final int owner, final int dx)
    {
        Probe.run(new Runnable()
        {
            public void run()
            {
                Game.entities.spawn((byte) 1, (byte) owner, (byte) type, (short) (Game.player.posX + dx), Game.player.posY, null);
            }
        });
    }
}
