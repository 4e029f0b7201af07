/*
 * Reads a level script resource into a 42-slot line array and runs it one command per line.
 * runLines loops over executeLine, which takes the next line from parseLine and returns 0 to go
 * on, 1 to stop with failure, or 2 to stop and wait. When no runnable line remains it moves the
 * canvas to the results screen. While waiting, GameCanvas.paint calls tick each play frame; tick
 * fires triggers, and in gate phase tickGate animates the gate and sets Game.resumeScript once
 * alertTime passes, which makes paint call runLines again from the next line.
 */
package game.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one level script. Each line is split on '|' into tokens, and the first token names the
 * command. Up to four position triggers fire once the player's posX reaches their value.
 */
final class ScriptRunner
{
    /**
     * Starts at -2, which makes tick check triggers without any pending work; 12 is set once a
     * gate is placed, and holdPlayer moves 11 to 9.
     */
    private int phase = -2;
    /**
     * True only inside runLines; paint and keyPressed skip their work while it is set.
     */
    public boolean running = false;
    /**
     * Game time at which tickGate asks for the script to resume; 0 means no resume is pending.
     */
    private long alertTime = 0L;
    private long wakeTime = 0L;
    /**
     * Two slots that "cm" sets by index and reset fills with 127.
     */
    public byte[] counters = new byte[2];
    byte waveSize = 0;
    private String[] lines = null;
    private ScriptEntry[] entries = null;
    private int lineIndex = 0;
    private int lineCount = 0;
    private byte entryCount = 0;
    private long nextCheck = 0L;
    boolean returned = false;
    byte stage = 0;
    byte waveEndAction = 0;
    byte gateState = 0;
    int gateFront = 0;
    int gateBack = 0;
    short offsetX = 0;
    short offsetY = 0;
    private Sprite[] sprites = new Sprite[5];

    /**
     * The four slots are reset in place rather than dropped, so addEntry reuses the objects. With
     * entryCount at 0, runEntries checks no slot.
     */
    public final void clearEntries()
    {
        if (this.entries != null)
        {
            for (int i = 0; i < 4; i++)
            {
                if (this.entries[i] != null)
                {
                    this.entries[i].reset();
                }
            }
        }
        this.entryCount = 0;
    }

