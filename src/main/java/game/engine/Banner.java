/*
 * Shows a caption that steps leftward across a black screen, optionally over a character image,
 * until the caption has left the screen or a timeout arrives. update scrolls in state 0, and in
 * state 1 it also flips between two character images. render measures the text width that the end
 * test in scroll relies on. Every ending path runs finish, which resets the canvas mode and the
 * banner before asking the script for more lines.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen banner with right-to-left scrolling text and an optional image. Finishing hands over
 * to the script, or goes to screen 2 if it does not proceed.
 */
final class Banner {
   private byte state = 0;
   private Sprite image = null;
   private long fadeUntil = 0L;
   private short textX;
   private short textY;
   private String text;
   private long blinkUntil = 0L;
   private byte blinkPhase = 0;
   private long autoHideAt = 0L;
   private long ignoreUntil = 0L;
   /**
    * Set to -1 by show until render measures it with the current font.
    */
   private int textWidth;

   public Banner() {
   }

   /**
    * code is ignored; any timeout ends the banner unless the window set by setIgnoreDelay is still
    * open.
    */
   public final void onTimeout(int code) {
      if(this.ignoreUntil > Game.getGameTime()) {
         return;
      }

      this.finish();
   }

   public final void update() {
      switch(this.state) {
      case 0:
         this.scroll();
         break;
      case 1:
         this.blink();
         this.scroll();
      }

      if(this.autoHideAt != 0L && this.autoHideAt < Game.getGameTime()) {
         this.finish();
      }

   }

   public final void render(Graphics graphics) {
      if(this.textWidth < 0 && this.text != null && this.text.length() > 0) {
         this.textWidth = graphics.getFont().stringWidth(this.text);
      }

      graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      if(this.image != null) {
         // The vertical expression reduces to textY / 2, which centres the image in the band above
         // the text line.
         this.image.drawImage(graphics, Game.viewX - this.image.frameWidth / 2, (Game.screenHeight - (Game.screenHeight - this.textY)) / 2 - this.image.frameHeight / 2);
      }

      if(this.text != null && this.text.length() != 0) {
         graphics.setColor(255, 255, 255);
         graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         if(this.text.equals("Stargate Activated...")) {
            graphics.drawString(this.text, this.textX, this.textY - 5, 0);
         } else {
            graphics.drawString(this.text, this.textX, this.textY, 0);
         }
      }
   }

   public final boolean loadCharImage(int id) {
      if(this.image != null) {
         this.image.releaseImage();
      }

      this.image = null;
      System.gc();
      this.image = new Sprite();
      if(this.image.loadFrameImage((new StringBuffer()).append("/chars/").append(id).append(".png").toString())) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean show(String message, int y) {
      // Text starts just past the right edge. A y of 2 means 16 px above the bottom and a y of 0
      // means 16 px above the centre; any other value is used as the pixel row.
      this.textX = Game.screenWidth;
      this.textY = (short)y;
      if(this.textY == 2) {
         this.textY = (short)(Game.screenHeight - 16);
      }

      if(this.textY == 0) {
         this.textY = (short)(Game.viewY - 16);
      }

      this.text = message;
      this.textWidth = -1;
      this.resetHideTimer();
      return true;
   }

   public final void scroll() {
      // Moves one 14 px step per 270 ms window. For example, text 120 px wide starting at x 240
      // ends once textX drops below -220, which takes 33 steps.
      if(this.fadeUntil < Game.getGameTime()) {
         this.textX = (short)(this.textX - 14);
         this.resetHideTimer();
         if(this.textX + this.textWidth + 100 < 0) {
            this.finish();
         }

      }
   }

   public final void blink() {
      if(this.blinkUntil < Game.getGameTime() || this.image == null) {
         // Every 280 ms, or at once when no image is loaded, this reloads /chars/500.png or
         // /chars/501.png while blinkPhase toggles between 0 and 1.
         this.blinkUntil = Game.getGameTime() + 280L;
         this.loadCharImage(500 + this.blinkPhase);
         this.blinkPhase = (byte)((this.blinkPhase + 1) % 2);
      }

   }

   public final void resetHideTimer() {
      this.fadeUntil = Game.getGameTime() + 270L;
   }

   public final void setIgnoreDelay(int delay) {
      this.ignoreUntil = Game.getGameTime() + (long)delay;
   }

   public final void setState(byte newState, String message) {
      this.state = newState;
      this.textY = (short)Game.screenHeight;
      if(this.state == 1) {
         String shown = message;
         if(message == null) {
            shown = "Stargate Activated...";
         }

         this.show(shown, 2);
      }

   }

   public final void clear() {
      this.image = null;
      this.text = null;
      // setState sets textY to the screen height, so textY is zeroed afterwards.
      this.setState((byte)0, "");
      this.textY = 0;
      this.blinkPhase = 0;
      this.autoHideAt = 0L;
      System.gc();
   }

   /**
    * Clearing before runLines keeps a banner that the script starts from being wiped. Returns
    * false after switching to screen 2 when the script does not proceed.
    */
   private boolean finish() {
      Game.getGameCanvas().setMode((byte)0);
      this.clear();
      boolean proceeded;
      if(!(proceeded = Game.script.runLines())) {
         Game.releaseGameState();
         Game.midlet.showScreen(2, 0);
      }

      return proceeded;
   }
}
