/*
 * Checks the store screen that JAD lines set up. Left and Right cycle the product list, and the
 * buy and catalogue items hand their JAD addresses to the phone. A product with no image must
 * still paint. Platform requests are caught by a proxy around the emulator, so the addresses can
 * be compared.
 */
package com.ea.blockd;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static com.ea.blockd.Phone.*;
import static org.junit.Assert.assertEquals;

/** The store page, set up in the JAD: products cycled, buy and catalogue handed to the phone. */
public class StoreJobTest {
    /**
     * Filled by the proxy across both runs of the first test, since it is installed once.
     */
    private final List<String> requests = new ArrayList<>();

    /** Keeps the addresses the MIDlet hands to the phone's platformRequest. */
    private void recordPlatformRequests() {
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Every call passes on to the real emulator; platformRequest calls are recorded first.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    return method.invoke(phone, args);
                }));
    }

    @Test
    public void productsCycleAndBuyAndCatalogueHandTheirAddressesToThePhone() throws Exception {
        String[] jad = {"MG_Impl: wap", "MG_PRODUCTS: TET,SIM", "MG_BUYURI_TET: http://localhost/buy-tet",
            "MG_BUYURI_SIM: http://localhost/buy-sim", "MG_CATURI_SIM: http://localhost/games"};
        BlockCanvas canvas = MenuJobsTest.startAtMainMenu(jad);
        recordPlatformRequests();
        choose(canvas, BlockCanvas.texts[12]);
        waitForScreen(canvas, 5);
        // TET has only a buy address, so its page shows the buy item alone. SIM also has a
        // catalogue address, which gives two items.
        assertEquals(Arrays.asList(BlockCanvas.texts[94]), Arrays.asList(canvas.menuLabels).subList(0, canvas.labelCount));
        press(canvas, RIGHT);
        assertEquals("SIM", canvas.productCodes[canvas.productIndex]);
        assertEquals(2, canvas.labelCount);
        // With two products, Right wraps back to TET, and Left then goes to SIM.
        press(canvas, RIGHT);
        assertEquals("TET", canvas.productCodes[canvas.productIndex]);
        press(canvas, LEFT);
        choose(canvas, BlockCanvas.texts[94]);
        waitForScreen(canvas, 51);
        // Confirming the buy (screen 51) requests SIM's buy address, and the MIDlet asks to exit.
        press(canvas, FIRE);
        assertEquals(Arrays.asList("http://localhost/buy-sim"), requests);
        assertEquals(true, canvas.exitRequested);
        stop(canvas);

        canvas = MenuJobsTest.startAtMainMenu(jad);
        choose(canvas, BlockCanvas.texts[12]);
        // Left from TET wraps to SIM. Its catalogue item has the same label as the store entry on
        // the main menu.
        press(canvas, LEFT);
        choose(canvas, BlockCanvas.texts[12]);
        waitForScreen(canvas, 52);
        press(canvas, FIRE);
        assertEquals(Arrays.asList("http://localhost/buy-sim", "http://localhost/games"), requests);
        assertEquals(true, canvas.exitRequested);
        stop(canvas);
    }

    @Test
    public void aProductWhoseImageIsMissingStillPaintsItsPage() throws Exception {
        BlockCanvas canvas = MenuJobsTest.startAtMainMenu("MG_Impl: wap", "MG_PRODUCTS: LOG,TET");
        choose(canvas, BlockCanvas.texts[12]);
        waitForScreen(canvas, 5);
        // Clears both product images; painting each product's page must go through without them.
        canvas.productImages = new Image[2];
        Graphics graphics = Image.createImage(128, 160).getGraphics();
        canvas.paint(graphics);
        press(canvas, RIGHT);
        assertEquals("TET", canvas.productCodes[canvas.productIndex]);
        canvas.paint(graphics);
        stop(canvas);
    }
}
