package game.engine;

/**
 * Field holder: a record of the entity pool. active defaults to true and level to 1.
 */
final class Cell2 {
   byte kind = 0;
   short x = 0;
   short y = 0;
   short width = 0;
   short height = 0;
   byte layer = 0;
   byte level = 1;
   byte flags = 0;
   byte stance = 0;
   byte group = 0;
   byte slot;
   boolean active = true;
   byte frame = 0;
   /**
    * Draw-order offset added to y.
    */
   short offset = 0;
   Sprite sprite = null;
   /**
    * baseHealth holds the sprite's frame count plus one.
    */
   LevelConfig animation = new LevelConfig((byte) -1);
   Cell cell = new Cell();
}
