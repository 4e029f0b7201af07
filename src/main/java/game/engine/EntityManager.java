package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Pool of short-lived things: shots (type 2), a dying unit's drop (0), the wave-end drop or a
 * script object (1), the lit gate's threshold (15) and scenery (16). In each record kind is the
 * type, stance the direction, group the owner (0 the player, 1 a unit) and flags the variant. A
 * record is free while it is not active.
 */
final class EntityManager
{
    private static final int SIZE = 32;
    /**
     * A shot moves one px for every this many ms of frame time.
     */
    private static final int SHOT_MS_PER_PX = 4;
    /**
     * Distance below which a shot hits and a drop or the threshold is reached, as in
     * Player2.isNear and SpawnManager.findUnitNear.
     */
    private static final short REACH = 16;
    private static final byte SHOT_DAMAGE = 10;
    private static final int UNIT_SHOT_DAMAGE = 3;
    private static final int DROP_HEAL = 10;

    Cell2[] entities = new Cell2[SIZE];
    /**
     * The pool's own images: shot, type 0 drop, type 1 drop.
     */
    private Sprite[] sprites = new Sprite[3];

    public EntityManager()
    {
        for (int i = 0; i < SIZE; i++)
        {
            this.entities[i] = new Cell2();
            this.entities[i].active = false;
            this.entities[i].slot = (byte) i;
            this.entities[i].cell.kind = 1;
            this.entities[i].cell.level = (byte) i;
        }
    }

    public final void loadImages()
    {
        String[] paths = { "/chars/shot.png", "/chars/health.png", "/chars/ammo.png" };
        for (int i = 0; i < this.sprites.length; i++)
        {
            this.sprites[i] = new Sprite();
            this.sprites[i].loadImageSized(paths[i], 1, 1);
        }
    }

    /**
     * Returns the slot taken, or -1 when the pool is full. Without a sprite, types 2, 0 and 1 get
     * the pool's own image.
     */
    public final int spawn(byte dir, byte owner, byte type, short x, short y, Sprite sprite)
    {
        for (int i = 0; i < SIZE; i++)
        {
            Cell2 record = this.entities[i];
            if (!record.active)
            {
                record.active = true;
                record.stance = dir;
                record.group = owner;
                record.kind = type;
                record.x = x;
                record.y = y;
                record.flags = 0;
                record.frame = 0;
                record.offset = 0;
                record.sprite = sprite;
                if (sprite == null)
                {
                    switch (type)
                    {
                        case 2:
                            record.sprite = this.sprites[0];
                            break;
                        case 0:
                            record.sprite = this.sprites[1];
                            break;
                        case 1:
                            record.sprite = this.sprites[2];
                            break;
                        default:
                            break;
                    }
                }
                record.animation.baseHealth = (short) (record.sprite == null ? 0 : record.sprite.frameCols + 1);
                return i;
            }
        }
        return -1;
    }

    public final void setVariant(int index, byte variant)
    {
        this.entities[index].flags = variant;
    }

    public final void adjustOffset(int index, short dy)
    {
        this.entities[index].offset += dy;
    }

    public final void setFrame(int index, byte frame)
    {
        this.entities[index].frame = frame;
    }

    public final void removeByKind(byte type)
    {
        for (int i = 0; i < SIZE; i++)
        {
            if (this.entities[i].kind == type)
            {
                this.entities[i].active = false;
            }
        }
    }

    public final void clear()
    {
        for (int i = 0; i < SIZE; i++)
        {
            this.entities[i].active = false;
        }
    }

    /**
     * Moves the shots, lets shots, drops and the threshold act on what they reach, and queues
     * every record that is drawn.
     */
    public final void update()
    {
        int step = (int) (Game.frameTime / SHOT_MS_PER_PX);
        for (int i = 0; i < SIZE; i++)
        {
            Cell2 record = this.entities[i];
            if (!record.active)
            {
                continue;
            }
            switch (record.kind)
            {
                case 2:
                    moveShot(record, step);
                    if (!Game.level.isBlocked(record.x, record.y, (byte) 0) || !Game.level.isWalkable(record.x, record.y))
                    {
                        record.active = false;
                    }
                    else if (record.group == 0)
                    {
                        short unit = Game.units.findUnitNear(record.x, record.y, REACH);
                        if (unit >= 0)
                        {
                            record.active = false;
                            Game.units.damageUnit(unit, SHOT_DAMAGE);
                        }
                    }
                    else if (Game.player.isNear(record.x, record.y, REACH))
                    {
                        record.active = false;
                        Game.player.addHealth(-UNIT_SHOT_DAMAGE);
                    }
                    break;
                case 0:
                    if (Game.player.isNear(record.x, record.y, REACH))
                    {
                        record.active = false;
                        Game.player.addHealth(DROP_HEAL);
                    }
                    break;
                case 1:
                    if (Game.player.isNear(record.x, record.y, REACH))
                    {
                        record.active = false;
                        Game.player.refillAmmo();
                        // A script object lets the paused script go on.
                        if (record.flags == 1)
                        {
                            Game.resumeScript = true;
                        }
                    }
                    break;
                case 15:
                    if (Game.player.isNear(record.x, record.y, REACH))
                    {
                        record.active = false;
                        Game.script.holdPlayer();
                    }
                    break;
                default:
                    break;
            }
            if (record.active && record.sprite != null)
            {
                record.cell.score = (short) (record.y + record.offset);
                Game.drawQueue.insert(record.cell);
            }
        }
    }

    /**
     * Directions as in SpawnManager: 0 left, 1 right, 4 right and up, 5 right and down, 6 left and
     * up, 7 left and down.
     */
    private void moveShot(Cell2 shot, int step)
    {
        switch (shot.stance)
        {
            case 0:
                shot.x -= step;
                break;
            case 1:
                shot.x += step;
                break;
            case 4:
                shot.x += step;
                shot.y -= step;
                break;
            case 5:
                shot.x += step;
                shot.y += step;
                break;
            case 6:
                shot.x -= step;
                shot.y -= step;
                break;
            case 7:
                shot.x -= step;
                shot.y += step;
                break;
            default:
                break;
        }
    }

    final void draw(Graphics graphics, byte index)
    {
        Cell2 record = this.entities[index];
        Point screenPos = Game.level.toScreenPoint(record.x, record.y);
        record.sprite.drawFrame(graphics, screenPos.x, screenPos.y, record.frame, 0, true);
    }
}