    /**
     * The array is created lazily with four slots. At most four entries fit between calls to
     * clearEntries or reset; a fifth indexes past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void addEntry(byte type, int value, String text)
    {
        if (this.entries == null)
        {
            this.entries = new ScriptEntry[4];
        }
        if (this.entries[this.entryCount] == null)
        {
            this.entries[this.entryCount] = new ScriptEntry();
        }
        this.entries[this.entryCount].type = type;
        this.entries[this.entryCount].value = value;
        this.entries[this.entryCount].text = text;
        this.entries[this.entryCount].pending = true;
        this.entryCount++;
    }

    /**
     * Also releases the game state held by Game and clears the triggers. The wave size returns to
     * 8 and both counters to 127.
     */
    public final void reset()
    {
        Game.releaseGameState();
        clearEntries();
        this.phase = -2;
        this.wakeTime = 0L;
        this.waveSize = 8;
        this.stage = -2;
        this.waveEndAction = 0;
        this.alertTime = 0L;
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.counters != null)
        {
            for (int i = 0; i < 2; i++)
            {
                this.counters[i] = 127;
            }
        }
    }

    /**
     * The loop stops at lineCount or at a null line or one with nothing appended. The line pointer
     * is already past each executed line, so after a 2 the next call continues with the line after
     * "ac".
     */
    final boolean runLines()
    {
        this.running = true;
        while ((this.lineIndex < this.lineCount) && (this.lines[this.lineIndex] != null)
                && (this.lines[this.lineIndex] != ""))
        {
            switch (executeLine())
            {
                case 0:
                    break;
                case 1:
                    this.running = false;
                    return false;
                case 2:
                    this.running = false;
                    return true;
            }
        }
        // Reaching here means the script is finished: results-screen commands replace the current
        // set, the runner is reset and the canvas switches to screen 9.
        GameCanvas canvas = Game.getGameCanvas();
        Game.removeCommands(canvas);
        Game.setupCommands(9, canvas, canvas);
        reset();
        canvas.setMode((byte) 9);
        SoundManager.playMain(SoundManager.trackTheme);
        this.running = false;
        return true;
    }

    /**
     * A resume left over from an earlier level is cleared first, so it cannot restart the new
     * script.
     */
    final boolean startLevel(byte levelId)
    {
        Game.resumeScript = false;
        this.returned = false;
        loadScript(levelId);
        return runLines();
    }

    /**
     * The loading frame is painted straight through the canvas field and forced with
     * serviceRepaints. The old level is unloaded and collected before the new one is built, so the
     * two never share memory. On a load failure the level is cleared, the repaint timer restarts,
     * the error is shown and false is returned, which makes executeLine return 1. On success
     * startGame puts the player at the level start.
     */
    final boolean loadLevel(byte levelId)
    {
        Game.getGameCanvas().loading = true;
        Game.getGameCanvas().repaint();
        Game.getGameCanvas().serviceRepaints();
        try
        {
            Thread.sleep(50L);
        }
        catch (Exception ex)
        {
        }
        if (Game.level != null)
        {
            Game.level.unload();
            Game.level = null;
            System.gc();
        }
        Game.level = new Level();
        try
        {
            Game.level.load(levelId);
        }
        catch (Exception ex)
        {
            Game.level.unload();
            Game.level = null;
            System.gc();
            Game.getGameCanvas().resumeGame();
            Game.showError(ex.getMessage());
            return false;
        }
        Game.getGameCanvas().loading = false;
        Game.getGameCanvas().startGame();
        return true;
    }

    public final int executeLine()
    {
        String[] tokens = parseLine();
        // Commands are matched by compareTo equal to 0. "load" stops the current level's state and
        // triggers before loading the level with the id in token 1.
        if (tokens[0].compareTo("load") == 0)
        {
            Game.getGameCanvas().showLoading(0);
            Game.getGameCanvas().setMode((byte) 0);
            reset();
            clearEntries();
            if (!loadLevel((byte) Integer.parseInt(tokens[1])))
            {
                Game.getGameCanvas().hideLoading();
                return 1;
            }
            Game.getGameCanvas().hideLoading();
        }
        else if (tokens[0].compareTo("as") == 0)
        {
            // "as|x|y|state" places the gate and enters phase 12, in which tick also animates it.
            if (!placeGate(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3])))
            {
                return 1;
            }
            this.phase = 12;
        }
        else if (tokens[0].compareTo("ae") == 0)
        {
            placeWall(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
        }
        else if (tokens[0].compareTo("dm") == 0)
        {
            Game.units.releaseAll();
        }
        else if (tokens[0].compareTo("ik") == 0)
        {
            Game.banner.setIgnoreDelay(700);
        }
        else if (tokens[0].compareTo("se") == 0)
        {
            Game.units.initLevel();
        }
        else
        {
            if (tokens[0].compareTo("ac") == 0)
            {
                if ((Game.screenId != 8) && !this.returned && !Game.isGameCanvasVisible())
                {
                    return 1;
                }
                this.returned = false;
                Game.resetTimer();
                Game.player.clearKeys();
                return 2;
            }
            if (tokens[0].compareTo("mc") == 0)
            {
                this.waveSize = Byte.parseByte(tokens[1]);
                Game.units.reset(this.waveSize);
            }
            else if (tokens[0].compareTo("cm") == 0)
            {
                int index = Integer.parseInt(tokens[1]);
                // "cm|index|value" writes one of the two counters; an index other than 0 or 1 is
                // outside the array.
                this.counters[index] = Byte.parseByte(tokens[2]);
            }
            else if (tokens[0].compareTo("ss") == 0)
            {
                if (Game.entities != null)
                {
                    Game.entities.removeByKind((byte) 2);
                }
                // "ss|cut" switches to the banner screen; "ss|ret" returns to play, drops the
                // triggers and lets the next "ac" through. Kind-2 entities are removed in both
                // cases.
                if (tokens[1].compareTo("cut") == 0)
                {
                    Game.getGameCanvas().setMode((byte) 8);
                }
                else if (tokens[1].compareTo("ret") == 0)
                {
                    Game.getGameCanvas().setMode((byte) 0);
                    clearEntries();
                    this.returned = true;
                }
            }
            else if (tokens[0].compareTo("st") == 0)
            {
                int value = 0;
                // "st" takes an optional numeric third token, which is 0 when absent; the banner
                // is created on first use.
                if (tokens.length == 3)
                {
                    value = Integer.parseInt(tokens[2]);
                }
                if (Game.banner == null)
                {
                    Game.banner = new Banner();
                }
                Game.banner.show(tokens[1], value);
            }
            else if (tokens[0].compareTo("sk") == 0)
            {
                this.waveEndAction = Byte.parseByte(tokens[1]);
            }
            else if (tokens[0].compareTo("sp") == 0)
            {
                short x = Short.parseShort(tokens[1]);
                short y = Short.parseShort(tokens[2]);
                Game.level.setStart(x, y);
                Game.player.moveTo(x, y);
            }
            else if (tokens[0].compareTo("sy") == 0)
            {
                if (Game.banner == null)
                {
                    Game.banner = new Banner();
                }
                String text = null;
                if (tokens.length == 3)
                {
                    text = tokens[2];
                }
                Game.banner.setState(Byte.parseByte(tokens[1]), text);
            }
            else if (tokens[0].compareTo("tr") == 0)
            {
                // "tr|kind|posX|text" adds a trigger: "say" shows a popup, "message" a status line
                // and "monsters" resets the wave size from the text. For example
                // "tr|say|120|Hello" pops up Hello once posX reaches 120. Other kinds add nothing.
                int value = Integer.parseInt(tokens[2]);
                if (tokens[1].compareTo("say") == 0)
                {
                    addEntry((byte) 0, value, tokens[3]);
                }
                else if (tokens[1].compareTo("message") == 0)
                {
                    addEntry((byte) 1, value, tokens[3]);
                }
                else if (tokens[1].compareTo("monsters") == 0)
                {
                    addEntry((byte) 3, value, tokens[3]);
                }
            }
            else if (tokens[0].compareTo("sg") == 0 && !spawnFromTokens(3, tokens))
            {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Counts the separators first so the token array has the exact size, then cuts at each one.
     * For example "sp|40|120" becomes "sp", "40" and "120", and a trailing "|" adds an empty last
     * token. The previous line is cleared to free its memory, and lineIndex moves to the next
     * line.
     */
    public final String[] parseLine()
    {
        System.out.println(new StringBuffer().append("ParseLine: ").append(this.lines[this.lineIndex]).toString());
        if (this.lineIndex > 0)
        {
            this.lines[this.lineIndex - 1] = null;
        }
        int count = 0;
        for (int found = this.lines[this.lineIndex].indexOf("|", 0); found >= 0; found++, found = this.lines[this.lineIndex].indexOf("|", found))
        {
            count++;
        }
        String[] parts = new String[count + 1];
        int start = 0;
        int found = this.lines[this.lineIndex].indexOf("|", 0);
        int partIndex = 0;
        while (found >= 0)
        {
            parts[partIndex] = new String(this.lines[this.lineIndex].substring(start, found));
            start = found + 1;
            partIndex++;
            found = this.lines[this.lineIndex].indexOf("|", start);
        }
        int length = this.lines[this.lineIndex].length();
        parts[partIndex] = new String(this.lines[this.lineIndex].substring(start, length));
        this.lineIndex++;
        return parts;
    }

    /**
     * The old sprite in the slot is dropped and collected before /chars/<chars>.png loads. Kind 1
     * spawns with variant 1; any other kind spawns with code 16. A negative spawn index returns
     * false, which makes executeLine return 1.
     */
    public final boolean spawnSprite(int slot, int chars, int x, int y, byte kind, int offset)
    {
        this.sprites[slot] = null;
        System.gc();
        this.sprites[slot] = new Sprite();
        this.sprites[slot].loadFrameImage(new StringBuffer().append("/chars/").append(chars).append(".png").toString());
        int index;
        if (kind == 1)
        {
            if ((index = Game.entities.spawn((byte) 1, (byte) 1, (byte) 1, (short) x, (short) y, this.sprites[slot])) < 0)
            {
                return false;
            }
            Game.entities.setVariant(index, (byte) 1);
        }
        else if ((index = Game.entities.spawn((byte) 1, (byte) 1, (byte) 16, (short) x, (short) y, this.sprites[slot])) < 0)
        {
            return false;
        }
        Game.entities.adjustOffset(index, (short) offset);
        return true;
    }

    /**
     * Reads tokens 1 to 5 as character image number, x, y, kind and offset.
     */
    private boolean spawnFromTokens(int slot, String[] tokens)
    {
        return spawnSprite(slot, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]),
                Byte.parseByte(tokens[4]), Integer.parseInt(tokens[5]));
    }

    /**
     * The three gate sprites load once and are reused by later gates. The base goes at (x, y), the
     * front at (x-8, y-25) and the back at (x+7, y-22); x 100 and y 200 give a front at 92,175 and
     * a back at 107,178. Both halves start at frame 4, and state 1 also spawns a kind-15 entity
     * beside them. Spawn indices are not checked, and true is returned.
     */
    public final boolean placeGate(int x, int y, int state)
    {
        if (this.sprites[0] == null)
        {
            this.sprites[0] = new Sprite();
            this.sprites[0].loadFrameImage("/chars/gate_front.png");
            this.sprites[0].setFrameGrid((byte) 3, (byte) 1);
        }
        if (this.sprites[1] == null)
        {
            this.sprites[1] = new Sprite();
            this.sprites[1].loadFrameImage("/chars/gate_back.png");
            this.sprites[1].setFrameGrid((byte) 3, (byte) 1);
        }
        if (this.sprites[2] == null)
        {
            this.sprites[2] = new Sprite();
            this.sprites[2].loadFrameImage("/chars/gate_base.png");
        }
        this.gateState = (byte) state;
        int baseIndex = Game.entities.spawn((byte) 1, (byte) 1, (byte) 16, (short) x, (short) y, this.sprites[2]);
        Game.entities.adjustOffset(baseIndex, (short) -40);
        this.gateFront = Game.entities.spawn((byte) 1, (byte) 1, (byte) 16, (short) (x - 8), (short) (y - 25),
                this.sprites[0]);
        Game.entities.adjustOffset(this.gateFront, (short) -9);
        Game.entities.setFrame(this.gateFront, (byte) 4);
        this.gateBack = Game.entities.spawn((byte) 1, (byte) 1, (byte) 16, (short) (x + 7), (short) (y - 22),
                this.sprites[1]);
        Game.entities.adjustOffset(this.gateBack, (short) 5);
        Game.entities.setFrame(this.gateBack, (byte) 4);
        if (state == 1)
        {
            Game.entities.spawn((byte) 1, (byte) 1, (byte) 15, (short) (x + 7), (short) (y - 25), null);
        }
        return true;
    }

    /**
     * Spawns the same kind-15 entity that placeGate uses for state 1, without the gate sprites.
     */
    public final void placeWall(int x, int y)
    {
        this.gateState = 1;
        Game.entities.spawn((byte) 1, (byte) 1, (byte) 15, (short) (x + 7), (short) (y - 25), null);
    }

    /**
     * Pushing wakeTime 300 ms ahead makes hasPendingWork report pending work without calling back
     * here, so the gate steps about every 300 ms. The frame wraps modulo baseHealth - 1; with
     * baseHealth 4, a half at frame 4 goes to 2, then 0, 1, 2 and so on.
     */
    public final boolean tickGate()
    {
        this.wakeTime = Game.getGameTime() + 300L;
        if (this.gateState == 1)
        {
            Cell2 frontSprite = Game.entities.entities[this.gateFront];
            Cell2 backSprite = Game.entities.entities[this.gateBack];
            frontSprite.frame = (byte) ((frontSprite.frame + 1) % (frontSprite.animation.baseHealth - 1));
            backSprite.frame = (byte) ((backSprite.frame + 1) % (backSprite.animation.baseHealth - 1));
        }
        // Once alertTime has passed, Game.resumeScript makes GameCanvas.paint resume the script.
        if ((this.alertTime != 0L) && (this.alertTime < Game.getGameTime()))
        {
            Game.resumeScript = true;
            this.alertTime = 0L;
        }
        return true;
    }

    /**
     * Pending work means a wake time still ahead, or gate phase, where tickGate runs and reports
     * true. Any other phase returns false, and tick then skips the triggers.
     */
    public final boolean hasPendingWork()
    {
        if (this.wakeTime > Game.getGameTime())
        {
            return true;
        }
        if (this.phase == 12)
        {
            return tickGate();
        }
        return false;
    }

    /**
     * From phase 11 this waits 6000 ms and moves to phase 9. Otherwise, with markerIndex -1 and no
     * alert set, it sets an alert 2200 ms ahead; an alert already set is not pushed back.
     */
    public final boolean holdPlayer()
    {
        Game.player.state = 2;
        if (this.phase == 11)
        {
            this.wakeTime = Game.getGameTime() + 6000L;
            this.phase = 9;
        }
        else if ((Game.level.markerIndex == -1) && (this.alertTime == 0L))
        {
            this.alertTime = Game.getGameTime() + 2200L;
        }
        return true;
    }

    /**
     * Type 3 parses the text as a byte, so a non-numeric text throws NumberFormatException. Any
     * other type does nothing. Clearing pending makes each trigger fire once.
     */
    public final boolean runEntry(int idx)
    {
        switch (this.entries[idx].type)
        {
            case 0:
                Game.getGameCanvas().showPopup(this.entries[idx].text, 0);
                break;
            case 1:
                Game.getGameCanvas().showStatus(this.entries[idx].text, 0);
                break;
            case 3:
                Game.units.reset(Byte.parseByte(this.entries[idx].text));
                break;
            default:
                break;
        }
        this.entries[idx].pending = false;
        return true;
    }

    public final boolean loadScript(byte levelId)
    {
        // For example, missionPack 2 and level 1 read "/m7.txt".
        int mapIndex = (Game.store.missionPack * 3) + levelId;
        InputStream resourceAsStream = new Object().getClass()
                .getResourceAsStream(new StringBuffer().append("/m").append(mapIndex).append(".txt").toString());
        DataInputStream stream = new DataInputStream(resourceAsStream);
        // Reads into a fixed 32767-byte buffer. A shorter resource makes readFully throw
        // EOFException, an IOException; the bytes already read stay, and the zero bytes after them
        // end the parse.
        byte[] data = new byte[Short.MAX_VALUE];
        try
        {
            stream.readFully(data);
        }
        catch (IOException ex)
        {
            System.err.println(ex.getMessage());
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
            }
        }
        this.lines = new String[42];
        this.lines[0] = "";
        int lineNo = 0;
        int spare = 0;
        int inComment = 0;
        for (int pos = 0; pos < data.length; pos++)
        {
            char ch;
            // '\r' is skipped and a zero byte ends the parse. A '\n' starts the next line unless
            // the byte after it is '#', in which case that whole line is dropped up to its own
            // '\n'; the first line cannot be a comment this way.
            if (((ch = (char) data[pos]) == '\r') || (ch == '\n') || (ch == '\000'))
            {
                if (ch == '\n')
                {
                    inComment = 0;
                    if (pos + 1 >= data.length)
                    {
                        lineNo++;
                        this.lines[lineNo] = "";
                        break;
                    }
                    if ((char) data[pos + 1] == '#')
                    {
                        inComment = 1;
                    }
                    if (inComment == 0)
                    {
                        lineNo++;
                        this.lines[lineNo] = "";
                    }
                }
                else if (ch == '\000')
                {
                    break;
                }
            }
            else if (inComment == 0)
            {
                StringBuffer buffer = new StringBuffer();
                String[] current = this.lines;
                // Each character is appended by building a new string, so a line grows one
                // character at a time.
                current[lineNo] = buffer.append(current[lineNo]).append(ch).toString();
            }
        }
        for (int idx = 0; idx < this.lines.length; idx++)
        {
            System.out.println(new StringBuffer().append(idx).append(":").append(this.lines[idx]).toString());
        }
        // lineNo is the line being filled when the parse ended, so only lines closed by a newline
        // are counted; for "a\nb" lineCount is 1 and "b" never runs.
        this.lineCount = lineNo;
        this.lineIndex = 0;
        return true;
    }

    /**
     * Fires pending triggers whose value is at or below the player's posX, in slot order.
     */
    final boolean runEntries()
    {
        boolean ok = true;
        for (int idx = 0; idx < this.entryCount; idx++)
        {
            // Stops at the first trigger whose runEntry returns false; triggers after it wait for
            // a later tick.
            if ((this.entries[idx].pending) && (Game.player.posX >= this.entries[idx].value)
                    && !(ok = runEntry(idx)))
            {
                return false;
            }
        }
        return ok;
    }

    final void tick()
    {
        // In any phase but -2, triggers are checked only while hasPendingWork is true, which in
        // gate phase also advances the gate.
        if ((this.phase != -2) && !hasPendingWork())
        {
            return;
        }
        // Triggers are checked at most once every 300 ms, and only on the play screen.
        if (this.nextCheck < Game.getGameTime())
        {
            this.nextCheck = Game.getGameTime() + 300L;
            if (Game.screenId == 0)
            {
                runEntries();
            }
        }
    }
}
