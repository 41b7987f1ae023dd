package com.ea.blockd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;

/**
 * The phone for the tests: MicroEmulator's headless mode, with the MIDlet loaded by the test's own
 * class loader so that its fields can be read. Record stores live in memory for the whole JVM.
 */
final class Phone {
    /**
     * These are the key codes the canvas receives for the arrows, FIRE and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Common common;

    private Phone() {
    }

    private static List<String> args(String... more) {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        args.addAll(Arrays.asList(more));
        return args;
    }

    private static DeviceEntry entry() {
        return new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
    }

    /** Sets up the device alone, so that Image, GameCanvas and RecordStore work. */
    static synchronized void device() throws Exception {
        // The device is set up once per JVM; synchronized keeps two callers from both setting it
        // up.
        if (common == null) {
            // Common is only reachable through Headless' private field.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
            common.initParams(args(), entry(), J2SEDevice.class);
        }
    }

    /**
     * Starts MIDletBasic as the phone does, with the given extra JAD lines ("Key: value"), and
     * waits until its canvas runs. Starting again after a stop is a restart: the stores stay.
     */
    static BlockCanvas start(String... jadLines) throws Exception {
        device();
        // The extra JAD lines are written to a temporary file and handed to the emulator as its
        // properties.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            out.write("MIDlet-1: Game,,com.ea.blockd.MIDletBasic\nMIDlet-Version: 1.2.3\n");
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        // The instance is cleared first so that the wait below sees the new MIDlet rather than the
        // one from the last start.
        MIDletBasic.instance = null;
        common.initParams(args("--propertiesjad", jad.getPath(), MIDletBasic.class.getName()), entry(), J2SEDevice.class);
        common.initMIDlet(true);
        waitFor("the MIDlet starts", 10000, () -> MIDletBasic.instance != null && MIDletBasic.instance.canvas != null);
        return MIDletBasic.instance.canvas;
    }

    /** Cuts the splash waits short and waits for the first menu. */
    static void skipSplashes(BlockCanvas canvas) throws InterruptedException {
        waitFor("a menu shows", 15000, () -> {
            // The deadline is zeroed on every poll, so each splash in turn ends at once.
            canvas.stateDeadline = 0;
            return screen(canvas) != -1;
        });
    }

    /** Presses DOWN until the menu item with that label is chosen, then FIRE. */
    static void choose(BlockCanvas canvas, String label) throws InterruptedException {
        // There are at most 8 DOWN presses; the assertion names the label that was never reached.
        for (int i = 0; i < 8 && !label.equals(canvas.menuLabels[canvas.selectedMenuItem]); i++) {
            press(canvas, DOWN);
        }
        assertTrue(label, label.equals(canvas.menuLabels[canvas.selectedMenuItem]));
        press(canvas, FIRE);
    }

    /** Ends the MIDlet as its exit does; its loop takes one more frame (40 ms) to see it. */
    static void stop(BlockCanvas canvas) throws InterruptedException {
        canvas.exitRequested = true;
        // 400 ms is ten 40 ms frames, enough for the loop to end before the next start.
        Thread.sleep(400);
    }

    /** Deletes the game's record store: the next start is a first start. */
    static void wipe() throws Exception {
        device();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("bb_save_game5");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // already gone
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The wait fails once the deadline passes and polls every 10 ms until then.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The id of the menu screen shown (its update slot 1), or -1 outside the menus. */
    static int screen(BlockCanvas canvas) {
        for (int slot : canvas.updateSlots) {
            if (slot >> 16 == 1) {
                // The lower 16 bits hold the id. For example, (1 << 16) | 26 gives 26.
                return (short) slot;
            }
        }
        return -1;
    }

    static void waitForScreen(BlockCanvas canvas, int id) throws InterruptedException {
        waitFor("screen " + id + " shows", 15000, () -> screen(canvas) == id);
    }

    /**
     * A board in Board's save format, from columns written bottom-up: a digit is a piece of that
     * colour, A + t a special of type t.
     */
    static java.io.DataInputStream layout(String... columns) {
        byte[] bytes = new byte[4 + 150];
        bytes[0] = 6;
        bytes[3] = 15;
        for (int c = 0; c < columns.length; c++) {
            for (int r = 0; r < columns[c].length(); r++) {
                char ch = columns[c].charAt(r);
                // A digit d is stored as d+1 and 'A'+t as 16+t. Column c, row r lands at 4 + 15c +
                // r; for example, column 2, row 3 lands at 37.
                bytes[4 + 15 * c + r] = (byte) (ch < 'A' ? ch - '0' + 1 : ch - 'A' + 16);
            }
        }
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
    }

    /** Presses and releases each key, waiting until the game loop has taken it. */
    static void press(BlockCanvas canvas, int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            // The wait is over once the queue is empty. The sleep then gives the loop time to act
            // on the key before the next one.
            waitFor("key " + key + " is taken", 5000, () -> canvas.keyQueueHead == canvas.keyQueueTail);
            Thread.sleep(100);
        }
    }
}
