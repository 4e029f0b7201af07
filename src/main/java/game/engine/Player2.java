/*
 * Moves one player character by held keys, fires aimed shots, animates it by elapsed game time,
 * and ends the round when its life runs out. Key events set keys and direction. update reads them
 * each tick to move by frame time, undo moves onto unwalkable ground, steer the camera and queue
 * the player in Game.drawQueue. draw turns anim and direction into a frame range and steps the
 * frame when nextAnim passes. fire chooses a direction from nearby units through Game.units and
 * spawns shots through Game.entities. addHealth starts the dying sequence, which onKeyPressed
 * later closes by switching to screen 20.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Key-driven player. Every shot costs one round of ammo, and running out triggers a timed
 * reload. health, the life, is capped at MAX_HEALTH.
 */
final class Player2 {
   /**
    * Minimum game-time gap that fire adds to nextShot; at 0, every press fires.
    */
   public short fireDelay = 0;
   public short ammo = 100;
   public short maxAmmo = 250;
   public short reloadAmount = 100;
   /**
    * Passed to Game.entities.spawn as the third argument for every shot.
    */
   public byte shotType = 2;
   short posX;
   short posY;
   public int health;
   /**
    * At 0, keys move and fire the player; at 2, the player is not drawn and health changes are
    * ignored.
    */
   public byte state = 0;
   Cell stats = new Cell();
   public Sprite sprite = null;
   public short civiliansKilled = 0;
   /**
    * Held keys: 0 and 1 move along y (minus, plus), 2 and 3 move along x (minus, plus), and 4
    * records the fire key.
    */
   public boolean[] keys = new boolean[5];
   /**
    * 0 and 1 face negative and positive x, and 2 and 3 mark vertical movement. lastDirection keeps
    * the last horizontal value for idle frames and shots.
    */
   public byte direction = 1;
   public byte lastDirection = 1;
   /**
    * 0 is idle, 1 is walking and 3 is dying; draw picks the frame range from this value.
    */
   public byte anim = 0;
   public byte pose = 0;
   private short frameDelay = 150;
   /**
    * Game time after which a key press on screen 9 leaves for screen 20.
    */
   long resultsAt = 0L;
   long nextShot = 0L;
   long reloadDeadline = 0L;
   /**
    * Next game time at which the frame may step. markDirty sets it to 1, so the next draw steps at
    * once.
    */
   long nextAnim = 0L;
   int score = 0;
   int burstCount = 0;
   int hits = 0;
   int deaths = 0;
   /**
    * Current sprite frame, which the step methods keep from frameMin to frameMin + frameCount - 1.
    */
   int frame = 0;
   int frameMin = 0;
   int frameCount = 0;
   /**
    * Cap for health, equal to the 50 px bar outline drawn by drawHud.
    */
   private static int MAX_HEALTH = 50;

   public Player2() {
      this.stats.kind = 0;
   }

   /**
    * Frames 0 to 9 of this sheet are used: 0 to 3 for standing and walking, and 4 to 9 for dying.
    */
   public final void loadSprite() {
      this.sprite = new Sprite();
      this.sprite.loadImageSized("/chars/jack.png", 10, 1);
   }

   /**
    * Restores ammo, counters and full health. Position, facing, state and keys are left to respawn
    * and moveTo.
    */
   public final void reset() {
      this.ammo = 100;
      this.reloadAmount = 100;
      this.frameDelay = 150;
      this.reloadDeadline = 0L;
      this.score = 0;
      this.burstCount = 0;
      this.hits = 0;
      this.deaths = 0;
      this.health = MAX_HEALTH;
      this.pose = 0;
      this.civiliansKilled = 0;
   }

   public final void clearKeys() {
      for(int index = 0; index < this.keys.length; ++index) {
         this.keys[index] = false;
      }

      this.markDirty();
      this.anim = 0;
   }

   /**
    * A non-zero reloadDeadline means a reload is pending, so the popup and deadline are set only
    * once. update refills the ammo when the deadline passes.
    */
   public final void showReloading() {
      if(this.reloadDeadline != 0L) {
         return;
      }

      Game.getGameCanvas().showPopup("Reloading...", 2000);
      this.reloadDeadline = Game.getGameTime() + 2000L;
   }

