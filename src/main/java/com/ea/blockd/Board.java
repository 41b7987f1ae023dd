package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The playing field of a same-colour group game: 10 columns of 8x8 cells on a 9-pixel pitch, row 0
 * at the bottom. A special joins a group of any colour.
 *
 * Rules chosen where the callers state none:
 * - A cell holds 0 (empty), 1 + c (a piece of colour c) or 16 + t (a special of type t); a save
 *   writes the same bytes.
 * - Rows: (boardHeight - 12) / 9 + 1, so 15 on the 140-pixel board. Colours in play:
 *   3 + level, kept between 3 and 6.
 * - The cursor's home is the bottom-left cell; moveCursor stops at the edges. The cursor frame
 *   (12x12) is drawn 2 pixels up and left of its cell.
 * - A group started on a piece has that piece's colour. A group started on a special takes the
 *   colour that makes it largest, the lowest colour on a tie. The group's colour for the bars is
 *   that colour, or none when the group holds only specials.
 * - A special of type t multiplies by t for t >= 2, else by 1; a group multiplies by the product.
 *   select() scores (size - 2)^2 * product and gives all of it to one bar: colour 0 to bar 1,
 *   colour 2 to bar 2, colour 1 to bar 3.
 * - The group under the cursor is drawn from row 1 of the piece sheet only when it has 2 or more
 *   cells. hasMoves() looks at the grid itself, so it is right between refreshes too.
 * - stepAnimation does one kind of motion per step, first found first: cells being removed show
 *   the 4 explosion frames, one a step, then vanish; else every piece above a hole falls one cell,
 *   and a column still being filled takes its next piece into its top cell; else the leftmost
 *   empty column with pieces to its right closes, everything right of it moving one column left.
 * - The effect of a mode-0 group holding a special lasts 6 animate() ticks: markerSprite frames
 *   0..5 over the group, on row 0 for a product of 1, row 1 below 5, row 2 from 5.
 * - popBlock takes the top cell of the rightmost column holding one. It leaves the grid at once
 *   and its explosion plays over 4 animate() ticks; isBusy() is true meanwhile. Nothing falls in
 *   the bomb phase, since the screen does not step the board then.
 * - collapse counts only cells not already being removed. A special falls as the spare piece
 *   column 6. Each sprite starts where its cell is drawn (screen pixels, from the screen's boardX
 *   and boardY), with a random upward kick and sideways drift.
 * - set0Frame, set1Frame, set2Frame and set5Frame all step by one per animate() and wrap at 7.
 * - Life row: one 1x1 mark per block left, 90 to a line, from the first pixel line under the
 *   bottom row, in two alternating reds.
 * - The board column is redrawn from gameBackground placed at x 0, as the screen draws it.
 * - Save: bytes colours, cursor x, cursor y, rows, then for each of the 10 columns its rows from
 *   the bottom. Cells being removed are saved empty; pieces still waiting to drop in fill the
 *   column's empty cells from the bottom. load settles what it read (pieces fall, empty columns
 *   close), so a save taken mid-motion resumes still; bar points are 0 after it.
 */
final class Board {
   /**
    * gridX and gridY are shared by every board. Collapse adds the screen's boardX and boardY to
    * them.
    */
   static int x;
   static int y;
   static int gridX;
   static int gridY;
   private static final int COLUMNS = 10;
   private static final int PITCH = 9;
   private static final int EMPTY = 0;
   private static final int PIECE = 1;
   private static final int SPECIAL = 16;
   private static final int POP_FRAMES = 4;
   private static final int EFFECT_FRAMES = 6;
   private static final int SPECIAL_FRAMES = 7;
   private static final int SPARE_COLUMN = 6;
   /**
    * This counts live cells and is recounted by refresh. popBlock lowers it by one without a
    * recount.
    */
   int blocksLeft;
   int lastPoints;
   int selectionSize;
   /**
    * This is subtracted from the group size before squaring, so a group of 2 scores 0.
    */
   int selectionOffset = 2;
   int multiplier = 1;
   int set0Frame;
   int set1Frame;
   int set2Frame;
   int set5Frame;
   private BlockPuzzleScreen screen;
   private Random random = new Random();
   private int rows;
   private int[][] cells;
   // pops: 0, or 1..4 while a cell shows explosion frame 0..3. A non-empty cell with a pop is
   // being removed by stepAnimation; an empty one is a popBlock explosion run by animate.
   private int[][] pops;
   // queue[c][0..queued[c]-1]: the pieces still to drop into column c, the last one first.
   private int[][] queue;
   private int[] queued = new int[COLUMNS];
   private boolean[][] inGroup;
   private int[] stack;
   private int stackTop;
   private int colours = 3;
   private int cursorX;
   private int cursorY;
   /**
    * This is -1 when the flooded group holds no piece.
    */
   private int groupColour = -1;
   private int lastColour = -1;
   /**
    * EFFECT_FRAMES means no effect is playing. Values 0 to 5 are the marker frame being shown.
    */
   private int effectFrame = EFFECT_FRAMES;
   private int effectRow;

