/*
 * Plays whole games through key presses into a running MIDlet under the emulator. It reads the
 * game's fields to check score, levels, tutorials, menus, saved games and name entry. Each test
 * starts from a wiped record store and ends by stopping the MIDlet. The helpers follow the order a
 * player would: reach the main menu, start a mode and wait until the board stands still. Hand-made
 * layouts and quitting both go through the in-game menu, so the board is changed only while the
 * game is behind that menu.
 */
package com.ea.blockd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.ea.blockd.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The jobs of play, each tried as a player would: keys into the running MIDlet. */
public class GameJobsTest {
    /**
     * One full column of colour 0. Ten of them fill all 150 cells with one colour, so a single
     * move clears the board as a group of 150.
     */
    private static final String FULL = "000000000000000";
    private BlockCanvas canvas;
    private BlockPuzzleScreen game;

    @Before
    public void firstStart() throws Exception {
        // Every test begins as a first start, with no options, scores or saved game left by
        // another test.
        wipe();
    }

    @After
    public void stopMidlet() throws Exception {
        stop(canvas);
    }

    private void startAtMainMenu() throws Exception {
        canvas = MenuJobsTest.startAtMainMenu();
        game = canvas.game;
    }

    /** From the main menu: play, the mode, and wait until the board stands still. */
    private void play(int mode) throws Exception {
        choose(canvas, BlockCanvas.texts[9]);
        waitForScreen(canvas, 7);
        // The first mode is chosen with FIRE; the second needs DOWN, then FIRE.
        press(canvas, mode == 0 ? FIRE : DOWN);
        if (mode == 1) {
            press(canvas, FIRE);
        }
        waitForPlay();
    }

    private void waitForPlay() throws InterruptedException {
        // The board stands still when the play state shows, the board is visible, nothing is
        // running and no action is waiting.
        waitFor("play", 20000, () -> game.state == 6 && game.boardVisible && !game.running && !game.actionPending);
    }

    /** Turning hints back on in the options shows the tutorial at the next game of each mode. */
    private void hintsBackOn() throws Exception {
        choose(canvas, BlockCanvas.texts[10]);
        // These keys walk the options menu to the hints setting and then back out to the main menu
        // (screen 1).
        press(canvas, UP, UP, FIRE, FIRE, RIGHT_SOFT);
        waitForScreen(canvas, 1);
    }

    private void skipTutorial() throws Exception {
        // The tutorial shows only when hints are on, so it is skipped only if it is there.
        if (game.helpShown) {
            press(canvas, RIGHT_SOFT);
        }
        assertFalse(game.helpShown);
    }

    private boolean playing() {
        return BlockCanvas.hasSlot(canvas.updateSlots, 24, 0);
    }

