/*
 * Runs the front end of a block puzzle on a fixed 128x160 screen: the splash sequence, menus, help
 * and about pages, score tables, name entry, store pages and the hand-over to the game screen
 * object. A screen is not an object but a set of packed (id << 16 | param) entries in paintSlots
 * and updateSlots. paint() draws those entries in array order, and the run() loop dispatches them
 * on each pass after a 40 ms sleep; both walks hold the canvas lock. goToScreen drives most
 * transitions: action 1 clears both arrays and builds one screen, and other actions step back
 * along screenStack, toggle options, save or start play. Keys are queued by keyPressed and drained
 * by whichever update slot is active, and settings, best stats, two saved games and both score
 * tables live in four records of one record store.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A full-screen canvas that is also the frame loop: run() does not return until exitRequested is
 * set, and then it calls MIDletBasic.exitApp().
 */
public final class BlockCanvas extends GameCanvas implements Runnable {
	/**
	 * Set by the exit action and by the buy and catalogue actions; run() leaves its loop at the
	 * next check.
	 */
	boolean exitRequested;
	// Each slot packs a screen id in the high 16 bits and its parameter in the low 16 bits.
	public int[] paintSlots = new int[12];
	/**
	 * Uses the same packing as paintSlots but is walked by dispatchEvents. It has four entries,
	 * and a screen usually holds one input handler here.
	 */
	public int[] updateSlots = new int[4];
	/**
	 * Raised whenever a handler clears or rebuilds the slot arrays, so the loop walking them stops
	 * instead of running entries that were just replaced.
	 */
	public boolean slotsChanged;
	/**
	 * The lowest scrollOffset allowed on the about page. Each paint of that page recomputes it
	 * from the text height, so the limit is only accurate once the page has been drawn.
	 */
	int aboutScrollMin = 0;
	/**
	 * The help page minimums start at these fixed values and are overwritten by every paint of
	 * their page with 118 - contentHeight + 9.
	 */
	int helpScrollMinMode1 = -525;
	int helpScrollMinMode0 = -575;
	boolean paused;
	boolean hidden;
	/**
	 * hidden follows hideNotify and showNotify. interrupted is raised by hideNotify or by a long
	 * stall during play, and run() consumes it, then waits until neither paused nor hidden holds.
	 */
	boolean interrupted;
	/**
	 * Handshake with paint(): run() sets it, asks for a repaint and spins until paint() has drawn
	 * all slots and cleared it.
	 */
	boolean repaintPending;
	/**
	 * While true, the select key does nothing and up/down do not move the highlight. Screens
	 * without items set it, and so do most actions before they rebuild a screen.
	 */
	boolean selectionLocked = false;
	/**
	 * True when the score table was reached after a game ended. The table then hides its scroll
	 * arrows, because up/down cannot switch tables on that path.
	 */
	boolean scoresFromGameOver;
	/**
	 * Filled by initResources. menuBackground also marks that resources are loaded, because the
	 * splash handler calls initResources only while it is null.
	 */
	Image menuBackground;
	Image bottomBar;
	Image topBar;
	Image tutorialHudBackground;
	Image loadBar;
	Image backdrop;
	Image nameEntryTopImage;
	Image nameEntryBottomImage;
	// Drawn above the loading bar when set; nothing sets it.
	Image titleImage;
	/**
	 * Bitmap fonts loaded by initResources. fontHighlight draws most body text and selected items,
	 * fontOutline draws plain items, titles and soft keys, fontSmall draws store text and column
	 * headings, and fontLarge draws headings.
	 */
	public TextFont fontOutline = new TextFont();
	public TextFont fontHighlight = new TextFont();
	public TextFont fontSmall = new TextFont();
	public TextFont fontLarge = new TextFont();
	/**
	 * itemBackground is a 3x2 frame grid: columns are the left, middle and right pieces, row 0 is
	 * a plain item and row 1 the highlighted one. arrows holds an up frame (0,0) and a down frame
	 * (0,1), and sideArrows holds a left and a right frame.
	 */
	AnimatedSprite itemBackground = new AnimatedSprite();
	AnimatedSprite arrows = new AnimatedSprite();
	AnimatedSprite sideArrows = new AnimatedSprite();
	/**
	 * Index 0 is drawn right-aligned to end at x 119 and index 1 starts at x 9; a null entry hides
	 * that label.
	 */
	private String[] softKeyLabels = new String[2];
	/**
	 * String table of the current language, shared by every screen and replaced as a whole by
	 * loadLocale; all lookups use fixed indices.
	 */
	public static String[] texts;
	/**
	 * Centred by paint id 4. The splash handler swaps it for the title image and finally sets it
	 * to null.
	 */
	Image splashImage;
	/**
	 * Counts handled update slots, not frames; run() uses it to time System.gc().
	 */
	int frameCounter;
	/**
	 * Time in ms at which the current splash step may advance. run() resets it to the present time
	 * after an interruption, so a pending splash step advances at once.
	 */
	long stateDeadline;
	BlockPuzzleScreen game = new BlockPuzzleScreen(this);
	TextEntry nameEntry = new TextEntry(58, 15);
	boolean soundEnabled = true;
	boolean vibrationEnabled = true;
	boolean hintsEnabled = true;
	/**
	 * Values 1..5 select a language, and 0 means none has been chosen yet, which makes the second
	 * splash step pick one. It is stored as a byte in the settings record.
	 */
	int languageIndex = 0;
	/**
	 * Best stats per mode, shown under the score tables, stored in record 1 and zeroed by
	 * resetStats.
	 */
	int bestScoreMode0 = 0;
	int bestLevelMode0 = 0;
	int bestMoveMode0 = 0;
	int bestStreakMode0 = 0;
	int bestScoreMode1 = 0;
	int bestLevelMode1 = 0;
	int bestMoveMode1 = 0;
	/**
	 * Mirror whether record 3 (mode 1) and record 2 (mode 0) hold a saved game. initResources
	 * derives them from record size, and saveProgress and clearSaved keep them in step.
	 */
	boolean savedGameMode1 = false;
	boolean savedGameMode0 = false;
	/**
	 * The mode picked on the play menu while the continue-or-new question is open, or -1 when none
	 * is. It also picks the title of those question screens.
	 */
	byte pendingMode = -1;
	/**
	 * Decide whether the up and down arrows show on the scrolling pages; they are recomputed after
	 * each scroll step.
	 */
	boolean canScrollUp = false;
	boolean canScrollDown = false;
	/**
	 * The store product on show. It wraps within 0..productCount-1 while browsing and is reset to
	 * 0 each time the main menu is built.
	 */
	int productIndex = 0;
	int productCount = 0;
	/**
	 * Parallel arrays indexed by productIndex and built by loadMarketConfig; they stay null unless
	 * product codes were found.
	 */
	String[] productBuyUris = null;
	String[] productCatalogUris = null;
	String[] productCodes = null;
	Image[] productImages = null;
	int[] productTypes = null;
	/**
	 * 0 turns the store off, 1 shows pages and notices but never hands an address to the phone,
	 * and 2 allows the buy and catalogue hand-offs. The drawing and menu code also treats 4 as a
	 * page without actions.
	 */
	int marketMode = 0;
	/**
	 * Time of the last auto-repeat step for a held up or down key.
	 */
	long lastRepeatTime = System.currentTimeMillis();
	/**
	 * Help text that loadLocale wraps to the 120-pixel column: three sections per mode, shown
	 * under the headings texts[44], texts[89] and texts[90].
	 */
	String[] helpMode0Part1;
	String[] helpMode0Part2;
	String[] helpMode0Part3;
	String[] helpMode1Part1;
	String[] helpMode1Part2;
	String[] helpMode1Part3;
	/**
	 * aboutLines has the version spliced in. The catalogue lines are wrapped while
	 * fontHighlight.background is -1, the same setting used when they are drawn.
	 */
	String[] aboutLines;
	String[] catalogLines;
	String[] catalogFallbackLines;
	String[] logProductLines;
	/**
	 * Scratch lines for whichever message screen (paint id 10) or product description is showing;
	 * each such screen rewraps its own text into it first.
	 */
	String[] wrappedLines;
	/**
	 * Drawn under the play-mode menu (paint id 3, param 1): the first while item 0 is highlighted,
	 * the second otherwise.
	 */
	String[] firstOptionDescription;
	String[] secondOptionDescription;
	/**
	 * Two top-five tables, one per mode, kept in descending score order by recordScore; name,
	 * score and level of a row share one index.
	 */
	String[] highScoreNames0 = new String[5];
	int[] highScores0 = new int[5];
	int[] highScoreLevels0 = new int[5];
	String[] highScoreNames1 = new String[5];
	int[] highScores1 = new int[5];
	int[] highScoreLevels1 = new int[5];
	/**
	 * Screen y of the first line on the scrolling pages. 25 is the top position, and smaller
	 * values move the text up.
	 */
	int scrollOffset = 0;
	/**
	 * Soft key actions packed as action << 16 | param for goToScreen, or -1 when the key does
	 * nothing.
	 */
	int rightAction;
	int leftAction;
	/**
	 * Screens from the root (index 0) to the current one (index stackDepth), four deep. Back
	 * actions step stackDepth down and rebuild the screen found there.
	 */
	int[] screenStack = new int[4];
	int stackDepth = 0;
	/**
	 * The current menu, up to eight items. menuActions holds the packed goToScreen call each item
	 * triggers, and labelCount says how many entries are in use.
	 */
	String[] menuLabels = new String[8];
	int[] menuActions = new int[8];
	int labelCount;
	/**
	 * The highlighted item, or -1 for none; the play actions also read it as the chosen mode.
	 */
	public int selectedMenuItem;
	// Ring buffer of pressed key codes.
	public int[] keyQueue = new int[4];
	/**
	 * keyPressed writes at the tail and handlers read at the head, and both wrap with & 3. At most
	 * three unread codes fit, and a fourth makes head equal tail, which reads as empty.
	 */
	public int keyQueueTail = 0;
	public int keyQueueHead = 0;
	/**
	 * [0] up and [1] down are set on press and cleared on release for auto-repeat; [2] and [3] are
	 * only ever cleared.
	 */
	public boolean[] keysHeld = new boolean[4];
	SoundPlayer sound = new SoundPlayer();

	public final void setRightLabel(final String label) {
		this.softKeyLabels[1] = label;
	}
	
	public final void setLeftLabel(final String label) {
		this.softKeyLabels[0] = label;
	}

	/**
	 * leftLabel goes to index 0, which drawSoftKeys places on the right-hand side of the screen.
	 */
	public final void setLabels(final String leftLabel, final String rightLabel) {
		this.setRightLabel(rightLabel);
		this.setLeftLabel(leftLabel);
	}
	
	/**
	 * Draws each non-empty slot in array order, so slots added earlier lie underneath. The short
	 * cast turns parameters stored with the top bit set back into negatives, as title -93 needs.
	 * Being synchronized with dispatchEvents keeps drawing from overlapping a pass that rebuilds
	 * the slots.
	 */
	final synchronized void drawSlots(final Graphics graphics) {
		slotsChanged = false;
		for(int i = 0; i < paintSlots.length; i++) {
			if(paintSlots[i] != 0)
				drawScreen(graphics, paintSlots[i] >> 16, (short)(paintSlots[i] & 0xFFFF));
			if(slotsChanged) return;
		}
	}
	
	/**
	 * Runs each update slot. When a handler rebuilds the arrays it sets slotsChanged and the pass
	 * ends, so the new screen's handlers first run on the next frame.
	 */
	final synchronized void dispatchEvents() {
		slotsChanged = false;
		for(int i = 0; i < updateSlots.length; i++) {
			if(updateSlots[i] != 0) {
				handleEvent(updateSlots[i] >> 16, (short)(updateSlots[i] & 0xFFFF));
				if(slotsChanged) return;
			}
		}
	}

	/**
	 * Uses the same packing as the slots: id 1 with param 10 gives 0x1000A. Only the low 16 bits
	 * of param are kept, and readers cast them back to short, so only values in the short range
	 * round-trip.
	 */
	final int packSlot(final int id, final int param) {
		return id << 16 | (param & 0xFFFF);
	}

	/**
	 * Formats number with the current language's separator every three digits, e.g. 1234567
	 * becomes "1" sep "234" sep "567". languageIndex must be 1..5 to select one character.
	 */
	final String formatNumber(int number) {
		// Thousands separator of the current language.
		final String separator = ", ...".substring(this.languageIndex - 1, this.languageIndex);
		// groups collects three-digit blocks from the right, each preceded by the separator, and
		// the remainder below 1000 goes in front unpadded. For 1005: 1005 % 1000 = 5 is padded to
		// 005, giving 1, separator, 005. Negative numbers skip the loop and come back plain.
		String groups = "";
		for (; number >= 1000; number /= 1000) {
			String value = String.valueOf(number % 1000);
			if(value.length() < 3) {
				value = "000".substring(value.length()) + value;
			}
			groups = separator + value + groups;
		}
		return String.valueOf(number) + groups;
	}

