package game.engine;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host, as the start command does, and
 * runs test code inside it through the MIDlet class loader, which serves the game's classes and
 * resources. Each start is a new MIDlet with a new loader, so the game's static state is fresh.
 */
final class Emulator
{
    private static MIDlet midlet;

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
     * Runs the named static method of the test class as the MIDlet's loader loads that class.
     */
    static void run(Class<?> test, String method) throws Throwable
    {
        try
        {
            Method inside = midlet.getClass().getClassLoader().loadClass(test.getName()).getDeclaredMethod(method);
            inside.setAccessible(true);
            inside.invoke(null);
        }
        catch (InvocationTargetException ex)
        {
            throw ex.getCause();
        }
    }
}
