package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one row of equal glyph cells, in the order setCharacters lists them. Each glyph
 * advances one cell plus spacing; a character the font lacks advances the same and draws nothing.
 */
final class TextFont {
	Image image;
	String characters = "";
	int cellWidth;
	int cellHeight;
	// Pixels added after each glyph.
	public int spacing = 0;
	// Colour filled behind the drawn text, -1 for none.
	public int background = -1;

	/**
	 * Loads the glyph strip /imageName.png, with each colour from[i] replaced by to[i] (alpha
	 * kept). With null arrays the strip is used as it is.
	 */
	public final void load(final String imageName, final int unused, final int[] from, final int[] to) {
		this.image = ResourceLoader.loadImage(imageName);
		if (from == null) {
			return;
		}
		// getRGB gives ARGB, and only the low 24 bits are compared, so alpha plays no part in the
		// match.
		final int w = this.image.getWidth();
		final int h = this.image.getHeight();
		final int[] rgb = new int[w * h];
		this.image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int p = 0; p < rgb.length; ++p) {
			// The first matching entry in from wins, and to must be at least as long as from.
			for (int i = 0; i < from.length; ++i) {
				if ((rgb[p] & 0xFFFFFF) == from[i]) {
					// to[i] is ORed over the kept alpha, so it should hold RGB only.
					rgb[p] = (rgb[p] & 0xFF000000) | to[i];
					break;
				}
			}
		}
		// processAlpha set to true keeps the strip's transparency.
		this.image = Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * ranges holds pairs of characters, the first and last of each range, e.g. " Z" for space to Z.
	 */
	public final void setCharacters(final String ranges) {
		final StringBuffer all = new StringBuffer();
		// A trailing unpaired character is ignored.
		for (int i = 0; i + 1 < ranges.length(); i += 2) {
			for (char c = ranges.charAt(i); c <= ranges.charAt(i + 1); ++c) {
				all.append(c);
			}
		}
		this.characters = all.toString();
		// Call this after load, since it needs the strip's width. Example: 96 characters in a
		// 576-pixel strip give 6-pixel cells.
		this.cellWidth = this.image.getWidth() / this.characters.length();
		this.cellHeight = this.image.getHeight();
	}

	public final int textWidth(final String s) {
		// This includes the spacing after the last glyph: "ab" with 6-pixel cells and spacing 1 is
		// 14.
		return s.length() * (this.cellWidth + this.spacing);
	}

	public final int lineHeight() {
		return this.cellHeight;
	}

	public final void drawText(final Graphics g, final String s, final int x, final int y) {
		this.drawTextClipped(g, s, x, y, false);
	}

	/**
	 * Anchor 2 makes the text end at x; any other anchor starts it there.
	 */
	public final void drawTextAnchored(final Graphics g, final String s, final int x, final int y, final int anchor) {
		this.drawText(g, s, (anchor == 2) ? x - this.textWidth(s) : x, y);
	}

	/**
	 * With clip set, glyphs wholly outside the graphics clip are not drawn.
	 */
	public final void drawTextClipped(final Graphics g, final String s, final int x, final int y, final boolean clip) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// A line wholly above or below the clip draws nothing, not even its background.
		if (clip && (y >= clipY + clipHeight || y + this.cellHeight <= clipY)) {
			return;
		}
		if (this.background != -1) {
			g.setColor(this.background);
			g.fillRect(x, y, this.textWidth(s), this.cellHeight);
		}
		int cx = x;
		for (int i = 0; i < s.length(); ++i) {
			final int index = this.characters.indexOf(s.charAt(i));
			if (index >= 0 && !(clip && (cx >= clipX + clipWidth || cx + this.cellWidth <= clipX))) {
				// The clip is narrowed to one cell so only this glyph of the strip shows, and it
				// is restored afterwards.
				g.clipRect(cx, y, this.cellWidth, this.cellHeight);
				// This shifts the strip left so that glyph number index lands at cx.
				g.drawImage(this.image, cx - index * this.cellWidth, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			// Missing and skipped glyphs still advance.
			cx += this.cellWidth + this.spacing;
		}
	}
}