   public final void fire() {
      // Presses made during the cooldown are dropped. With no ammo, a press only starts a reload.
      if(this.nextShot > Game.getGameTime()) {
         return;
      } else if(this.ammo < 1) {
         this.showReloading();
      } else if(Game.level != null) {
         // The cooldown, burst count and ammo change before aiming, so every shot path below pays
         // for its shot.
         this.nextShot = Game.getGameTime() + (long)this.fireDelay;
         ++this.burstCount;
         --this.ammo;
         byte prevDirection = this.direction;
         Point nearTarget;
         // A unit within 16 whose offset x is not 10000, and whose position passes isBlocked with
         // 30, only turns the player to face it. The plain shot below still fires.
         if((nearTarget = Game.units.nearestOffset(this.posX, this.posY, (short)16)).x != 10000 && Game.level.isBlocked((short)(this.posX + nearTarget.x), this.posY, (byte)30)) {
            if(nearTarget.x > 0) {
               this.direction = 1;
            } else {
               this.direction = 0;
            }
         } else {
            Point farTarget;
            // Otherwise a unit within 80 gets a diagonal shot: type 4 or 5 when it lies toward
            // positive x, 6 or 7 otherwise, chosen by the sign of its y offset. These paths return
            // before the frame refresh below.
            if((farTarget = Game.units.nearestOffset(this.posX, this.posY, (short)80)).x != 10000 && Game.level.isBlocked((short)(this.posX + farTarget.x), this.posY, (byte)0)) {
               if(farTarget.x > 0) {
                  this.direction = 1;
                  if(farTarget.y < 0) {
                     Game.entities.spawn((byte)4, (byte)0, this.shotType, this.posX, this.posY, (Sprite)null);
                  } else {
                     Game.entities.spawn((byte)5, (byte)0, this.shotType, this.posX, this.posY, (Sprite)null);
                  }

                  return;
               }

               this.direction = 0;
               if(farTarget.y < 0) {
                  Game.entities.spawn((byte)6, (byte)0, this.shotType, this.posX, this.posY, (Sprite)null);
               } else {
                  Game.entities.spawn((byte)7, (byte)0, this.shotType, this.posX, this.posY, (Sprite)null);
               }

               return;
            }
         }

         // Vertical facings fall back to the last horizontal one, so spawn always gets type 0 or 1
         // here.
         if(this.direction == 2 || this.direction == 3) {
            this.direction = this.lastDirection;
         }

         Game.entities.spawn(this.direction, (byte)0, this.shotType, this.posX, this.posY, (Sprite)null);
         // A turn toward a target marks the animation dirty, so the new facing is drawn without
         // waiting for the frame delay.
         if(prevDirection != this.direction) {
            this.markDirty();
            return;
         }
      }

   }

   public final void advanceFrame() {
      // Steps forward but holds on the last frame of the range; for example, dying frames 4, 5, 6
      // stop on 6.
      if(this.nextAnim < Game.getGameTime()) {
         if(this.frame + 1 == this.frameMin + this.frameCount) {
            return;
         }

         this.frame = (this.frame + 1 - this.frameMin) % this.frameCount + this.frameMin;
         this.nextAnim = Game.getGameTime() + (long)this.frameDelay;
      }

   }

   /**
    * Steps forward and wraps within the range, so walking frames run 0, 1, 0. Math.abs pulls a
    * frame left over from another range inside: frame 0 with range 2 to 3 gives abs(-1) + 2 = 3.
    * frameCount must be non-zero before this is called.
    */
   public final void retreatFrame() {
      if(this.nextAnim < Game.getGameTime()) {
         this.frame = Math.abs((this.frame + 1 - this.frameMin) % this.frameCount) + this.frameMin;
         this.nextAnim = Game.getGameTime() + (long)this.frameDelay;
      }

   }

   public final void update() {
      if(Game.level == null) {
         return;
      }

      // The reload has expired, so ammo is refilled through refillAmmo and the deadline cleared.
      if(this.reloadDeadline != 0L && this.reloadDeadline < Game.getGameTime()) {
         this.refillAmmo();
         this.reloadDeadline = 0L;
      }

      // The old position is kept so that a move onto unwalkable ground is undone on both axes
      // together.
      short oldX = this.posX;
      short oldY = this.posY;
      // Each held key moves frameTime / 15 px; a frameTime of 45 gives 3 px, below 15 nothing
      // moves, and opposite keys cancel each other.
      if(this.state == 0) {
         if(this.keys[0]) {
            this.posY = (short)(this.posY - (int)(Game.frameTime / 15L));
         }

         if(this.keys[1]) {
            this.posY = (short)(this.posY + (int)(Game.frameTime / 15L));
         }

         if(this.keys[2]) {
            this.posX = (short)(this.posX - (int)(Game.frameTime / 15L));
         }

         if(this.keys[3]) {
            this.posX = (short)(this.posX + (int)(Game.frameTime / 15L));
         }
      }

      // On level 0 beyond x 664, y is forced to 118 unless it already lies between 115 and 122.
      if(Game.level.levelId == 0 && this.posX > 664 && (this.posY <= 114 || this.posY >= 123)) {
         this.posY = 118;
      }

      if(!Game.level.isWalkable(this.posX, this.posY)) {
         this.posX = oldX;
         this.posY = oldY;
      }

      // The camera targets a point 32 above the player. stats carries posY into drawQueue on every
      // update.
      Game.level.followCamera(this.posX, (short)(this.posY - 32), (short)0);
      this.stats.score = this.posY;
      Game.drawQueue.insert(this.stats);
   }

