/*
 * Steps through timed splash images on a canvas and hands control to the midlet when the sequence
 * ends. A 50 ms timer task repaints, and it advances a stage once holdTime has passed since that
 * stage began; keys and commands advance early. advance loads /splash<stage>.png, and on stage 4
 * it starts a one-shot background game load through Game.store. Building the screen also writes
 * the screen size and centre into statics on Game. advance calls finish only while finished is
 * false, and busy blocks manual advancing while the load runs.
 */
package game.engine;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas that steps through numbered stages. Each stage holds for holdTime or until a key
 * or command, and once stage passes 4 it reports nextScreen to the midlet through resumeAt.
 */
final class SplashScreen extends Canvas implements CommandListener {
   String title;
   String subtitle;
   Timer timer;
   TimerTask repaintTask;
   Timer downloadTimer = null;
   TimerTask downloadTask = null;
   /**
    * Game-time span each stage holds before the timer advances it.
    */
   private long holdTime = 3000L;
   /**
    * Game time at which the current stage began. 0 means unset, and the next tick seeds it, so a
    * stage holds about one tick longer than holdTime.
    */
   private long lastTick = 0;
   private boolean finished = false;
   private boolean busy = false;
   private boolean fromMenu = false;
   /**
    * Number of the next stage to load. advance increments it after loading, so it runs one ahead
    * of the image on screen.
    */
   int stage = 1;
   private Image splashImage = null;
   int frames = 0;
   /**
    * Handed to resumeAt when finishing. It becomes 23 when a download started from the menu
    * fails, and paint shows "Failed Download" while it is 23.
    */
   byte nextScreen = 2;

   public SplashScreen(int startStage, boolean fromMenu, byte nextScreen) {
      this.nextScreen = nextScreen;
      this.fromMenu = fromMenu;
      this.init(startStage);
   }

   public SplashScreen() {
      this.init(1);
   }

   private void init(int startStage) {
      this.stage = startStage;
      // The screen size and the view centre are taken from this canvas and read later by other
      // classes such as Banner.
      Game.screenWidth = (short)this.getWidth();
      Game.screenHeight = (short)this.getHeight();
      Game.viewX = (short)(Game.screenWidth / 2);
      Game.viewY = (short)(Game.screenHeight / 2);
      this.setCommandListener(this);
      this.timer = new Timer();
      this.repaintTask = new TimerTask() {
         public final void run() {
            Game.updateFrameTime();
            long now = Game.getGameTime();
            // The first tick after advance only records the start time. Later ticks advance once
            // more than holdTime has passed, and that tick skips its repaint.
            if(SplashScreen.this.lastTick == 0L) {
               SplashScreen.this.lastTick = now;
            } else if(now - SplashScreen.this.holdTime > SplashScreen.this.lastTick) {
               SplashScreen.this.lastTick = now;
               SplashScreen.this.advance();
               return;
            }

            SplashScreen.this.repaint();
         }
      };
      this.timer.schedule(this.repaintTask, 0L, 50L);
      // Loads the starting stage right away, before the first timer tick.
      this.advance();
   }

   private boolean advance() {
      // Restarting the hold here gives a stage reached by a key or command its full holdTime too.
      this.lastTick = 0L;
      // Starting from stage 1, four calls load splash1 to splash4 and the fifth call finishes.
      if (this.stage > 4) {
         if (!this.finished) {
            this.finish();
         }

         return false;
      } else {
         // On the last splash stage the resources are loaded in the background
         if (this.stage == 4 && this.downloadTimer == null && this.downloadTask == null) {
            // The load runs on its own timer, scheduled once after 1 ms, so the repaint timer
            // keeps ticking. The task cancels that timer when it starts.
            this.downloadTimer = new Timer();
            this.downloadTask = new TimerTask() {
               boolean done = false;

               public final void run() {
                  if (!this.done) {
                     SplashScreen.this.downloadTimer.cancel();
                     this.done = true;
                     // busy stops keyPressed and commandAction from advancing while loadGame runs;
                     // the repaint timer can still advance.
                     SplashScreen.this.busy = true;
                     // A failed download only changes nextScreen when it was started from the menu.
                     if (!Game.store.loadGame(SplashScreen.this.fromMenu) && SplashScreen.this.fromMenu) {
                        SplashScreen.this.nextScreen = 23;
                     }

                     // When started from the menu, the splash ends as soon as the load does;
                     // otherwise the stage timing ends it.
                     if (SplashScreen.this.fromMenu) {
                        SplashScreen.this.finish();
                     }

                     SplashScreen.this.busy = false;
                  }
               }
            };
            this.downloadTimer.schedule(this.downloadTask, 1L);
         }

         try {
            if (this.stage > 0) {
               this.splashImage = Image.createImage(new StringBuffer().append("/splash").append(this.stage).append(".png").toString());
            } else {
               this.splashImage = null;
               switch (this.stage) {
                  case 1:
                     this.title = "Bluepeak";
                     this.subtitle = "Studios";
                     break;
                  case 2:
                     this.title = "Ironleaf";
                     this.subtitle = "Games, Inc.";
                     break;
                  case 3:
                     this.title = "";
                     this.subtitle = "";
               }
            }
         } catch (IOException e) {
            // A failed image load is passed to Game.showError, and the stage still counts as done.
            Game.showError(e.getMessage());
         }

         ++this.stage;
         return true;
      }
   }

