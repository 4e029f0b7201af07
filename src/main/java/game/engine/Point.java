package game.engine;

/**
 * A position or an offset, in world or screen pixels as its maker says.
 */
final class Point
{
    public short x;
    public short y;
}