	/**
	 * Loads the string table for the language. 2..5 pick their files; 1 and any other value use the
	 * default file.
	 */
	final void loadLocale(final int language) {
		String name;
		switch (language) {
			case 2: {
				name = "pl";
				break;
			}
			case 3: {
				name = "pt";
				break;
			}
			case 4: {
				name = "ru";
				break;
			}
			case 5: {
				name = "tr";
				break;
			}
			default: {
				name = "cz";
				break;
			}
		}
		// The file holds a short count followed by that many UTF strings. A failed read is
		// swallowed; if it fails after the count, texts is a new array whose unread entries are
		// null.
		try {
			final DataInputStream in = ResourceLoader.openStream(name + ".bin");
			final short count = in.readShort();
			BlockCanvas.texts = new String[count];
			for (int i = 0; i < count; i++) {
				BlockCanvas.texts[i] = in.readUTF();
			}
			in.close();
		}
		catch (Exception ex) {}
		// The wrapped copies below come from the table just loaded, so they are rebuilt on every
		// language change. wrapText yields nested arrays, and element 0 holds the lines.
		final String version = ResourceLoader.getAppProperty("MIDlet-Version");
		this.helpMode0Part1 = ResourceLoader.wrapText(BlockCanvas.texts[75], 120, 100, this.fontHighlight)[0];
		this.helpMode0Part2 = ResourceLoader.wrapText(BlockCanvas.texts[76], 120, 100, this.fontHighlight)[0];
		this.helpMode0Part3 = ResourceLoader.wrapText(BlockCanvas.texts[77], 120, 100, this.fontHighlight)[0];
		this.helpMode1Part1 = ResourceLoader.wrapText(BlockCanvas.texts[78], 120, 100, this.fontHighlight)[0];
		this.helpMode1Part2 = ResourceLoader.wrapText(BlockCanvas.texts[79], 120, 100, this.fontHighlight)[0];
		this.helpMode1Part3 = ResourceLoader.wrapText(BlockCanvas.texts[80], 120, 100, this.fontHighlight)[0];
		this.firstOptionDescription = ResourceLoader.wrapText(BlockCanvas.texts[112], 120, 100, this.fontHighlight)[0];
		this.secondOptionDescription = ResourceLoader.wrapText(BlockCanvas.texts[111], 120, 100, this.fontHighlight)[0];
		final String aboutText = BlockCanvas.texts[110];
		// '@' in the about text is replaced by the MIDlet version.
		final int index = aboutText.indexOf('@');
		this.aboutLines = ResourceLoader.wrapText((index >= 0) ? (aboutText.substring(0, index) + version + aboutText.substring(index + 1)) : aboutText, 120, 100, this.fontHighlight)[0];
		// The catalogue texts are wrapped while fontHighlight.background is -1, the same value
		// drawScreen sets while drawing them, and the old value is put back afterwards.
		final int background = this.fontHighlight.background;
		this.fontHighlight.background = -1;
		this.catalogLines = ResourceLoader.wrapText(BlockCanvas.texts[108], 120, 100, this.fontHighlight)[0];
		this.catalogFallbackLines = ResourceLoader.wrapText(BlockCanvas.texts[109], 120, 100, this.fontHighlight)[0];
		this.fontHighlight.background = background;
		final int smallBackground = this.fontSmall.background;
		this.logProductLines = ResourceLoader.wrapText(BlockCanvas.texts[107], 124, 100, this.fontSmall)[0];
		this.fontSmall.background = smallBackground;
	}

	/**
	 * Sets both soft keys at once; a null label with action -1 leaves that key blank and inert.
	 */
	private void setActions(final String leftLabel, final int leftAction, final String rightLabel, final int rightAction) {
		this.setLabels(leftLabel, rightLabel);
		this.leftAction = leftAction;
		this.rightAction = rightAction;
	}

	/**
	 * Fills both tables with fixed default rows, highest first, which is the order recordScore's
	 * insertion expects.
	 */
	final void resetHighScores() {
		this.highScoreNames0[0] = "ROBIN";
		this.highScoreNames0[1] = "CASEY";
		this.highScoreNames0[2] = "JORDAN";
		this.highScoreNames0[3] = "TAYLOR";
		this.highScoreNames0[4] = "MORGAN";
		this.highScores0[0] = 200000;
		this.highScores0[1] = 100000;
		this.highScores0[2] = 50000;
		this.highScores0[3] = 25000;
		this.highScores0[4] = 5000;
		this.highScoreLevels0[0] = 20;
		this.highScoreLevels0[1] = 15;
		this.highScoreLevels0[2] = 10;
		this.highScoreLevels0[3] = 5;
		this.highScoreLevels0[4] = 2;
		this.highScoreNames1[0] = "RILEY";
		this.highScoreNames1[1] = "QUINN";
		this.highScoreNames1[2] = "SKYLER";
		this.highScoreNames1[3] = "AVERY";
		this.highScoreNames1[4] = "PARKER";
		this.highScores1[0] = 150000;
		this.highScores1[1] = 100000;
		this.highScores1[2] = 50000;
		this.highScores1[3] = 25000;
		this.highScores1[4] = 5000;
		this.highScoreLevels1[0] = 16;
		this.highScoreLevels1[1] = 12;
		this.highScoreLevels1[2] = 10;
		this.highScoreLevels1[3] = 6;
		this.highScoreLevels1[4] = 2;
	}

	/**
	 * Inserts the game's score into the current mode's table. position is the first row whose
	 * score is at or below the new one, so a tie goes above the older entry; the rows below shift
	 * down and the fifth drops out. Example: with 200000, 100000, 50000, 25000, 5000 and a score
	 * of 60000, position is 2, rows 4 and 3 take the old rows 3 and 2, and row 2 gets 60000. When
	 * no row qualifies the table stays as it is, but it is saved anyway.
	 */
	final void recordScore(final String name) {
		if (this.game.getMode() == 0) {
			int position = -1;
			for (int i = 0; i < 5; i++) {
				if (this.highScores0[i] <= this.game.score) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				int i = 5;
				while (--i > position) {
					this.highScores0[i] = this.highScores0[i - 1];
					this.highScoreLevels0[i] = this.highScoreLevels0[i - 1];
					this.highScoreNames0[i] = this.highScoreNames0[i - 1];
				}
				this.highScores0[position] = this.game.score;
				this.highScoreLevels0[position] = this.game.level;
				this.highScoreNames0[position] = name;
			}
		}
		else {
			int position = -1;
			for (int i = 0; i < 5; i++) {
				if (this.highScores1[i] <= this.game.score) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				int i = 5;
				while (--i > position) {
					this.highScores1[i] = this.highScores1[i - 1];
					this.highScoreLevels1[i] = this.highScoreLevels1[i - 1];
					this.highScoreNames1[i] = this.highScoreNames1[i - 1];
				}
				this.highScores1[position] = this.game.score;
				this.highScoreLevels1[position] = this.game.level;
				this.highScoreNames1[position] = name;
			}
		}
		this.saveScores();
	}

