package com.ea.blockd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the files at the root of the MIDlet jar and the application properties, and breaks text
 * into lines and pages.
 */
final class ResourceLoader {

	/**
	 * The image /name.png, or null when it is missing.
	 */
	static final Image loadImage(final String name) {
		try {
			return Image.createImage(ResourceLoader.class.getResourceAsStream("/" + name + ".png"));
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The whole file /name, or null when it is missing.
	 */
	static final byte[] readBytes(final String name) {
		final InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[512];
		try {
			// read returns -1 at the end of the stream.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		catch (IOException ex) {
			return null;
		}
		return out.toByteArray();
	}

	static final DataInputStream openStream(final String name) throws IOException {
		final InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
		if (in == null) {
			// Unlike the other loaders, a missing file here is an IOException carrying its name.
			throw new IOException(name);
		}
		return new DataInputStream(in);
	}

	/**
	 * A JAD or manifest attribute of the running MIDlet.
	 */
	static final String getAppProperty(final String key) {
		return MIDletBasic.instance.getAppProperty(key);
	}

	/**
	 * Breaks text at spaces into lines no wider than width in font, grouped into pages of at most
	 * linesPerPage (1 or more) lines. A word wider than the line stands alone on its line. There is
	 * always at least one page.
	 */
	static final String[][] wrapText(final String text, final int width, final int linesPerPage, final TextFont font) {
		final Vector lines = new Vector();
		String line = null;
		int start = 0;
		// <= is used so the text after the last space is taken as a word too.
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			final String word = text.substring(start, end);
			start = end + 1;
			// Runs of spaces, and leading or trailing spaces, give empty words, which are skipped.
			if (word.length() == 0) {
				continue;
			}
			if (line == null) {
				line = word;
			}
			else if (font.textWidth(line + " " + word) <= width) {
				line = line + " " + word;
			}
			else {
				// A word that would overflow starts a new line, even when it is too wide on its
				// own.
				lines.addElement(line);
				line = word;
			}
		}
		if (line != null) {
			lines.addElement(line);
		}
		// Example: 5 lines at 2 per page give 3 pages of 2, 2 and 1 lines.
		final int pageCount = (lines.size() + linesPerPage - 1) / linesPerPage;
		final String[][] pages = new String[(pageCount < 1) ? 1 : pageCount][];
		// Empty text keeps one page with no lines; otherwise the loop replaces it.
		pages[0] = new String[0];
		for (int page = 0; page < pageCount; ++page) {
			final int count = Math.min(linesPerPage, lines.size() - page * linesPerPage);
			pages[page] = new String[count];
			for (int i = 0; i < count; ++i) {
				pages[page][i] = (String)lines.elementAt(page * linesPerPage + i);
			}
		}
		return pages;
	}

	/**
	 * Sleeps for ms milliseconds; an interruption ends the sleep early.
	 */
	static final void pause(final long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException ex) {
		}
	}
}