   public final void markDirty() {
      this.nextAnim = 1L;
   }

   public final void draw(Graphics graphics) {
      if(Game.level != null) {
         if(this.state != 2) {
            // Holding any movement key switches to walking once and refreshes the frame at once.
            if((this.keys[0] || this.keys[1] || this.keys[2] || this.keys[3]) && this.anim != 1) {
               this.markDirty();
               this.anim = 1;
            }

            switch(this.anim) {
            // Idle shows one frame at delay 400: frame 2 facing negative x and frame 0 facing
            // positive x. Vertical facings use lastDirection.
            case 0:
               this.frameDelay = 400;
               switch(this.direction) {
               case 0:
                  this.frameCount = 1;
                  this.frameMin = 2;
                  break;
               case 1:
                  this.frameCount = 1;
                  this.frameMin = 0;
                  break;
               case 2:
               case 3:
                  if(this.lastDirection == 0) {
                     this.frameCount = 1;
                     this.frameMin = 2;
                  } else {
                     this.frameCount = 1;
                     this.frameMin = 0;
                  }
               default:
               }
               break;
            // Walking cycles two frames at delay 150: frames 2 to 3 or 0 to 1, by the same facing
            // rule.
            case 1:
               this.frameDelay = 150;
               switch(this.direction) {
               case 0:
                  this.frameCount = 2;
                  this.frameMin = 2;
                  break;
               case 1:
                  this.frameCount = 2;
                  this.frameMin = 0;
                  break;
               case 2:
               case 3:
                  if(this.lastDirection == 0) {
                     this.frameCount = 2;
                     this.frameMin = 2;
                  } else {
                     this.frameCount = 2;
                     this.frameMin = 0;
                  }
               default:
               }
            }

            // Only dying (anim 3) holds on its last frame, while idle and walking loop. Neither
            // switch above matches anim 3, so the range set by startDying is kept.
            switch(this.anim) {
               case 3:
                  this.advanceFrame();
                  break;
               default:
                  this.retreatFrame();
            }
            
            Point screenPos = Game.level.toScreenPoint(this.posX, this.posY);
            this.sprite.drawFrame(graphics, screenPos.x, screenPos.y, this.frame, 0, true);
         }
      }
   }

   public final void drawHud(Graphics graphics) {
      graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      graphics.setColor(200, 0, 0);
      // The fill is health px wide, 0 to 50, inside the fixed 50 px outline.
      graphics.fillRect(3, 3, this.health, 6);
      graphics.setColor(255, 0, 0);
      graphics.drawRect(3, 3, MAX_HEALTH, 6);
      // Game.level must be set. The ammo count is drawn yellow on level 4 and white elsewhere,
      // anchored TOP | LEFT (20) 23 px from the right edge.
      if(Game.level.levelId == 4) {
         graphics.setColor(255, 255, 0);
      } else {
         graphics.setColor(255, 255, 255);
      }

      graphics.drawString((new StringBuffer()).append("").append(this.ammo).toString(), Game.screenWidth - 23, 2, 20);
   }

   public final void addHealth(int amount) {
      // Changes are ignored in state 2 and once health has reached 0, so the death steps below run
      // only once.
      if(this.state == 2) {
         return;
      }

      if(this.health <= 0) {
         return;
      }

      this.health += amount;
      if(amount < 0) {
         // Falling below 1 clamps health to 0 and starts dying; for example, 5 - 8 gives -3, then
         // 0. The commands and canvas switch to set 9, and resultsAt is set 2600 ahead for
         // onKeyPressed.
         if(this.health < 1) {
            this.health = 0;
            this.clearKeys();
            this.startDying();
            GameCanvas canvas = Game.getGameCanvas();
            Game.removeCommands(canvas);
            Game.setupCommands(9, canvas, canvas);
            canvas.setMode((byte)9);
            this.resultsAt = Game.getGameTime() + 2600L;
            // The slower delay of 500, together with nextAnim overriding the markDirty from
            // startDying, holds the first death frame for 500 before it steps.
            this.frameDelay = 500;
            this.nextAnim = Game.getGameTime() + 500L;
         } else {
            switch(Game.randomInt(3)) {
            case 0:
               Game.getGameCanvas().showPopup("Ouch!", 0);
               break;
            case 1:
               Game.getGameCanvas().showPopup("Ahhh!", 0);
               break;
            case 2:
               Game.getGameCanvas().showPopup("Urgh!", 0);
            }
         }
      } else if(this.health > MAX_HEALTH) {
         // Healing clamps to the cap; for example, 45 + 10 gives 50.
         this.health = MAX_HEALTH;
      }

   }

