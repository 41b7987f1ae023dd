/*
 * Drives the menus of a running MIDlet with key presses and checks the canvas's fields. It covers
 * the splashes, the first-start language choice, options kept across restarts, reset, each
 * language, help scrolling, the high-score tables, about and exit. Restarts within a test reuse
 * the in-memory record store, so what one run saves, the next start reads back. The static helpers
 * are also used by the game and store tests.
 */
package com.ea.blockd;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

import static com.ea.blockd.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The jobs of the menus, each tried as a player would: keys into the running MIDlet. */
public class MenuJobsTest {
    private BlockCanvas canvas;

    /**
     * Starts the MIDlet with extra JAD lines and returns it at the main menu (screen 1). On a
     * first start the language menu (screen 53) shows, and FIRE takes the item already selected.
     */
    static BlockCanvas startAtMainMenu(String... jadLines) throws Exception {
        BlockCanvas canvas = start(jadLines);
        skipSplashes(canvas);
        if (screen(canvas) == 53) {
            press(canvas, FIRE);
        }
        waitForScreen(canvas, 1);
        return canvas;
    }

    /**
     * Reads a language table the way the game reads its resources: a short count, then that many
     * UTF strings. A test can then compare it with the texts in use.
     */
    static String[] table(String name) throws Exception {
        DataInputStream in = ResourceLoader.openStream(name + ".bin");
        String[] texts = new String[in.readShort()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        return texts;
    }

    @After
    public void stopMidlet() throws Exception {
        // The exit test has already ended the MIDlet and set canvas to null.
        if (canvas != null) {
            stop(canvas);
        }
    }

    @Test
    public void firstStartShowsBothSplashesThenTheLanguageMenuThenTheMainMenu() throws Exception {
        // Only this test wipes the store here, so it sees a first start.
        wipe();
        canvas = start();
        waitFor("the first splash", 5000, () -> canvas.splashImage != null && canvas.paintSlots[1] == (4 << 16));
        waitFor("the title splash", 10000, () -> canvas.splashImage != null && canvas.updateSlots[0] == (2 << 16 | 2));
        waitForScreen(canvas, 53);
        // Down then FIRE picks the second language, stored as index 2. The index is the menu item
        // plus one, as tr, item 4, is 5 below.
        press(canvas, DOWN, FIRE);
        waitForScreen(canvas, 1);
        assertEquals(2, canvas.languageIndex);
        assertArrayEquals(table("pl"), BlockCanvas.texts);
        assertEquals("the menu music", 0, canvas.sound.lastIndex);
    }

    @Test
    public void optionsAreKeptAfterARestartAndResetClearsScoresAndSavedGames() throws Exception {
        canvas = startAtMainMenu();
        choose(canvas, BlockCanvas.texts[10]);
        waitForScreen(canvas, 11);
        // Each Down and FIRE turns off the next option: sound, vibration, then hints. The hints
        // label then reads texts[25] + texts[5].
        press(canvas, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertFalse(canvas.soundEnabled || canvas.vibrationEnabled || canvas.hintsEnabled);
        assertEquals(BlockCanvas.texts[25] + BlockCanvas.texts[5], canvas.menuLabels[3]);
        canvas.bestScoreMode0 = 7;
        canvas.highScores1[0] = 1;
        // Stored before the reset so the reset can be seen clearing them.
        canvas.saveProgress(false);
        // Two more Downs reach reset, which asks first (screen 18); the left soft key agrees.
        press(canvas, DOWN, DOWN, FIRE);
        waitForScreen(canvas, 18);
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 11);
        press(canvas, RIGHT_SOFT);
        waitForScreen(canvas, 1);
        stop(canvas);

        canvas = startAtMainMenu();
        assertFalse(canvas.soundEnabled || canvas.vibrationEnabled || canvas.hintsEnabled);
        assertEquals(0, canvas.bestScoreMode0);
        // The mode-1 table's top entry is back at its starting 150000.
        assertEquals(150000, canvas.highScores1[0]);
        assertFalse(canvas.savedGameMode0);
        choose(canvas, BlockCanvas.texts[10]);
        // The options are turned on again, since the in-memory store outlives this test and later
        // starts read it.
        press(canvas, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, RIGHT_SOFT);
        waitForScreen(canvas, 1);
        assertTrue(canvas.soundEnabled && canvas.vibrationEnabled && canvas.hintsEnabled);
    }

    @Test
    public void eachLanguageFromTheOptionsShowsItsTextsAndIsKept() throws Exception {
        canvas = startAtMainMenu();
        String[] files = {"cz", "pl", "pt", "ru", "tr"};
        for (int i = 0; i < files.length; i++) {
            choose(canvas, BlockCanvas.texts[10]);
            choose(canvas, BlockCanvas.texts[113]);
            waitForScreen(canvas, 53);
            // Item i of the language menu matches file i of the list.
            while (canvas.selectedMenuItem != i) {
                press(canvas, DOWN);
            }
            press(canvas, FIRE);
            waitForScreen(canvas, 11);
            String[] texts = table(files[i]);
            // The options menu already shows the new language's label.
            assertEquals(texts[113], canvas.menuLabels[4]);
            assertArrayEquals(texts, BlockCanvas.texts);
            press(canvas, RIGHT_SOFT);
            waitForScreen(canvas, 1);
        }
        stop(canvas);
        canvas = startAtMainMenu();
        assertEquals(5, canvas.languageIndex);
        assertArrayEquals(table("tr"), BlockCanvas.texts);
        choose(canvas, BlockCanvas.texts[10]);
        choose(canvas, BlockCanvas.texts[113]);
        press(canvas, FIRE);
        waitForScreen(canvas, 11);
    }

    @Test
    public void helpScrollsWithPressedAndHeldKeysWithinItsPage() throws Exception {
        canvas = startAtMainMenu();
        choose(canvas, BlockCanvas.texts[11]);
        waitForScreen(canvas, 19);
        press(canvas, FIRE);
        waitForScreen(canvas, 36);
        assertFalse(canvas.canScrollUp);
        // One press scrolls to 13. Holding the key for 1.2 s must go at least three 12-step
        // scrolls further, to 13 − 36 = −23 or below.
        press(canvas, DOWN);
        assertEquals(13, canvas.scrollOffset);
        assertTrue(canvas.canScrollUp);
        canvas.keyPressed(DOWN);
        Thread.sleep(1200);
        canvas.keyReleased(DOWN);
        assertTrue("held down scrolls on", canvas.scrollOffset <= 13 - 3 * 12);
        press(canvas, RIGHT_SOFT);
        waitForScreen(canvas, 19);
        press(canvas, DOWN, FIRE);
        waitForScreen(canvas, 37);
        // The second help page is longer than the screen, so it stops at its lowest offset, which
        // is negative.
        for (int i = 0; i < 80 && canvas.canScrollDown; i++) {
            press(canvas, DOWN);
        }
        assertFalse(canvas.canScrollDown);
        assertEquals(canvas.helpScrollMinMode1, canvas.scrollOffset);
        assertTrue("the page is longer than the screen", canvas.scrollOffset < 0);
    }

    @Test
    public void highScoresSwitchTablesWithUpAndDown() throws Exception {
        canvas = startAtMainMenu();
        choose(canvas, BlockCanvas.texts[84]);
        // Paint slot 11 starts with table 0; Down and Up switch it, together with the matching
        // entry in slot 13.
        waitFor("the scores", 5000, () -> BlockCanvas.hasSlot(canvas.paintSlots, 11, 0));
        press(canvas, DOWN);
        assertTrue(BlockCanvas.hasSlot(canvas.paintSlots, 11, 1) && BlockCanvas.hasSlot(canvas.paintSlots, 13, 18));
        press(canvas, UP);
        assertTrue(BlockCanvas.hasSlot(canvas.paintSlots, 11, 0) && BlockCanvas.hasSlot(canvas.paintSlots, 13, 17));
        press(canvas, RIGHT_SOFT);
        waitForScreen(canvas, 1);
    }

    @Test
    public void aboutShowsTheVersionAndScrolls() throws Exception {
        canvas = startAtMainMenu();
        choose(canvas, BlockCanvas.texts[13]);
        waitForScreen(canvas, 23);
        // 1.2.3 is the MIDlet-Version that Phone.start writes into the JAD.
        assertTrue(String.join(" ", canvas.aboutLines).contains("1.2.3"));
        int start = canvas.scrollOffset;
        for (int i = 0; i < 40 && canvas.canScrollDown; i++) {
            press(canvas, DOWN);
        }
        assertFalse(canvas.canScrollDown);
        assertTrue("Down scrolled the text", canvas.scrollOffset < start);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        canvas = startAtMainMenu();
        press(canvas, RIGHT_SOFT);
        waitForScreen(canvas, 10);
        press(canvas, LEFT_SOFT);
        assertTrue(canvas.exitRequested);
        // The frame counter standing still over 300 ms shows that the game loop has ended.
        int frames = canvas.frameCounter;
        Thread.sleep(300);
        assertEquals("the loop has ended", frames, canvas.frameCounter);
        // Tells the cleanup there is nothing left to stop.
        canvas = null;
    }
}