   public final void stopTimer() {
      if (this.timer != null) {
         this.timer.cancel();
      }

   }

   /**
    * Needs a live timer: finish sets it to null and stopTimer cancels it, and a cancelled
    * java.util.Timer refuses new tasks.
    */
   public final void restartRepaint() {
      this.repaintTask = new TimerTask() {
         public final void run() {
            Game.updateFrameTime();
            long now = Game.getGameTime();
            if(SplashScreen.this.lastTick == 0L) {
               SplashScreen.this.lastTick = now;
            } else if(now - SplashScreen.this.holdTime > SplashScreen.this.lastTick) {
               SplashScreen.this.lastTick = now;
               SplashScreen.this.advance();
               return;
            }

            SplashScreen.this.repaint();
         }
      };
      this.timer.schedule(this.repaintTask, 0L, 50L);
   }

   public final void finish() {
      // finished is set first, so paint, keys and commands stop acting at once. Both timers are
      // cancelled before resumeAt switches screens.
      this.finished = true;
      this.timer.cancel();
      this.timer = null;
      if(this.downloadTimer != null) {
         this.downloadTimer.cancel();
         this.downloadTimer = null;
      }

      Game.midlet.resumeAt(this.nextScreen);
      this.splashImage = null;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(!this.finished && !this.busy) {
         this.advance();
      }

   }

   protected final void keyPressed(int keyCode) {
      // Key code -10 is ignored; any other key cuts short the hold of the current stage.
      if(keyCode != -10) {
         if(!this.finished && !this.busy) {
            this.advance();
         }

      }
   }

   public final void paint(Graphics graphics) {
      if(!this.finished) {
         // Face 0, style 0, size 8 is the plain small system font. The line step is its height
         // plus 9 px.
         graphics.setFont(Font.getFont(0, 0, 8));
         ++this.frames;
         graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         // stage > 3 means the third image or a later one is up and is drawn on black; earlier
         // stages use a white background.
         if(this.stage > 3) {
            graphics.setColor(0, 0, 0);
         } else {
            graphics.setColor(255, 255, 255);
         }

         graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
         int lineHeight = graphics.getFont().getHeight() + 9;
         if(this.splashImage != null) {
            graphics.drawImage(this.splashImage, Game.screenWidth / 2 - this.splashImage.getWidth() / 2, Game.screenHeight / 2 - this.splashImage.getHeight() / 2, 0);
         } else {
            graphics.setColor(255, 0, 0);
            // Anchor 17 is TOP | HCENTER, which centres each line on viewX.
            graphics.drawString(this.title, Game.viewX, Game.viewY - lineHeight, 17);
            graphics.drawString(this.subtitle, Game.viewX, Game.viewY, 17);
         }

         graphics.setColor(255, 0, 0);
         String failedText = "Failed Download";
         // The error text sits one line step above the bottom, and the download failure line sits
         // 46 px above the bottom.
         graphics.drawString(Game.errorMessage, Game.viewX, Game.screenHeight - lineHeight, 17);
         if(this.nextScreen == 23) {
            graphics.drawString(failedText, Game.viewX, Game.screenHeight - 46, 17);
         }

      }
   }

   /**
    * Static accessors let other code read and set the private timing and busy state, and step the
    * sequence.
    */
   static final long getLastTick(SplashScreen screen) {
      return screen.lastTick;
   }

   static final long setLastTick(SplashScreen screen, long value) {
      return screen.lastTick = value;
   }

   static final long getHoldTime(SplashScreen screen) {
      return screen.holdTime;
   }

   static final boolean advanceStep(SplashScreen screen) {
      return screen.advance();
   }

   static final boolean setBusy(SplashScreen screen, boolean value) {
      return screen.busy = value;
   }

   static final boolean isFromMenu(SplashScreen screen) {
      return screen.fromMenu;
   }
}
