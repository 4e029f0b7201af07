/*
 * Mutable linked node holding a score, two byte values and a next link.
 */
package game.engine;

final class Cell 
{
	public short score;
	public byte level;
	public byte kind;
   
    Cell next;
    
    public Cell()
	{
		score=0;
	}
}