   public Board(BlockPuzzleScreen screen) {
      this.screen = screen;
      this.resize(15);
   }

   public final void prepare() {
      // Example: a 140-pixel board gives (140 - 12) / 9 + 1 = 15 rows.
      this.resize((this.screen.boardHeight - 12) / PITCH + 1);
   }

   /**
    * Gives the grid the new number of rows, keeping the cells that still fit.
    */
   private void resize(int count) {
      // The constructor's first call has nothing to copy.
      int keep = this.cells == null ? 0 : Math.min(this.rows, count);
      int[][] newCells = new int[COLUMNS][count];
      int[][] newPops = new int[COLUMNS][count];
      int[][] newQueue = new int[COLUMNS][count];

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < keep; ++row) {
            newCells[column][row] = this.cells[column][row];
            newPops[column][row] = this.pops[column][row];
            newQueue[column][row] = this.queue[column][row];
         }

         // Waiting pieces past the kept rows are dropped, so the count never points beyond the
         // queue's new length.
         this.queued[column] = Math.min(this.queued[column], keep);
      }

      this.rows = count;
      this.cells = newCells;
      this.pops = newPops;
      this.queue = newQueue;
      this.inGroup = new boolean[COLUMNS][count];
      // push marks each cell before stacking it, so one entry per cell is enough.
      this.stack = new int[COLUMNS * count];
      // This keeps the cursor inside a shorter grid.
      this.cursorY = Math.min(this.cursorY, count - 1);
   }

   public final void clear() {
      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            this.cells[column][row] = EMPTY;
            this.pops[column][row] = 0;
         }

         this.queued[column] = 0;
      }

      this.colours = 3;
      this.cursorX = 0;
      this.cursorY = 0;
      this.effectFrame = EFFECT_FRAMES;
      this.lastPoints = 0;
      this.lastColour = -1;
      this.blocksLeft = 0;
      this.selectionSize = 0;
      this.multiplier = 1;
   }

   public final void refresh() {
      // findGroup also leaves inGroup set for paintBlocks and groupColour set for select.
      this.selectionSize = this.findGroup();
      this.multiplier = this.groupMultiplier();
      int count = 0;

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            if(this.isLive(column, row)) {
               ++count;
            }
         }
      }

      this.blocksLeft = count;
      this.screen.statsDrawn = false;
   }

   public final boolean select() {
      int size = this.findGroup();
      // A single cell, or an empty or popping cell, is not a move.
      if(size < 2) {
         return false;
      }

      int product = this.groupMultiplier();
      boolean special = false;

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            if(this.inGroup[column][row]) {
               // Pop 1 marks the cell for removal. stepAnimation plays its frames and then empties
               // it.
               this.pops[column][row] = 1;
               special |= this.cells[column][row] >= SPECIAL;
            }
         }
      }

      // Example: 5 cells holding a double and a five score (5 - 2)^2 * 10 = 90. A pair scores 0.
      this.lastPoints = (size - this.selectionOffset) * (size - this.selectionOffset) * product;
      // This is taken before refresh, which floods again and resets groupColour.
      this.lastColour = this.groupColour;
      // Only a group holding a special shows the marker effect, and only in mode 0.
      if(special && this.screen.mode == 0) {
         this.effectFrame = 0;
         this.effectRow = product >= 5 ? 2 : (product > 1 ? 1 : 0);
         this.screen.queueAction();
      }

      // The cursor's cell is now popping, so the new group is empty and the highlight goes off.
      // blocksLeft drops by the group's size.
      this.refresh();
      return true;
   }

   public final boolean hasMoves() {
      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            // Looking right and up only still covers every adjacent pair exactly once.
            if(column + 1 < COLUMNS && this.isPair(column, row, column + 1, row)
                  || row + 1 < this.rows && this.isPair(column, row, column, row + 1)) {
               return true;
            }
         }
      }

      return false;
   }

   public final void moveCursor(int dx, int dy) {
      this.cursorX = Math.max(0, Math.min(COLUMNS - 1, this.cursorX + dx));
      this.cursorY = Math.max(0, Math.min(this.rows - 1, this.cursorY + dy));
      this.refresh();
   }

   public final int getCursorX() {
      return gridX + PITCH * this.cursorX - 2;
   }

   public final int getCursorY() {
      return gridY - PITCH * this.cursorY - 2;
   }

   public final boolean stepAnimation() {
      boolean moved = false;

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            if(this.cells[column][row] != EMPTY && this.pops[column][row] != 0) {
               moved = true;
               // Pops 1 to 4 show frames 0 to 3. The step that would make a pop 5 empties the cell
               // instead.
               if(++this.pops[column][row] > POP_FRAMES) {
                  this.cells[column][row] = EMPTY;
                  this.pops[column][row] = 0;
               }
            }
         }
      }

      // Nothing falls or closes while any cell is still exploding.
      if(moved) {
         return true;
      }

      for(int column = 0; column < COLUMNS; ++column) {
         // |= is used so every column falls in the same step, not just the first one that moves.
         moved |= this.fall(column);
      }

      // Columns close only once nothing fell.
      return moved || this.closeColumn();
   }

   /**
    * Moves every piece above a hole one cell down, then drops the column's next waiting piece into
    * its top cell if that is free.
    */
   private boolean fall(int column) {
      int[] cells = this.cells[column];
      boolean moved = false;

      // Going upward lets a whole stack over a hole move down together. Each emptied cell is seen
      // as empty by the piece above it in the same pass.
      for(int row = 1; row < this.rows; ++row) {
         if(cells[row] != EMPTY && cells[row - 1] == EMPTY) {
            cells[row - 1] = cells[row];
            cells[row] = EMPTY;
            // The landing cell may hold a popBlock explosion. Clearing it keeps the piece from
            // counting as being removed.
            this.pops[column][row - 1] = 0;
            moved = true;
         }
      }

      // Only one waiting piece enters per step, and only when the top cell is free.
      if(this.queued[column] > 0 && cells[this.rows - 1] == EMPTY) {
         cells[this.rows - 1] = this.queue[column][--this.queued[column]];
         this.pops[column][this.rows - 1] = 0;
         moved = true;
      }

      return moved;
   }

   /**
    * This closes at most one gap per call. An empty column with only empty columns to its right is
    * left alone, since nothing needs to move.
    */
   private boolean closeColumn() {
      for(int column = 0; column < COLUMNS; ++column) {
         if(this.isEmptyColumn(column)) {
            for(int next = column + 1; next < COLUMNS; ++next) {
               if(!this.isEmptyColumn(next)) {
                  this.shiftLeft(column);
                  return true;
               }
            }

            return false;
         }
      }

      return false;
   }

   private boolean isEmptyColumn(int column) {
      for(int row = 0; row < this.rows; ++row) {
         if(this.cells[column][row] != EMPTY) {
            return false;
         }
      }

      // A column still waiting for pieces is not empty, so it is not closed before it fills.
      return this.queued[column] == 0;
   }

   /**
    * Moves every column right of the given one a column left; the emptied column goes to the end.
    */
   private void shiftLeft(int column) {
      // The emptied column's arrays are reused at the end rather than allocated again.
      int[] cells = this.cells[column];
      int[] pops = this.pops[column];
      int[] queue = this.queue[column];

      for(int index = column; index < COLUMNS - 1; ++index) {
         this.cells[index] = this.cells[index + 1];
         this.pops[index] = this.pops[index + 1];
         this.queue[index] = this.queue[index + 1];
         this.queued[index] = this.queued[index + 1];
      }

      this.cells[COLUMNS - 1] = cells;
      this.pops[COLUMNS - 1] = pops;
      this.queue[COLUMNS - 1] = queue;
      // The moved column was empty with nothing waiting, so the last column starts with nothing to
      // drop.
      this.queued[COLUMNS - 1] = 0;
   }

   public final void animate() {
      this.set0Frame = (this.set0Frame + 1) % SPECIAL_FRAMES;
      this.set1Frame = (this.set1Frame + 1) % SPECIAL_FRAMES;
      this.set2Frame = (this.set2Frame + 1) % SPECIAL_FRAMES;
      this.set5Frame = (this.set5Frame + 1) % SPECIAL_FRAMES;
      if(this.effectFrame < EFFECT_FRAMES) {
         ++this.effectFrame;
      }

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            // Only empty cells are stepped here. These are popBlock explosions, which
            // stepAnimation does not run.
            if(this.cells[column][row] == EMPTY && this.pops[column][row] != 0 && ++this.pops[column][row] > POP_FRAMES) {
               this.pops[column][row] = 0;
            }
         }
      }
   }

   public final boolean isBusy() {
      if(this.effectFrame < EFFECT_FRAMES) {
         return true;
      }

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            if(this.cells[column][row] == EMPTY && this.pops[column][row] != 0) {
               return true;
            }
         }
      }

      return false;
   }

   public final void startLevel(int level) {
      // Example: level 0 plays 3 colours; level 3 and above plays 6.
      this.colours = Math.max(3, Math.min(6, 3 + level));

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            this.cells[column][row] = EMPTY;
            this.pops[column][row] = 0;
            // The grid starts empty and fills from the queue, as stepAnimation drops one piece per
            // column per step.
            this.queue[column][row] = PIECE + this.random.nextInt(this.colours);
         }

         this.queued[column] = this.rows;
      }

      this.effectFrame = EFFECT_FRAMES;
      this.cursorX = 0;
      this.cursorY = 0;
   }

   public final void startLevelWithBars(int fives, int wilds, int doubles) {
      this.startLevel(this.screen.level);
      // Earlier placements are never overwritten, because placeSpecials skips slots that already
      // hold a special.
      this.placeSpecials(fives, 5);
      this.placeSpecials(wilds, 1);
      this.placeSpecials(doubles, 2);
   }

   /**
    * Turns count random waiting pieces into specials of the type.
    */
   private void placeSpecials(int count, int type) {
      // This needs fewer specials in total than waiting slots, since the probe walks on, wrapping,
      // until it meets a slot without one.
      int size = COLUMNS * this.rows;

      for(int placed = 0; placed < count; ++placed) {
         // index / rows is the column and index % rows the queue slot. With 15 rows, 37 is column
         // 2, slot 7.
         int index = this.random.nextInt(size);

         while(this.queue[index / this.rows][index % this.rows] >= SPECIAL) {
            index = (index + 1) % size;
         }

         this.queue[index / this.rows][index % this.rows] = SPECIAL + type;
      }
   }

   public final int bar1Points() {
      return this.lastColour == 0 ? this.lastPoints : 0;
   }

   public final int bar2Points() {
      return this.lastColour == 2 ? this.lastPoints : 0;
   }

   public final int bar3Points() {
      return this.lastColour == 1 ? this.lastPoints : 0;
   }

   public final boolean useSpecial() {
      // This turns the live piece under the cursor into a type-0 special, which multiplies by 1
      // and joins any colour.
      int value = this.cells[this.cursorX][this.cursorY];
      // Nothing changes on an empty cell, a special or a cell being removed.
      if(value == EMPTY || value >= SPECIAL || this.pops[this.cursorX][this.cursorY] != 0) {
         return false;
      }

      this.cells[this.cursorX][this.cursorY] = SPECIAL;
      this.refresh();
      return true;
   }

   public final boolean popBlock() {
      // The search runs from the rightmost column first and the top row first.
      for(int column = COLUMNS - 1; column >= 0; --column) {
         for(int row = this.rows - 1; row >= 0; --row) {
            if(this.isLive(column, row)) {
               this.cells[column][row] = EMPTY;
               // An empty cell with a pop is run by animate and skipped by stepAnimation.
               this.pops[column][row] = 1;
               --this.blocksLeft;
               return true;
            }
         }
      }

      return false;
   }

   public final int collapse(boolean withSprites) {
      int count = 0;

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            int value = this.cells[column][row];
            // Cells already being removed are cleared without a sprite or a count.
            if(this.isLive(column, row)) {
               ++count;
               if(withSprites) {
                  // Drift is -4 to 4 sixteenths of a pixel per frame, and the upward kick is 0 to
                  // 23 sixteenths.
                  this.screen.addSprite(new Sprite(value >= SPECIAL ? SPARE_COLUMN : value - PIECE,
                        this.screen.boardX + gridX + PITCH * column, this.screen.boardY + gridY - PITCH * row,
                        this.random.nextInt(9) - 4, -this.random.nextInt(24)));
               }
            }

            this.cells[column][row] = EMPTY;
            this.pops[column][row] = 0;
         }

         // Pieces still waiting to drop are discarded without being counted.
         this.queued[column] = 0;
      }

      this.effectFrame = EFFECT_FRAMES;
      this.refresh();
      return count;
   }

   public final void paintBackground(Graphics g, int px, int py) {
      // The clip is saved and restored so only the board column is repainted.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(px, py, COLUMNS * PITCH, this.screen.boardHeight);
      // x 0 keeps the background aligned with the screen's own drawing of it, and the clip limits
      // it to the board.
      g.drawImage(this.screen.gameBackground, 0, py, Graphics.TOP | Graphics.LEFT);

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void paintBlocks(Graphics g, int px, int py) {
      boolean effect = this.effectFrame < EFFECT_FRAMES;

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            int value = this.cells[column][row];
            int pop = this.pops[column][row];
            int cellX = px + gridX + PITCH * column;
            int cellY = py - PITCH * row;
            // While the effect plays over a group, its cells still show as pieces.
            if(pop != 0 && (value == EMPTY || !effect)) {
               // Pops 1 to 4 show explosion frames 0 to 3.
               this.screen.explosionSprite.setFrame(pop - 1, 0);
               this.screen.explosionSprite.draw(g, cellX, cellY);
            } else if(value >= SPECIAL) {
               this.screen.specialSprites.setFrame(value - SPECIAL, this.specialFrame(value - SPECIAL));
               this.screen.specialSprites.draw(g, cellX, cellY);
            } else if(value != EMPTY) {
               // A single cell under the cursor is not lit.
               boolean lit = this.selectionSize >= 2 && this.inGroup[column][row];
               this.screen.pieceSprites.setFrame(value - PIECE, lit ? 1 : 0);
               this.screen.pieceSprites.draw(g, cellX, cellY);
            }
         }
      }
   }

   /**
    * Only types 0, 1, 2 and 5 animate; any other type stays on frame 0.
    */
   private int specialFrame(int type) {
      switch(type) {
      case 0:
         return this.set0Frame;
      case 1:
         return this.set1Frame;
      case 2:
         return this.set2Frame;
      case 5:
         return this.set5Frame;
      default:
         return 0;
      }
   }

   public final void paintPending(Graphics g, int px, int py) {
      if(this.effectFrame >= EFFECT_FRAMES) {
         return;
      }

      this.screen.markerSprite.setFrame(this.effectFrame, this.effectRow);

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            // The marker goes over the cells being removed, which stay non-empty until their
            // explosion ends.
            if(this.cells[column][row] != EMPTY && this.pops[column][row] != 0) {
               this.screen.markerSprite.draw(g, px + gridX + PITCH * column, py - PITCH * row);
            }
         }
      }
   }

   public final void paintLifeRow(Graphics g, int px, int py) {
      int width = COLUMNS * PITCH;

      for(int mark = 0; mark < this.blocksLeft; ++mark) {
         g.setColor((mark & 1) == 0 ? 0xFF4040 : 0xA00000);
         // Example: mark 95 lands at x 5 on the second line.
         g.fillRect(px + gridX + mark % width, py + PITCH + mark / width, 1, 1);
      }
   }

   public final void save(DataOutputStream stream) {
      try {
         stream.writeByte(this.colours);
         stream.writeByte(this.cursorX);
         stream.writeByte(this.cursorY);
         stream.writeByte(this.rows);

         for(int column = 0; column < COLUMNS; ++column) {
            // Waiting pieces fill empty cells from the bottom, with the next one to drop lowest,
            // so load's settling keeps their order.
            int waiting = this.queued[column];

            for(int row = 0; row < this.rows; ++row) {
               // A cell being removed is written as empty so it never comes back.
               int value = this.pops[column][row] != 0 ? EMPTY : this.cells[column][row];
               if(value == EMPTY && waiting > 0) {
                  value = this.queue[column][--waiting];
               }

               // Cell values stay below 22, so the signed readByte in load gives them back
               // unchanged.
               stream.writeByte(value);
            }
         }
      } catch(IOException e) {
      }
   }

   /**
    * Reads everything before changing the grid, so a short stream leaves the cleared board.
    */
   public final void load(DataInputStream stream) {
      // clear zeroes pops and waiting counts, and resize then carries those zeros over.
      this.clear();

      try {
         int colours = stream.readByte();
         int column = stream.readByte();
         int row = stream.readByte();
         int count = stream.readByte();
         int[][] read = new int[COLUMNS][count];

         for(int index = 0; index < COLUMNS * count; ++index) {
            read[index / count][index % count] = stream.readByte();
         }

         // resize keeps the cleared pops and clamps the waiting counts. The cells that were read
         // then replace the grid.
         this.resize(count);
         this.cells = read;
         this.colours = colours;
         this.cursorX = column;
         this.cursorY = row;

         // This settles the grid: with no pops, pieces fall into holes and empty columns close
         // until nothing moves.
         while(this.stepAnimation()) {
         }

         // This clamps the cursor to the grid and recounts the blocks and the group.
         this.moveCursor(0, 0);
      } catch(IOException e) {
      }
   }

   private boolean isLive(int column, int row) {
      // Groups, pairs and counts use only live cells.
      return this.cells[column][row] != EMPTY && this.pops[column][row] == 0;
   }

   private boolean isPair(int column, int row, int otherColumn, int otherRow) {
      int value = this.cells[column][row];
      int other = this.cells[otherColumn][otherRow];
      // A special pairs with any live cell.
      return this.isLive(column, row) && this.isLive(otherColumn, otherRow)
            && (value >= SPECIAL || other >= SPECIAL || value == other);
   }

   /**
    * Finds the group under the cursor into inGroup and groupColour and returns its size.
    */
   private int findGroup() {
      int value = this.cells[this.cursorX][this.cursorY];
      // On an empty cell the colour is -1 and flood finds nothing, because push refuses a cell
      // that is not live.
      int colour = value - PIECE;
      if(value >= SPECIAL) {
         int best = 0;

         // Counting down with >= lets the lowest colour win a tie. A group of only specials ties
         // on every colour and takes colour 0, but flood leaves groupColour at -1.
         for(int candidate = 5; candidate >= 0; --candidate) {
            int size = this.flood(candidate);
            if(size >= best) {
               best = size;
               colour = candidate;
            }
         }
      }

      // The group is flooded again so inGroup holds the chosen colour's group.
      return this.flood(colour);
   }

   private int flood(int colour) {
      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            this.inGroup[column][row] = false;
         }
      }

      this.groupColour = -1;
      this.stackTop = 0;
      this.push(this.cursorX, this.cursorY, colour);
      int size = 0;

      while(this.stackTop > 0) {
         int index = this.stack[--this.stackTop];
         int column = index / this.rows;
         int row = index % this.rows;
         ++size;
         if(this.cells[column][row] < SPECIAL) {
            // Only a piece sets the colour, so a group of specials alone keeps -1 and scores for
            // no bar.
            this.groupColour = colour;
         }

         this.push(column - 1, row, colour);
         this.push(column + 1, row, colour);
         this.push(column, row - 1, colour);
         this.push(column, row + 1, colour);
      }

      return size;
   }

   private void push(int column, int row, int colour) {
      if(column < 0 || column >= COLUMNS || row < 0 || row >= this.rows || this.inGroup[column][row]
            || !this.isLive(column, row)) {
         return;
      }

      int value = this.cells[column][row];
      if(value >= SPECIAL || value - PIECE == colour) {
         this.inGroup[column][row] = true;
         // The cell is marked before it is stacked, so no cell is counted twice.
         this.stack[this.stackTop++] = column * this.rows + row;
      }
   }

   private int groupMultiplier() {
      int product = 1;

      for(int column = 0; column < COLUMNS; ++column) {
         for(int row = 0; row < this.rows; ++row) {
            // Pieces and empty cells give a negative type and are skipped, and types 0 and 1
            // multiply by 1. Example: a double and a five give 10.
            int type = this.cells[column][row] - SPECIAL;
            if(this.inGroup[column][row] && type >= 2) {
               product *= type;
            }
         }
      }

      return product;
   }
}