   public final void countHit() {
      ++this.hits;
   }

   public final void countDeath() {
      ++this.deaths;
   }

   /**
    * update runs at once, which snaps the camera and queues the player for drawing. The old
    * position inside update is already the new one, so the walkability check cannot undo this
    * move.
    */
   public final void moveTo(short x, short y) {
      this.posX = x;
      this.posY = y;
      this.update();
   }

   /**
    * Unlike moveTo, this leaves the camera and draw queue until the next update.
    */
   public final void setX(short x) {
      this.posX = x;
   }

   /**
    * x is compared after toScreenX and y in world units. Both must differ by less than range, so
    * range 16 accepts 15 and rejects 16.
    */
   final boolean isNear(short x, short y, short range) {
      short dx = (short)Math.abs(Game.level.toScreenX(x) - Game.level.toScreenX(this.posX));
      short dy = (short)Math.abs(y - this.posY);
      return dx < range && dy < range;
   }

   /**
    * Facings 0 and 3 use frames 7 to 9, and all others use 4 to 6, starting on the first frame of
    * the range.
    */
   final void startDying() {
      this.anim = 3;
      this.frameCount = 3;
      switch(this.direction) {
      case 0:
      case 3:
         this.frameMin = 7;
         break;
      case 1:
      case 2:
         this.frameMin = 4;
         break;
      default:
         this.frameMin = 4;
      }

      this.frame = this.frameMin;
      this.markDirty();
   }

   public final void refillAmmo() {
      // Caps at maxAmmo, e.g. 200 + 100 becomes 250.
      if(this.ammo + this.reloadAmount > this.maxAmmo) {
         this.ammo = this.maxAmmo;
      } else {
         this.ammo = (short)(this.ammo + this.reloadAmount);
      }

   }

   /**
    * Resets facing to positive x, the shot cooldown and the state; clearKeys also returns to idle.
    * Health and ammo are left to reset.
    */
   public final void respawn() {
      this.anim = 0;
      this.lastDirection = 1;
      this.direction = 1;
      this.nextShot = 0L;
      this.state = 0;
      this.clearKeys();
   }

   public final void onKeyPressed(int key) {
      if(this.state != 0) {
         return;
      }

      // On screen 9, any key after resultsAt leaves for screen 20. Earlier presses do nothing.
      if(Game.screenId == 9) {
         if(this.resultsAt < Game.getGameTime()) {
            Game.releaseGameState();
            Game.getGameCanvas().cancelRepaint();
            Game.midlet.showScreen(20, Game.missionIndex);
            SoundManager.playMain(SoundManager.trackMain);
            SoundManager.playMain(SoundManager.trackMain);
         }

      } else {
         // Vertical keys 1 and 6 set direction without touching lastDirection, so the horizontal
         // facing is kept for idle frames and shots. Key 8 fires once per press.
         switch(key) {
         case 1:
            this.keys[0] = true;
            this.direction = 2;
            break;
         case 2:
            this.keys[2] = true;
            this.direction = 0;
            this.lastDirection = this.direction;
            break;
         case 5:
            this.keys[3] = true;
            this.direction = 1;
            this.lastDirection = this.direction;
            break;
         case 6:
            this.keys[1] = true;
            this.direction = 3;
            break;
         case 8:
            this.keys[4] = true;
            this.fire();
         }
      }
   }

   public final void onKeyReleased(int key) {
      // Releases are handled in any state. Each movement release recomputes direction from the
      // keys still held.
      switch(key) {
      case 1:
         this.keys[0] = false;
         this.updateDirection();
         break;
      case 2:
         this.keys[2] = false;
         this.updateDirection();
         break;
      case 5:
         this.keys[3] = false;
         this.updateDirection();
         break;
      case 6:
         this.keys[1] = false;
         this.updateDirection();
         return;
      case 8:
         this.keys[4] = false;
      }

   }

   /**
    * Checks keys in the order 0, 1, 2, 3, and never updates lastDirection. With no key held,
    * direction stays as it was and anim returns to idle.
    */
   public final void updateDirection() {
      if(this.keys[0]) {
         this.direction = 2;
      } else if(this.keys[1]) {
         this.direction = 3;
      } else if(this.keys[2]) {
         this.direction = 0;
      } else if(this.keys[3]) {
         this.direction = 1;
      } else {
         if(this.anim != 0) {
            this.markDirty();
            this.anim = 0;
         }

      }
   }
}
