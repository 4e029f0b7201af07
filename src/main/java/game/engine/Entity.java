/*
 * Plain record of public fields for one game object. The constructor only tags stats with kind 2,
 * and every other field keeps its Java default or the initializer shown.
 */
package game.engine;

final class Entity {
   Sprite image = null;
   public long createdAt;
   public long updatedAt;
   public long expiresAt;
   public int score;
   public short health;
   public short x;
   public short y;
   public short targetX;
   public short targetY;
   public byte facing;
   public byte frame;
   public byte animTick;
   public byte lives = 0;
   public byte stance = 0;
   public byte layer;
   public byte group;
   public byte kind;
   public byte team;
   public byte alpha;
   public byte flags;
   public byte priority;
   public byte level;
   public byte slot;
   public short frameDelay;
   Cell stats = new Cell();

   public Entity() {
      this.stats.kind = 2;
   }
}
