package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * The cells of one frame, linked through next in ascending score (y plus offset), so what stands
 * lower on the screen is drawn later, over what stands higher.
 */
final class DrawQueue
{
    private Cell head = null;

    public final void clear()
    {
        this.head = null;
    }

    /**
     * A cell goes after those of equal score already queued. A cell queued again before the next
     * clear (the results screen updates the player without clearing) is moved, not linked twice.
     */
    public final void insert(Cell cell)
    {
        if (this.head == cell)
        {
            this.head = cell.next;
        }
        for (Cell queued = this.head; queued != null; queued = queued.next)
        {
            if (queued.next == cell)
            {
                queued.next = cell.next;
                break;
            }
        }
        if ((this.head == null) || (cell.score < this.head.score))
        {
            cell.next = this.head;
            this.head = cell;
            return;
        }
        Cell before = this.head;
        while ((before.next != null) && (before.next.score <= cell.score))
        {
            before = before.next;
        }
        cell.next = before.next;
        before.next = cell;
    }

    /**
     * Kind 0 is the player, 1 a record of the entity pool and 2 a unit; level holds the slot.
     */
    public final void draw(Graphics graphics)
    {
        for (Cell cell = this.head; cell != null; cell = cell.next)
        {
            switch (cell.kind)
            {
                case 0:
                    Game.player.draw(graphics);
                    break;
                case 1:
                    Game.entities.draw(graphics, cell.level);
                    break;
                case 2:
                    Game.units.render(graphics, cell.level);
                    break;
                default:
                    break;
            }
        }
    }
}