	/**
	 * Reads record 4 in the layout saveScores writes: five rows of score, level and name for mode
	 * 0, then five for mode 1. A short or bad record stops the read, and rows read before that
	 * keep their new values.
	 */
	final void loadScores() {
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord("bb_save_game5", 4)));
		try {
			for (int i = 0; i < 5; ++i) {
				this.highScores0[i] = dataInputStream.readInt();
				this.highScoreLevels0[i] = dataInputStream.readInt();
				this.highScoreNames0[i] = dataInputStream.readUTF();
			}
			for (int j = 0; j < 5; ++j) {
				this.highScores1[j] = dataInputStream.readInt();
				this.highScoreLevels1[j] = dataInputStream.readInt();
				this.highScoreNames1[j] = dataInputStream.readUTF();
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Rebuilds record 4 from both tables; writeRecord swallows errors, so a failed save passes
	 * without notice.
	 */
	final void saveScores() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			for (int i = 0; i < 5; ++i) {
				dataOutputStream.writeInt(this.highScores0[i]);
				dataOutputStream.writeInt(this.highScoreLevels0[i]);
				dataOutputStream.writeUTF(this.highScoreNames0[i]);
			}
			for (int j = 0; j < 5; ++j) {
				dataOutputStream.writeInt(this.highScores1[j]);
				dataOutputStream.writeInt(this.highScoreLevels1[j]);
				dataOutputStream.writeUTF(this.highScoreNames1[j]);
			}
			writeRecord("bb_save_game5", byteArrayOutputStream.toByteArray(), 4);
		}
		catch (Exception ex) {}
	}

	/**
	 * Draws image as a frame at (x, y), size width x height. The corners are fixed and the middle
	 * strips repeat. For example, a 60-wide image with 23/23 borders tiles a 14-pixel strip across the
	 * middle.
	 */
	public final void drawTiledFrame(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int left, final int right, final int top, final int bottom) {
		// Draws a nine-patch: fixed borders left, right, top and bottom, and a tiled middle.
		final int middleWidth = image.getWidth() - (left + right);
		final int middleHeight = image.getHeight() - (top + bottom);
		// rightSource and bottomSource are where the right and bottom borders begin inside the
		// image; rightX and bottomY are where they land on screen, relative to (x, y).
		final int rightSource = left + middleWidth;
		final int bottomSource = top + middleHeight;
		final int rightX = width - right;
		final int bottomY = height - bottom;
		graphics.setClip(x, y, left, top);
		// Each piece is drawn by shifting the whole image under a clip that shows only that part.
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		// The guard skips the repeats when the borders take the whole image width, so the loop
		// never steps by zero.
		if (middleWidth > 0) {
			// Tiles step by middleWidth from left towards rightX, and the last one may run past
			// rightX; the right border drawn next covers that overlap. With a 128-wide target,
			// 23/23 borders and a 14-pixel middle, tiles start at 23, 37, ..., 93, and the last
			// ends at 107 under the border at 105.
			for (int i = left; i < rightX; i += middleWidth) {
				graphics.setClip(x + i, y, middleWidth, top);
				graphics.drawImage(image, x + i - left, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(x + rightX, y, right, top);
		graphics.drawImage(image, x + rightX - rightSource, y, Graphics.TOP | Graphics.LEFT);
		if (middleHeight > 0) {
			for (int j = top; j < bottomY; j += middleHeight) {
				graphics.setClip(x, y + j, left, middleHeight);
				graphics.drawImage(image, x, y + j - top, Graphics.TOP | Graphics.LEFT);
				if (middleWidth > 0) {
					for (int k = left; k < rightX; k += middleWidth) {
						graphics.setClip(x + k, y + j, middleWidth, middleHeight);
						graphics.drawImage(image, x + k - left, y + j - top, Graphics.TOP | Graphics.LEFT);
					}
				}
				graphics.setClip(x + rightX, y + j, right, middleHeight);
				graphics.drawImage(image, x + rightX - rightSource, y + j - top, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The bottom row is drawn only when it has height. The top row is always attempted, and a
		// top of 0 makes its clips empty, which drawMenuBackground relies on.
		if (bottom > 0) {
			graphics.setClip(x, y + bottomY, left, bottom);
			graphics.drawImage(image, x, y + bottomY - bottomSource, Graphics.TOP | Graphics.LEFT);
			if (middleWidth > 0) {
				for (int i = left; i < rightX; i += middleWidth) {
					graphics.setClip(x + i, y + bottomY, middleWidth, bottom);
					graphics.drawImage(image, x + i - left, y + bottomY - bottomSource, Graphics.TOP | Graphics.LEFT);
				}
			}
			graphics.setClip(x + rightX, y + bottomY, right, bottom);
			graphics.drawImage(image, x + rightX - rightSource, y + bottomY - bottomSource, Graphics.TOP | Graphics.LEFT);
		}
		// The clip is reset to the full 128x160 screen, not to the caller's clip.
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Label 0 is right-aligned to end at x 119 and label 1 starts at x 9, both drawn at y 149.
	 */
	public final void drawSoftKeys(final Graphics graphics) {
		final int x = 119 - (this.softKeyLabels[0] != null ? this.fontOutline.textWidth(this.softKeyLabels[0]) : 0);
		if (this.softKeyLabels[0] != null) {
			this.fontOutline.drawText(graphics, this.softKeyLabels[0], x, 149);
		}
		if (this.softKeyLabels[1] != null) {
			this.fontOutline.drawText(graphics, this.softKeyLabels[1], 9, 149);
		}
	}
	
	/**
	 * Tiles menuBackground below the top bar. An image shorter than 80 pixels is tiled over twice
	 * its height, and with top and bottom borders of 0 only middle rows are drawn, between fixed
	 * 23-pixel sides. The bars are drawn afterwards, over the tiled edges.
	 */
	public final void drawMenuBackground(final Graphics graphics) {
		this.drawTiledFrame(graphics, this.menuBackground, 0, this.topBar.getHeight(), 128, (this.menuBackground.getHeight() < 80) ? (this.menuBackground.getHeight() * 2) : this.menuBackground.getHeight(), 23, 23, 0, 0);
		graphics.drawImage(this.bottomBar, 0, 160 - this.bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a row background of the given width from three frames (left, middle, right) of the
	 * sprite row.
	 * Any width up to three frames, 0 included, gives the minimum three-frame row.
	 */
	final void drawItemRow(final Graphics graphics, final int row, final int y, final int width) {
		final int frameWidth = this.itemBackground.getFrameWidth();
		final int minWidth = frameWidth * 3;
		// Any row no wider than three frames is drawn centred as exactly three frames.
		if (width <= minWidth) {
			int x = (128 - minWidth) >> 1;
			for (int i = 0; i < 3; ++i) {
				this.itemBackground.setFrame(i, row);
				this.itemBackground.draw(graphics, x, y);
				x += frameWidth;
			}
		}
		else {
			final int left = (128 - width) >> 1;
			this.itemBackground.setFrame(0, row);
			this.itemBackground.draw(graphics, left, y);
			int x = left + frameWidth;
			this.itemBackground.setFrame(1, row);
			// Middle frames are drawn while more than one frame width remains, and then the right
			// frame is placed against the right edge of the centred width. Example: frameWidth 8
			// and width 40 give left 44, middle frames at 52, 60 and 68, and the right frame at
			// 76, covering x 44 to 84.
			for (int remaining = width - frameWidth; remaining > frameWidth; remaining -= frameWidth) {
				this.itemBackground.draw(graphics, x, y);
				x += frameWidth;
			}
			this.itemBackground.setFrame(2, row);
			this.itemBackground.draw(graphics, 128 - left - frameWidth, y);
		}
	}

	/**
	 * Draws one paint slot: id picks the kind of layer and param its variant. The ids used are 1
	 * background, 3 menu, 4 splash image, 5 solid fill, 6 game, 7 soft keys, 8 game-over summary,
	 * 9 name entry, 10 centred message, 11 score table, 12 scrolling text, 13 title and 15 store
	 * pages; any other id draws nothing.
	 */
	final void drawScreen(final Graphics graphics, final int id, int param) {
		switch (id) {
			case 1: {
				this.drawMenuBackground(graphics);
				return;
			}
			case 3: {
				// Menu variants 2 and 3 also draw the full-screen backdrop under the items when it
				// has loaded.
				switch (param) {
					case 2:
					case 3: {
						if (this.backdrop != null) {
							graphics.drawImage(this.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
						}
						break;
					}
				}
				// Centres the item block between y 17 and the bottom bar; menus of one or two
				// items start at y 34 instead. Example: six items and a 13-pixel bar give 17 +
				// ((160 - 13 - 17 - 90) >> 1) = 37.
				final int top = 17 + ((160 - this.bottomBar.getHeight() - 17 - this.labelCount * 15) >> 1);
				int widest = 0;
				for (int i = 0; i < this.labelCount; ++i) {
					final int textWidth = this.fontOutline.textWidth(this.menuLabels[i]);
					if (textWidth > widest) {
						widest = textWidth;
					}
				}
				// Every row uses one width, the widest label plus 6, so the highlight bars line
				// up.
				final int rowWidth = widest + 6;
				for (int j = 0; j < this.labelCount; ++j) {
					final int y = ((this.labelCount > 2) ? top : 34) + j * 15;
					// A single item is never highlighted. The highlighted row is drawn with
					// fontHighlight, one pixel left, and centred by fontOutline's width.
					if (j == this.selectedMenuItem && this.labelCount != 1) {
						this.drawItemRow(graphics, 1, y + 1, rowWidth);
						this.fontHighlight.drawText(graphics, this.menuLabels[j], ((128 - this.fontOutline.textWidth(this.menuLabels[j])) >> 1) - 1, y);
					}
					else {
						this.drawItemRow(graphics, 0, y + 1, rowWidth);
						this.fontOutline.drawText(graphics, this.menuLabels[j], (128 - this.fontOutline.textWidth(this.menuLabels[j])) >> 1, y);
					}
				}
				// On the play-mode menu, the description of the highlighted mode follows directly
				// under the last item.
				if (param == 1) {
					int y = ((this.labelCount > 2) ? top : 34) + this.labelCount * 15;
					final String[] description = (this.selectedMenuItem == 0) ? this.firstOptionDescription : this.secondOptionDescription;
					for (int k = 0; k < description.length; ++k) {
						this.fontHighlight.drawText(graphics, description[k], 4, y);
						y += this.fontHighlight.lineHeight();
					}
				}
				break;
			}
			case 4: {
				graphics.drawImage(this.splashImage, (128 - this.splashImage.getWidth()) >> 1, (160 - this.splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				return;
			}
			case 5: {
				// param is the fill colour; run() puts this layer behind the first splash image.
				graphics.setColor(param);
				graphics.fillRect(0, 0, 128, 160);
				return;
			}
			case 6: {
				this.game.paint(graphics);
				return;
			}
			case 7: {
				this.drawSoftKeys(graphics);
				return;
			}
			case 8: {
				this.fontLarge.drawText(graphics, BlockCanvas.texts[35], (128 - this.fontLarge.textWidth(BlockCanvas.texts[35])) >> 1, 22);
				final String scoreText = BlockCanvas.texts[38] + this.formatNumber(this.game.score);
				this.fontHighlight.drawText(graphics, scoreText, (128 - this.fontHighlight.textWidth(scoreText)) >> 1, 36);
				int statY = 45;
				final String levelText = BlockCanvas.texts[36] + this.game.level;
				this.fontHighlight.drawText(graphics, levelText, (128 - this.fontHighlight.textWidth(levelText)) >> 1, 45);
				if (this.game.getMode() == 0) {
					statY = 54;
					final String streakText = BlockCanvas.texts[37] + this.game.streakCount;
					this.fontHighlight.drawText(graphics, streakText, (128 - this.fontHighlight.textWidth(streakText)) >> 1, 54);
				}
				int y = statY + 15;
				if ((this.game.lastResult & BlockPuzzleScreen.FLAG_SCORE) != 0) {
					this.fontHighlight.drawText(graphics, BlockCanvas.texts[39], (128 - this.fontHighlight.textWidth(BlockCanvas.texts[39])) >> 1, y);
					y += 9;
				}
				if ((this.game.lastResult & BlockPuzzleScreen.FLAG_LEVEL) != 0) {
					this.fontHighlight.drawText(graphics, BlockCanvas.texts[40], (128 - this.fontHighlight.textWidth(BlockCanvas.texts[40])) >> 1, y);
					y += 9;
				}
				if (this.game.getMode() == 0 && (this.game.lastResult & BlockPuzzleScreen.FLAG_STREAK) != 0) {
					this.fontHighlight.drawText(graphics, BlockCanvas.texts[41], (128 - this.fontHighlight.textWidth(BlockCanvas.texts[41])) >> 1, y);
					y += 9;
				}
				if ((this.game.lastResult & BlockPuzzleScreen.FLAG_SCORE) != 0) {
					this.fontHighlight.drawText(graphics, BlockCanvas.texts[42], (128 - this.fontHighlight.textWidth(BlockCanvas.texts[42])) >> 1, y + 4);
					return;
				}
				break;
			}
			case 9: {
				// Name entry: optional frame images, the prompt at y 44, and the entry field
				// centred by its own width at y 58.
				if (this.nameEntryTopImage != null) {
					graphics.drawImage(this.nameEntryTopImage, (128 - this.nameEntryTopImage.getWidth()) >> 1, 36, Graphics.TOP | Graphics.LEFT);
				}
				if (this.nameEntryBottomImage != null) {
					graphics.drawImage(this.nameEntryBottomImage, (128 - this.nameEntryBottomImage.getWidth()) >> 1, 58, Graphics.TOP | Graphics.LEFT);
				}
				this.fontOutline.drawText(graphics, BlockCanvas.texts[86], (128 - this.fontOutline.textWidth(BlockCanvas.texts[86])) >> 1, 44);
				this.nameEntry.paint(graphics, (128 - this.nameEntry.width) >> 1, 58);
				break;
			}
			case 10: {
				// Message screen: wrappedLines centred one under another from y 44; the screen
				// that adds this slot fills wrappedLines first.
				int y = 44;
				for (int i = 0; i < this.wrappedLines.length; ++i) {
					this.fontHighlight.drawText(graphics, this.wrappedLines[i], (128 - this.fontHighlight.textWidth(this.wrappedLines[i])) >> 1, y);
					y += this.fontHighlight.lineHeight();
				}
				break;
			}
			case 11: {
				// The arrows hint that up/down switch tables, which only handler 100 does; after a
				// game that handler is not installed, so the arrows are left out.
				if (!this.scoresFromGameOver) {
					this.arrows.setFrame(0, 0);
					this.arrows.draw(graphics, (128 - this.arrows.getFrameWidth()) >> 1, 17);
					this.arrows.setFrame(0, 1);
					this.arrows.draw(graphics, (128 - this.arrows.getFrameWidth()) >> 1, 142);
				}
				final String[] names = (param == 0) ? this.highScoreNames0 : this.highScoreNames1;
				final int[] levels = (param == 0) ? this.highScoreLevels0 : this.highScoreLevels1;
				final int[] scores = (param == 0) ? this.highScores0 : this.highScores1;
				int nameWidth = 0;
				int levelWidth = 0;
				int scoreWidth = 0;
				for (int i = 0; i < 5; ++i) {
					final int nameTextWidth = this.fontHighlight.textWidth(names[i]);
					if (nameTextWidth > nameWidth) {
						nameWidth = nameTextWidth;
					}
					final int levelTextWidth = this.fontHighlight.textWidth(String.valueOf(levels[i]));
					if (levelTextWidth > levelWidth) {
						levelWidth = levelTextWidth;
					}
					final int scoreTextWidth = this.fontHighlight.textWidth(this.formatNumber(scores[i]));
					if (scoreTextWidth > scoreWidth) {
						scoreWidth = scoreTextWidth;
					}
				}
				// Each column is as wide as its widest entry, and the block of name, level and
				// score columns, 5 pixels apart, is centred. Levels and scores are passed their
				// column's right edge with anchor 2, while names start at the column's left.
				final int nameX = (128 - (nameWidth + 5 + levelWidth + 5 + scoreWidth)) >> 1;
				this.fontSmall.drawText(graphics, BlockCanvas.texts[81], nameX, 27);
				int nameY = 36;
				for (int i = 0; i < 5; ++i) {
					this.fontHighlight.drawText(graphics, names[i], nameX, nameY);
					nameY += this.fontHighlight.lineHeight();
				}
				final int levelX = nameX + (nameWidth + 5);
				this.fontSmall.drawText(graphics, BlockCanvas.texts[82], levelX, 27);
				int levelY = 36;
				for (int i = 0; i < 5; ++i) {
					this.fontHighlight.drawTextAnchored(graphics, String.valueOf(levels[i]), levelX + levelWidth, levelY, 2);
					levelY += this.fontHighlight.lineHeight();
				}
				final int scoreX = levelX + (levelWidth + 5);
				this.fontSmall.drawText(graphics, BlockCanvas.texts[83], scoreX, 27);
				int scoreY = 36;
				for (int i = 0; i < 5; ++i) {
					this.fontHighlight.drawTextAnchored(graphics, this.formatNumber(scores[i]), scoreX + scoreWidth, scoreY, 2);
					scoreY += this.fontHighlight.lineHeight();
				}
				// The per-mode best stats follow the table after half a line of space, and mode 0
				// adds a streak line.
				final int bestScoreY = scoreY + (this.fontHighlight.lineHeight() >> 1);
				if (param == 0) {
					final String bestScoreText = BlockCanvas.texts[28] + this.formatNumber(this.bestScoreMode0);
					this.fontHighlight.drawText(graphics, bestScoreText, (128 - this.fontHighlight.textWidth(bestScoreText)) >> 1, bestScoreY);
					final int bestLevelY = bestScoreY + this.fontHighlight.lineHeight();
					final String bestLevelText = BlockCanvas.texts[29] + this.bestLevelMode0;
					this.fontHighlight.drawText(graphics, bestLevelText, (128 - this.fontHighlight.textWidth(bestLevelText)) >> 1, bestLevelY);
					final int bestMoveY = bestLevelY + this.fontHighlight.lineHeight();
					final String bestMoveText = BlockCanvas.texts[30] + this.formatNumber(this.bestMoveMode0);
					this.fontHighlight.drawText(graphics, bestMoveText, (128 - this.fontHighlight.textWidth(bestMoveText)) >> 1, bestMoveY);
					final int bestStreakY = bestMoveY + this.fontHighlight.lineHeight();
					final String bestStreakText = BlockCanvas.texts[37] + this.bestStreakMode0;
					this.fontHighlight.drawText(graphics, bestStreakText, (128 - this.fontHighlight.textWidth(bestStreakText)) >> 1, bestStreakY);
					return;
				}
				final String bestScoreText = BlockCanvas.texts[28] + this.formatNumber(this.bestScoreMode1);
				this.fontHighlight.drawText(graphics, bestScoreText, (128 - this.fontHighlight.textWidth(bestScoreText)) >> 1, bestScoreY);
				final int bestLevelY = bestScoreY + this.fontHighlight.lineHeight();
				final String bestLevelText = BlockCanvas.texts[29] + this.bestLevelMode1;
				this.fontHighlight.drawText(graphics, bestLevelText, (128 - this.fontHighlight.textWidth(bestLevelText)) >> 1, bestLevelY);
				final int bestMoveY = bestLevelY + this.fontHighlight.lineHeight();
				final String bestMoveText = BlockCanvas.texts[30] + this.formatNumber(this.bestMoveMode1);
				this.fontHighlight.drawText(graphics, bestMoveText, (128 - this.fontHighlight.textWidth(bestMoveText)) >> 1, bestMoveY);
				return;
			}
			case 12: {
				if (this.canScrollUp) {
					this.arrows.setFrame(0, 0);
					this.arrows.draw(graphics, (128 - this.arrows.getFrameWidth()) >> 1, 17);
				}
				if (this.canScrollDown) {
					this.arrows.setFrame(0, 1);
					this.arrows.draw(graphics, (128 - this.arrows.getFrameWidth()) >> 1, 142);
				}
				// The caller's clip is saved, the text area is clipped to y 22..140, and the saved
				// clip is restored at the end.
				final int clipX = graphics.getClipX();
				final int clipY = graphics.getClipY();
				final int clipWidth = graphics.getClipWidth();
				final int clipHeight = graphics.getClipHeight();
				graphics.setClip(0, 22, 128, 118);
				// Lines crossing the top (22) or bottom (140) edge of the text area are skipped.
				switch (param) {
					case 0: {
						int y = this.scrollOffset;
						for (int i = 0; i < this.aboutLines.length; ++i) {
							if (!(22 > y && 22 < y + this.fontHighlight.lineHeight())
									&& !(140 > y && 140 < y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.aboutLines[i], 4, y, true);
							}
							// Each about line takes 9 pixels, and y starts at scrollOffset, so y -
							// scrollOffset ends up as the text height.
							y += 9;
						}
						// The lowest offset that still brings the last line into the 118-pixel
						// area, capped at 0. Example: 20 lines are 180 pixels, giving 118 - 180 +
						// 9 = -53.
						this.aboutScrollMin = 118 - (y - this.scrollOffset) + 9;
						if (this.aboutScrollMin > 0) {
							this.aboutScrollMin = 0;
						}
						break;
					}
					case 1: {
						int y = 0;
						if (!(22 > this.scrollOffset && 22 < this.scrollOffset + this.fontLarge.lineHeight())
								&& !(140 > this.scrollOffset && 140 < this.scrollOffset + this.fontLarge.lineHeight())) {
							this.fontLarge.drawTextClipped(graphics, BlockCanvas.texts[44], (128 - this.fontLarge.textWidth(BlockCanvas.texts[44])) >> 1, this.scrollOffset, true);
						}
						y += 22;
						for (int i = 0; i < this.helpMode0Part1.length; ++i) {
							if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontHighlight.lineHeight())
									&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.helpMode0Part1[i], 4, this.scrollOffset + y, true);
							}
							y += 9;
						}
						y += 11;
						if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontLarge.lineHeight())
								&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontLarge.lineHeight())) {
							this.fontLarge.drawTextClipped(graphics, BlockCanvas.texts[89], (128 - this.fontLarge.textWidth(BlockCanvas.texts[89])) >> 1, this.scrollOffset + y, true);
						}
						y += 22;
						for (int i = 0; i < this.helpMode0Part2.length; ++i) {
							if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontHighlight.lineHeight())
									&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.helpMode0Part2[i], 4, this.scrollOffset + y, true);
							}
							y += 9;
						}
						y += 11;
						if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontLarge.lineHeight())
								&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontLarge.lineHeight())) {
							this.fontLarge.drawTextClipped(graphics, BlockCanvas.texts[90], (128 - this.fontLarge.textWidth(BlockCanvas.texts[90])) >> 1, this.scrollOffset + y, true);
						}
						y += 22;
						for (int i = 0; i < this.helpMode0Part3.length; ++i) {
							if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontHighlight.lineHeight())
									&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.helpMode0Part3[i], 4, this.scrollOffset + y, true);
							}
							y += 9;
						}
						// The same limit formula as the about page, but without the cap at 0; here
						// y already is the content height.
						this.helpScrollMinMode0 = 118 - y + 9;
						break;
					}
					// Mode 1 help has the same layout with its own text and its own limit.
					case 2: {
						int y = 0;
						if (!(22 > this.scrollOffset && 22 < this.scrollOffset + this.fontLarge.lineHeight())
								&& !(140 > this.scrollOffset && 140 < this.scrollOffset + this.fontLarge.lineHeight())) {
							this.fontLarge.drawTextClipped(graphics, BlockCanvas.texts[44], (128 - this.fontLarge.textWidth(BlockCanvas.texts[44])) >> 1, this.scrollOffset, true);
						}
						y += 22;
						for (int i = 0; i < this.helpMode1Part1.length; ++i) {
							if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontHighlight.lineHeight())
									&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.helpMode1Part1[i], 4, this.scrollOffset + y, true);
							}
							y += 9;
						}
						y += 11;
						if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontLarge.lineHeight())
								&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontLarge.lineHeight())) {
							this.fontLarge.drawTextClipped(graphics, BlockCanvas.texts[89], (128 - this.fontLarge.textWidth(BlockCanvas.texts[89])) >> 1, this.scrollOffset + y, true);
						}
						y += 22;
						for (int i = 0; i < this.helpMode1Part2.length; ++i) {
							if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontHighlight.lineHeight())
									&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.helpMode1Part2[i], 4, this.scrollOffset + y, true);
							}
							y += 9;
						}
						y += 11;
						if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontLarge.lineHeight())
								&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontLarge.lineHeight())) {
							this.fontLarge.drawTextClipped(graphics, BlockCanvas.texts[90], (128 - this.fontLarge.textWidth(BlockCanvas.texts[90])) >> 1, this.scrollOffset + y, true);
						}
						y += 22;
						for (int i = 0; i < this.helpMode1Part3.length; ++i) {
							if (!(22 > this.scrollOffset + y && 22 < this.scrollOffset + y + this.fontHighlight.lineHeight())
									&& !(140 > this.scrollOffset + y && 140 < this.scrollOffset + y + this.fontHighlight.lineHeight())) {
								this.fontHighlight.drawTextClipped(graphics, this.helpMode1Part3[i], 4, this.scrollOffset + y, true);
							}
							y += 9;
						}
						this.helpScrollMinMode1 = 118 - y + 9;
						break;
					}
				}
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}
			case 13: {
				// A negative parameter centres the title, otherwise it is right-aligned.
				int x;
				// Titles are texts indices, and a right-aligned one ends at x 123. Slot params are
				// read back as short, so addSlot(..., 13, -93) arrives here as -93 and centres
				// texts[93].
				if (param >= 0) {
					x = 123 - this.fontOutline.textWidth(BlockCanvas.texts[param]);
				}
				else {
					param = -param;
					x = (128 - this.fontOutline.textWidth(BlockCanvas.texts[param])) >> 1;
				}
				this.fontOutline.drawText(graphics, BlockCanvas.texts[param], x, 9);
				return;
			}
			case 15: {
				switch (param) {
					// Store product page, with items 40 pixels above the bottom bar. The LOG
					// product shows at most one highlighted row, labelled with its type text, and
					// none in mode 4 or when mode 2 has no catalogue address.
					case 12: {
						final int menuY = 160 - this.bottomBar.getHeight() - 30 - 10;
						if (this.productCodes[this.productIndex].equals("LOG")) {
							boolean showAction = true;
							if (this.marketMode == 2) {
								if (this.productCatalogUris[this.productIndex] == null || this.productCatalogUris[this.productIndex].length() == 0) {
									showAction = false;
								}
							}
							else if (this.marketMode == 4) {
								showAction = false;
							}
							if (showAction) {
								final int y = menuY + 15;
								this.drawItemRow(graphics, 1, y + 1, 0);
								this.fontHighlight.drawText(graphics, BlockCanvas.texts[99 + this.productTypes[this.productIndex]], ((128 - this.fontOutline.textWidth(BlockCanvas.texts[99 + this.productTypes[this.productIndex]])) >> 1) - 1, y);
							}
							if (this.productImages[this.productIndex] != null) {
								graphics.drawImage(this.productImages[this.productIndex], (128 - this.productImages[this.productIndex].getWidth()) >> 1, 25, Graphics.TOP | Graphics.LEFT);
							}
							final int background = this.fontSmall.background;
							// The description starts 10 pixels below the product image, which sits
							// at y 25, or at y 35 when there is no image.
							int textY = (this.productImages[this.productIndex] == null ? 0 : this.productImages[this.productIndex].getHeight()) + 35;
							if (this.marketMode == 4) {
								this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[109], 124, 100, this.fontSmall)[0];
								for (int i = 0; i < this.wrappedLines.length; ++i) {
									this.fontSmall.drawText(graphics, this.wrappedLines[i], (128 - this.fontSmall.textWidth(this.wrappedLines[i])) >> 1, textY);
									textY += this.fontSmall.lineHeight();
								}
							}
							else {
								for (int i = 0; i < this.logProductLines.length; ++i) {
									this.fontSmall.drawText(graphics, this.logProductLines[i], (128 - this.fontSmall.textWidth(this.logProductLines[i])) >> 1, textY);
									textY += this.fontSmall.lineHeight();
								}
							}
							this.fontSmall.background = background;
						}
						else {
							// For other products, modes other than 1 draw the item list with the
							// catalogue label texts[12] replaced by the product type label; mode 1
							// shows only that type label, as one highlighted row.
							if (this.marketMode != 1) {
								int widest = 0;
								for (int i = 0; i < this.labelCount; ++i) {
									final String label = this.menuLabels[i].equals(BlockCanvas.texts[12]) ? BlockCanvas.texts[99 + this.productTypes[this.productIndex]] : this.menuLabels[i];
									final int width = this.fontHighlight.textWidth(label);
									if (width > widest) {
										widest = width;
									}
								}
								final int rowWidth = widest + 6;
								for (int i = 0; i < this.labelCount; ++i) {
									final int y = menuY + i * 15;
									final String label = this.menuLabels[i].equals(BlockCanvas.texts[12]) ? BlockCanvas.texts[99 + this.productTypes[this.productIndex]] : this.menuLabels[i];
									if (i == this.selectedMenuItem) {
										this.drawItemRow(graphics, 1, y + 1, rowWidth);
										this.fontHighlight.drawText(graphics, label, ((128 - this.fontOutline.textWidth(label)) >> 1) - 1, y);
									}
									else {
										this.drawItemRow(graphics, 0, y + 1, rowWidth);
										this.fontOutline.drawText(graphics, label, (128 - this.fontOutline.textWidth(label)) >> 1, y);
									}
								}
							}
							else {
								final String label = BlockCanvas.texts[99 + this.productTypes[this.productIndex]];
								final int width = this.fontOutline.textWidth(label);
								this.drawItemRow(graphics, 1, menuY + 1, width + 6);
								this.fontHighlight.drawText(graphics, label, ((128 - width) >> 1) - 1, menuY);
							}
							if (this.productImages[this.productIndex] != null) {
								graphics.drawImage(this.productImages[this.productIndex], (128 - this.productImages[this.productIndex].getWidth()) >> 1, 25, Graphics.TOP | Graphics.LEFT);
							}
							// The product description texts[103 + type] is rewrapped into
							// wrappedLines on every paint.
							this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[103 + this.productTypes[this.productIndex]], 124, 100, this.fontSmall)[0];
							int textY = (this.productImages[this.productIndex] == null ? 0 : this.productImages[this.productIndex].getHeight()) + 35;
							for (int i = 0; i < this.wrappedLines.length; ++i) {
								this.fontSmall.drawText(graphics, this.wrappedLines[i], (128 - this.fontSmall.textWidth(this.wrappedLines[i])) >> 1, textY);
								textY += this.fontSmall.lineHeight();
							}
						}
						// Side arrows appear only when there is more than one product to step
						// through.
						if (this.productCount > 1) {
							this.sideArrows.setFrame(0, 0);
							this.sideArrows.draw(graphics, 5, 42);
							this.sideArrows.setFrame(1, 0);
							this.sideArrows.draw(graphics, 123 - this.sideArrows.getFrameWidth(), 42);
						}
						break;
					}
					case 13:
					case 14: {
						String[] lines;
						// Variant 13, outside mode 1, draws the item list above the bottom bar
						// with the catalogue text; variant 14, and mode 1, show only the fallback
						// text.
						if (this.marketMode != 1 && param == 13) {
							final int top = 160 - this.bottomBar.getHeight() - this.labelCount * 15 - 15;
							for (int i = 0; i < this.labelCount; ++i) {
								final int y = top + i * 15;
								if (i == this.selectedMenuItem && this.labelCount != 1) {
									this.drawItemRow(graphics, 1, y + 1, 0);
									this.fontHighlight.drawText(graphics, this.menuLabels[i], ((128 - this.fontOutline.textWidth(this.menuLabels[i])) >> 1) - 1, y);
								}
								else {
									this.drawItemRow(graphics, 0, y + 1, 0);
									this.fontOutline.drawText(graphics, this.menuLabels[i], (128 - this.fontOutline.textWidth(this.menuLabels[i])) >> 1, y);
								}
							}
							lines = this.catalogLines;
						}
						else {
							lines = this.catalogFallbackLines;
						}
						final int background = this.fontHighlight.background;
						this.fontHighlight.background = -1;
						int y = 29;
						for (int i = 0; i < lines.length; ++i) {
							this.fontHighlight.drawText(graphics, lines[i], (128 - this.fontHighlight.textWidth(lines[i])) >> 1, y);
							y += this.fontHighlight.lineHeight();
						}
						this.fontHighlight.background = background;
						break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Runs one update slot of type id with its parameter. frameCounter also drives the periodic
	 * garbage collection in run().
	 */
	final void handleEvent(final int id, final int param) {
		++this.frameCounter;
		switch (id) {
			case 1: {
				this.nameEntry.tick();
				// Held up/down keys repeat every 250 ms.
				if (this.keysHeld[1] || this.keysHeld[0]) {
					final long currentTimeMillis = System.currentTimeMillis();
					if (currentTimeMillis - this.lastRepeatTime >= 250L) {
						this.lastRepeatTime = currentTimeMillis;
						if (this.keysHeld[1]) {
							this.goToScreen(19, 1);
						}
						if (this.keysHeld[0]) {
							this.goToScreen(19, 0);
						}
					}
				}
				// Menu input. Each queued code also goes to nameEntry, then maps to the soft key
				// actions, select, store browsing (4/6 and left/right) or movement (2/8 and
				// up/down). Movement moves the highlight and also asks action 19 to scroll.
				while (this.keyQueueHead != this.keyQueueTail) {
					final int keyCode = this.keyQueue[this.keyQueueHead];
					this.keyQueueHead = (this.keyQueueHead + 1 & 0x3);
					this.nameEntry.keyPressed(keyCode);
					switch (keyCode) {
						// Code -1000 is handled like -6. Soft key codes arrive here already
						// swapped by keyPressed.
						case -1000:
						case -6: {
							if (this.leftAction != -1) {
								this.goToScreen(this.leftAction >> 16, (short)(this.leftAction & 0xFFFF));
							}
							break;
						}
						case -7: {
							if (this.rightAction != -1) {
								this.goToScreen(this.rightAction >> 16, (short)(this.rightAction & 0xFFFF));
							}
							break;
						}
						case -5:
						case Canvas.KEY_NUM5: {
							// Select runs the highlighted item's packed action; it is ignored on
							// locked screens and when nothing is highlighted.
							if (!this.selectionLocked && this.selectedMenuItem != -1) {
								this.goToScreen(this.menuActions[this.selectedMenuItem] >> 16, (short)(this.menuActions[this.selectedMenuItem] & 0xFFFF));
							}
							break;
						}
						case -4:
						case Canvas.KEY_NUM6: {
							this.goToScreen(19, 3);
							break;
						}
						case -3:
						case Canvas.KEY_NUM4: {
							this.goToScreen(19, 2);
							break;
						}
						case -2:
						case Canvas.KEY_NUM8: {
							if (!this.selectionLocked) {
								// Movement wraps: down from the last item goes to the first, and
								// up from the first goes to the last.
								if (this.selectedMenuItem < this.labelCount - 1) {
									++this.selectedMenuItem;
								}
								else {
									this.selectedMenuItem = 0;
								}
							}
							this.goToScreen(19, 1);
							break;
						}
						case -1:
						case Canvas.KEY_NUM2: {
							if (!this.selectionLocked) {
								if (this.selectedMenuItem > 0) {
									--this.selectedMenuItem;
								}
								else {
									this.selectedMenuItem = this.labelCount - 1;
								}
							}
							this.goToScreen(19, 0);
							break;
						}
					}
				}
				break;
			}
			case 2: {
				// Splash sequence. Until the deadline passes, step 1 only loads resources, once,
				// since menuBackground stays null until initResources sets it.
				if (System.currentTimeMillis() < this.stateDeadline) {
					if (param == 1 && this.menuBackground == null) {
						this.initResources();
						return;
					}
					break;
				}
				switch (param) {
					case 1: {
						if (this.menuBackground == null) {
							this.initResources();
						}
						// Step 1 after the deadline shows the title image for 3300 ms on the same
						// fill layer and switches to step 2. slotsChanged ends this pass because
						// the update array was just rebuilt.
						this.splashImage = ResourceLoader.loadImage("bb_title-w");
						this.stateDeadline = System.currentTimeMillis() + 3300L;
						clearSlots(this.updateSlots);
						this.slotsChanged = true;
						addSlot(this.updateSlots, 2, 2);
						break;
					}
					case 2: {
						// Step 2 drops the splash and opens the main menu, or settles the language
						// first when none is stored.
						this.splashImage = null;
						clearSlots(this.paintSlots);
						this.stateDeadline = System.currentTimeMillis() + 2300L;
						clearSlots(this.updateSlots);
						this.slotsChanged = true;
						if (this.languageIndex == 0) {
							final int locale = this.chooseLocale(new String[] { "cz", "pl", "pt", "ru", "tr" });
							if (locale >= 0) {
								this.languageIndex = locale + 1;
								this.loadLocale(this.languageIndex);
								this.goToScreen(1, 1);
								break;
							}
							// A negative result asks for the language menu.
							this.languageIndex = -1 - locale + 1;
							// -1 - locale + 1 turns the code back into a language number: -1 (no
							// match) gives 1, and -3 (menu asked for, system locale at index 2)
							// gives 3, which the language menu then preselects.
							this.loadLocale(this.languageIndex);
							this.goToScreen(1, 53);
							break;
						}
						this.goToScreen(1, 1);
						break;
					}
				}
				return;
			}
			case 24: {
				// Gameplay. Nothing runs while interrupted or paused, and when hidden it returns
				// before reading keys, so they stay queued.
				if (!this.interrupted && !this.paused) {
					if (this.hidden) {
						return;
					}
					while (this.keyQueueHead != this.keyQueueTail) {
						final int keyCode = this.keyQueue[this.keyQueueHead];
						this.keyQueueHead = (this.keyQueueHead + 1 & 0x3);
						this.game.keyPressed(keyCode);
					}
					this.game.updateState();
					return;
				}
				break;
			}
			case 100: {
				// Score table opened from the main menu: soft keys act as usual, and any up or
				// down key switches between the two tables.
				while (this.keyQueueHead != this.keyQueueTail) {
					final int keyCode = this.keyQueue[this.keyQueueHead];
					this.keyQueueHead = (this.keyQueueHead + 1 & 0x3);
					switch (keyCode) {
						case -1000:
						case -6: {
							if (this.leftAction != -1) {
								this.goToScreen(this.leftAction >> 16, (short)(this.leftAction & 0xFFFF));
							}
							break;
						}
						case -7: {
							if (this.rightAction != -1) {
								this.goToScreen(this.rightAction >> 16, (short)(this.rightAction & 0xFFFF));
							}
							break;
						}
						case -2:
						case -1:
						case Canvas.KEY_NUM2:
						case Canvas.KEY_NUM8: {
							// Toggles between the two high score tables.
							final int table = replaceSlot(this.paintSlots, 11, 0);
							// The first replaceSlot has already set the table to 0, so the second
							// call only matters when switching to table 1. Titles 17 and 18 are
							// the same texts as the play menu's mode items.
							if (table == 0) {
								replaceSlot(this.paintSlots, 11, 1);
								replaceSlot(this.paintSlots, 13, 18);
							}
							else {
								replaceSlot(this.paintSlots, 11, 0);
								replaceSlot(this.paintSlots, 13, 17);
							}
							break;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * action selects the kind of transition. For action 1, param is the screen to build.
	 * screenStack records the path used by the back action.
	 */
	final void goToScreen(final int action, final int param) {
		switch (action) {
			case 1: {
				// Every action-1 screen starts from empty arrays with a background layer and a
				// menu input handler carrying the screen number. The soft key layer is added after
				// the switch, so it lies on top.
				this.resetInput();
				clearSlots(this.paintSlots);
				addSlot(this.paintSlots, 1, 0);
				clearSlots(this.updateSlots);
				this.slotsChanged = true;
				this.selectionLocked = false;
				this.labelCount = 0;
				this.selectedMenuItem = -1;
				addSlot(this.updateSlots, 1, param);
				switch (param) {
					case 1: {
						// Main menu, the root of the stack. It offers play (7), options (11), help
						// (19), scores (48), the store (5) only when a store mode is set, and
						// about (23). The left key opens the exit question, and the menu tune
						// restarts unless sound 0 is already playing.
						this.addMenuItem(BlockCanvas.texts[9], 1, 7);
						this.addMenuItem(BlockCanvas.texts[10], 1, 11);
						this.addMenuItem(BlockCanvas.texts[11], 1, 19);
						this.addMenuItem(BlockCanvas.texts[84], 1, 48);
						if (this.marketMode != 0) {
							this.addMenuItem(BlockCanvas.texts[12], 1, 5);
						}
						this.addMenuItem(BlockCanvas.texts[13], 1, 23);
						this.selectedMenuItem = 0;
						this.setActions(BlockCanvas.texts[14], this.packSlot(1, 10), BlockCanvas.texts[7], this.packSlot(2, 0));
						this.stackDepth = 0;
						this.screenStack[this.stackDepth] = 1;
						addSlot(this.paintSlots, 3, 2);
						addSlot(this.paintSlots, 13, 15);
						if (!this.sound.isPlaying() || this.sound.lastIndex != 0) {
							this.playSound(0);
						}
						this.productIndex = 0;
						break;
					}
					case 5: {
						// Store page items depend on the product and mode. Buy needs an address
						// and a mode other than 1. Catalogue is always offered except in mode 2,
						// where it needs an address, and mode 4 has no items. With no items the
						// selection is locked and the right key is hidden. 5 is pushed only when
						// not already on top, because the buy and catalogue screens come back here
						// through back.
						this.labelCount = 0;
						if (this.marketMode != 4) {
							if (this.marketMode != 1 && this.productBuyUris[this.productIndex] != null && this.productBuyUris[this.productIndex].length() > 0) {
								this.addMenuItem(BlockCanvas.texts[94], 1, 51);
							}
							if (this.marketMode == 2) {
								if (this.productCatalogUris[this.productIndex] != null && this.productCatalogUris[this.productIndex].length() > 0) {
									this.addMenuItem(BlockCanvas.texts[12], 1, 52);
								}
							}
							else {
								this.addMenuItem(BlockCanvas.texts[12], 1, 52);
							}
						}
						this.selectedMenuItem = 0;
						if (this.labelCount > 0) {
							this.setActions(BlockCanvas.texts[3], this.packSlot(25, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
						}
						else {
							this.setActions(BlockCanvas.texts[3], this.packSlot(25, 0), null, -1);
						}
						this.selectionLocked = (this.labelCount == 0);
						addSlot(this.paintSlots, 15, 12);
						addSlot(this.paintSlots, 13, -93);
						if (this.screenStack[this.stackDepth] != 5) {
							this.screenStack[++this.stackDepth] = 5;
						}
						break;
					}
					case 7: {
						// Play-mode menu: both items run action 10, which reads the mode from
						// selectedMenuItem. It always sits at depth 1 above the main menu.
						this.addMenuItem(BlockCanvas.texts[17], 10, 0);
						this.addMenuItem(BlockCanvas.texts[18], 10, 0);
						this.selectedMenuItem = 0;
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[9], this.packSlot(10, 0));
						this.stackDepth = 1;
						this.screenStack[this.stackDepth] = 7;
						addSlot(this.paintSlots, 3, 1);
						addSlot(this.paintSlots, 13, 22);
						break;
					}
					case 10: {
						// Exit question: the left key goes back, and the right key exits through
						// action 4.
						this.setActions(BlockCanvas.texts[2], this.packSlot(3, 0), BlockCanvas.texts[1], this.packSlot(4, 0));
						this.stackDepth++;
						this.screenStack[this.stackDepth] = 10;
						this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[0], 120, 100, this.fontHighlight)[0];
						addSlot(this.paintSlots, 10, 0);
						this.selectionLocked = true;
						break;
					}
					case 11: {
						// Options: the reset question (18), three toggles (action 14 with setting
						// 39, 40 or 41) and the language menu. Back is action 8, which saves
						// before popping.
						this.addMenuItem(BlockCanvas.texts[20], 1, 18);
						this.addMenuItem(BlockCanvas.texts[26] + (this.soundEnabled ? BlockCanvas.texts[4] : BlockCanvas.texts[5]), 14, 39);
						this.addMenuItem(BlockCanvas.texts[27] + (this.vibrationEnabled ? BlockCanvas.texts[4] : BlockCanvas.texts[5]), 14, 40);
						this.addMenuItem(BlockCanvas.texts[25] + (this.hintsEnabled ? BlockCanvas.texts[4] : BlockCanvas.texts[5]), 14, 41);
						this.addMenuItem(BlockCanvas.texts[113], 1, 53);
						this.selectedMenuItem = 0;
						this.setActions(BlockCanvas.texts[3], this.packSlot(8, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
						if (this.screenStack[this.stackDepth] != 11) {
							this.screenStack[++this.stackDepth] = 11;
						}
						addSlot(this.paintSlots, 3, 3);
						addSlot(this.paintSlots, 13, 10);
						break;
					}
					case 18: {
						// Reset question: confirming runs action 9, which wipes stats, tables and
						// both saves.
						this.setActions(BlockCanvas.texts[2], this.packSlot(3, 0), BlockCanvas.texts[1], this.packSlot(9, 0));
						this.screenStack[++this.stackDepth] = 18;
						this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[31], 120, 100, this.fontHighlight)[0];
						addSlot(this.paintSlots, 10, 0);
						this.selectionLocked = true;
						break;
					}
					case 19: {
						// Help menu: it opens the help page for mode 0 (36) or mode 1 (37), and
						// its right key, action 11, does the same from the highlight.
						this.addMenuItem(BlockCanvas.texts[17], 1, 36);
						this.addMenuItem(BlockCanvas.texts[18], 1, 37);
						this.selectedMenuItem = 0;
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[7], this.packSlot(11, 0));
						this.stackDepth = 1;
						this.screenStack[this.stackDepth] = 19;
						addSlot(this.paintSlots, 3, 0);
						addSlot(this.paintSlots, 13, 21);
						break;
					}
					case 23: {
						// About page: it starts at offset 25 with only the down arrow shown.
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), null, -1);
						this.screenStack[++this.stackDepth] = 23;
						addSlot(this.paintSlots, 12, 0);
						addSlot(this.paintSlots, 13, 13);
						this.scrollOffset = 25;
						this.selectionLocked = true;
						this.canScrollUp = false;
						this.canScrollDown = true;
						break;
					}
					case 25: {
						// Game-over summary and new stack root. The right key leads to name entry
						// (47) only when the score is strictly above the fifth table row,
						// otherwise to that mode's table. It also plays a result sound, clears the
						// mode's save and saves settings.
						int next;
						if (this.game.getMode() == 0) {
							if (this.highScores0[4] < this.game.score) {
								next = this.packSlot(1, 47);
							}
							else {
								next = this.packSlot(1, 45);
							}
						}
						else if (this.highScores1[4] < this.game.score) {
							next = this.packSlot(1, 47);
						}
						else {
							next = this.packSlot(1, 46);
						}
						this.setActions(null, -1, BlockCanvas.texts[63], next);
						this.stackDepth = 0;
						this.screenStack[this.stackDepth] = 25;
						addSlot(this.paintSlots, 8, 0);
						this.playSound((this.game.lastResult != 0) ? 10 : 6);
						this.clearSaved(this.game.getMode());
						this.saveSettings();
						this.selectionLocked = true;
						break;
					}
					case 26: {
						// Menu shown during play and root of its own stack: resume (action 12),
						// help, options and a quit question (35). The left key also resumes.
						this.addMenuItem(BlockCanvas.texts[23], 12, 0);
						this.addMenuItem(BlockCanvas.texts[11], 1, 19);
						this.addMenuItem(BlockCanvas.texts[10], 1, 11);
						this.addMenuItem(BlockCanvas.texts[24], 1, 35);
						this.selectedMenuItem = 0;
						this.setActions(BlockCanvas.texts[3], this.packSlot(12, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
						this.stackDepth = 0;
						this.screenStack[this.stackDepth] = 26;
						addSlot(this.paintSlots, 3, 0);
						addSlot(this.paintSlots, 13, 61);
						break;
					}
					case 35: {
						// Quit question: confirming runs action 15, which settles and saves the
						// game before the main menu.
						this.setActions(BlockCanvas.texts[2], this.packSlot(3, 0), BlockCanvas.texts[1], this.packSlot(15, 0));
						this.screenStack[++this.stackDepth] = 35;
						this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[32], 120, 100, this.fontHighlight)[0];
						addSlot(this.paintSlots, 10, 0);
						this.selectionLocked = true;
						break;
					}
					case 36: {
						// Help pages for mode 0 here and mode 1 below. Scrolling arrives through
						// action 19 from the menu handler's up/down keys.
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), null, -1);
						this.stackDepth++;
						this.screenStack[this.stackDepth] = 36;
						addSlot(this.paintSlots, 12, 1);
						addSlot(this.paintSlots, 13, 17);
						this.scrollOffset = 25;
						this.selectionLocked = true;
						this.canScrollUp = false;
						this.canScrollDown = true;
						break;
					}
					case 37: {
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), null, -1);
						this.stackDepth++;
						this.screenStack[this.stackDepth] = 37;
						addSlot(this.paintSlots, 12, 2);
						addSlot(this.paintSlots, 13, 18);
						this.scrollOffset = 25;
						this.selectionLocked = true;
						this.canScrollUp = false;
						this.canScrollDown = true;
						break;
					}
					case 44: {
						// Continue-or-new question for pendingMode: continue runs action 16
						// (restore), and new goes to warning screen 50.
						this.addMenuItem(BlockCanvas.texts[87], 16, 0);
						this.addMenuItem(BlockCanvas.texts[88], 1, 50);
						this.selectedMenuItem = 0;
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
						if (this.screenStack[this.stackDepth] != 44) {
							this.screenStack[++this.stackDepth] = 44;
						}
						addSlot(this.paintSlots, 3, 0);
						addSlot(this.paintSlots, 13, (this.pendingMode == 0) ? 17 : 18);
						break;
					}
					case 45: {
						// Mode 0 table. From the main menu (stack top 1) it gets a back key and
						// handler 100 in place of the menu handler. After a game it becomes the
						// stack root, and its only key returns to the main menu.
						if (this.screenStack[this.stackDepth] == 1) {
							this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), null, -1);
							this.stackDepth++;
							this.scoresFromGameOver = false;
							removeSlot(this.updateSlots, 1);
							addSlot(this.updateSlots, 100, 0);
						}
						else {
							this.setActions(null, -1, BlockCanvas.texts[63], this.packSlot(1, 1));
							this.stackDepth = 0;
							this.scoresFromGameOver = true;
						}
						this.screenStack[this.stackDepth] = 45;
						addSlot(this.paintSlots, 11, 0);
						addSlot(this.paintSlots, 13, 17);
						this.nameEntry.setActive(false);
						this.nameEntry.reset();
						this.selectionLocked = true;
						break;
					}
					case 46: {
						if (this.screenStack[this.stackDepth] == 1) {
							this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), null, -1);
							this.stackDepth++;
							this.scoresFromGameOver = false;
							removeSlot(this.updateSlots, 1);
							addSlot(this.updateSlots, 100, 0);
						}
						else {
							this.setActions(null, -1, BlockCanvas.texts[63], this.packSlot(1, 1));
							this.stackDepth = 0;
							this.scoresFromGameOver = true;
						}
						this.screenStack[this.stackDepth] = 46;
						addSlot(this.paintSlots, 11, 1);
						addSlot(this.paintSlots, 13, 18);
						this.nameEntry.setActive(false);
						this.nameEntry.reset();
						this.selectionLocked = true;
						break;
					}
					case 47: {
						// Name entry: the left key deletes a character (action 26), and the right
						// key stores the name through action 18 and then shows the mode's table.
						final int scoresScreen = (this.game.getMode() == 0) ? 45 : 46;
						this.setActions(BlockCanvas.texts[120], this.packSlot(26, 47), BlockCanvas.texts[63], this.packSlot(18, scoresScreen));
						this.stackDepth = 0;
						this.screenStack[this.stackDepth] = 47;
						addSlot(this.paintSlots, 9, 0);
						this.nameEntry.setActive(true);
						this.nameEntry.font = this.fontHighlight;
						this.nameEntry.reset();
						this.selectionLocked = true;
						break;
					}
					case 48: {
						// The main menu's score item reaches table 45 through this screen, so the
						// stack top is still 1 when 45 checks it.
						this.goToScreen(1, 45);
						break;
					}
					case 49: {
						// Shown when the entered name is empty; its key returns to name entry.
						this.setActions(null, -1, BlockCanvas.texts[63], this.packSlot(1, 47));
						this.stackDepth = 0;
						this.screenStack[this.stackDepth] = 49;
						this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[33], 120, 100, this.fontHighlight)[0];
						addSlot(this.paintSlots, 10, 0);
						this.selectionLocked = true;
						break;
					}
					case 50: {
						// Warning before a new game replaces a save; confirming runs action 17.
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[9], this.packSlot(17, 0));
						this.screenStack[++this.stackDepth] = 50;
						this.wrappedLines = ResourceLoader.wrapText(BlockCanvas.texts[34], 120, 100, this.fontHighlight)[0];
						addSlot(this.paintSlots, 10, 0);
						addSlot(this.paintSlots, 13, (this.pendingMode == 0) ? 17 : 18);
						this.selectionLocked = true;
						break;
					}
					case 51: {
						// Buy confirmation: confirming runs action 22, which hands the buy address
						// to the platform and exits.
						this.addMenuItem(BlockCanvas.texts[1], 22, 0);
						this.addMenuItem(BlockCanvas.texts[2], 3, 0);
						this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
						this.selectedMenuItem = 0;
						addSlot(this.paintSlots, 15, 13);
						addSlot(this.paintSlots, 13, -93);
						this.stackDepth++;
						this.screenStack[this.stackDepth] = 51;
						break;
					}
					case 52: {
						// Catalogue screen. With an address and a mode other than 1 it asks for
						// confirmation (action 21); otherwise it shows only the fallback text,
						// with back as its only key.
						if (this.marketMode != 1 && this.productCatalogUris[this.productIndex] != null && this.productCatalogUris[this.productIndex].length() > 0) {
							this.addMenuItem(BlockCanvas.texts[1], 21, 0);
							this.addMenuItem(BlockCanvas.texts[2], 3, 0);
							this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
							this.selectedMenuItem = 0;
							addSlot(this.paintSlots, 15, 13);
						}
						else {
							this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), null, -1);
							this.selectedMenuItem = -1;
							this.selectionLocked = true;
							addSlot(this.paintSlots, 15, 14);
						}
						addSlot(this.paintSlots, 13, -93);
						this.screenStack[++this.stackDepth] = 52;
						break;
					}
					case 53: {
						// Language menu: items run action 23 with languages 1..5, and the current
						// one is preselected. Opened right after the splash it sits at depth 1 and
						// gets no back key.
						this.addMenuItem(BlockCanvas.texts[114], 23, 1);
						this.addMenuItem(BlockCanvas.texts[115], 23, 2);
						this.addMenuItem(BlockCanvas.texts[116], 23, 3);
						this.addMenuItem(BlockCanvas.texts[117], 23, 4);
						this.addMenuItem(BlockCanvas.texts[118], 23, 5);
						this.selectedMenuItem = this.languageIndex - 1;
						if (this.selectedMenuItem < 0 || this.selectedMenuItem >= 5) {
							this.selectedMenuItem = 0;
						}
						if (this.screenStack[this.stackDepth] != 53) {
							this.screenStack[++this.stackDepth] = 53;
						}
						if (this.stackDepth > 1) {
							this.setActions(BlockCanvas.texts[3], this.packSlot(3, 0), BlockCanvas.texts[7], this.packSlot(2, 0));
						}
						else {
							this.setActions(null, -1, BlockCanvas.texts[7], this.packSlot(2, 0));
						}
						addSlot(this.paintSlots, 3, 0);
						addSlot(this.paintSlots, 13, 113);
						break;
					}
				}
				addSlot(this.paintSlots, 7, 3);
				return;
			}
			case 2: {
				// Runs the highlighted item's packed action, as the select key does.
				this.goToScreen(this.menuActions[this.selectedMenuItem] >> 16, (short)(this.menuActions[this.selectedMenuItem] & 0xFFFF));
				return;
			}
			case 3:
			case 25: {
				// Back pops one level and rebuilds the screen now on top. Example: main menu (0),
				// then options (1), then language (2); back leaves depth 1 and rebuilds options.
				this.selectionLocked = true;
				this.selectedMenuItem = -1;
				--this.stackDepth;
				this.goToScreen(1, this.screenStack[this.stackDepth]);
				return;
			}
			case 4: {
				// Exit: sound stops, and run() ends at its next check.
				this.sound.stop();
				this.exitRequested = true;
				return;
			}
			case 5: {
				this.selectionLocked = true;
				this.selectedMenuItem = -1;
				this.goToScreen(1, param);
				return;
			}
			case 8: {
				// Back from options or language: settings and scores are saved, then one level is
				// popped.
				this.selectionLocked = true;
				this.selectedMenuItem = -1;
				this.saveSettings();
				this.saveScores();
				--this.stackDepth;
				this.goToScreen(1, this.screenStack[this.stackDepth]);
				return;
			}
			case 9: {
				// Full reset: default stats and tables, both saves cleared, everything written,
				// then back to options.
				this.selectionLocked = true;
				this.selectedMenuItem = -1;
				this.resetStats();
				this.resetHighScores();
				this.clearSaved((byte)0);
				this.clearSaved((byte)1);
				this.saveSettings();
				this.saveScores();
				--this.stackDepth;
				this.goToScreen(1, this.screenStack[this.stackDepth]);
				return;
			}
			case 10: {
				// selectedMenuItem is the mode here. With no save for either mode the game starts
				// fresh; a mode that has a save asks through screen 44 first, with pendingMode
				// set.
				this.selectionLocked = true;
				if (!this.savedGameMode1 && !this.savedGameMode0) {
					this.startSavedGame((byte)this.selectedMenuItem, false);
					return;
				}
				this.pendingMode = (byte)this.selectedMenuItem;
				if (this.selectedMenuItem == 0) {
					if (this.savedGameMode0) {
						this.goToScreen(1, 44);
					}
					else {
						this.startSavedGame((byte)this.selectedMenuItem, false);
					}
				}
				if (this.selectedMenuItem == 1) {
					if (this.savedGameMode1) {
						this.goToScreen(1, 44);
						return;
					}
					this.startSavedGame((byte)this.selectedMenuItem, false);
					return;
				}
				break;
			}
			case 11: {
				this.selectionLocked = true;
				// The help menu's right key opens the page for the highlighted mode.
				this.goToScreen(1, (this.selectedMenuItem == 0) ? 36 : 37);
				return;
			}
			case 12: {
				// Resumes play from the in-game menu.
				this.selectionLocked = true;
				this.selectedMenuItem = -1;
				this.startGame();
				return;
			}
			case 13: {
				return;
			}
			case 14: {
				// Option toggles rewrite the highlighted label in place, so the menu is not
				// rebuilt. Turning sound on plays sound 1, turning vibration on vibrates for 100
				// ms, and turning hints on marks both modes' tutorials as due again.
				switch (param) {
					case 39: {
						if (this.soundEnabled) {
							this.menuLabels[this.selectedMenuItem] = BlockCanvas.texts[26] + BlockCanvas.texts[5];
							this.soundEnabled = false;
							this.sound.stopPlayback();
							break;
						}
						this.menuLabels[this.selectedMenuItem] = BlockCanvas.texts[26] + BlockCanvas.texts[4];
						this.soundEnabled = true;
						this.playSound(1);
						break;
					}
					case 40: {
						if (this.vibrationEnabled) {
							this.menuLabels[this.selectedMenuItem] = BlockCanvas.texts[27] + BlockCanvas.texts[5];
							this.vibrationEnabled = false;
							break;
						}
						this.menuLabels[this.selectedMenuItem] = BlockCanvas.texts[27] + BlockCanvas.texts[4];
						this.vibrationEnabled = true;
						this.vibrate(100);
						break;
					}
					case 41: {
						if (this.hintsEnabled) {
							this.menuLabels[this.selectedMenuItem] = BlockCanvas.texts[25] + BlockCanvas.texts[5];
							this.hintsEnabled = false;
							break;
						}
						this.menuLabels[this.selectedMenuItem] = BlockCanvas.texts[25] + BlockCanvas.texts[4];
						this.hintsEnabled = true;
						BlockPuzzleScreen.tutorialDueMode0 = true;
						BlockPuzzleScreen.tutorialDueMode1 = true;
						break;
					}
				}
				return;
			}
			case 15: {
				// Quit to menu: the game is settled, its progress saved, and the main menu opened.
				this.selectionLocked = true;
				this.game.settle();
				this.saveProgress(true);
				this.goToScreen(1, 1);
				return;
			}
			case 16: {
				// 16 continues pendingMode from its save, and 17 clears that save and starts anew.
				this.selectionLocked = true;
				this.selectedMenuItem = -1;
				this.startSavedGame(this.pendingMode, true);
				return;
			}
			case 17: {
				this.selectionLocked = true;
				this.clearSaved(this.pendingMode);
				this.startSavedGame(this.pendingMode, false);
				return;
			}
			case 18: {
				// Stores the name and shows the table in param; an empty name shows screen 49
				// instead.
				final String text = this.nameEntry.getText();
				if (text.length() > 0) {
					this.recordScore(text);
					this.goToScreen(1, param);
					return;
				}
				this.goToScreen(1, 49);
				return;
			}
			case 19: {
				// Browse or scroll step. On the store page, params 2 and 3 step productIndex with
				// wrap-around, and the items are rebuilt in place without new slots; the right key
				// follows whether any item exists.
				if (this.screenStack[this.stackDepth] == 5) {
					if (param == 2) {
						--this.productIndex;
						if (this.productIndex < 0) {
							this.productIndex = this.productCount - 1;
						}
					}
					if (param == 3) {
						++this.productIndex;
						if (this.productIndex >= this.productCount) {
							this.productIndex = 0;
						}
					}
					this.labelCount = 0;
					if (this.marketMode != 4) {
						if (this.marketMode != 1 && this.productBuyUris[this.productIndex] != null && this.productBuyUris[this.productIndex].length() > 0) {
							this.addMenuItem(BlockCanvas.texts[94], 1, 51);
						}
						if (this.marketMode == 2) {
							if (this.productCatalogUris[this.productIndex] != null && this.productCatalogUris[this.productIndex].length() > 0) {
								this.addMenuItem(BlockCanvas.texts[12], 1, 52);
							}
						}
						else {
							this.addMenuItem(BlockCanvas.texts[12], 1, 52);
						}
						// For LOG products the highlight goes to the catalogue item, which is
						// index 1 outside mode 1, and a single item is always the one highlighted.
						if (this.productCodes[this.productIndex].equals("LOG")) {
							if (this.marketMode != 1) {
								this.selectedMenuItem = 1;
							}
							else {
								this.selectedMenuItem = 0;
							}
						}
						if (this.labelCount == 1) {
							this.selectedMenuItem = 0;
						}
					}
					else {
						this.selectedMenuItem = 0;
					}
					this.setRightLabel((this.labelCount > 0) ? BlockCanvas.texts[7] : null);
					this.rightAction = ((this.labelCount > 0) ? this.packSlot(2, 0) : -1);
					this.selectionLocked = (this.labelCount == 0);
				}
				// Help and about pages: param 0 scrolls up and 1 down by 12 pixels, clamped
				// between the page minimum and 25, and the arrow flags then show which way is
				// left. Example: from 25, one step down gives 13 and the up arrow appears.
				if (this.screenStack[this.stackDepth] == 36) {
					if (param == 0) {
						this.scrollOffset += 12;
						if (this.scrollOffset > 25) {
							this.scrollOffset = 25;
						}
					}
					if (param == 1) {
						this.scrollOffset -= 12;
						if (this.scrollOffset < this.helpScrollMinMode0) {
							this.scrollOffset = this.helpScrollMinMode0;
						}
					}
					if (this.scrollOffset >= 25) {
						this.canScrollUp = false;
					}
					else {
						this.canScrollUp = true;
					}
					if (this.scrollOffset <= this.helpScrollMinMode0) {
						this.canScrollDown = false;
					}
					else {
						this.canScrollDown = true;
					}
				}
				if (this.screenStack[this.stackDepth] == 37) {
					if (param == 0) {
						this.scrollOffset += 12;
						if (this.scrollOffset > 25) {
							this.scrollOffset = 25;
						}
					}
					if (param == 1) {
						this.scrollOffset -= 12;
						if (this.scrollOffset < this.helpScrollMinMode1) {
							this.scrollOffset = this.helpScrollMinMode1;
						}
					}
					if (this.scrollOffset >= 25) {
						this.canScrollUp = false;
					}
					else {
						this.canScrollUp = true;
					}
					if (this.scrollOffset <= this.helpScrollMinMode1) {
						this.canScrollDown = false;
					}
					else {
						this.canScrollDown = true;
					}
				}
				if (this.screenStack[this.stackDepth] == 23) {
					if (param == 0) {
						this.scrollOffset += 12;
						if (this.scrollOffset > 25) {
							this.scrollOffset = 25;
						}
					}
					if (param == 1) {
						this.scrollOffset -= 12;
						if (this.scrollOffset < this.aboutScrollMin) {
							this.scrollOffset = this.aboutScrollMin;
						}
					}
					if (this.scrollOffset >= 25) {
						this.canScrollUp = false;
					}
					else {
						this.canScrollUp = true;
					}
					if (this.scrollOffset <= this.aboutScrollMin) {
						this.canScrollDown = false;
						return;
					}
					this.canScrollDown = true;
					return;
				}
				break;
			}
			case 20: {
				this.selectionLocked = true;
				// Opens the table for the highlighted mode.
				this.goToScreen(1, (this.selectedMenuItem == 0) ? 45 : 46);
				return;
			}
			case 21: {
				// Actions 21 and 22 hand the catalogue or buy address to the platform, ignore any
				// failure, and exit either way.
				this.sound.stopPlayback();
				try {
					MIDletBasic.instance.platformRequest(this.productCatalogUris[this.productIndex]);
				}
				catch (Exception ex) {}
				this.exitRequested = true;
				return;
			}
			case 22: {
				this.sound.stopPlayback();
				try {
					MIDletBasic.instance.platformRequest(this.productBuyUris[this.productIndex]);
				}
				catch (Exception ex2) {}
				this.exitRequested = true;
				return;
			}
			case 23: {
				// Language choice: stored, table reloaded and saved. From the first-run menu it
				// opens the main menu; otherwise action 8 returns to options, which is rebuilt in
				// the new language.
				this.languageIndex = (byte)param;
				this.loadLocale(param);
				this.saveSettings();
				if (this.stackDepth <= 1) {
					this.goToScreen(1, 1);
					return;
				}
				this.goToScreen(8, 0);
				return;
			}
			case 24: {
				return;
			}
			case 26: {
				// Deletes one character in name entry.
				this.nameEntry.backspace();
				break;
			}
		}
	}

	/**
	 * Loads the fonts, opens or creates the save store, reads settings and scores, then loads
	 * strings, sounds, images and store config. Settings are read before loadLocale, so a stored
	 * language takes effect.
	 */
	final void initResources() {
		// Extra character ranges of the bitmap fonts, given as start/end pairs.
		final String ranges = "\u0410\u042f" + "\u0104\u0104\u010c\u010c\u0106\u0106\u010e\u010e\u011a\u011a\u0118\u0118\u011e\u011e";
		final String ranges2 = ranges + "\u0141\u0141\u0147\u0147\u0143\u0143\u0158\u0158\u0160\u0160\u015a\u015a\u015e\u015e";
		final String ranges3 = ranges2 + "\u0164\u0164\u016e\u016e\u0179\u0179\u017d\u017d\u017b\u017b";
		final String ranges4 = ranges3 + "\u0130\u0130";
		this.fontOutline.load("font8x8_w", 0, null, null);
		this.fontHighlight.load("font8x8_w", 0, new int[] { 5242960, 15837946, 14054259, 16430003, 9306369, 14942979, 14427172 }, new int[] { 0, 16777215, 14054259, 16430003, 9306369, 14942979, 14427172 });
		this.fontOutline.setCharacters(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df" + ranges4);
		this.fontHighlight.setCharacters(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df" + ranges4);
		this.fontSmall.load("font7x7_w", 0, null, null);
		this.fontLarge.load("font9x16-w", 0, new int[] { 5242960, 15837946 }, new int[] { 0, 16777215 });
		this.fontSmall.setCharacters(" Z\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df" + ranges4);
		this.fontLarge.setCharacters(" Z\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df" + ranges4);
		try {
			final RecordStore store = RecordStore.openRecordStore("bb_save_game5", true);
			// A store with fewer than four records is treated as new: four 4-byte placeholders are
			// added, then the current settings and default scores are written over records 1 and
			// 4. It is closed first because writeRecord opens it again and writes only when
			// exactly four records exist.
			if (store.getNumRecords() < 4) {
				// Records: 1 settings, 2 and 3 saved games per mode, 4 high scores.
				store.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
				store.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
				store.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
				store.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
				store.closeRecordStore();
				this.saveSettings();
				this.resetHighScores();
				this.saveScores();
			}
			else {
				// Saves are detected by size alone: clearSaved writes 4 zero bytes, and anything
				// longer counts as a save.
				if (store.getRecordSize(2) > 4) {
					this.savedGameMode0 = true;
				}
				if (store.getRecordSize(3) > 4) {
					this.savedGameMode1 = true;
				}
				store.closeRecordStore();
				this.loadSettings();
				this.loadScores();
			}
		}
		catch (Exception ex) {}
		// A languageIndex of 0 here loads the default table until the splash settles the language.
		this.loadLocale(this.languageIndex);
		this.sound.loadSounds();
		this.menuBackground = ResourceLoader.loadImage("menubg");
		this.bottomBar = ResourceLoader.loadImage("botbar");
		this.topBar = ResourceLoader.loadImage("menutopbar");
		this.tutorialHudBackground = ResourceLoader.loadImage("hud_bg_tut");
		this.loadBar = ResourceLoader.loadImage("load_bar");
		this.backdrop = ResourceLoader.loadImage("bd");
		this.itemBackground.load("itembg", 3, 2);
		this.arrows.load("arrows", 1, 2);
		this.sideArrows.load("arrows_1", 2, 1);
		this.loadMarketConfig();
	}

	/**
	 * At most eight items fit the arrays; the menus built here add up to six.
	 */
	final void addMenuItem(final String label, final int action, final int param) {
		this.menuLabels[this.labelCount] = label;
		this.menuActions[this.labelCount] = (action << 16 | (param & 0xFFFF));
		++this.labelCount;
	}

	/**
	 * The game's loading steps have ended: keys pressed while loading are dropped.
	 */
	final void loadingFinished() {
		this.resetInput();
	}

	/**
	 * Shows the game-over summary, screen 25.
	 */
	public final void openMainMenu() {
		this.goToScreen(1, 25);
	}
	
	/**
	 * Shows the in-game menu, screen 26; run() also calls this after an interruption during play.
	 */
	public final void openOptions() {
		this.goToScreen(1, 26);
	}
	
	/**
	 * Resumes the current game with the menu state cleared and the game layer and gameplay handler
	 * installed. Unlike startSavedGame it neither restarts the game nor stops sound.
	 */
	private void startGame() {
		this.setActions(null, -1, null, -1);
		this.resetInput();
		clearSlots(this.paintSlots);
		clearSlots(this.updateSlots);
		this.slotsChanged = true;
		this.labelCount = 0;
		this.selectedMenuItem = 0;
		this.game.resume();
		addSlot(this.paintSlots, 6, 0);
		addSlot(this.updateSlots, 24, 0);
	}
	
	/**
	 * Starts the mode. With restore, the saved state is read after start() so it overrides the fresh
	 * setup.
	 */
	public final void startSavedGame(final byte mode, final boolean restore) {
		// pendingMode is used up here, so the next visit to the play menu starts with no question
		// open.
		this.pendingMode = -1;
		this.setActions(null, -1, null, -1);
		this.resetInput();
		clearSlots(this.paintSlots);
		clearSlots(this.updateSlots);
		this.slotsChanged = true;
		this.labelCount = 0;
		this.selectedMenuItem = 0;
		this.game.start(mode, restore);
		if(restore)
			this.loadProgress(mode);
		addSlot(this.paintSlots, 6, 0);
		addSlot(this.updateSlots, 24, 0);
		this.sound.stopPlayback();
	}
	
	/**
	 * super(false) keeps the standard key events that keyPressed depends on, and full-screen mode
	 * gives the 128x160 area the layout assumes.
	 */
	public BlockCanvas() {
		super(false);
		this.setFullScreenMode(true);
	}
	
	/**
	 * Waits until the canvas is shown and neither paused nor hidden, then starts the first splash
	 * over a filled background. It then loops: sleep 40 ms, handle an interruption or draw a
	 * frame, dispatch the update slots, until exitRequested.
	 */
	public final void run() {
		while (!this.isShown() || this.paused || this.hidden) {
			ResourceLoader.pause(16);
		}
		this.stateDeadline = System.currentTimeMillis() + 3300L;
		clearSlots(this.updateSlots);
		this.slotsChanged = true;
		addSlot(this.updateSlots, 2, 1);
		this.splashImage = ResourceLoader.loadImage("jamdat");
		clearSlots(this.paintSlots);
		addSlot(this.paintSlots, 5, 16777215);
		addSlot(this.paintSlots, 4, 0);
		long lastTime = System.currentTimeMillis();
		while (!this.exitRequested) {
			try {
				Thread.sleep(40L);
			}
			catch (Exception ex) {}
			final long now = System.currentTimeMillis();
			// A long stall during play is handled like an interruption.
			if (hasSlot(this.updateSlots, 24, 0) && now - lastTime > 3000L) {
				this.interrupted = true;
			}
			lastTime = now;
			// After an interruption, sound stops, keys are dropped, and the loop waits until
			// visible and unpaused. Any splash timer expires, the main menu's tune restarts, and a
			// running game switches to the in-game menu; no frame is drawn on this pass.
			if (this.interrupted) {
				this.interrupted = false;
				this.sound.stopPlayback();
				this.resetInput();
				do {
					ResourceLoader.pause(16);
				} while (this.paused || this.hidden);
				this.stateDeadline = System.currentTimeMillis();
				if (hasSlot(this.updateSlots, 1, 1)) {
					this.playSound(0);
				}
				if (hasSlot(this.updateSlots, 24, 0)) {
					this.openOptions();
				}
			}
			else {
				// Only handled update slots advance frameCounter, so while it sits on a multiple
				// of 100, including 0 before any slot has run, gc runs on every pass.
				if (this.frameCounter % 100 == 0) {
					System.gc();
				}
				// repaintPending is set before repaint() and cleared by paint() after drawing;
				// spinning on it keeps events from being dispatched while a frame is still
				// pending.
				this.repaintPending = true;
				this.repaint();
				while (this.repaintPending) {
					ResourceLoader.pause(1);
				}
				this.serviceRepaints();
			}
			try {
				// Any Throwable from a handler is dropped, so one failing event does not end the
				// loop.
				this.dispatchEvents();
			}
			catch (Throwable t) {}
		}
		MIDletBasic.exitApp();
	}
	
	/**
	 * Draws all paint slots and then clears repaintPending, which releases run().
	 */
	public final void paint(final Graphics graphics) {
		this.repaintPending = true;
		this.drawSlots(graphics);
		this.repaintPending = false;
	}
	
	/**
	 * Queues every key after swapping -6 and -7, so raw code -7 triggers leftAction, whose label
	 * (index 0) is drawn on the right. Up and down also set keysHeld for auto-repeat.
	 */
	public final void keyPressed(int keyCode) {
		// The two soft keys are swapped.
		if (keyCode == -6) {
			keyCode = -7;
		}
		else if (keyCode == -7) {
			keyCode = -6;
		}
		this.keyQueue[this.keyQueueTail] = keyCode;
		this.keyQueueTail = (this.keyQueueTail + 1 & 0x3);
		switch (keyCode) {
			case -2:
			case Canvas.KEY_NUM8:
				this.keysHeld[1] = true;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				this.keysHeld[0] = true;
				return;
		}
	}
	
	/**
	 * Release codes are not swapped, which makes no difference, because only up and down have held
	 * flags.
	 */
	public final void keyReleased(final int keyCode) {
		switch (keyCode) {
			case -2:
			case Canvas.KEY_NUM8:
				this.keysHeld[1] = false;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				this.keysHeld[0] = false;
				return;
		}
	}
	
	/**
	 * Empties the queue by setting head equal to tail and clears every held flag, dropping keys
	 * pressed before a screen change.
	 */
	final void resetInput() {
		this.keyQueueHead = 0;
		this.keyQueueTail = 0;
		this.keysHeld[3] = false;
		this.keysHeld[2] = false;
		this.keysHeld[1] = false;
		this.keysHeld[0] = false;
	}
	
	/**
	 * Sound and vibration both follow the option flags.
	 */
	final void playSound(final int index) {
		if (this.soundEnabled) {
			this.sound.play(index);
		}
	}
	
	final void vibrate(final int duration) {
		if (this.vibrationEnabled) {
			Display.getDisplay(MIDletBasic.instance).vibrate(duration);
		}
	}
	
	/**
	 * Going to the background marks the canvas hidden and interrupted and stops sound; run() then
	 * waits until showNotify clears hidden.
	 */
	public final void hideNotify() {
		this.hidden = true;
		this.interrupted = true;
		this.sound.stop();
	}

	public final void showNotify() {
		this.hidden = false;
	}

	/**
	 * The MG_Impl property picks the store mode: "static" and "wapstatic" give 1, "wap" gives 2,
	 * whose buy and catalogue items hand their addresses to the phone.
	 */
	private void loadMarketConfig() {
		// A missing MG_Impl, off, or any unknown value leaves the store off.
		String value = ResourceLoader.getAppProperty("MG_Impl");
		if (value == null || value.equals("off")) {
			this.marketMode = 0;
			return;
		}
		if (value.toLowerCase().equals("static")) {
			this.marketMode = 1;
		}
		else if (value.toLowerCase().equals("wap")) {
			this.marketMode = 2;
		}
		else if (value.toLowerCase().equals("wapstatic")) {
			this.marketMode = 3;
		}
		else {
			this.marketMode = 0;
		}
		if (this.marketMode == 0) {
			return;
		}
		// wapstatic is treated exactly like static from here on.
		if (this.marketMode == 3) {
			this.marketMode = 1;
		}
		// A missing product list, or one with no known code, turns the store off again.
		value = ResourceLoader.getAppProperty("MG_PRODUCTS");
		if (value == null) {
			this.marketMode = 0;
			return;
		}
		this.productCodes = this.parseProducts(value);
		if (this.productCodes == null || this.productCodes.length <= 0) {
			this.marketMode = 0;
			return;
		}
		this.productCount = this.productCodes.length;
		this.productImages = new Image[this.productCodes.length];
		this.productBuyUris = new String[this.productCodes.length];
		this.productCatalogUris = new String[this.productCodes.length];
		// Addresses come from per-product properties named after the code; the image is loaded
		// under the lower-cased code and stays null if that fails.
		for (int i = 0; i < this.productCodes.length; ++i) {
			this.productBuyUris[i] = ResourceLoader.getAppProperty("MG_BUYURI_" + this.productCodes[i]);
			this.productCatalogUris[i] = ResourceLoader.getAppProperty("MG_CATURI_" + this.productCodes[i]);
			try {
				this.productImages[i] = ResourceLoader.loadImage(this.productCodes[i].toLowerCase());
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Splits the comma list and keeps, in order and with duplicates, the codes that are among the
	 * known four. Example: SIM,XYZ,LOG gives codes SIM and LOG with types 1 and 3 (4 / 4 and 12 /
	 * 4). Entries are not trimmed, so a code with spaces is dropped. Empty input gives null, input
	 * with no known code an empty array, and productTypes is filled as a side effect.
	 */
	private String[] parseProducts(final String list) {
		if (list == null || list.equals("")) {
			return null;
		}
		final Vector found = new Vector();
		String rest = list;
		do {
			if (rest.indexOf(',') != -1) {
				final String code = rest.substring(0, rest.indexOf(','));
				// Matched with its commas against the known list, so only whole codes from that list
				// pass.
				if (",TET,SIM,HPO,LOG,".indexOf("," + code + ",") != -1) {
					found.addElement(code);
				}
				rest = rest.substring(rest.indexOf(',') + 1);
			}
			else {
				if (",TET,SIM,HPO,LOG,".indexOf("," + rest + ",") != -1) {
					found.addElement(rest);
				}
				rest = null;
			}
		} while (rest != null);
		this.productTypes = new int[found.size()];
		final String[] codes = new String[found.size()];
		for (int i = 0; i < codes.length; ++i) {
			codes[i] = (String)found.elementAt(i);
			// The product type is the position of the code in the known list.
			this.productTypes[i] = "TET,SIM,HPO,LOG".indexOf(codes[i]) / 4;
		}
		return codes;
	}

	/**
	 * Returns the index of the locale to use or a negative code: -1 when nothing matched, and -1 -
	 * index when Force-Locale asks for the menu and the system locale matched index. auto-xx tries
	 * the system locale, then xx; a plain code tries that code, then the system locale; a missing
	 * or one-character value uses the system locale alone.
	 */
	public final int chooseLocale(final String[] locales) {
		String forced = ResourceLoader.getAppProperty("Force-Locale");
		int index = -1;
		// 1: language menu, 2: system locale, 3: system locale with fallback, 4: forced locale
		int source;
		if (forced == null) {
			source = 2;
		}
		else if ((forced = forced.toLowerCase().trim()).length() < 2) {
			source = 2;
		}
		else if (forced.equals("menu")) {
			source = 1;
		}
		else if (forced.startsWith("auto-")) {
			source = 3;
			forced = forced.substring(5);
		}
		else {
			source = 4;
		}
		// In the caller's array, entries longer than two letters are cut to their prefix when no
		// other entry shares it, so a lone pt-pt entry still matches a system locale of pt-br;
		// two-letter entries are left as they are.
		for (int i = 0; i < locales.length; ++i) {
			if (locales[i].length() > 2) {
				final String prefix = locales[i].substring(0, 2);
				boolean unique = true;
				for (int j = 0; j < locales.length; ++j) {
					if (i != j && locales[j].startsWith(prefix)) {
						unique = false;
						break;
					}
				}
				if (unique) {
					locales[i] = prefix;
				}
			}
		}
		if (source == 2 || source == 3 || source == 1) {
			index = this.matchSystemLocale(locales);
			if (source == 1 && index > -1) {
				index = -1 - index;
			}
		}
		if (source == 4 || (source == 3 && index == -1)) {
			for (int i = 0; i < locales.length; ++i) {
				if (forced.startsWith(locales[i])) {
					index = i;
					break;
				}
			}
		}
		if (source == 4 && index == -1) {
			index = this.matchSystemLocale(locales);
		}
		return index;
	}
	
	/**
	 * Matches microedition.locale, lower-cased, against the list in order, and the first entry
	 * that is a prefix of it wins, so pl-pl matches pl. An entry longer than the locale that
	 * starts with it, such as pt-br against a bare pt, makes the result -1.
	 */
	private int matchSystemLocale(final String[] locales) {
		final String property = System.getProperty("microedition.locale");
		if (property == null) {
			return -1;
		}
		final String locale = property.toLowerCase().trim();
		final int length = locale.length();
		if (length < 2) {
			return -1;
		}
		for (int i = 0; i < locales.length; ++i) {
			if (locales[i].length() > length && locales[i].startsWith(locale)) {
				return -1;
			}
			if (locale.startsWith(locales[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 0 marks a free entry, so id 0 with param 0 cannot be stored.
	 */
	public static final void clearSlots(final int[] slots) {
		for (int i = 0; i < slots.length; ++i) {
			slots[i] = 0;
		}
	}
	
	/**
	 * Takes the first free entry; when the array is full the slot is silently dropped.
	 */
	public static final void addSlot(final int[] slots, final int id, final int param) {
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] == 0) {
				slots[i] = (id << 16 | (param & 0xFFFF));
				return;
			}
		}
	}

	/**
	 * Frees the first entry with the id, whatever its param. The next addSlot reuses that hole,
	 * which is how screen 45 puts handler 100 where handler 1 was.
	 */
	public static final boolean removeSlot(final int[] slots, final int id) {
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != 0 && slots[i] >> 16 == id) {
				slots[i] = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the first slot with the id and returns its old parameter, or 0 when none is found.
	 */
	public static final int replaceSlot(final int[] slots, final int id, final int param) {
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != 0 && slots[i] >> 16 == id) {
				final short old = (short)(slots[i] & 0xFFFF);
				slots[i] = (id << 16 | (param & 0xFFFF));
				return old;
			}
		}
		return 0;
	}
	
	/**
	 * Id and param must both match, as in (24, 0) for a running game or (1, 1) for the main menu's
	 * handler.
	 */
	public static final boolean hasSlot(final int[] slots, final int id, final int param) {
		final int packed = id << 16 | (param & 0xFFFF);
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] == packed) return true;
		}
		return false;
	}
	
	/**
	 * Record 1 layout, read back in the same order by loadSettings: three flags, the language
	 * byte, seven best-stat ints, two tutorial step bytes and two tutorial-done flags, mode 1
	 * before mode 0.
	 */
	public final void saveSettings() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeBoolean(this.soundEnabled);
			dataOutputStream.writeBoolean(this.vibrationEnabled);
			dataOutputStream.writeBoolean(this.hintsEnabled);
			dataOutputStream.writeByte(this.languageIndex);
			dataOutputStream.writeInt(this.bestScoreMode0);
			dataOutputStream.writeInt(this.bestLevelMode0);
			dataOutputStream.writeInt(this.bestMoveMode0);
			dataOutputStream.writeInt(this.bestStreakMode0);
			dataOutputStream.writeInt(this.bestScoreMode1);
			dataOutputStream.writeInt(this.bestLevelMode1);
			dataOutputStream.writeInt(this.bestMoveMode1);
			dataOutputStream.writeByte(BlockPuzzleScreen.tutorialStepMode0);
			dataOutputStream.writeByte(BlockPuzzleScreen.tutorialStepMode1);
			dataOutputStream.writeBoolean(BlockPuzzleScreen.tutorialDoneMode1);
			dataOutputStream.writeBoolean(BlockPuzzleScreen.tutorialDoneMode0);
			writeRecord("bb_save_game5", byteArrayOutputStream.toByteArray(), 1);
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * The game writes the current mode's state into record mode + 2, that is 2 or 3, and the saved
	 * flag is set so the play menu offers to continue.
	 */
	public final void saveProgress(final boolean clearAfter) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
		final byte mode = this.game.getMode();
		this.game.save(output, mode, clearAfter);
		if (mode == 0) {
			this.savedGameMode0 = true;
		}
		else if (mode == 1) {
			this.savedGameMode1 = true;
		}
		writeRecord("bb_save_game5", byteArrayOutputStream.toByteArray(), mode + 2);
	}

	/**
	 * Four zero bytes mark an empty save, the size initResources tests against.
	 */
	public final void clearSaved(final byte mode) {
		if (mode == 0) {
			this.savedGameMode0 = false;
		}
		else if (mode == 1) {
			this.savedGameMode1 = false;
		}
		writeRecord("bb_save_game5", new byte[] { 0, 0, 0, 0 }, mode + 2);
	}

	public final void resetStats() {
		this.bestScoreMode0 = 0;
		this.bestLevelMode0 = 0;
		this.bestMoveMode0 = 0;
		this.bestStreakMode0 = 0;
		this.bestScoreMode1 = 0;
		this.bestLevelMode1 = 0;
		this.bestMoveMode1 = 0;
	}

	/**
	 * A short or unreadable record stops at the first failing field; the fields before it keep the
	 * values read, and the later ones keep their current values.
	 */
	public final void loadSettings() {
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readRecord("bb_save_game5", 1));
		final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		try {
			this.soundEnabled = dataInputStream.readBoolean();
			this.vibrationEnabled = dataInputStream.readBoolean();
			this.hintsEnabled = dataInputStream.readBoolean();
			this.languageIndex = dataInputStream.readByte();
			this.bestScoreMode0 = dataInputStream.readInt();
			this.bestLevelMode0 = dataInputStream.readInt();
			this.bestMoveMode0 = dataInputStream.readInt();
			this.bestStreakMode0 = dataInputStream.readInt();
			this.bestScoreMode1 = dataInputStream.readInt();
			this.bestLevelMode1 = dataInputStream.readInt();
			this.bestMoveMode1 = dataInputStream.readInt();
			BlockPuzzleScreen.tutorialStepMode0 = dataInputStream.readByte();
			BlockPuzzleScreen.tutorialStepMode1 = dataInputStream.readByte();
			BlockPuzzleScreen.tutorialDoneMode1 = dataInputStream.readBoolean();
			BlockPuzzleScreen.tutorialDoneMode0 = dataInputStream.readBoolean();
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Hands record mode + 2 to the game; startSavedGame calls it after game.start so the saved
	 * state wins.
	 */
	public final void loadProgress(final byte mode) {
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readRecord("bb_save_game5", mode + 2));
		final DataInputStream input = new DataInputStream(byteArrayInputStream);
		this.game.load(input, mode);
	}
	
	/**
	 * Returns the record's bytes, or null when the store or record cannot be read, and closes the
	 * store whenever it was opened.
	 */
	public static final byte[] readRecord(final String storeName, final int recordId) {
		byte[] record = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			record = store.getRecord(recordId);
		}
		catch (Exception ex) {}
		if (store != null) {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreException ex2) {
			}
		}
		return record;
	}
	
	/**
	 * Opens the existing store without creating it and writes only when it holds exactly four
	 * records; every failure is swallowed.
	 */
	public static final void writeRecord(final String storeName, final byte[] data, final int recordId) {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
			if (recordStore.getNumRecords() == 4) {
				try {
					recordStore.setRecord(recordId, data, 0, data.length);
				}
				catch (RecordStoreException ex) {
				}
			}
			recordStore.closeRecordStore();
		}
		catch (Exception ex2) {
		}
	}
	
	/**
	 * Stops sound and, if a game is running, settles and saves it so it can be continued later.
	 */
	public final void autoSave() {
		this.sound.stop();
		if (hasSlot(this.updateSlots, 24, 0)) {
			this.game.settle();
			this.saveProgress(true);
		}
	}
}
