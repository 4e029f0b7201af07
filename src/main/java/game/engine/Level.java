package game.engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One level: its size, start point and walkable areas, read from "/level{id}.txt", and the camera
 * that maps world to screen. The file holds whole numbers: width and height, the start x and y,
 * then x, y, width and height of each walkable area.
 */
final class Level
{
    byte levelId;
    /**
     * -1: the level has no marker.
     */
    byte markerIndex = -1;
    short startX;
    short startY;
    private short width;
    private short height;
    private short cameraX = 0;
    private short cameraY = 0;
    private Rect[] areas = null;

    /**
     * Throws with a message naming the file when it is missing or does not hold a level.
     */
    public final void load(byte id) throws IOException
    {
        String path = new StringBuffer().append("/level").append(id).append(".txt").toString();
        byte[] data = Game.store.readResource(path);
        if (data == null)
        {
            throw new IOException("Level data not found: " + path);
        }
        short[] numbers = new short[data.length / 2 + 1];
        int count = 0;
        int value = -1;
        // The text ends with the data, or at a first zero byte.
        for (int pos = 0; pos < data.length && data[pos] != 0; pos++)
        {
            if (data[pos] >= '0' && data[pos] <= '9')
            {
                value = (value < 0 ? 0 : value * 10) + (data[pos] - '0');
            }
            else if (value >= 0)
            {
                numbers[count++] = (short) value;
                value = -1;
            }
        }
        if (value >= 0)
        {
            numbers[count++] = (short) value;
        }
        if (count < 8 || count % 4 != 0)
        {
            throw new IOException("Level data unreadable: " + path);
        }
        this.levelId = id;
        this.width = numbers[0];
        this.height = numbers[1];
        setStart(numbers[2], numbers[3]);
        this.areas = new Rect[count / 4 - 1];
        for (int i = 0; i < this.areas.length; i++)
        {
            this.areas[i] = new Rect(numbers[4 + i * 4], numbers[5 + i * 4], numbers[6 + i * 4], numbers[7 + i * 4]);
        }
    }

    public final void unload()
    {
        this.areas = null;
    }

    public final void setStart(short x, short y)
    {
        this.startX = x;
        this.startY = y;
    }

    /**
     * The walkable areas in one flat colour over the black the canvas clears to.
     */
    public final void render(Graphics graphics)
    {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(70, 90, 60);
        for (int i = 0; i < this.areas.length; i++)
        {
            graphics.fillRect(this.areas[i].x - this.cameraX, this.areas[i].y - this.cameraY, this.areas[i].width,
                    this.areas[i].height);
        }
    }

    /**
     * Centres the view on (x, y), kept inside the level.
     */
    public final void followCamera(short x, short y, short unused)
    {
        this.cameraX = (short) Math.max(0, Math.min(x - Game.viewX, this.width - Game.screenWidth));
        this.cameraY = (short) Math.max(0, Math.min(y - Game.viewY, this.height - Game.screenHeight));
    }

    public final short toScreenX(short x)
    {
        return (short) (x - this.cameraX);
    }

    public final Point toScreenPoint(short x, short y)
    {
        Point point = new Point();
        point.x = (short) (x - this.cameraX);
        point.y = (short) (y - this.cameraY);
        return point;
    }

    public final boolean isWalkable(short x, short y)
    {
        for (int i = 0; i < this.areas.length; i++)
        {
            if (this.areas[i].contains(x, y))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the point lies on the visible screen widened by margin px on every side.
     */
    public final boolean isBlocked(short x, short y, byte margin)
    {
        Point point = toScreenPoint(x, y);
        return point.x >= -margin && point.x <= Game.screenWidth + margin && point.y >= -margin
                && point.y <= Game.screenHeight + margin;
    }
}
