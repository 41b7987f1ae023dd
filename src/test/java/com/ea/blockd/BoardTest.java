/*
 * Exercises Board directly, without running the MIDlet. One shared BlockPuzzleScreen, taken from a
 * BlockCanvas, backs every Board. Boards are built from column strings through Phone.layout, then
 * loaded and prepared. Results are read back by saving the board and decoding its 150 cells into
 * the same column notation, so a layout string can be compared with the one a test started from.
 * Animations are run to their end by stepping until stepAnimation reports no more work.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class BoardTest {
    /**
     * Shared by every test, so reset clears what one test leaves for the next.
     */
    private static BlockPuzzleScreen screen;

    @BeforeClass
    public static void device() throws Exception {
        Phone.device();
        // Phone.device has to run first: it sets up the emulator device that images and the canvas
        // need.
        screen = new BlockCanvas().game;
        screen.boardHeight = 140;
        screen.pieceSprites = new AnimatedSprite("pieces", 7, 4);
    }

    @Before
    public void reset() {
        // Clears what select, popBlock and collapse leave on the shared screen. The collapse test
        // counts sprites, so leftovers from another test would break it.
        screen.mode = 0;
        screen.actionPending = false;
        screen.sprites.removeAllElements();
    }

    private static Board board(String... columns) {
        Board board = new Board(screen);
        board.load(Phone.layout(columns));
        board.prepare();
        return board;
    }

    private static DataInputStream stream(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static byte[] save(Board board) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** The saved grid written as board() takes it, columns joined by ',', trailing empties left out. */
    private static String layout(Board board) {
        byte[] b = save(board);
        StringBuilder s = new StringBuilder();
        // Cells start after a four-byte header and run 15 to a column, so a ',' opens each new
        // column. A byte v below 16 is colour v − 1, and 16 or more is 'A' + v − 16. For example,
        // a lone colour-1 piece at the foot of column 1 is byte 2 at index 19, which gives ",1".
        for (int i = 0; i < 150; i++) {
            int v = b[4 + i];
            s.append(i > 0 && i % 15 == 0 ? "," : "").append(v == 0 ? "" : (char) (v < 16 ? '0' + v - 1 : 'A' + v - 16));
        }
        // Only trailing commas go, so an empty board gives "" while empty columns before a filled
        // one stay, as in ",1".
        return s.toString().replaceAll(",+$", "");
    }

    private static int steps(Board board) {
        int steps = 0;
        // Counts the calls that reported more work. The 500 cap ends the loop if an animation
        // never stops, so an expected count then fails instead of hanging.
        while (board.stepAnimation() && steps < 500) {
            steps++;
        }
        return steps;
    }

    private static int count(String s, char c) {
        return s.length() - s.replace(String.valueOf(c), "").length();
    }

    @Test
    public void wildsJoinTheGroupOfAnyColourAndTakeTheLargest() {
        // Column 0 holds 0, B, 0 and column 1 holds three 1s. The first selection counts 0, B, 0
        // (3 cells); on the B it counts the B plus the three 1s (4), the larger group.
        Board board = board("0B0", "111");
        assertEquals(3, board.selectionSize);
        board.moveCursor(0, 1);
        assertEquals(4, board.selectionSize);
    }

    @Test
    public void selectScoresTheSquareTimesTheProductAndPlaysTheEffect() {
        // All five cells of column 0 go as one group, leaving only the 1: (5 − 2)² × 10 = 90.
        Board board = board("00C0F", "1");
        assertEquals(10, board.multiplier);
        assertTrue(board.select());
        assertEquals(90, board.lastPoints);
        assertEquals(1, board.blocksLeft);
        assertTrue(screen.actionPending && board.isBusy());
        // The effect keeps the board busy for exactly six animate calls.
        for (int i = 0; i < 5; i++) {
            board.animate();
        }
        assertTrue(board.isBusy());
        board.animate();
        assertFalse(board.isBusy());
        // The lone 1 left forms no group, so select fails and lastPoints stays at 90.
        board.moveCursor(1, 0);
        assertFalse(board.select());
        assertEquals(90, board.lastPoints);
    }

    @Test
    public void barPointsGoToTheBarShowingTheGroupColour() {
        // Bar points follow (n − 2)²: the four 2s give 4, and the three 1s and the three 0s give 1
        // each. Colour 2 feeds bar 2, colour 1 feeds bar 3 and colour 0 feeds bar 1.
        Board board = board("2222", "111", "000");
        assertTrue(board.select());
        assertArrayEquals(new int[] {0, 4, 0}, new int[] {board.bar1Points(), board.bar2Points(), board.bar3Points()});
        board.moveCursor(1, 0);
        assertTrue(board.select());
        assertArrayEquals(new int[] {0, 0, 1}, new int[] {board.bar1Points(), board.bar2Points(), board.bar3Points()});
        board.moveCursor(1, 0);
        assertTrue(board.select());
        assertArrayEquals(new int[] {1, 0, 0}, new int[] {board.bar1Points(), board.bar2Points(), board.bar3Points()});
    }

    @Test
    public void hasMovesNeedsAPairOrAWild() {
        // A checkerboard of 0s and 1s has no adjacent pair; a wild next to any piece is a move.
        assertFalse(board("01", "10").hasMoves());
        assertTrue(board("01", "1B").hasMoves());
    }

    @Test
    public void removalFallingAndClosingTakeOneStepEach() {
        // The five 0s go, then the 1 falls two rows and the 2 moves from column 3 to column 1.
        // That makes four removal steps, two falling steps and two closing steps.
        Board board = board("00", "001", "0", "2");
        assertTrue(board.select());
        assertEquals(4 + 2 + 2, steps(board));
        assertEquals("1,2", layout(board));
    }

    @Test
    public void aLevelDropsInFullOfItsColours() {
        Board board = board();
        // Right after startLevel the grid is still empty; it fills only as the drop is stepped
        // through.
        board.startLevel(2);
        board.refresh();
        assertEquals(0, board.blocksLeft);
        assertTrue(steps(board) >= 15);
        board.refresh();
        assertEquals(150, board.blocksLeft);
        String layout = layout(board);
        // Level 2's pieces use colours 0 to 4 only, and colour 4 is present.
        assertTrue(layout, layout.matches("[0-4,]+") && layout.contains("4"));
    }

    @Test
    public void aLevelWithBarsHoldsTheSpecialsAndSavesBeforeItDrops() {
        screen.level = 1;
        Board board = board();
        // The three counts become two F, one B and three C specials, placed at once in a full grid
        // before any stepping.
        board.startLevelWithBars(2, 1, 3);
        String layout = layout(board).replace(",", "");
        assertEquals(150, layout.length());
        assertEquals("F2 B1 C3", "F" + count(layout, 'F') + " B" + count(layout, 'B') + " C" + count(layout, 'C'));
        assertTrue(layout.matches("[0-3BCF]+"));
    }

    @Test
    public void useSpecialTurnsOnlyAPieceWild() {
        Board board = board("0", "1");
        // The cursor's 0 becomes the A special, which joins the 1 beside it. The special itself,
        // and the cell reached after the move, can't be turned.
        assertTrue(board.useSpecial());
        assertEquals("A,1", layout(board));
        assertEquals(2, board.selectionSize);
        assertFalse(board.useSpecial());
        board.moveCursor(0, 1);
        assertFalse(board.useSpecial());
    }

    @Test
    public void popBlockTakesOneCellUntilNoneIsLeft() {
        // The first pop takes the 2 in column 1 and starts an animation. Once all three cells are
        // gone, popBlock returns false.
        Board board = board("01", "2");
        assertTrue(board.popBlock());
        assertEquals("01", layout(board));
        assertEquals(2, board.blocksLeft);
        assertTrue(board.isBusy());
        assertTrue(board.popBlock() && board.popBlock());
        assertEquals(0, board.blocksLeft);
        assertFalse(board.popBlock());
    }

    @Test
    public void collapseCountsTheCellsInPlayAndTheyFallOut() {
        Board board = board("00", "123");
        assertTrue(board.select());
        // After the pair goes, collapse returns the three cells still in play, empties the grid
        // and hands the screen one sprite per cell.
        assertEquals(3, board.collapse(true));
        assertEquals(0, board.blocksLeft);
        assertEquals("", layout(board));
        assertEquals(3, screen.sprites.size());
        Sprite sprite = (Sprite) screen.sprites.elementAt(2);
        Graphics g = Image.createImage(128, 160).getGraphics();
        assertTrue(sprite.isAlive() && !sprite.hasLanded());
        // Paints the last sprite until it dies, at most 500 frames; it must land before it ends.
        for (int i = 0; i < 500 && sprite.isAlive(); i++) {
            sprite.paint(g);
        }
        assertTrue(sprite.hasLanded() && !sprite.isAlive());
    }

    @Test
    public void saveAndLoadKeepTheBoardAndAShortStreamClearsIt() {
        Board board = board("0B1", "22", "F");
        board.moveCursor(1, 1);
        // A board of other content that loads these bytes must save them back identically.
        byte[] saved = save(board);
        Board loaded = board("333");
        loaded.load(stream(saved));
        assertArrayEquals(saved, save(loaded));
        // Twenty bytes cut the grid short, and the load then leaves an empty board with no blocks
        // left.
        loaded.load(stream(Arrays.copyOf(saved, 20)));
        assertEquals("", layout(loaded));
        assertEquals(0, loaded.blocksLeft);
    }
}
