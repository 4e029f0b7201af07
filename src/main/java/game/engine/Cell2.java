package game.engine;

/**
 * Field holder. active defaults to true and level to 1.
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
}
