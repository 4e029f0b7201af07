package game.engine;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Rules of the draw queue, which needs no emulator.
 */
public class RulesTest
{
    @Test
    public void theDrawQueueKeepsScoreOrderAndMovesACellQueuedAgain() throws Exception
    {
        DrawQueue queue = new DrawQueue();
        Cell first = cell(30);
        Cell lowest = cell(10);
        Cell second = cell(30);
        Cell middle = cell(20);
        queue.insert(first);
        queue.insert(lowest);
        queue.insert(second);
        queue.insert(middle);
        // of equal scores, the one queued first is drawn first
        assertEquals("10 20 30a 30 ", order(queue, first));
        // the results screen queues the player again every frame without a clear
        middle.score = 40;
        queue.insert(middle);
        queue.insert(middle);
        assertEquals("10 30a 30 40 ", order(queue, first));
        queue.clear();
        assertEquals("", order(queue, first));
    }

    private static Cell cell(int score)
    {
        Cell cell = new Cell();
        cell.score = (short) score;
        return cell;
    }

    /**
     * The scores from the head on, the given cell's marked with a; ten at most, so a loop shows.
     */
    private static String order(DrawQueue queue, Cell first) throws Exception
    {
        Field head = DrawQueue.class.getDeclaredField("head");
        head.setAccessible(true);
        StringBuffer scores = new StringBuffer();
        int count = 0;
        for (Cell cell = (Cell) head.get(queue); cell != null && count < 10; cell = cell.next, count++)
        {
            scores.append(cell.score).append(cell == first ? "a " : " ");
        }
        return scores.toString();
    }
}
