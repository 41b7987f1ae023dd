/*
 * Runs the play screen of a block-clearing puzzle in two modes: mode 0 races a clock against a
 * points goal and fills three bonus bars, while mode 1 spends a move budget and adds power-ups and
 * a bomb phase. updateState advances a byte state machine once per frame on a virtual clock: 1 and
 * 8 load assets, 2 queues a tutorial, 3 counts down, 4 and 5 start play, 6 plays and 7 shows the
 * end screen. keyPressed turns keys into Board calls, and paint draws the HUD and then the clipped
 * board. HUD panels repaint only when their *Drawn flag is false, so every change to a shown value
 * must clear the matching flag.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BlockPuzzleScreen {
   public static byte FLAG_SCORE = 1;
   public static byte FLAG_LEVEL = 2;
   public static byte FLAG_STREAK = 4;
   /**
    * Least gap in ms between two board steps during a run; the play state compares it with now -
    * lastMoveTime.
    */
   static long tickDelay = 100L;
   BlockCanvas owner;
   Board board;
   /**
    * 0 is the timed mode and 1 the move-limited mode; start and load set it, and reset leaves it
    * alone.
    */
   byte mode = 0;
   /**
    * Screen state: 1 and 8 load (8 then resumes a saved game), 2 queues the tutorial, 3 counts
    * down, 4 builds level 0, 5 primes the timers, 6 is play and 7 is the end screen.
    */
   byte state = 0;
   String loadingText;
   Image topBar = null;
   Image hudBar = null;
   /**
    * Set when the loaded HUD image is under 80 pixels tall; paintHud then stacks three copies of
    * it instead of drawing one.
    */
   boolean tiledHud;
   Image blockIcon = null;
   Image levelBadge = null;
   Image wildBar = null;
   Image bonusPanel = null;
   Image boxBar = null;
   Image heartBar = null;
   AnimatedSprite hudIcons = null;
   AnimatedSprite progressBars = null;
   AnimatedSprite cursorSprite = null;
   AnimatedSprite heartSprite = null;
   public Image gameBackground = null;
   public AnimatedSprite pieceSprites = null;
   public AnimatedSprite specialSprites = null;
   public AnimatedSprite explosionSprite = null;
   public AnimatedSprite markerSprite = null;
   /**
    * Six 8x8 images, each holding one 8-pixel column of the pieces sheet, cut in loading step 5.
    */
   Image[] pieceImages = new Image[6];
   /**
    * Mode 0 clock in ms; 120000 is two minutes, and it is refilled to that whenever bonusGoal is
    * met.
    */
   int timeLeft = 120000;
   /**
    * Points still owed before the mode 0 clock refills; goalBase is the full goal, raised by 1000
    * each time it is met.
    */
   int bonusGoal = 5000;
   int goalBase = 5000;
   public int level = 0;
   public int streakCount = 0;
   public int bonusPoints = 0;
   public int score = 0;
   /**
    * Stored mode 1 power-ups: 3 after reset, raised by checkBonus to at most 9, spent with key 1.
    */
   public int powerups = 0;
   /**
    * Mode 1 budget, 30 after reset; each successful bomb pop costs one, and a collapse costs the
    * number of blocks it removed.
    */
   public int movesLeft = 0;
   /**
    * Score at which checkBonus grants the next power-up; it moves up by 10000 per threshold
    * crossed.
    */
   public int nextBonusScore = 0;
   byte lastResult = 0;
   /**
    * For each bar, Progress holds points toward the next unit (0 to 799), Count holds finished
    * units (capped at 5) and Fill holds the drawn width in pixels (Progress / 61, or 13 once Count
    * is 5).
    */
   int bar1Fill = 0;
   int bar2Fill = 0;
   int bar3Fill = 0;
   int bar1Count = 0;
   int bar2Count = 0;
   int bar3Count = 0;
   int bar1Progress = 0;
   int bar2Progress = 0;
   int bar3Progress = 0;
   /**
    * Last whole second that played the warning sound, so each of 60, 30, 15 and 10 plays once as
    * the clock passes it.
    */
   long lastTimeBucket = 0L;
   /**
    * Until now passes this time, the power-up icons use the board's animated frame instead of the
    * still frame.
    */
   long hintUntil = 0L;
   /**
    * -1 means idle, 0 to 2 say which countdown text is shown, and 3 means the countdown has
    * finished.
    */
   byte cueStage = -1;
   long cueStart;
   String cueText;
   boolean comboActive = false;
   boolean blinkOn = true;
   long comboStart = 0L;
   long comboLast = 0L;
   String bonusText;
   boolean endScreenHeld = true;
   boolean blinkState = true;
   long endScreenStart = 0L;
   long blinkTime = 0L;
   /**
    * Virtual clock in ms that every timer in this class reads; updateState advances it by at most
    * 500 per frame, so a long stall does not skip game time.
    */
   long now;
   long lastFrame = System.currentTimeMillis();
   /**
    * Set by queueAction; while it is set the play state stops right after board animation, and
    * paint adds the pending overlay.
    */
   public boolean actionPending = false;
   /**
    * True from beginRun until endTurn, while the board steps through its animation; moves and
    * selections are refused meanwhile.
    */
   public boolean running;
   long lastMoveTime;
   int boardX;
   int boardY;
   int boardHeight;
   int boardWidth;
   long lastClockTime = 0L;
   boolean cursorShown = false;
   long lastCursorTime = 0L;
   int cursorDelay = 500;
   int flashDelay = 0;
   boolean newRecord = false;
   boolean blinkRecord = false;
   boolean showMessage = false;
   boolean boardVisible = false;
   long messageStart = 0L;
   long messageTick = 0L;
   String message;
   /**
    * Mode 1 level-clear bonus not yet added to score; it is paid out in steps while comboActive is
    * set.
    */
   int bonusPending = 1000;
   /**
    * Mode 1 bomb phase, entered when no move remains but blocks do; bombTurn runs every 800 ms
    * while it is set.
    */
   boolean bombMode = false;
   long lastBombTime = 0L;
   boolean bombsPaused = false;
   /**
    * Passed to bombTurn as its hit argument: true pops another block, false makes the next tick
    * collapse the rest. A key press after the first pop clears it.
    */
   boolean inputOpen = true;
   /**
    * Cleared by any key during the mode 1 bonus count, so the remainder is paid at once on the
    * next play frame.
    */
   boolean bonusOpen = true;
   boolean bombPhaseOver = false;
   boolean flashState;
   boolean clockFlashing;
   long lastFlash = 0L;
   Vector sprites = new Vector();
   boolean timerRunning = true;
   boolean helpPending;
   boolean helpShown;
   boolean continueAllowed;
   /**
    * Tutorial page per mode; these are static, so they outlive a single game. The Due flags
    * request the tutorial at the next new game and are written into saves.
    */
   static int tutorialStepMode0 = 0;
   static int tutorialStepMode1 = 0;
   int nextTutorialStep;
   int helpPage;
   int helpPages = 1;
   static boolean tutorialDoneMode1 = false;
   static boolean tutorialDoneMode0 = false;
   public static boolean tutorialDueMode0 = true;
   public static boolean tutorialDueMode1 = true;
   byte loadStep;
   long lastAnimTime;
   boolean bombAllowed = true;
   boolean firstBonus;
   boolean hudDrawn;
   boolean bottomBarDrawn;
   boolean levelDrawn;
   boolean statsDrawn;
   boolean barsDrawn;
   boolean goalDrawn;
   boolean livesDrawn;
   boolean powerDrawn;
   boolean backgroundDrawn;
   /**
    * Shown in the bomb banner; each pop adds 1 and a collapse adds the blocks lost, and it returns
    * to 1 when the phase ends or the game resets.
    */
   static int bombLevel = 1;
   int bombHits = 0;

   /**
    * Each screen owns one Board, which is built with a reference back to this screen.
    */
   public BlockPuzzleScreen(BlockCanvas owner) {
      this.owner = owner;
      this.board = new Board(this);
   }

   public final byte getMode() {
      return this.mode;
   }

   /**
    * Returns every per-game counter, flag and timer to fresh-game values and empties the sprite
    * list. mode, state, the loaded images, tickDelay and the tutorial statics are left untouched;
    * bombLevel is the only static it resets.
    */
   final void reset() {
      this.comboActive = false;
      this.running = false;
      this.timeLeft = 120000;
      this.bonusGoal = 5000;
      this.goalBase = 5000;
      this.level = 0;
      this.streakCount = 0;
      this.bonusPoints = 0;
      this.score = 0;
      this.cursorShown = false;
      this.newRecord = false;
      this.blinkRecord = false;
      this.showMessage = false;
      this.messageStart = 0L;
      this.messageTick = 0L;
      this.lastClockTime = 0L;
      this.bar1Fill = 0;
      this.bar2Fill = 0;
      this.bar3Fill = 0;
      this.bar1Count = 0;
      this.bar2Count = 0;
      this.bar3Count = 0;
      this.bar1Progress = 0;
      this.bar2Progress = 0;
      this.bar3Progress = 0;
      this.cueStage = -1;
      this.boardVisible = false;
      this.powerups = 3;
      this.movesLeft = 30;
      this.nextBonusScore = 10000;
      this.bombMode = false;
      this.bombsPaused = false;
      this.inputOpen = true;
      this.bonusOpen = true;
      this.bombPhaseOver = false;
      bombLevel = 1;
      this.bombHits = 0;
      this.helpShown = false;
      this.continueAllowed = true;
      this.nextTutorialStep = 0;
      this.helpPage = 0;
      this.helpPages = 1;
      this.helpPending = false;
      this.bombAllowed = true;
      this.firstBonus = true;
      this.flashState = true;
      this.clearBars();
      this.sprites.removeAllElements();
      this.timerRunning = true;
      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelDrawn = false;
      this.statsDrawn = false;
      this.barsDrawn = false;
      this.goalDrawn = false;
      this.livesDrawn = false;
      this.powerDrawn = false;
      this.backgroundDrawn = false;
      this.clockFlashing = false;
      this.actionPending = false;
      this.lastTimeBucket = 0L;
      this.hintUntil = 0L;
   }

   /**
    * The board is cleared before reset so a new game starts empty. resumeDirectly picks state 8,
    * which after loading skips the tutorial and countdown and enters play through continuePlay.
    */
   public final void start(byte mode, boolean resumeDirectly) {
      this.board.clear();
      this.reset();
      this.mode = mode;
      if(resumeDirectly) {
         this.state = 8;
      } else {
         this.state = 1;
      }

      // loadStep 0 restarts the step-by-step loader; images that are already loaded are kept and
      // skipped.
      this.loadStep = 0;
      this.owner.setLabels(null, BlockCanvas.texts[61]);
      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelDrawn = false;
      this.statsDrawn = false;
      this.barsDrawn = false;
      this.goalDrawn = false;
      this.livesDrawn = false;
      this.powerDrawn = false;
      this.backgroundDrawn = false;
      this.lastTimeBucket = 0L;
      this.hintUntil = 0L;
   }

   /**
    * Moves every timestamp to now so time spent away, such as behind the help overlay, is not
    * charged to the cursor, clock, animation, bomb or flash timers. The soft-key labels follow
    * whether help is up, and every HUD panel is marked for repaint.
    */
   public final void resume() {
      long now = this.now;
      this.lastClockTime = now;
      this.lastCursorTime = now;
      this.lastAnimTime = now;
      this.lastBombTime = now;
      this.lastFlash = now;
      if(this.helpShown) {
         this.owner.setLabels(BlockCanvas.texts[62], BlockCanvas.texts[63]);
      } else {
         this.owner.setLabels(null, BlockCanvas.texts[61]);
      }

      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelDrawn = false;
      this.statsDrawn = false;
      this.barsDrawn = false;
      this.goalDrawn = false;
      this.livesDrawn = false;
      this.powerDrawn = false;
      this.backgroundDrawn = false;
      this.lastTimeBucket = 0L;
      this.hintUntil = 0L;
   }

   /**
    * Restarts play after a saved game loads or a menu closes. Timers are realigned as in resume;
    * if the board has no legal move, a run restarts at once so the level-end checks in state 6 run
    * again.
    */
   public final void continuePlay() {
      long now = this.now;
      this.lastClockTime = now;
      this.lastCursorTime = now;
      this.lastAnimTime = now;
      this.lastBombTime = now;
      this.lastFlash = now;
      if(this.helpShown) {
         this.owner.setLabels(BlockCanvas.texts[62], BlockCanvas.texts[63]);
      } else {
         this.owner.setLabels(null, BlockCanvas.texts[61]);
      }

      if(this.mode == 0) {
         if(!this.board.hasMoves()) {
            this.beginRun();
         }
      } else if(this.mode == 1) {
         // An empty move budget in mode 1 ends the game here: the main menu opens and bests are
         // recorded.
         if(this.movesLeft <= 0) {
            this.owner.openMainMenu();
            this.lastResult = this.recordBest();
         } else if(!this.board.hasMoves()) {
            // bombAllowed false makes the next run end go straight to the next level, because no
            // blocks remain to bomb.
            if(this.board.blocksLeft > 0) {
               this.bombAllowed = true;
            } else {
               this.bombAllowed = false;
            }

            this.beginRun();
         }
      }

      this.hudDrawn = false;
      this.bottomBarDrawn = false;
      this.levelDrawn = false;
      this.statsDrawn = false;
      this.barsDrawn = false;
      this.goalDrawn = false;
      this.livesDrawn = false;
      this.powerDrawn = false;
      this.backgroundDrawn = false;
   }

   /**
    * Called once per frame. The virtual clock advances first, then the current state does one
    * slice of work; each case returns or breaks, so only one state runs per call.
    */
   public final void updateState() {
      long currentTime = System.currentTimeMillis();
      // a single frame never advances the clock by more than 500 ms
      int elapsed = (int)(currentTime - this.lastFrame);
      if(elapsed > 500) {
         elapsed = 500;
      }

      // Only the clamped elapsed time is added, so after a 3-second stall the game clock moves by
      // 500 ms.
      this.now += elapsed;
      this.lastFrame = currentTime;
      long now = this.now;
      switch(this.state) {
      case 1:
      case 8:
         // Loading spreads asset creation over twelve frames, one step per call, so the loading
         // text and bar can update in between; each step loads only what is still null.
         switch(this.loadStep) {
         case 0:
            this.loadingText = BlockCanvas.texts[50] + " 0%";
            if(this.topBar == null) {
               this.topBar = ResourceLoader.loadImage("gtopbar");
            }

            if(this.blockIcon == null) {
               this.blockIcon = ResourceLoader.loadImage("block-w");
            }

            ++this.loadStep;
            break;
         case 1:
            this.loadingText = BlockCanvas.texts[50] + " 10%";
            if(this.gameBackground == null) {
               this.gameBackground = ResourceLoader.loadImage("gamebg");
            }

            ++this.loadStep;
            break;
         case 2:
            this.loadingText = BlockCanvas.texts[50] + " 20%";
            if(this.hudIcons == null) {
               this.hudIcons = new AnimatedSprite("ghudicons", 1, 3);
            }

            ++this.loadStep;
            break;
         case 3:
            this.loadingText = BlockCanvas.texts[50] + " 30%";
            if(this.cursorSprite == null) {
               this.cursorSprite = new AnimatedSprite("cursor-w", 6, 1);
            }

            ++this.loadStep;
            break;
         case 4:
            this.loadingText = BlockCanvas.texts[50] + " 40%";
            if(this.heartSprite == null) {
               this.heartSprite = new AnimatedSprite("heart-w", 4, 1);
            }

            if(this.hudBar == null) {
               this.hudBar = ResourceLoader.loadImage("ghud");
               if(this.hudBar.getHeight() < 80) {
                  this.tiledHud = true;
               }
            }

            ++this.loadStep;
            break;
         case 5:
            this.loadingText = BlockCanvas.texts[50] + " 50%";
            if(this.pieceSprites == null) {
               this.pieceSprites = new AnimatedSprite("pieces", 7, 4);
               // Each of the six images receives the whole sheet shifted 8 pixels further left
               // than the one before, so image 2 is drawn at x = -16 and shows sheet columns 16 to
               // 23; the black fill shows through wherever the sheet is transparent.
               int offsetX = 0;

               for(int index = 0; index < 6; ++index) {
                  this.pieceImages[index] = Image.createImage(8, 8);
                  Graphics graphics = this.pieceImages[index].getGraphics();
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 8, 8);
                  graphics.drawImage(this.pieceSprites.image, offsetX, 0, Graphics.TOP | Graphics.LEFT);
                  offsetX -= 8;
               }
            }

            ++this.loadStep;
            break;
         case 6:
            this.loadingText = BlockCanvas.texts[50] + " 60%";
            if(this.specialSprites == null) {
               this.specialSprites = new AnimatedSprite("special", 10, 7);
            }

            if(this.explosionSprite == null) {
               this.explosionSprite = new AnimatedSprite("explosion", 4, 1);
            }

            ++this.loadStep;
            break;
         case 7:
            this.loadingText = BlockCanvas.texts[50] + " 70%";
            if(this.heartBar == null) {
               this.heartBar = ResourceLoader.loadImage("h_bar_heart");
            }

            if(this.markerSprite == null) {
               this.markerSprite = new AnimatedSprite("marker", 6, 3);
            }

            ++this.loadStep;
            break;
         case 8:
            this.loadingText = BlockCanvas.texts[50] + " 80%";
            if(this.wildBar == null) {
               this.wildBar = ResourceLoader.loadImage("h_bar_wild");
            }

            if(this.bonusPanel == null) {
               this.bonusPanel = ResourceLoader.loadImage("hud_wild_bar");
            }

            ++this.loadStep;
            break;
         case 9:
            this.loadingText = BlockCanvas.texts[50] + " 90%";
            if(this.progressBars == null) {
               this.progressBars = new AnimatedSprite("gprbars", 1, 3);
            }

            if(this.levelBadge == null) {
               this.levelBadge = ResourceLoader.loadImage("h_bar_points");
            }

            ++this.loadStep;
            break;
         case 10:
            this.loadingText = BlockCanvas.texts[50] + " 100%";
            if(this.boxBar == null) {
               this.boxBar = ResourceLoader.loadImage("h_bar_box");
            }

            ++this.loadStep;
            break;
         case 11:
            // Lays out the board between the top bar and the owner's bottom bar on the 128x160
            // screen. The 90-pixel board is centred in the width left of the HUD: with a 32-pixel
            // HUD, boardX = (128 - 32 - 90) / 2 = 3.
            this.boardY = this.topBar.getHeight();
            this.boardHeight = 160 - this.topBar.getHeight() - this.owner.bottomBar.getHeight();
            this.boardWidth = 128 - this.hudBar.getWidth();
            this.boardX = (128 - this.hudBar.getWidth() - 90) / 2;
            this.board.prepare();
            Board.x = 0;
            Board.y = this.boardHeight;
            // Board.gridY places the grid 12 pixels above the bottom of the board area.
            Board.gridX = Board.x + 0;
            Board.gridY = Board.y - 1 - 9 - 2;
            // State 8 resumes: the board is redrawn, mode 0 bars are rebuilt from the board's own
            // bar points, and continuePlay restarts the timers. Otherwise state 2 begins a new
            // game.
            if(this.state == 8) {
               this.state = 6;
               this.board.refresh();
               if(this.mode == 0) {
                  this.addBars(this.board.bar2Points(), this.board.bar1Points(), this.board.bar3Points());
               }

               this.cursorShown = true;
               this.continuePlay();
               this.boardVisible = true;
            } else {
               this.state = 2;
            }

            this.owner.loadingFinished();
            break;
         default:
            break;
         }

         return;
      // Each mode's tutorial is requested once: its Due flag is cleared whether or not hints are
      // enabled, and helpPending makes endTurn show the tutorial after the first run.
      case 2:
         if(this.mode == 0) {
            if(tutorialDueMode0) {
               if(this.owner.hintsEnabled) {
                  tutorialStepMode0 = 0;
                  this.helpPending = true;
               }

               tutorialDueMode0 = false;
            }
         } else if(this.mode == 1 && tutorialDueMode1) {
            if(this.owner.hintsEnabled) {
               tutorialStepMode1 = 0;
               this.helpPending = true;
            }

            tutorialDueMode1 = false;
         }

         // Only mode 0 gets the countdown; mode 1 goes straight to building the level.
         this.state = this.mode == 0?(byte)3:(byte)4;
         return;
      // Shows one countdown text per second: stage 0 at the start, 1 after 1000 ms, 2 after 2000
      // ms, and stage 3 after 3000 ms, which the next frame turns into state 4. Stages 0 and 1
      // play one sound and stage 2 plays another.
      case 3:
         if(this.cueStage < 3) {
            if(this.cueStage < 0) {
               this.cueStage = 0;
               this.cueStart = this.now;
               this.cueText = BlockCanvas.texts[47];
               this.owner.playSound(12);
            } else if(this.now - this.cueStart > 1000L) {
               ++this.cueStage;
               this.cueStart = this.now;
               if(this.cueStage == 1) {
                  this.cueText = BlockCanvas.texts[48];
                  this.owner.playSound(12);
               }

               if(this.cueStage == 2) {
                  this.cueText = BlockCanvas.texts[49];
                  this.owner.playSound(13);
               }
            }
         } else {
            this.cueStage = -1;
            this.state = 4;
            this.cueText = null;
         }

         // The full background is redrawn so the next countdown text replaces the previous one.
         this.backgroundDrawn = false;
         return;
      case 4:
         // Builds level 0, redraws it and moves to timer setup on the next frame.
         this.board.startLevel(0);
         this.board.refresh();
         this.owner.playSound(7);
         this.state = 5;
         this.backgroundDrawn = false;
         return;
      // Timers start from now, so the first play frame does not see a large gap. The first run
      // then fills the level at the fast 20 ms step.
      case 5:
         this.lastClockTime = now;
         this.lastCursorTime = now;
         this.lastAnimTime = now;
         this.lastFlash = now;
         this.cursorSprite.setFrameRange(0, 2);
         this.cursorSprite.setFrame(0, 0);
         // tickDelay is static and shared. It is set to 20 ms for fast level fills and back to 100
         // ms by each accepted selection.
         tickDelay = 20L;
         this.beginRun();
         this.state = 6;
         this.backgroundDrawn = false;
         return;
      // While the help overlay is up, all play logic is frozen until hideHelp.
      case 6:
         if(this.helpShown) {
            return;
         }

         // The mode 1 cursor steps every 350 ms over frames 0 to 2.
         if(this.mode == 1) {
            this.cursorDelay = 350;
            this.cursorSprite.setFrameRange(0, 2);
            if(now - this.lastCursorTime >= this.cursorDelay) {
               this.lastCursorTime = now;
               this.cursorSprite.advance();
            }
         } else if(this.mode == 0) {
            // The mode 0 cursor speeds up as time runs out: above 60 s it steps every 500 ms over
            // frames 0 to 2, at 60 s or less every 350 ms over frames 2 to 4, and at 30 s or less
            // every 250 ms over frames 4 to 6.
            if(this.timeLeft <= 30000) {
               this.cursorDelay = 250;
               this.cursorSprite.setFrameRange(4, 6);
            } else if(this.timeLeft <= 60000) {
               this.cursorDelay = 350;
               this.cursorSprite.setFrameRange(2, 4);
            } else {
               this.cursorDelay = 500;
               this.cursorSprite.setFrameRange(0, 2);
            }

            if(now - this.lastCursorTime >= this.cursorDelay) {
               this.lastCursorTime = now;
               this.cursorSprite.advance();
            }

            // The clock flashes every 500 ms from 30 s left and every 250 ms from 10 s left; above
            // 30 s it stays lit.
            if(this.timeLeft <= 10000) {
               this.flashDelay = 250;
               this.clockFlashing = true;
            } else if(this.timeLeft <= 30000) {
               this.flashDelay = 500;
               this.clockFlashing = true;
            } else {
               this.flashState = true;
               this.clockFlashing = false;
            }

            if(this.clockFlashing && now - this.lastFlash >= this.flashDelay) {
               this.lastFlash = now;
               this.flashState = !this.flashState;
            }

            // Whole seconds come from integer division, so the 60-second sound plays while
            // timeLeft is anywhere from 60000 to 60999.
            long seconds = this.timeLeft / 1000;
            if((seconds == 60L || seconds == 30L || seconds == 15L || seconds == 10L) && seconds != this.lastTimeBucket) {
               this.lastTimeBucket = seconds;
               this.owner.playSound(1);
            }

            // In the last five seconds a tick plays on lit flash frames whenever no other sound is
            // playing.
            if(seconds <= 5L && this.flashState && !this.owner.sound.isPlaying()) {
               this.owner.playSound(2);
            }
         }

         // In mode 0, comboActive is a 3-second blinking banner for a cleared board. In mode 1 it
         // pays bonusPending into score every 500 ms in steps of 50 * (level + 1): at level 2, a
         // 3000 bonus goes in 150 at a time over 20 steps.
         if(this.comboActive) {
            if(this.mode == 0) {
               if(now - this.comboStart >= 3000L) {
                  this.comboActive = false;
               }

               if(now - this.comboLast >= 500L) {
                  this.blinkOn = !this.blinkOn;
                  this.comboLast = now;
               }
            } else if(this.bonusPending > 0) {
               if(now - this.comboLast >= 500L) {
                  int step = 50 * (this.level + 1);
                  if(this.firstBonus) {
                     this.owner.playSound(11);
                     this.firstBonus = false;
                  }

                  if(this.bonusPending >= step) {
                     this.bonusPending -= step;
                     this.score += step;
                  } else {
                     this.score += this.bonusPending;
                     this.bonusPending = 0;
                  }

                  this.bonusText = " " + BlockCanvas.texts[51] + " +" + this.bonusPending;
                  this.comboLast = now;
               }

               // A key press during the count clears bonusOpen, and the remainder is paid at once.
               if(!this.bonusOpen) {
                  this.score += this.bonusPending;
                  this.bonusPending = 0;
               }

               // Each payout can carry the score past the next power-up threshold.
               if(this.checkBonus()) {
                  this.messageStart = now;
                  this.messageTick = now;
                  this.owner.playSound(4);
               }
            } else {
               // Once the bonus is fully paid, the next level starts with a fast fill, a run
               // begins and progress is saved.
               this.firstBonus = true;
               this.comboActive = false;
               this.blinkOn = false;
               this.bonusOpen = true;
               this.levelDrawn = false;
               tickDelay = 20L;
               this.board.startLevel(++this.level);
               this.owner.playSound(7);
               this.beginRun();
               this.owner.saveProgress(false);
            }
         }

         // A message stays up for 3000 ms; for a new record, the top bar toggles between the
         // record text and the message every 500 ms.
         if(this.showMessage) {
            if(now - this.messageStart >= 3000L) {
               this.showMessage = false;
               this.newRecord = false;
               this.message = null;
            } else if(this.newRecord && now - this.messageTick >= 500L) {
               this.blinkRecord = !this.blinkRecord;
               this.messageTick = now;
            }
         }

         // Board animation runs every 250 ms. Setting lastMoveTime to tickDelay, a small number,
         // makes the run-step test below pass on this frame, so play resumes at once when the
         // pending action ends.
         if(now - this.lastAnimTime >= 250L) {
            this.lastAnimTime = now;
            this.board.animate();
            if(this.mode == 0 && this.actionPending && !this.board.isBusy()) {
               this.lastMoveTime = tickDelay;
               this.actionPending = false;
            }
         }

         // While an action is pending, the clock, run steps and bomb ticks all wait.
         if(this.actionPending) {
            return;
         }

         if(this.mode == 0) {
            if(this.timerRunning) {
               // Time only counts down while timerRunning is set. lastClockTime moves forward
               // regardless, so a pause is never charged later.
               this.timeLeft = (int)(this.timeLeft - (now - this.lastClockTime));
            }

            this.lastClockTime = now;
            // When time runs out, the board is hidden, the labels are removed and state 7 starts
            // its end-screen timers; collapse(true) is run on the board.
            if(this.timeLeft <= 0) {
               this.boardVisible = false;
               this.timeLeft = 0;
               this.flashState = true;
               this.clockFlashing = false;
               this.owner.setLabels(null, null);
               this.bottomBarDrawn = false;
               this.state = 7;
               this.newRecord = false;
               this.blinkRecord = false;
               this.showMessage = false;
               this.endScreenStart = now;
               this.blinkTime = now;
               this.endScreenHeld = true;
               this.board.collapse(true);
               this.owner.playSound(14);
            }
         }

         // Any landed sprite restarts the timer and forces an immediate run step, using the same
         // lastMoveTime trick as above.
         int count = this.sprites.size();

         for(int index = 0; index < count; ++index) {
            if(((Sprite)this.sprites.elementAt(index)).hasLanded()) {
               this.timerRunning = true;
               this.lastMoveTime = tickDelay;
            }
         }

         // While a run is going, the board advances one step every tickDelay ms. When
         // stepAnimation reports that nothing is left, the run ends and the level-end rules are
         // checked.
         if(this.running && this.timerRunning && now - this.lastMoveTime >= tickDelay) {
            this.lastMoveTime = now;
            if(!this.board.stepAnimation()) {
               this.endTurn();
               if(this.mode == 0) {
                  // Mode 0 with no move left: the next level is seeded from the finished bar
                  // counts, and the bars then keep only their partial progress.
                  if(!this.board.hasMoves() && this.timeLeft > 0) {
                     ++this.level;
                     this.levelDrawn = false;
                     tickDelay = 20L;
                     this.board.startLevelWithBars(this.bar2Count, this.bar1Count, this.bar3Count);
                     this.owner.playSound(5);
                     this.commitBarsInternal();
                     this.beginRun();
                     this.owner.saveProgress(false);
                  }
               } else if(this.bombAllowed) {
                  if(!this.board.hasMoves()) {
                     if(this.board.blocksLeft == 0) {
                        this.bonusPending = 1000 * (this.level + 1);
                        this.comboActive = true;
                        this.blinkOn = true;
                        this.comboLast = this.comboStart = this.now;
                        this.bonusText = " " + BlockCanvas.texts[51] + " +" + this.bonusPending;
                     } else {
                        this.bombMode = true;
                        this.lastBombTime = now;
                     }
                  }
               } else {
                  // bombAllowed false is set by continuePlay for an empty board; play skips
                  // straight to the next level and re-arms the flag.
                  this.bombAllowed = true;
                  tickDelay = 20L;
                  this.board.startLevel(++this.level);
                  this.owner.playSound(7);
                  this.beginRun();
                  this.owner.saveProgress(false);
               }
            }

            this.board.refresh();
         }

         // The bomb phase fires every 800 ms until no blocks are left, then flags itself over.
         if(this.mode == 1 && this.bombMode && now - this.lastBombTime >= 800L) {
            this.lastBombTime = now;
            this.bombTurn(this.inputOpen);
            this.board.refresh();
            if(this.board.blocksLeft <= 0) {
               this.bombPhaseOver = true;
               this.bombMode = false;
               this.bombsPaused = false;
               bombLevel = 1;
            }
         }

         // After the bomb phase, the next level starts if moves remain; otherwise bests are
         // recorded and the main menu opens.
         if(this.mode == 1 && this.bombPhaseOver) {
            this.backgroundDrawn = false;
            if(this.movesLeft > 0) {
               this.levelDrawn = false;
               tickDelay = 20L;
               this.board.startLevel(++this.level);
               this.owner.playSound(7);
               this.beginRun();
               this.board.refresh();
               this.owner.saveProgress(false);
            } else {
               this.boardVisible = false;
               this.owner.setLabels(null, null);
               this.bottomBarDrawn = false;
               this.newRecord = false;
               this.blinkRecord = false;
               this.showMessage = false;
               this.lastResult = this.recordBest();
               this.owner.openMainMenu();
            }

            this.bombPhaseOver = false;
         }

         // Dead sprites are dropped once per play frame, after every check above has read the
         // list.
         this.removeDeadSprites();
         return;
      // The end screen stays for at least 5000 ms and until no sprite is alive, while the
      // game-over text blinks every 500 ms.
      case 7:
         this.flashState = true;
         this.backgroundDrawn = false;
         if(now - this.endScreenStart >= 5000L) {
            this.endScreenHeld = false;
         }

         if(now - this.blinkTime >= 500L) {
            this.blinkState = !this.blinkState;
            this.blinkTime = now;
         }

         boolean active = true;
         if(!this.hasActiveSprites()) {
            active = false;
         }

         if(!this.endScreenHeld && !active) {
            this.lastResult = this.recordBest();
            this.owner.openMainMenu();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Keys are ignored while loading (states 1 and 8) and during the countdown (state 3). Each
    * movement and select case pairs a negative key code with a number key.
    */
   public final void keyPressed(int key) {
      if(this.state != 8) {
         if(this.state != 1) {
            if(this.state == 3) {
               return;
            }

            switch(key) {
            // The left soft key closes help at once, resets the page count and saves settings.
            case -1000:
            case -6:
               if(this.boardVisible && this.state == 6 && this.helpShown) {
                  this.helpPage = 0;
                  this.helpPages = 1;
                  this.hideHelp();
                  this.owner.saveSettings();
               }
               break;
            // The right soft key opens the options screen during play. With help up, it turns the
            // page, or on the last page stores the next tutorial step; help closes only if the
            // last paint drew the final step, which set continueAllowed.
            case -7:
               if(this.boardVisible) {
                  if(this.state == 6 && !this.helpShown) {
                     this.owner.openOptions();
                     break;
                  }

                  if(this.state == 6 && this.helpShown) {
                     if(this.helpPage < this.helpPages - 1) {
                        ++this.helpPage;
                        break;
                     }

                     this.helpPage = 0;
                     this.helpPages = 1;
                     if(this.mode == 0) {
                        tutorialStepMode0 = this.nextTutorialStep;
                     } else {
                        tutorialStepMode1 = this.nextTutorialStep;
                     }

                     if(this.continueAllowed) {
                        this.hideHelp();
                        this.owner.saveSettings();
                     }
                  }
               }
               break;
            case -5:
            case Canvas.KEY_NUM5:
               // A selection is accepted only when help is closed, no run is going, the timer is
               // running and the board accepts it. board.lastPoints then holds the points for that
               // move.
               if(!this.helpShown && !this.running && this.timerRunning && this.board.select()) {
                  this.score += this.board.lastPoints;
                  // Bigger moves get stronger feedback: 12000 and up vibrate for 1000 ms, 6000 for
                  // 750 ms, 3000 and 1000 for 500 ms, and 300 and 100 for 250 ms. Below 100 no
                  // message shows.
                  if(this.board.lastPoints >= 12000) {
                     this.message = BlockCanvas.texts[54];
                     this.owner.vibrate(1000);
                     this.owner.playSound(20);
                     this.showMessage = true;
                  } else if(this.board.lastPoints >= 6000) {
                     this.message = BlockCanvas.texts[55];
                     this.owner.vibrate(750);
                     this.owner.playSound(20);
                     this.showMessage = true;
                  } else if(this.board.lastPoints >= 3000) {
                     this.message = BlockCanvas.texts[56];
                     this.owner.vibrate(500);
                     this.owner.playSound(19);
                     this.showMessage = true;
                  } else if(this.board.lastPoints >= 1000) {
                     this.message = BlockCanvas.texts[57];
                     this.owner.vibrate(500);
                     this.showMessage = true;
                  } else if(this.board.lastPoints >= 300) {
                     this.message = BlockCanvas.texts[58];
                     this.owner.vibrate(250);
                     this.showMessage = true;
                  } else if(this.board.lastPoints >= 100) {
                     this.message = BlockCanvas.texts[59];
                     this.owner.vibrate(250);
                     this.showMessage = true;
                  } else {
                     this.showMessage = false;
                  }

                  if(this.mode == 0) {
                     // When a mode 0 board is cleared, 20% of goalBase is added to score and taken
                     // off the goal; goalBase 5000 gives 1000.
                     if(this.board.blocksLeft == 0) {
                        this.comboActive = true;
                        this.comboLast = this.comboStart = this.now;
                        ++this.streakCount;
                        this.bonusPoints = this.goalBase * 20 / 100;
                        this.bonusText = " " + BlockCanvas.texts[51] + " +" + this.bonusPoints;
                        this.score += this.bonusPoints;
                        this.bonusGoal -= this.bonusPoints;
                        this.owner.vibrate(1000);
                     }

                     // Meeting the goal refills the clock to two minutes and resets the goal to
                     // goalBase + 1000, capped at 99999, with no overshoot carried. For example,
                     // goal 500 and a 700-point move give -200, and with goalBase 5000 the next
                     // goal is 6000.
                     this.bonusGoal -= this.board.lastPoints;
                     this.addBars(this.board.bar2Points(), this.board.bar1Points(), this.board.bar3Points());
                     if(this.bonusGoal <= 0) {
                        this.timeLeft = 120000;
                        this.clockFlashing = false;
                        this.cursorDelay = 500;
                        this.cursorSprite.setFrameRange(0, 2);
                        this.goalBase += 1000;
                        this.bonusGoal = this.goalBase;
                        if(this.bonusGoal > 99999) {
                           this.bonusGoal = 99999;
                        }
                     }

                     // The best single move per mode is kept on the owner; beating it shows the
                     // record message.
                     if(this.board.lastPoints > this.owner.bestMoveMode0) {
                        this.owner.bestMoveMode0 = this.board.lastPoints;
                        this.showMessage = true;
                        this.newRecord = true;
                     }

                     this.goalDrawn = false;
                  } else {
                     if(this.board.lastPoints > this.owner.bestMoveMode1) {
                        this.owner.bestMoveMode1 = this.board.lastPoints;
                        this.showMessage = true;
                        this.newRecord = true;
                     }

                     if(this.checkBonus()) {
                        this.owner.playSound(4);
                     }
                  }

                  // The message timers start from this move.
                  if(this.showMessage) {
                     this.messageTick = this.messageStart = this.now;
                  }

                  // The run after a selection uses the normal 100 ms step.
                  tickDelay = 100L;
                  this.beginRun();
               }
               break;
            case -4:
            case Canvas.KEY_NUM6:
               if(!this.helpShown && !this.running && this.timerRunning) {
                  this.board.moveCursor(1, 0);
               }
               break;
            case -3:
            case Canvas.KEY_NUM4:
               if(!this.helpShown && !this.running && this.timerRunning) {
                  this.board.moveCursor(-1, 0);
               }
               break;
            // Key 8 passes dy -1 and key 2 passes dy +1 to moveCursor.
            case -2:
            case Canvas.KEY_NUM8:
               if(!this.helpShown && !this.running && this.timerRunning) {
                  this.board.moveCursor(0, -1);
               }
               break;
            case -1:
            case Canvas.KEY_NUM2:
               if(!this.helpShown && !this.running && this.timerRunning) {
                  this.board.moveCursor(0, 1);
               }
               break;
            case Canvas.KEY_NUM1:
               // Key 1 uses a stored power-up, but only in the move-limited mode and not
               // during the bomb phase.
               if(this.helpShown || this.bombMode || this.powerups <= 0 || this.mode != 1 || !this.board.useSpecial()) {
                  break;
               }

               --this.powerups;
               this.powerDrawn = false;
               this.owner.playSound(3);
               break;
            default:
               break;
            }

            // After any key in mode 1: during the bomb phase after at least one pop, input closes
            // so the next bomb tick collapses the remaining blocks; during the bonus count, the
            // remainder is paid on the next frame.
            if(this.mode == 1) {
               if(this.bombMode && this.board.blocksLeft > 0 && this.bombHits > 0) {
                  this.inputOpen = false;
               }

               if(this.comboActive && this.bonusPending > 0) {
                  this.bonusOpen = false;
               }
            }
         }
      }

   }

   /**
    * The HUD is drawn unclipped, then drawing is clipped to the board rectangle, and the caller's
    * clip is restored at the end. Texts are centred in the 96-pixel play width with 96 - w >> 1,
    * which Java reads as (96 - w) >> 1.
    */
   public final void paint(Graphics graphics) {
      this.paintHud(graphics);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
      switch(this.state) {
      case 3:
         if(this.cueText != null) {
            this.owner.fontLarge.drawText(graphics, this.cueText, 96 - this.owner.fontLarge.textWidth(this.cueText) >> 1, 73);
         }
         break;
      case 6:
         // Board layers go back to front: background, mode 1 life row, blocks, pending overlay,
         // cursor, sprites, then the bonus banner.
         this.board.paintBackground(graphics, this.boardX, this.boardY);
         if(!this.helpShown) {
            if(this.mode == 1) {
               this.board.paintLifeRow(graphics, this.boardX, this.boardY + Board.gridY);
            }

            this.board.paintBlocks(graphics, this.boardX, this.boardY + Board.gridY);
            if(this.actionPending) {
               this.board.paintPending(graphics, this.boardX, this.boardY + Board.gridY);
            }

            if(this.cursorShown) {
               this.paintCursor(graphics);
            }

            this.paintSprites(graphics);
            if(this.comboActive && this.blinkOn) {
               this.owner.fontHighlight.drawText(graphics, BlockCanvas.texts[64], 96 - this.owner.fontHighlight.textWidth(BlockCanvas.texts[64]) >> 1, 62);
               this.owner.fontHighlight.drawText(graphics, this.bonusText, 96 - this.owner.fontHighlight.textWidth(this.bonusText) >> 1, 73);
            }
         }

         if(this.helpShown) {
            this.paintTutorial(graphics);
         }

         // The bomb banner shows bombLevel after an open bracket.
         if(this.bombMode) {
            this.owner.fontHighlight.drawText(graphics, BlockCanvas.texts[66], 96 - this.owner.fontHighlight.textWidth(BlockCanvas.texts[66]) >> 1, 62);
            String bombText = BlockCanvas.texts[67] + " [" + bombLevel;
            this.owner.fontHighlight.drawText(graphics, bombText, 96 - this.owner.fontHighlight.textWidth(bombText) >> 1, 73);
         }
         break;
      case 7:
         if(this.blinkState) {
            this.owner.fontHighlight.drawText(graphics, BlockCanvas.texts[65], 96 - this.owner.fontHighlight.textWidth(BlockCanvas.texts[65]) >> 1, 73);
         }

         this.paintSprites(graphics);
         break;
      default:
         break;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   final void paintCursor(Graphics graphics) {
      this.cursorSprite.draw(graphics, this.boardX + this.board.getCursorX(), this.boardY + this.board.getCursorY());
   }

   /**
    * Static HUD pieces are drawn only when their flag is false, and the flag is then set true. The
    * top bar and the background strips beside the board are drawn on every frame.
    */
   private void paintHud(Graphics graphics) {
      if(this.state != 1 && this.state != 8) {
         graphics.drawImage(this.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
         if(!this.backgroundDrawn) {
            graphics.drawImage(this.gameBackground, 0, 8, Graphics.TOP | Graphics.LEFT);
            this.backgroundDrawn = true;
         } else {
            // only the strips beside the board are repainted
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 8, this.boardX, this.boardHeight);
            graphics.drawImage(this.gameBackground, 0, 8, Graphics.TOP | Graphics.LEFT);
            // The right strip starts at the board's right edge, boardX + 90, and runs to the end
            // of boardWidth.
            graphics.setClip(this.boardX + 90, 8, this.boardWidth - this.boardX - 90, this.boardHeight);
            graphics.drawImage(this.gameBackground, 0, 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         if(!this.bottomBarDrawn) {
            graphics.drawImage(this.owner.bottomBar, 0, 160 - this.owner.bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
            this.bottomBarDrawn = true;
         }

         if(!this.hudDrawn) {
            if(this.tiledHud) {
               // The tiled HUD starts at the remainder of the free height: a 140-pixel space with
               // 60-pixel tiles gives offset 20 and tiles at y 28, 88 and 148.
               int space = 160 - this.owner.bottomBar.getHeight() - this.topBar.getHeight();
               int tileHeight = this.hudBar.getHeight();
               int offset = space % tileHeight;
               graphics.drawImage(this.hudBar, 96, offset + 8, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.hudBar, 96, offset + 8 + tileHeight, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.hudBar, 96, offset + 8 + tileHeight + tileHeight, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(this.hudBar, 96, 8, Graphics.TOP | Graphics.LEFT);
            }

            this.hudDrawn = true;
         }
      } else {
         this.owner.drawMenuBackground(graphics);
         if(this.owner.titleImage != null) {
            graphics.drawImage(this.owner.titleImage, 128 - this.owner.titleImage.getWidth() >> 1, 36, Graphics.TOP | Graphics.LEFT);
         }

         // The loading bar is centred horizontally at y 57, with its visible width set by the clip
         // below.
         int barX = 128 - this.owner.loadBar.getWidth() >> 1;
         // The loading bar reveals 9 pixels per finished step, so at loadStep 11 it is 90 pixels
         // wide. At loadStep 0 the width is negative and nothing is drawn.
         graphics.setClip(barX, 57, (this.loadStep - 1) * 9, this.owner.loadBar.getHeight());
         graphics.drawImage(this.owner.loadBar, barX, 57, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 128, 160);
         if(this.loadingText != null) {
            this.owner.fontHighlight.drawText(graphics, this.loadingText, 128 - this.owner.fontHighlight.textWidth(this.loadingText) >> 1, 73);
         }
      }

      // While a message is up, it replaces the score in the top bar; for a new record it
      // alternates with the record text.
      if(this.state != 1 && this.state != 8) {
         if(this.showMessage) {
            String text;
            if(this.newRecord && this.blinkRecord) {
               text = BlockCanvas.texts[60];
            } else if(this.message != null) {
               text = this.message;
            } else {
               text = "";
            }

            this.owner.fontHighlight.drawText(graphics, text, 128 - this.owner.fontHighlight.textWidth(text) >> 1, -3);
         } else {
            String scoreText = String.valueOf(this.score);
            int labelWidth = this.owner.fontOutline.textWidth(BlockCanvas.texts[38]);
            // The label and score are centred together as one string.
            int labelX = 128 - labelWidth - this.owner.fontOutline.textWidth(scoreText) >> 1;
            this.owner.fontSmall.drawText(graphics, BlockCanvas.texts[38], labelX, -2);
            this.owner.fontHighlight.drawText(graphics, scoreText, labelX + labelWidth, -4);
         }

         // The level is shown one-based, so level 0 reads as 1.
         if(!this.levelDrawn) {
            graphics.drawImage(this.levelBadge, 96, 8, Graphics.TOP | Graphics.LEFT);
            String levelText = String.valueOf(this.level + 1);
            int valueX = 96 + (32 - this.owner.fontOutline.textWidth(BlockCanvas.texts[43] + levelText) >> 1) + this.owner.fontOutline.textWidth(BlockCanvas.texts[43]);
            this.owner.fontSmall.drawText(graphics, BlockCanvas.texts[43], 96 + (32 - this.owner.fontSmall.textWidth(BlockCanvas.texts[43] + levelText) >> 1), 8);
            this.owner.fontHighlight.drawText(graphics, levelText, valueX + 2, 8);
            this.levelDrawn = true;
         }

         if(!this.statsDrawn) {
            graphics.drawImage(this.boxBar, 96, 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.levelBadge, 96, 36, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.levelBadge, 96, 44, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.blockIcon, 99, 23, Graphics.TOP | Graphics.LEFT);
            this.owner.fontSmall.drawText(graphics, "X", 110, 22);
            String countText;
            // With fewer than two selected blocks, the panel shows 0 for both count and points.
            // Points are (selectionSize - selectionOffset) squared, so 5 selected with offset 1
            // shows 16.
            if(this.board.selectionSize < 2) {
               countText = "0";
            } else {
               countText = String.valueOf(this.board.selectionSize);
            }

            // Font spacing is narrowed to -1 for the count and then restored.
            int spacing = this.owner.fontSmall.spacing;
            this.owner.fontSmall.spacing = -1;
            this.owner.fontSmall.drawText(graphics, countText, 116, 22);
            this.owner.fontSmall.spacing = spacing;
            String pointsText;
            if(this.board.selectionSize < 2) {
               pointsText = "0";
            } else {
               pointsText = String.valueOf((this.board.selectionSize - this.board.selectionOffset) * (this.board.selectionSize - this.board.selectionOffset));
            }

            this.owner.fontSmall.drawTextAnchored(graphics, pointsText, 124, 35, 2);
            // Above multiplier 1, the label is cut to its first two characters plus a dot when it
            // is four or more characters long, and then "*" and the multiplier are appended.
            String multiplierText = this.board.multiplier <= 1?BlockCanvas.texts[46]:(BlockCanvas.texts[46].length() < 4?BlockCanvas.texts[46]:BlockCanvas.texts[46].substring(0, 2) + ".") + "*" + this.board.multiplier;
            this.owner.fontSmall.drawTextAnchored(graphics, multiplierText, 124, 43, 2);
            this.statsDrawn = true;
         }
      }

      // In mode 0 the HUD shows the bars, the clock and the goal.
      if(this.mode == 0 && this.state != 1 && this.state != 8) {
         if(!this.barsDrawn) {
            if(this.wildBar != null) {
               graphics.drawImage(this.wildBar, 96, 56, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(0);
            graphics.fillRect(105, 58, 15, 7);
            graphics.fillRect(105, 67, 15, 7);
            graphics.fillRect(105, 76, 15, 7);
            // Rows from the top show bar 3, bar 1 and bar 2, each with its icon frame, its count
            // and a progress strip clipped to its Fill width.
            this.hudIcons.setFrame(0, 1);
            this.hudIcons.draw(graphics, 97, 58);
            this.hudIcons.setFrame(0, 0);
            this.hudIcons.draw(graphics, 97, 67);
            this.hudIcons.setFrame(0, 2);
            this.hudIcons.draw(graphics, 97, 76);
            this.owner.fontSmall.drawText(graphics, String.valueOf(this.bar3Count), 122, 56);
            this.owner.fontSmall.drawText(graphics, String.valueOf(this.bar1Count), 122, 65);
            this.owner.fontSmall.drawText(graphics, String.valueOf(this.bar2Count), 122, 74);
            this.progressBars.setFrame(0, 0);
            graphics.setClip(105, 58, this.bar3Fill, 6);
            this.progressBars.drawFrame(graphics, 105, 59);
            this.progressBars.setFrame(0, 1);
            graphics.setClip(105, 67, this.bar1Fill, 6);
            this.progressBars.drawFrame(graphics, 105, 68);
            this.progressBars.setFrame(0, 2);
            graphics.setClip(105, 76, this.bar2Fill, 6);
            this.progressBars.drawFrame(graphics, 105, 77);
            graphics.setClip(0, 0, 128, 160);
            this.barsDrawn = true;
         }

         if(this.timeLeft < 0) {
            this.timeLeft = 0;
         }

         // For example, 65000 ms gives 65 s, which is shown as 1:05.
         int totalSeconds = this.timeLeft / 1000;
         int minutes = totalSeconds / 60;
         int seconds = totalSeconds % 60;
         String timeText;
         if(seconds < 10) {
            timeText = minutes + ":0" + seconds;
         } else {
            timeText = minutes + ":" + seconds;
         }

         graphics.drawImage(this.heartBar, 96, 114, Graphics.TOP | Graphics.LEFT);
         this.owner.fontSmall.drawText(graphics, BlockCanvas.texts[45], 96 + (32 - this.owner.fontSmall.textWidth(BlockCanvas.texts[45]) >> 1), 114);
         // The clock is hidden on unlit flash frames, except while help is shown.
         if(this.flashState || this.helpShown) {
            this.owner.fontLarge.drawText(graphics, timeText, 96 + (32 - this.owner.fontLarge.textWidth(timeText) >> 1), 122);
         }

         if(!this.goalDrawn) {
            graphics.drawImage(this.heartBar, 96, 90, Graphics.TOP | Graphics.LEFT);
            int spacing = this.owner.fontSmall.spacing;
            ++this.owner.fontSmall.spacing;
            this.owner.fontSmall.drawText(graphics, BlockCanvas.texts[44], 96 + (32 - this.owner.fontSmall.textWidth(BlockCanvas.texts[44]) >> 1), 90);
            this.owner.fontSmall.spacing = spacing;
            String goalText = String.valueOf(this.bonusGoal);
            // Goals above 9999 use the highlight font with spacing -1; smaller goals use the large
            // font.
            if(this.bonusGoal > 9999) {
               int bodySpacing = this.owner.fontHighlight.spacing;
               this.owner.fontHighlight.spacing = -1;
               this.owner.fontHighlight.drawText(graphics, goalText, 96 + (32 - this.owner.fontHighlight.textWidth(goalText) >> 1), 98);
               this.owner.fontHighlight.spacing = bodySpacing;
            } else {
               this.owner.fontLarge.drawText(graphics, goalText, 96 + (32 - this.owner.fontLarge.textWidth(goalText) >> 1), 98);
            }

            this.goalDrawn = true;
         }
      } else if(this.mode == 1 && this.state != 1 && this.state != 8) {
         if(!this.livesDrawn) {
            graphics.drawImage(this.heartBar, 96, 63, Graphics.TOP | Graphics.LEFT);
            // The heart frame is 3 minus the move count rounded up to tens: 30 moves gives frame
            // 0, 20 gives 1, 10 gives 2 and 0 gives 3.
            int heartFrame = 3 - (this.movesLeft + 9) / 10;
            this.heartSprite.setFrame(heartFrame, 0);
            int heartX = 96 + (32 - this.heartSprite.getFrameWidth() >> 1);
            int heartY = 63 + (this.heartBar.getHeight() - this.heartSprite.getFrameHeight() >> 1);
            this.heartSprite.draw(graphics, heartX, heartY);
            String livesText = String.valueOf(this.movesLeft);
            this.owner.fontLarge.drawText(graphics, livesText, heartX + (this.heartSprite.getFrameWidth() - this.owner.fontLarge.textWidth(livesText) >> 1), heartY + (this.heartSprite.getFrameHeight() - this.owner.fontLarge.lineHeight() >> 1) - 2);
            this.livesDrawn = true;
         }

         if(!this.powerDrawn) {
            graphics.drawImage(this.bonusPanel, 96, 92, Graphics.TOP | Graphics.LEFT);
            this.owner.fontSmall.drawText(graphics, BlockCanvas.texts[91], 96 + (this.bonusPanel.getWidth() - this.owner.fontSmall.textWidth(BlockCanvas.texts[91]) >> 1), 92);
            int spacing = this.owner.fontSmall.spacing;
            this.owner.fontSmall.drawText(graphics, BlockCanvas.texts[92], 98, 125);
            this.owner.fontSmall.drawText(graphics, "1", 124, 125);
            this.owner.fontSmall.spacing = spacing;
            this.powerDrawn = true;
         }

         // Power-up icons are repainted every frame, one icon per stored power-up.
         if(this.powerups > 0) {
            int remaining = this.powerups;
            boolean done = false;
            // For 2000 ms after a new power-up, the icons animate with the board's frame.
            if(this.now > this.hintUntil) {
               this.specialSprites.setFrame(8, 5);
            } else {
               this.specialSprites.setFrame(0, this.board.set0Frame);
            }

            // up to nine power-up icons in a 3x3 grid
            for(int row = 0; row < 3 && !done; ++row) {
               for(int column = 0; column < 3; ++column) {
                  this.specialSprites.draw(graphics, 100 + column * 9, 101 + row * 9);
                  if(--remaining == 0) {
                     done = true;
                     break;
                  }
               }
            }
         }
      }

      if(this.boardVisible) {
         this.owner.drawSoftKeys(graphics);
      }

   }

   /**
    * Holds play at the next frame until the board stops being busy.
    */
   public final void queueAction() {
      this.actionPending = true;
   }

   /**
    * Counting from now means the first step waits one full tickDelay.
    */
   private void beginRun() {
      this.running = true;
      this.lastMoveTime = this.now;
   }

   /**
    * A tutorial queued in state 2 appears here, after the first run. Clearing running and
    * lastMoveTime hands control back to input.
    */
   public final void endTurn() {
      if(this.helpPending) {
         this.showHelp();
         this.helpPending = false;
      }

      this.boardVisible = true;
      this.running = false;
      this.lastMoveTime = 0L;
      this.cursorShown = true;
   }

   /**
    * Called after a mode 0 level is seeded from the bar counts. Bars that reached 5 restart empty,
    * others keep their progress under 800 and refresh Fill, and every count goes to 0 because the
    * counts were handed to the new level.
    */
   private void commitBarsInternal() {
      if(this.bar1Count >= 5) {
         this.bar1Progress = 0;
         this.bar1Fill = 0;
      } else {
         this.bar1Progress %= 800;
         this.bar1Fill = this.bar1Progress / 61;
      }

      this.bar1Count = 0;
      if(this.bar2Count >= 5) {
         this.bar2Progress = 0;
         this.bar2Fill = 0;
      } else {
         this.bar2Progress %= 800;
         this.bar2Fill = this.bar2Progress / 61;
      }

      this.bar2Count = 0;
      if(this.bar3Count >= 5) {
         this.bar3Progress = 0;
         this.bar3Fill = 0;
      } else {
         this.bar3Progress %= 800;
         this.bar3Fill = this.bar3Progress / 61;
      }

      this.bar3Count = 0;
      this.barsDrawn = false;
   }

   /**
    * Empties all three bars and marks them for repaint; reset uses it for a new game.
    */
   private void clearBars() {
      this.bar1Fill = this.bar2Fill = this.bar3Fill = 0;
      this.bar1Count = this.bar2Count = this.bar3Count = 0;
      this.bar1Progress = this.bar2Progress = this.bar3Progress = 0;
      this.barsDrawn = false;
   }

   /**
    * Parameters arrive in second, first, third order, matching the bar2, bar1, bar3 calls. Every
    * 800 progress points finish one unit, up to 5: 700 plus 250 gives 950, so Count rises by 1,
    * Progress becomes 150 and Fill is 150 / 61 = 2 pixels.
    */
   public final void addBars(int secondPoints, int firstPoints, int thirdPoints) {
      this.bar1Progress += firstPoints;
      this.bar2Progress += secondPoints;
      this.bar3Progress += thirdPoints;
      if(this.bar2Progress >= 800) {
         this.bar2Count += this.bar2Progress / 800;
         this.bar2Progress %= 800;
      }

      if(this.bar2Count >= 5) {
         this.bar2Count = 5;
         this.bar2Fill = 13;
      } else {
         this.bar2Fill = this.bar2Progress / 61;
      }

      if(this.bar1Progress >= 800) {
         this.bar1Count += this.bar1Progress / 800;
         this.bar1Progress %= 800;
      }

      if(this.bar1Count >= 5) {
         this.bar1Count = 5;
         this.bar1Fill = 13;
      } else {
         this.bar1Fill = this.bar1Progress / 61;
      }

      if(this.bar3Progress >= 800) {
         this.bar3Count += this.bar3Progress / 800;
         this.bar3Progress %= 800;
      }

      if(this.bar3Count >= 5) {
         this.bar3Count = 5;
         this.bar3Fill = 13;
      } else {
         this.bar3Fill = this.bar3Progress / 61;
      }

      this.barsDrawn = false;
   }

   /**
    * Sprites are drawn with the piece sheet and confined to the 96-pixel play width from boardY
    * down.
    */
   public final void addSprite(Sprite sprite) {
      sprite.setSprite(this.pieceSprites);
      sprite.setBounds(0, this.boardY, 96, this.boardHeight);
      this.sprites.addElement(sprite);
   }

   public final void paintSprites(Graphics graphics) {
      int count = this.sprites.size();

      for(int index = 0; index < count; ++index) {
         ((Sprite)this.sprites.elementAt(index)).paint(graphics);
      }

   }

   /**
    * After a removal, the scan steps back one place (not below 0) before checking again, so the
    * element shifted into the gap is still checked.
    */
   public final void removeDeadSprites() {
      int index = 0;

      while(index < this.sprites.size()) {
         if(!((Sprite)this.sprites.elementAt(index)).isAlive()) {
            this.sprites.removeElementAt(index);
            if(index > 0) {
               --index;
            }
         } else {
            ++index;
         }
      }

   }

   /**
    * The end screen keeps waiting while this returns true.
    */
   public final boolean hasActiveSprites() {
      int count = this.sprites.size();

      for(int index = 0; index < count; ++index) {
         if(((Sprite)this.sprites.elementAt(index)).isAlive()) {
            return true;
         }
      }

      return false;
   }

   /**
    * The return value is a bitmask of FLAG_SCORE, FLAG_LEVEL and FLAG_STREAK, one bit for each
    * stored best this game beat. Each mode keeps its own set of bests.
    */
   public final byte recordBest() {
      byte flags = 0;
      // Only a strictly higher value counts, so a tie leaves both the stored best and the flag
      // unchanged; mode 1 keeps no streak best.
      if(this.mode == 0) {
         if(this.score > this.owner.bestScoreMode0) {
            this.owner.bestScoreMode0 = this.score;
            flags |= FLAG_SCORE;
         }

         if(this.level > this.owner.bestLevelMode0) {
            this.owner.bestLevelMode0 = this.level;
            flags |= FLAG_LEVEL;
         }

         if(this.streakCount > this.owner.bestStreakMode0) {
            this.owner.bestStreakMode0 = this.streakCount;
            flags |= FLAG_STREAK;
         }
      } else {
         if(this.score > this.owner.bestScoreMode1) {
            this.owner.bestScoreMode1 = this.score;
            flags |= FLAG_SCORE;
         }

         if(this.level > this.owner.bestLevelMode1) {
            this.owner.bestLevelMode1 = this.level;
            flags |= FLAG_LEVEL;
         }
      }

      return flags;
   }

   /**
    * With hit true, a successful pop costs one move if any remain and raises bombLevel. With hit
    * false, the remaining blocks collapse once: their count is taken from movesLeft (floored at 0)
    * and added to bombLevel, input reopens, and bombsPaused blocks further collapses until the
    * next hit.
    */
   public final void bombTurn(boolean hit) {
      if(hit) {
         this.bombsPaused = false;
         if(this.board.popBlock()) {
            ++this.bombHits;
            ++bombLevel;
            this.owner.playSound(8);
            if(this.movesLeft > 0) {
               --this.movesLeft;
               this.livesDrawn = false;
            }
         }
      } else if(!this.bombsPaused) {
         this.owner.playSound(9);
         int lost = this.board.collapse(true);
         this.timerRunning = true;
         this.movesLeft -= lost;
         this.livesDrawn = false;
         if(this.movesLeft <= 0) {
            this.movesLeft = 0;
            this.livesDrawn = false;
         }

         this.inputOpen = true;
         bombLevel += lost;
         this.bombsPaused = true;
      }

      // The score may have changed, so the power-up threshold is checked again.
      if(this.checkBonus()) {
         this.messageTick = this.messageStart = this.now;
         this.owner.playSound(4);
      }

   }

   /**
    * The loop grants one power-up per 10000 threshold crossed: score 25000 with nextBonusScore
    * 10000 runs twice and leaves the threshold at 30000. At 9 power-ups the threshold still
    * advances but nothing is added.
    */
   public final boolean checkBonus() {
      boolean awarded = false;

      while(this.score >= this.nextBonusScore) {
         this.message = BlockCanvas.texts[68];
         this.showMessage = true;
         awarded = true;
         this.nextBonusScore += 10000;
         if(this.powerups < 9) {
            ++this.powerups;
            this.powerDrawn = false;
            this.hintUntil = this.now + 2000L;
         }
      }

      return awarded;
   }

   /**
    * Play logic and input stay frozen while helpShown is set.
    */
   public final void showHelp() {
      // continueAllowed stays false until paintTutorial draws the last step for this mode.
      this.continueAllowed = false;
      this.helpShown = true;
      this.owner.setLabels(BlockCanvas.texts[62], BlockCanvas.texts[63]);
      this.bottomBarDrawn = false;
      this.backgroundDrawn = false;
   }

   /**
    * resume realigns every timer, so the time spent in help is not counted.
    */
   public final void hideHelp() {
      this.continueAllowed = false;
      this.helpShown = false;
      this.backgroundDrawn = false;
      this.resume();
   }

   /**
    * Draws the current tutorial step and rings the HUD panel it describes; nextTutorialStep is the
    * step the right soft key stores when the page ends. Every HUD flag is cleared, so the panels
    * are redrawn under the rings on each frame.
    */
   public final void paintTutorial(Graphics graphics) {
      if(this.mode == 0) {
         int width = this.heartBar.getWidth() - 2;
         switch(tutorialStepMode0) {
         case 0:
            this.paintTutorialPage(graphics, BlockCanvas.texts[69], 0);
            int height = 29;
            if(this.wildBar != null) {
               height = this.wildBar.getHeight();
            }

            paintRoundRect(graphics, 96, 54, width, height + 2);
            this.nextTutorialStep = 1;
            break;
         case 1:
            this.paintTutorialPage(graphics, BlockCanvas.texts[70], 1);
            paintRoundRect(graphics, 96, 56, width, 11);
            this.nextTutorialStep = 2;
            break;
         case 2:
            this.paintTutorialPage(graphics, BlockCanvas.texts[71], 2);
            paintRoundRect(graphics, 96, 65, width, 11);
            this.nextTutorialStep = 3;
            break;
         case 3:
            this.paintTutorialPage(graphics, BlockCanvas.texts[72], 3);
            paintRoundRect(graphics, 96, 74, width, 11);
            this.continueAllowed = true;
            tutorialDoneMode0 = true;
            break;
         default:
            break;
         }
      } else {
         // In mode 1 the ring is one pixel wider than in mode 0.
         int width = this.heartBar.getWidth() - 2 + 1;
         switch(tutorialStepMode1) {
         case 0:
            paintRoundRect(graphics, 96, 90, width, this.bonusPanel.getHeight() + 4);
            this.paintTutorialPage(graphics, BlockCanvas.texts[73], 4);
            this.nextTutorialStep = 1;
            break;
         case 1:
            this.paintTutorialPage(graphics, BlockCanvas.texts[74], 0);
            paintRoundRect(graphics, 96, 63, width, this.heartBar.getHeight() + 2);
            this.continueAllowed = true;
            tutorialDoneMode1 = true;
            break;
         default:
            break;
         }
      }

      this.hudDrawn = false;
      this.levelDrawn = false;
      this.statsDrawn = false;
      this.barsDrawn = false;
      this.goalDrawn = false;
      this.livesDrawn = false;
      this.powerDrawn = false;
   }

   /**
    * Text is wrapped to 88 pixels into pages holding as many lines as fit the board height minus
    * one line. helpPage picks the page, and helpPages is refreshed for the page-turn key. The box
    * is one line taller than the text, which leaves half a line of margin above and below.
    */
   public final void paintTutorialPage(Graphics graphics, String text, int iconType) {
      String[][] pages = ResourceLoader.wrapText(text, 88, (this.boardHeight - this.owner.fontHighlight.lineHeight()) / this.owner.fontHighlight.lineHeight(), this.owner.fontHighlight);
      String[] lines = pages[this.helpPage];
      this.helpPages = pages.length;
      int boxHeight = this.owner.fontHighlight.lineHeight() * (lines.length + 1);
      int lineHeight = this.owner.fontHighlight.lineHeight();
      int boxY = this.boardY + (this.boardHeight - boxHeight) >> 1;
      this.owner.drawTiledFrame(graphics, this.owner.tutorialHudBackground, 0, boxY, 96, boxHeight, 7, 34, 6, 6);
      int lineY = boxY + (lineHeight >> 1);
      if(iconType == 0) {
         for(int index = 0; index < lines.length; ++index) {
            this.owner.fontHighlight.drawText(graphics, lines[index], 4, lineY);
            lineY += lineHeight;
         }
      } else {
         // The board's animation frames also advance here, because play logic in state 6 is frozen
         // while help is shown.
         if(this.now - this.lastAnimTime >= 250L) {
            this.lastAnimTime = this.now;
            this.board.animate();
         }

         for(int index = 0; index < lines.length; ++index) {
            // an '@' in the line marks where the icon is drawn
            int marker = lines[index].indexOf('@');
            if(marker < 0) {
               this.owner.fontHighlight.drawText(graphics, lines[index], 4, lineY);
            } else {
               String before = lines[index].substring(0, marker);
               int markerWidth = this.owner.fontHighlight.textWidth("@");
               int iconX = 4 + this.owner.fontHighlight.textWidth(before);
               this.owner.fontHighlight.drawText(graphics, before, 4, lineY);
               this.owner.fontHighlight.drawText(graphics, lines[index].substring(marker + 1), iconX + markerWidth, lineY);
               int spriteSet = 0;
               int frame = 0;
               // The icon type picks the first setFrame argument and the board's current frame for
               // the second: 1 uses 2, 2 uses 1, 3 uses 5 and 4 uses 0.
               switch(iconType) {
               case 1:
                  spriteSet = 2;
                  frame = this.board.set2Frame;
                  break;
               case 2:
                  spriteSet = 1;
                  frame = this.board.set1Frame;
                  break;
               case 3:
                  spriteSet = 5;
                  frame = this.board.set5Frame;
                  break;
               case 4:
                  spriteSet = 0;
                  frame = this.board.set0Frame;
                  break;
               default:
                  break;
               }

               if(this.now - this.lastAnimTime >= 250L) {
                  this.lastAnimTime = this.now;
                  this.board.animate();
               }

               this.specialSprites.setFrame(spriteSet, frame);
               this.specialSprites.draw(graphics, iconX + (markerWidth - this.specialSprites.getFrameWidth() >> 1), lineY + lineHeight - this.specialSprites.getFrameHeight());
            }

            lineY += lineHeight;
         }
      }

   }

   /**
    * Draws a two-pixel ring with 16-pixel corner arcs, clipped to the rectangle plus 2 pixels. The
    * first pass draws an outline plus a copy 1 pixel to the right and 2 narrower; the second pass
    * uses a colour value 4096 higher and is inset by 1 on each side.
    */
   public static final void paintRoundRect(Graphics graphics, int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, width + 2, height + 2);
      int color = 16760320;

      for(int ring = 0; ring < 2; ++ring) {
         graphics.setColor(color);
         if(ring < 1) {
            graphics.drawRoundRect(x + ring + 1, y + ring, width - 2 * ring - 2, height - 2 * ring, 16, 16);
         }

         graphics.drawRoundRect(x + ring, y + ring, width - 2 * ring, height - 2 * ring, 16, 16);
         color += 4096;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Writes the level as one byte, the score and the two tutorial flags, then the fields for
    * saveMode; load must read them in the same order with the same mode. A write error skips the
    * remaining fields, but board.save still runs. clearAfter then resets this screen and empties
    * the board.
    */
   public final void save(DataOutputStream stream, byte saveMode, boolean clearAfter) {
      try {
         stream.writeByte(this.level);
         stream.writeInt(this.score);
         stream.writeBoolean(tutorialDueMode0);
         stream.writeBoolean(tutorialDueMode1);
         if(saveMode == 0) {
            stream.writeInt(this.timeLeft);
            stream.writeInt(this.bonusGoal);
            stream.writeInt(this.goalBase);
            stream.writeInt(this.bar1Count);
            stream.writeInt(this.bar2Count);
            stream.writeInt(this.bar3Count);
            stream.writeInt(this.bar1Progress);
            stream.writeInt(this.bar2Progress);
            stream.writeInt(this.bar3Progress);
            stream.writeInt(this.streakCount);
         } else {
            stream.writeInt(this.streakCount);
            stream.writeInt(this.bonusPoints);
            stream.writeInt(this.powerups);
            stream.writeInt(this.movesLeft);
            stream.writeInt(this.nextBonusScore);
         }
      } catch (Exception e) {
      }

      this.board.save(stream);
      if(clearAfter) {
         this.reset();
         this.board.clear();
      }

   }

   /**
    * The board is cleared and the state reset before reading, so fields left unread after a read
    * error keep their fresh-game values. mode must match the saveMode used when writing.
    */
   public final void load(DataInputStream stream, byte mode) {
      this.board.clear();
      this.reset();
      this.mode = mode;

      try {
         this.level = stream.readByte();
         this.score = stream.readInt();
         tutorialDueMode0 = stream.readBoolean();
         tutorialDueMode1 = stream.readBoolean();
         if(mode == 0) {
            this.timeLeft = stream.readInt();
            this.bonusGoal = stream.readInt();
            this.goalBase = stream.readInt();
            this.bar1Count = stream.readInt();
            this.bar2Count = stream.readInt();
            this.bar3Count = stream.readInt();
            this.bar1Progress = stream.readInt();
            this.bar2Progress = stream.readInt();
            this.bar3Progress = stream.readInt();
            this.streakCount = stream.readInt();
         } else {
            this.streakCount = stream.readInt();
            this.bonusPoints = stream.readInt();
            this.powerups = stream.readInt();
            this.movesLeft = stream.readInt();
            this.nextBonusScore = stream.readInt();
         }
      } catch (IOException e) {
      }

      this.board.load(stream);
   }

   /**
    * Closes a mode 1 game before bests are recorded: an unpaid bonus goes into the score, and
    * during the bomb phase every remaining block is charged against movesLeft, floored at 0.
    */
   final void settle() {
      if(this.mode == 1) {
         if(this.comboActive && this.bonusPending > 0) {
            this.score += this.bonusPending;
            this.bonusPending = 0;
         }

         if(this.bombMode) {
            this.movesLeft -= this.board.blocksLeft;
            this.board.blocksLeft = 0;
            this.livesDrawn = false;
            if(this.movesLeft > 0) {
               this.levelDrawn = false;
            } else {
               this.movesLeft = 0;
            }
         }
      }

      this.lastResult = this.recordBest();
   }
}
