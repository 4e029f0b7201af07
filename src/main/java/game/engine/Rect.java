/*
 * Rectangle in short coordinates with an overlap test and a point test.
 */
package game.engine;

final class Rect {
   public short x;
   public short y;
   public short width;
   public short height;

   public Rect() {}

   public Rect(short x, short y, short width, short height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Edges are handled unevenly: a box ending exactly at this.x misses, but one starting exactly
    * at this.x + width overlaps.
    */
   public final boolean intersects(short otherX, short otherY, short otherWidth, short otherHeight) {
      if(otherX + otherWidth <= this.x) {
         return false;
      } else if(this.x + this.width < otherX) {
         return false;
      } else if(otherY + otherHeight <= this.y) {
         return false;
      } else if(this.y + this.height < otherY) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Strict comparisons leave points on any edge outside.
    */
   public final boolean contains(short px, short py) {
      return px > this.x && px < this.x + this.width && py > this.y && py < this.y + this.height;
   }
}