    /** The in-game menu, through the soft key that says menu. */
    private void openMenu() throws Exception {
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 26);
    }

    private void continueGame() throws Exception {
        choose(canvas, BlockCanvas.texts[23]);
        waitFor("play again", 5000, this::playing);
    }

    /** Lays the board out while the game is behind its menu, then plays on. */
    private void layOut(String... columns) throws Exception {
        openMenu();
        game.board.load(layout(columns));
        continueGame();
    }

    private void selectAGroup() throws Exception {
        // Walks the grid in a snake: nine moves right, one up, nine left, one up, and so on. It
        // stops after at most 150 presses, or as soon as the cursor sits on a group of two or
        // more.
        for (int i = 0; i < 150 && game.board.selectionSize < 2; i++) {
            press(canvas, i % 10 == 9 ? UP : (i / 10) % 2 == 0 ? RIGHT : LEFT);
        }
        // The expected gain is (n − 2)² times the multiplier. A pair scores 0; a group of four
        // with multiplier 1 scores 4.
        int points = (game.board.selectionSize - 2) * (game.board.selectionSize - 2) * game.board.multiplier;
        int score = game.score;
        press(canvas, FIRE);
        assertEquals(score + points, game.score);
        waitForPlay();
    }

    /** From the in-game menu: quit, and yes to the question; the game is saved. */
    private void quit() throws Exception {
        choose(canvas, BlockCanvas.texts[24]);
        waitForScreen(canvas, 35);
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 1);
    }

    private void quitAndChooseHeartsAgain() throws Exception {
        quit();
        choose(canvas, BlockCanvas.texts[9]);
        press(canvas, DOWN, FIRE);
        waitForScreen(canvas, 44);
    }

    private byte[] boardBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.board.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private int specials(int type) {
        int count = 0;
        for (byte b : boardBytes()) {
            // Specials are saved as 16 plus their type, the form Phone.layout writes for 'A' +
            // type.
            count += b == 16 + type ? 1 : 0;
        }
        return count;
    }

    @Test
    public void timedGameTutorialPlayBonusNewLevelAndTimeUp() throws Exception {
        startAtMainMenu();
        hintsBackOn();
        play(0);
        assertTrue("the tutorial shows", game.helpShown);
        // The timed tutorial has four pages, each closed by the left soft key.
        for (int page = 0; page < 4; page++) {
            press(canvas, LEFT_SOFT);
        }
        assertFalse(game.helpShown);
        int goal = game.bonusGoal;
        selectAGroup();
        // The points of each move count down the bonus goal.
        assertEquals(goal - game.board.lastPoints, game.bonusGoal);

        // one colour all over: one move clears the board
        layOut(FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL);
        // Set below what a cleared board brings, so the refill can be seen.
        game.timeLeft = 30000;
        int score = game.score;
        press(canvas, FIRE);
        // (150 − 2)² = 21904 for the group, plus 1000 for clearing the board.
        assertEquals(score + 148 * 148 + 1000, game.score);
        assertEquals(BlockCanvas.texts[54], game.message);
        assertTrue("the goal refilled the clock", game.timeLeft > 110000);
        assertEquals(1, game.streakCount);
        assertEquals(5, game.bar1Count);
        waitFor("the next level, full", 10000, () -> game.level == 1 && game.board.blocksLeft == 150 && !game.running);
        // The five wilds earned on bar 1 arrive as type-1 specials in the new level, and the bar
        // count drops back to 0.
        assertEquals("the earned wilds", 5, specials(1));
        assertEquals(0, game.bar1Count);

        openMenu();
        // One second left ends the game soon after play goes on.
        game.timeLeft = 1000;
        continueGame();
        waitFor("time up", 5000, () -> game.state == 7);
        assertFalse(game.sprites.isEmpty());
        waitForScreen(canvas, 25);
        assertEquals(game.score, canvas.bestScoreMode0);
        // The result flags a new best score, level and streak.
        assertEquals(BlockPuzzleScreen.FLAG_SCORE | BlockPuzzleScreen.FLAG_LEVEL | BlockPuzzleScreen.FLAG_STREAK, game.lastResult);
    }

    @Test
    public void heartsGamePowerUpsBonusBombPhaseAndHeartsRunningOut() throws Exception {
        startAtMainMenu();
        hintsBackOn();
        play(1);
        assertTrue("the tutorial shows", game.helpShown);
        // The hearts tutorial has two pages.
        press(canvas, LEFT_SOFT, LEFT_SOFT);
        assertFalse(game.helpShown);
        // Key 1 spends one power-up on a single wild, a type-0 special.
        press(canvas, '1');
        assertEquals(2, game.powerups);
        assertEquals(1, specials(0));
        selectAGroup();

        layOut(FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL);
        int score = game.score;
        press(canvas, FIRE);
        // For example, from a score of 0, the 21904 points add two power-ups.
        assertEquals("one more power-up for each 10000 points", 2 + (score + 148 * 148) / 10000, game.powerups);
        waitFor("the level bonus", 5000, () -> game.comboActive);
        // Right goes past the level bonus.
        press(canvas, RIGHT);
        waitFor("the next level, full", 10000, () -> game.level == 1 && game.board.blocksLeft == 150 && !game.running);
        assertEquals(score + 148 * 148 + 1000, game.score);

        // after the pair goes, three blocks are left and no group
        layOut("00", "1", "2", "1");
        // The count reads 1 once the bomb phase has popped a block, and 0 when the game ends after
        // Right.
        game.movesLeft = 2;
        press(canvas, FIRE);
        waitFor("the bomb phase pops a block", 5000, () -> game.bombHits == 1);
        assertEquals(1, game.movesLeft);
        press(canvas, RIGHT);
        waitForScreen(canvas, 25);
        assertEquals(0, game.movesLeft);
        assertEquals(game.score, canvas.bestScoreMode1);
    }

    @Test
    public void inGameMenuContinuesShowsHelpAndOptionsAndQuitsSaved() throws Exception {
        startAtMainMenu();
        play(0);
        skipTutorial();
        openMenu();
        continueGame();
        openMenu();
        // Help (screen 19) and options (screen 11) each return to the in-game menu (screen 26)
        // with the right soft key.
        choose(canvas, BlockCanvas.texts[11]);
        waitForScreen(canvas, 19);
        press(canvas, RIGHT_SOFT);
        waitForScreen(canvas, 26);
        choose(canvas, BlockCanvas.texts[10]);
        waitForScreen(canvas, 11);
        press(canvas, RIGHT_SOFT);
        waitForScreen(canvas, 26);
        quit();
        // Quitting from the in-game menu leaves a saved timed game.
        assertTrue(canvas.savedGameMode0);
    }

    @Test
    public void aSavedGameResumesOnTheSameBoardOrStartsAnewAfterTheWarning() throws Exception {
        startAtMainMenu();
        play(1);
        skipTutorial();
        selectAGroup();
        openMenu();
        // Read while the menu is shown, so the board is still and can be compared byte for byte
        // after the resume.
        byte[] board = boardBytes();
        int score = game.score;
        quitAndChooseHeartsAgain();
        // FIRE on the prompt resumes the saved game.
        press(canvas, FIRE);
        waitForPlay();
        assertEquals(score, game.score);
        assertArrayEquals(board, boardBytes());

        openMenu();
        quitAndChooseHeartsAgain();
        // Down and FIRE choose a new game, which asks first (screen 50). The left soft key agrees,
        // and the saved game is dropped.
        press(canvas, DOWN, FIRE);
        waitForScreen(canvas, 50);
        press(canvas, LEFT_SOFT);
        waitForPlay();
        assertEquals(0, game.score);
        assertFalse(canvas.savedGameMode1);
    }

    @Test
    public void nameEntryAfterAHighScoreTakesMultiTapLettersAndKeepsTheRow() throws Exception {
        startAtMainMenu();
        play(0);
        skipTutorial();
        // Clearing a full board gives a score that makes the high-score table.
        layOut(FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL, FULL);
        press(canvas, FIRE);
        waitForPlay();
        openMenu();
        game.timeLeft = 100;
        continueGame();
        waitForScreen(canvas, 25);
        // From the result, the left soft key leads to name entry (screen 47); the next two presses
        // go to screen 49 and back.
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 47);
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 49);
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 47);

        String two = BlockCanvas.texts[123];
        String three = BlockCanvas.texts[124];
        // Multi-tap: two presses of key 2 pick its second letter, and two presses of key 3 pick
        // its second letter. The expected name holds only these two letters.
        press(canvas, '2', '2', '3', '3', '2');
        press(canvas, RIGHT_SOFT);
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 45);
        String name = "" + two.charAt(1) + three.charAt(1);
        int row = java.util.Arrays.asList(canvas.highScoreNames0).indexOf(name);
        assertEquals(game.score, canvas.highScores0[row]);
        // Stopping and starting again shows that the name and the best score come back from the
        // record store.
        stop(canvas);

        int score = game.score;
        startAtMainMenu();
        assertEquals(name, canvas.highScoreNames0[row]);
        assertEquals("the best score, kept", score, canvas.bestScoreMode0);
    }

    @Test
    public void hiddenDuringPlayOpensTheMenuAndClosingSavesTheGame() throws Exception {
        startAtMainMenu();
        play(0);
        skipTutorial();
        // Hiding the canvas during play brings up the in-game menu when the canvas shows again.
        canvas.hideNotify();
        Thread.sleep(200);
        canvas.showNotify();
        waitForScreen(canvas, 26);
        continueGame();
        // A call: the phone pauses the MIDlet and hides its screen, then starts it again.
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(MIDletBasic.instance);
        phone.pauseApp();
        canvas.hideNotify();
        Thread.sleep(200);
        phone.startApp();
        canvas.showNotify();
        waitForScreen(canvas, 26);
        continueGame();
        // Destroying the MIDlet saves the game, so the next start finds it and play asks first
        // (screen 44).
        MIDletBasic.instance.destroyApp(true);
        stop(canvas);

        startAtMainMenu();
        assertTrue(canvas.savedGameMode0);
        choose(canvas, BlockCanvas.texts[9]);
        press(canvas, FIRE);
        waitForScreen(canvas, 44);
    }
}
