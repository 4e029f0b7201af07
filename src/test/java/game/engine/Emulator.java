package game.engine;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Base of the tests that run in the emulator: each test starts the game in MicroEmulator's
 * headless host, as the start command does, and runs test code inside it through the MIDlet class
 * loader, which serves the game's classes and resources. Each start is a new MIDlet with a new
 * loader, so the game's static state is fresh.
 */
public abstract class Emulator
{
    private static MIDlet midlet;

    @Before
    public void launch() throws Exception
    {
        start("memory");
    }

    @After
    public void quit() throws Exception
    {
        stop();
    }

    /**
     * rms is "memory", or "file" for record stores that outlive the MIDlet.
     */
    static void start(String rms) throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", rms, "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "game.engine.Stargate",
                "--propertiesjad", "src/main/jad/game.jad" });
        long end = System.currentTimeMillis() + 20000L;
        while (((midlet = MIDletBridge.getCurrentMIDlet()) == before || !midlet.getClass().getName().equals("game.engine.Stargate"))
                && System.currentTimeMillis() < end)
        {
            Thread.sleep(50L);
        }
    }

    /**
     * Ends the MIDlet as its Exit does.
     */
    static void stop() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() == midlet)
        {
            midlet.getClass().getMethod("exitApp").invoke(midlet);
        }
    }

    /**
     * Runs the named static method of the test class, as the MIDlet's loader loads that class,
     * with the given arguments.
     */
    static void run(Class<?> test, String method, Object... args) throws Throwable
    {
        try
        {
            Method[] methods = midlet.getClass().getClassLoader().loadClass(test.getName()).getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (methods[i].getName().equals(method))
                {
                    methods[i].setAccessible(true);
                    methods[i].invoke(null, args);
                    return;
                }
            }
            throw new NoSuchMethodException(method);
        }
        catch (InvocationTargetException ex)
        {
            throw ex.getCause();
        }
    }
}
