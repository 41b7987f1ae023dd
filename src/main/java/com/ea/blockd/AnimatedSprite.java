/*
 * Draws one cell of a sprite-sheet image that is cut into a grid of equal frames. It clips the
 * graphics to a frame-sized rectangle at the target point, then draws the whole sheet shifted so
 * the chosen cell lands there. `load` sets the frame size from the image size, and `advance` moves
 * along the columns before stepping to the next row. A static clip rectangle, shared by every
 * instance, narrows `drawInClipRect` further.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimatedSprite {
    Image image;
    int frameWidth;
    int frameHeight;
    int columns;
    int rows;
    int frameCol;
    int frameRow;
    int endCol;
    int endRow;
    int startCol;
    int startRow;
    /**
     * Static, so one `setClipRect` call affects every sprite's `drawInClipRect` until the next
     * call.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;

    public final void load(String filename, int columns, int rows) {
        image = ResourceLoader.loadImage(filename);
        this.startCol = 0;
        this.startRow = 0;
        this.columns = columns;
        this.endCol = columns;
        this.rows = rows;
        this.endRow = rows;
        // Integer division drops spare pixels, so a 100-pixel-wide sheet with 6 columns gives
        // 16-pixel frames; zero columns or rows throws ArithmeticException.
        this.frameWidth = image.getWidth() / this.columns;
        this.frameHeight = image.getHeight() / this.rows;
        reset();
    }

    /**
     * Only the column range changes, and the current column is clamped into [startCol, endCol).
     * For example, a range of 2 to 5 moves column 7 to 4 and column 0 to 2.
     */
    public final void setFrameRange(int startCol, int endCol) {
        this.startCol = startCol;
        this.endCol = endCol;
        if (frameCol < this.startCol) {
            frameCol = this.startCol;
        } else if (frameCol >= this.endCol) {
            frameCol = this.endCol - 1;
        }
    }

    public final void reset() {
        frameRow = 0;
        frameCol = 0;
    }

    /**
     * With endCol 4, column 3 wraps to startCol and the row grows by one; past endRow the row
     * returns to startRow.
     */
    public final void advance() {
        frameCol++;
        if (frameCol >= endCol) {
            frameCol = startCol;
            frameRow++;
            if (frameRow >= endRow) {
                frameRow = startRow;
            }
        }
    }

    public final void setFrame(int col, int row) {
        frameCol = col;
        frameRow = row;
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public final void draw(Graphics g, int x, int y) {
        int origW = g.getClipWidth();
        int origH = g.getClipHeight();
        int origX = g.getClipX();
        int origY = g.getClipY();
        // The saved clip is restored afterwards, so later drawing is not confined to this frame.
        g.setClip(x, y, frameWidth, frameHeight);
        // Offsetting by col*frameWidth puts the chosen frame at (x, y), e.g. col 2 of 16-pixel
        // frames draws the image from x-32.
        g.drawImage(image, x - (frameCol * frameWidth), y - (frameRow * frameHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(origX, origY, origW, origH);
    }

    /**
     * No clip is set, so the neighbouring frames also show unless the caller has already clipped
     * the graphics.
     */
    public final void drawFrame(Graphics g, int x, int y) {
        g.drawImage(image, x - (frameCol * frameWidth), y - (frameRow * frameHeight), Graphics.TOP | Graphics.LEFT);
    }

    public final int getFrameWidth() {
        return frameWidth;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    public AnimatedSprite() {
    }

    public final void drawInClipRect(Graphics g, int x, int y) {
        int origW = g.getClipWidth();
        int origH = g.getClipHeight();
        int origX = g.getClipX();
        int origY = g.getClipY();
        g.setClip(x, y, frameWidth, frameHeight);
        // `clipRect` intersects with the frame rectangle, so only the overlap of the frame and the
        // shared rectangle is painted.
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(image, x - (frameCol * frameWidth), y - (frameRow * frameHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(origX, origY, origW, origH);
    }

    public AnimatedSprite(String filename, int columns, int rows) {
        load(filename, columns, rows);
    }
}
