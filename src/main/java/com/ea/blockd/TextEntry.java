/*
 * Implements phone-keypad multi-tap entry. Each digit key cycles through a string of characters
 * from `BlockCanvas.texts`, shown as a pending character. The pending character is committed to a
 * buffer of at most 7 characters when a different key is pressed, after 2 seconds, or when key -4
 * is pressed, and key -4 also stages a space. While the entry is active, `tick` runs the timeout
 * and blinks the cursor every 300 ms, and `paint` draws the committed text, the pending character
 * and the cursor. `getText` commits first, then returns the trimmed buffer.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

public final class TextEntry {
    private StringBuffer buffer;
    public TextFont font;
    int width;
    int height;
    /**
     * Time of the last edit, used by `tick` for the 2-second automatic commit.
     */
    private long lastKeyTime;
    private long lastBlinkTime;
    /**
     * '\0' means no pending character.
     */
    private char pendingChar;
    private int lastKey;
    /**
     * Position in the current key's character string that the next press of the same key will
     * show.
     */
    private byte cycleIndex;
    private boolean hasPending;
    private String text;
    private boolean cursorVisible;
    private boolean active;

    public TextEntry(int width, int height) {
        buffer = new StringBuffer();
        lastKeyTime = 0L;
        pendingChar = '\0';
        lastKey = 0;
        cycleIndex = 0;
        this.width = width;
        this.height = height;
        hasPending = false;
        text = "";
        font = null;
        lastBlinkTime = 0L;
        active = false;
        cursorVisible = true;
    }

    final void setActive(boolean enabled) {
        active = enabled;
        // Restarting both clocks keeps a pending character from committing at once and restarts
        // the blink.
        lastKeyTime = lastBlinkTime = System.currentTimeMillis();
    }

    final void tick() {
        if (!active) return;

        long now = System.currentTimeMillis();
        // `hasPending` is false after `backspace`, so a restored character waits for a key press
        // instead of timing out.
        if (hasPending && now - lastKeyTime > 2000L) {
            commitPending();
        }
        if (now - lastBlinkTime > 300L) {
            lastBlinkTime = now;
            cursorVisible = !cursorVisible;
        }
    }

    final void paint(Graphics g, int dx, int dy) {
        if (!active) return;

        // Moves dy to the bottom pixel row of the entry area; the pending character is drawn 2
        // pixels higher than the committed text.
        dy += height - 1;
        int x = dx + 3;
        if (text.length() > 0) {
            x += font.textWidth(text);
        }
        font.drawText(g, text, dx + 3, dy - font.lineHeight());
        String pending = "";
        // Hidden once the buffer holds 7 characters, because `commitPending` would not append it
        // anyway.
        if (buffer.length() < 7 && pendingChar != 0) {
            pending = String.valueOf(pendingChar);
            font.drawText(g, pending, x, dy - 2 - font.lineHeight());
        }
        if (cursorVisible) {
            g.setColor(0xFFFFFF);
            int cursorX = x;
            if (pending.length() > 0) {
                cursorX += font.textWidth(pending);
            }
            // Two adjacent 6-pixel vertical lines make a cursor two pixels wide.
            for (int i = 0; i < 2; i++) {
                g.drawLine(cursorX + i, dy - 6, cursorX + i, dy - 1);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (!active) return;

        // A zero `lastKey` means none, so the first press adopts its own code and does not commit
        // anything.
        if (lastKey == 0) {
            lastKey = keyCode;
        }

        // Codes outside printable ASCII never change `lastKey`; codes other than -4, -3 and -8 are
        // ignored.
        if (keyCode <= 31 || keyCode >= 127) {
            if (keyCode == -4) {
                commitPending();
                pendingChar = ' ';
            } else if (keyCode == -3 || keyCode == -8) {
                backspace();
            }
            return;
        }

        // A different key commits the pending character first, and a printable non-digit key only
        // commits.
        if (lastKey != keyCode) {
            lastKeyTime = System.currentTimeMillis();
            hasPending = true;
            commitPending();
        }

        if (keyCode >= '0' && keyCode <= '9') {
            lastKeyTime = System.currentTimeMillis();
            hasPending = true;
            // multi-tap: the letters for each digit key start at entry 121 of the text table
            String chars = BlockCanvas.texts[(keyCode - '0') + 121];
            // For a 4-character string, repeated presses show entries 0, 1, 2 and 3, then 0 again.
            if (cycleIndex >= chars.length()) {
                cycleIndex = 0;
            }
            pendingChar = chars.charAt(cycleIndex);
            if (cycleIndex + 1 < chars.length()) {
                cycleIndex++;
            } else {
                cycleIndex = 0;
            }
        }
        lastKey = keyCode;
    }

    /**
     * The deleted character comes back as pending rather than vanishing. From "AB", one press
     * leaves "A" with 'B' pending, and a digit press then replaces 'B'.
     */
    public final void backspace() {
        hasPending = false;
        lastKeyTime = System.currentTimeMillis();
        if (buffer.length() > 0) {
            pendingChar = buffer.charAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
            text = buffer.toString();
        } else {
            pendingChar = '\0';
        }
        cycleIndex = 0;
        lastKey = 0;
    }

    private void commitPending() {
        // With a full buffer nothing changes, and the pending state and timer stay as they were.
        if (buffer.length() < 7) {
            if (pendingChar != 0) {
                buffer.append(pendingChar);
            }
            text = buffer.toString();
            hasPending = false;
            lastKeyTime = System.currentTimeMillis();
            cycleIndex = 0;
            pendingChar = '\0';
            lastKey = 0;
        }
    }

    public final String getText() {
        commitPending();
        // Trim removes the spaces that key -4 adds at either end.
        return buffer.toString().trim();
    }

    /**
     * The active flag and cursor blink are left unchanged.
     */
    public final void reset() {
        buffer = new StringBuffer();
        lastKeyTime = 0L;
        pendingChar = '\0';
        lastKey = 0;
        cycleIndex = 0;
        hasPending = false;
        text = "";
    }
}
