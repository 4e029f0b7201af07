/*
 * Holds one position trigger: its action kind, the posX at which it fires, its text argument, and
 * whether it is still waiting to fire.
 */
package game.engine;

final class ScriptEntry
{
    public String text = "";
    public byte type = 0;
    int value = 0;
    boolean pending = false;

    public final void reset()
    {
        this.text = "";
        this.type = 0;
        this.value = 0;
        this.pending = false;
    }
}
