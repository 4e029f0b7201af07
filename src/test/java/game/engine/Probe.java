package game.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Test helper that runs inside the emulator: it presses keys and commands through the device, as
 * a player does, and waits for what the game shows.
 */
final class Probe
{
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    interface Check
    {
        boolean met();
    }

    /**
     * Calls the display's side that the device drives, for keys and commands, on the event thread
     * as the device does. The emulator's own types are reached by reflection: this class's loader
     * would load copies of them.
     */
    static void device(final String method, final Class[] types, final Object[] args)
    {
        final Throwable[] failure = new Throwable[1];
        run(new Runnable()
        {
            public void run()
            {
                try
                {
                    Field accessor = Display.class.getDeclaredField("accessor");
                    accessor.setAccessible(true);
                    Object access = accessor.get(Game.display);
                    Method call = access.getClass().getMethod(method, types);
                    call.setAccessible(true);
                    call.invoke(access, args);
                }
                catch (Throwable ex)
                {
                    failure[0] = ex;
                }
            }
        });
        if (failure[0] != null)
        {
            throw new RuntimeException(failure[0]);
        }
    }

    /**
     * Returns once the device has handled what was posted before, and what that posted in turn.
     */
    static void settle()
    {
        for (int round = 0; round < 3; round++)
        {
            final boolean[] done = new boolean[1];
            Game.display.callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (done)
                    {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
            synchronized (done)
            {
                try
                {
                    long end = System.currentTimeMillis() + 10000L;
                    while (!done[0] && System.currentTimeMillis() < end)
                    {
                        done.wait(100L);
                    }
                }
                catch (InterruptedException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Runs the action on the event thread, between two frames, and returns when it is done.
     */
    static void run(Runnable action)
    {
        Game.display.callSerially(action);
        settle();
    }

    static void await(String what, long millis, Check check)
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.met())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20L);
        }
        settle();
    }

    static void awaitScreen(final int id)
    {
        await("screen " + id, 15000L, new Check()
        {
            public boolean met()
            {
                return Game.screenId == id;
            }
        });
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    static void press(int keyCode)
    {
        device("keyPressed", new Class[] { int.class }, new Object[] { new Integer(keyCode) });
    }

    static void release(int keyCode)
    {
        device("keyReleased", new Class[] { int.class }, new Object[] { new Integer(keyCode) });
    }

    static void key(int keyCode)
    {
        press(keyCode);
        release(keyCode);
    }

    /**
     * Holds the key down for the given time of play.
     */
    static void hold(int keyCode, long millis)
    {
        press(keyCode);
        sleep(millis);
        release(keyCode);
    }

    static Displayable current()
    {
        settle();
        return Game.display.getCurrent();
    }

    /**
     * The labels of the commands on what is shown.
     */
    static String commands()
    {
        StringBuffer labels = new StringBuffer();
        Vector all = commandsOf(current());
        for (int i = 0; i < all.size(); i++)
        {
            labels.append(((Command) all.elementAt(i)).getLabel()).append(' ');
        }
        return labels.toString().trim();
    }

    /**
     * Presses the command of that label on what is shown.
     */
    static void command(String label)
    {
        Displayable shown = current();
        Vector all = commandsOf(shown);
        for (int i = 0; i < all.size(); i++)
        {
            if (((Command) all.elementAt(i)).getLabel().equals(label))
            {
                device("commandAction", new Class[] { Command.class, Displayable.class }, new Object[] { all.elementAt(i), shown });
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown.getTitle() + ": " + commands());
    }

    /**
     * Picks an entry of the list that is shown.
     */
    static void select(int index)
    {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        device("commandAction", new Class[] { Command.class, Displayable.class }, new Object[] { List.SELECT_COMMAND, list });
    }

    /**
     * The entries of the list, or the text of the form, that is shown.
     */
    static String text()
    {
        Displayable shown = current();
        StringBuffer text = new StringBuffer();
        if (shown instanceof List)
        {
            for (int i = 0; i < ((List) shown).size(); i++)
            {
                text.append(((List) shown).getString(i)).append('|');
            }
        }
        else if (shown instanceof Form)
        {
            for (int i = 0; i < ((Form) shown).size(); i++)
            {
                text.append(((StringItem) ((Form) shown).get(i)).getText());
            }
        }
        return text.toString();
    }

    /**
     * A private field of the game.
     */
    static Object get(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The first record of the pool of that type and variant, or null.
     */
    static Cell2 record(int type, int variant)
    {
        for (int i = 0; i < Game.entities.entities.length; i++)
        {
            Cell2 record = Game.entities.entities[i];
            if (record.active && record.kind == type && record.flags == variant)
            {
                return record;
            }
        }
        return null;
    }

    /**
     * Shoots down every unit there is, at once.
     */
    static void killUnits()
    {
        run(new Runnable()
        {
            public void run()
            {
                short unit;
                while ((unit = Game.units.findUnitNear(Game.player.posX, Game.player.posY, Short.MAX_VALUE)) >= 0)
                {
                    Game.units.damageUnit(unit, (byte) 127);
                }
            }
        });
    }

    /**
     * Puts the player at (x, y), between two frames.
     */
    static void moveTo(final int x, final int y)
    {
        run(new Runnable()
        {
            public void run()
            {
                Game.player.moveTo((short) x, (short) y);
            }
        });
    }

    private static Vector commandsOf(Displayable shown)
    {
        try
        {
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector) method.invoke(shown);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Skips the splash stages with a key each, as a player may, up to the main menu.
     */
    static void toMainMenu()
    {
        await("the splash", 15000L, new Check()
        {
            public boolean met()
            {
                return Game.display.getCurrent() instanceof SplashScreen;
            }
        });
        while (!(current() instanceof List) || Game.screenId != 2)
        {
            if (current() instanceof Canvas)
            {
                key(FIRE);
            }
            sleep(100L);
        }
    }

    /**
     * Skips the splash to the main menu, then chooses the mission.
     */
    static void startMission(int difficulty, int mission)
    {
        toMainMenu();
        chooseMission(difficulty, mission);
    }

    /**
     * From the main menu: New Game, a difficulty, a mission, then the mission's first pause in play.
     */
    static void chooseMission(int difficulty, int mission)
    {
        select(0);
        select(difficulty);
        select(mission);
        await("play", 15000L, new Check()
        {
            public boolean met()
            {
                return Game.screenId == 0 && Game.display.getCurrent() instanceof GameCanvas
                        && !Game.script.running && Game.level != null;
            }
        });
    }
}
