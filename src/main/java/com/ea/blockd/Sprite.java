package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

/**
 * A cell falling off the board after Board.collapse(true); the screen gives it a sheet and the
 * board area, then paints it every frame until it is no longer alive.
 *
 * Rules chosen: the position is in screen pixels, kept in sixteenths of a pixel. Each paint adds
 * a gravity of a quarter pixel per frame to the fall speed, moves by the speed and the constant
 * sideways drift, then draws the frame (column = the piece's colour, row 0) clipped to the bounds.
 * It has landed once its bottom edge reaches the bottom of the bounds, and stays landed; it is
 * dead once its top edge is past that bottom, and a dead sprite no longer moves.
 */
final class Sprite {
   private static final int GRAVITY = 4;
   private AnimatedSprite sheet;
   private int frame;
   private int x;
   private int y;
   private int speedX;
   private int speedY;
   private int left;
   private int top;
   private int width;
   private int height;
   private boolean landed;

   /**
    * Places the sprite at (x, y) in pixels with speeds in sixteenths of a pixel per frame.
    */
   Sprite(int frame, int x, int y, int speedX, int speedY) {
      this.frame = frame;
      // Positions are fixed point at 16 units per pixel.
      this.x = x << 4;
      this.y = y << 4;
      this.speedX = speedX;
      this.speedY = speedY;
   }

   public final void setSprite(AnimatedSprite sheet) {
      this.sheet = sheet;
   }

   public final void setBounds(int x, int y, int width, int height) {
      this.left = x;
      this.top = y;
      this.width = width;
      this.height = height;
   }

   public final void paint(Graphics g) {
      if(!this.isAlive()) {
         return;
      }

      // Example: a kick of -20 rises for four paints, holds still on the fifth and then falls
      // faster by a quarter pixel each paint.
      this.speedY += GRAVITY;
      this.x += this.speedX;
      this.y += this.speedY;
      // This is tested after the move, against the frame's bottom edge, and is never reset.
      if((this.y >> 4) + this.sheet.getFrameHeight() >= this.top + this.height) {
         this.landed = true;
      }

      // setClipRect is static, so each sprite sets it again before drawing.
      AnimatedSprite.setClipRect(this.left, this.top, this.width, this.height);
      this.sheet.setFrame(this.frame, 0);
      this.sheet.drawInClipRect(g, this.x >> 4, this.y >> 4);
   }

   public final boolean hasLanded() {
      return this.landed;
   }

   public final boolean isAlive() {
      // This uses the top edge, so a sprite stays alive until it is wholly below the bounds.
      return (this.y >> 4) < this.top + this.height;
   }
}
