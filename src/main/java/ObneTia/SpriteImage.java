package ObneTia;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * SpriteImage - a picture from /res/: whole, cut into frames (counted row by row), animated, or
 * as a bitmap font whose glyphs for the character codes 32 to 124 stand side by side in one row.
 */
public final class SpriteImage {

	private Image image;
	private int columns = 1;
	private int rows = 1;
	public int frameWidth;
	public int frameHeight;
	/** Milliseconds per frame for drawAnimated. */
	public int animDelay = 100;
	/** Pixels added between two glyphs. */
	public int charSpacing;
	private byte[] charWidths;
	/** Where each glyph starts in the image. */
	private int[] charOffsets;

	public SpriteImage(final String name) throws IOException {
		// Names are looked up under /res/; a missing file throws IOException.
		this.image = Image.createImage("/res/" + name);
		this.frameWidth = this.image.getWidth();
		this.frameHeight = this.image.getHeight();
	}

	/** The same image with every pixel that shows recoloured to red, green, blue. */
	public SpriteImage(final String name, final int red, final int green, final int blue) throws IOException {
		this(name);
		final int w = this.image.getWidth();
		final int h = this.image.getHeight();
		final int[] pixels = new int[w * h];
		this.image.getRGB(pixels, 0, w, 0, 0, w, h);
		final int colour = red << 16 | green << 8 | blue;
		for (int i = 0; i < pixels.length; ++i) {
			// Pixels with zero alpha stay as they are. The rest keep their alpha and take only the
			// new colour, so soft edges stay soft.
			if ((pixels[i] & 0xff000000) != 0) {
				pixels[i] = pixels[i] & 0xff000000 | colour;
			}
		}
		// Built with alpha processing on, so the kept alpha still shows.
		this.image = Image.createRGBImage(pixels, w, h, true);
	}

	public final void setFrames(final int columns, final int rows) {
		this.columns = columns;
		this.rows = rows;
		// Integer division: an image 100 wide in 3 columns gives frames 33 wide, and the last
		// pixel column is never drawn.
		this.frameWidth = this.image.getWidth() / columns;
		this.frameHeight = this.image.getHeight() / rows;
	}

	public final int imageWidth() {
		return this.image.getWidth();
	}

	public final void draw(final Graphics g, final int x, final int y) {
		g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrame(final Graphics g, final int frame, final int x, final int y) {
		// Frame n is at column n % columns, row n / columns. With 4 columns, frame 6 is at (2 *
		// frameWidth, frameHeight).
		this.drawCell(g, frame % this.columns * this.frameWidth, frame / this.columns * this.frameHeight, this.frameWidth, x, y);
	}

	/**
	 * Draws the part of the image at (left, top), width wide and one frame high, at (x, y): the image
	 * is drawn through a clip of that size, so a frame outside the image shows nothing.
	 */
	private void drawCell(final Graphics g, final int left, final int top, final int width, final int x, final int y) {
		// The clip is saved and put back, since clipRect only narrows the clip and would otherwise
		// narrow everything drawn later.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, this.frameHeight);
		g.drawImage(this.image, x - left, y - top, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawAnimated(final Graphics g, final int x, final int y) {
		// The frame comes from the clock, not a counter. With animDelay 100 and 8 frames, the
		// cycle lasts 800 ms, and sprites with the same delay stay in step.
		this.drawFrame(g, (int) (System.currentTimeMillis() / this.animDelay % (this.columns * this.rows)), x, y);
	}

	/** One width for each character code from 32 up; the glyphs are glyphHeight high. */
	public final void setCharWidths(final byte[] widths, final int glyphHeight) {
		// The offsets are running sums: widths {4, 6, 5} give offsets {0, 4, 10}. frameHeight
		// becomes the glyph height.
		this.charWidths = widths;
		this.charOffsets = new int[widths.length];
		for (int i = 1; i < widths.length; ++i) {
			this.charOffsets[i] = this.charOffsets[i - 1] + widths[i - 1];
		}
		this.frameHeight = glyphHeight;
	}

	/** The width of the glyph for character code index + 32. */
	public final int charWidth(final int index) {
		return this.charWidths[index];
	}

	/** Characters without a glyph are passed over. */
	public final void drawString(final Graphics g, final String text, int x, final int y) {
		for (int i = 0; i < text.length(); ++i) {
			final int index = text.charAt(i) - 32;
			// Codes below 32 or past the table are skipped and add no width.
			if (index >= 0 && index < this.charWidths.length) {
				this.drawCell(g, this.charOffsets[index], 0, this.charWidths[index], x, y);
				x += this.charWidths[index] + this.charSpacing;
			}
		}
	}

	public final int stringWidth(final String text) {
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			final int index = text.charAt(i) - 32;
			if (index >= 0 && index < this.charWidths.length) {
				// Spacing is added after every glyph, the last included, to match drawString's
				// advance.
				width += this.charWidths[index] + this.charSpacing;
			}
		}
		return width;
	}
}
