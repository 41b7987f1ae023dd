package com.ea.blockd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the BlockCanvas and runs its loop on a thread of its own.
 */
public final class MIDletBasic extends MIDlet {
	static MIDletBasic instance;
	BlockCanvas canvas;

	protected final void startApp() {
		// getAppProperty and exitApp go through instance, so they work only after startApp.
		instance = this;
		if (this.canvas == null) {
			this.canvas = new BlockCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
		else {
			// Back from a pause: run() and handleEvent wait while paused is set. The canvas is
			// set again only if something else took the screen: MicroEmulator hides a displayable
			// set over itself just after showing it, and a hidden canvas never resumes.
			this.canvas.paused = false;
			if (Display.getDisplay(this).getCurrent() != this.canvas) {
				Display.getDisplay(this).setCurrent(this.canvas);
			}
		}
	}

	protected final void pauseApp() {
		this.canvas.paused = true;
	}

	protected final void destroyApp(final boolean unconditional) {
		// This runs on every exit, including exitApp.
		this.canvas.autoSave();
	}

	static final void exitApp() {
		// destroyApp is called directly because notifyDestroyed does not call it.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
