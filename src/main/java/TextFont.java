import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .cf file: a UTF string of the chars it holds, one width byte a char,
 * the line height and the advance (the gap between chars) as bytes, then an int length and the
 * PNG of the glyphs, set side by side in the order of the chars.
 */
public class TextFont {
	public int lineHeight;
	public int advance;
	public int align;
	private String chars;
	private byte[] widths;
	private int[] offsets;
	private Image glyphs;
	private char[] cellChars;
	private int cellWidth;

	public TextFont(String path) throws IOException {
		InputStream stream = this.getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}

		DataInputStream in = new DataInputStream(stream);
		this.chars = in.readUTF();
		int count = this.chars.length();
		this.widths = new byte[count];
		in.readFully(this.widths);
		// Read as signed bytes, so only values up to 127 come out as they are stored.
		this.lineHeight = in.readByte();
		this.advance = in.readByte();
		this.offsets = new int[count];
		int x = 0;

		for (int i = 0; i < count; ++i) {
			// Widths 3, 5 and 4 give offsets 0, 3 and 8 in the glyph strip.
			this.offsets[i] = x;
			x += this.widths[i];
		}

		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		in.close();
		this.glyphs = Image.createImage(data, 0, data.length);
	}

	/**
	 * The given chars share one width, the widest of them, while align is not 0, so that a number
	 * that changes keeps its place.
	 */
	public void setGlyphs(char[] glyphs) {
		this.cellChars = glyphs;
		this.cellWidth = 0;

		for (int i = 0; i < glyphs.length; ++i) {
			int width = this.glyphWidth(glyphs[i]);
			if (width > this.cellWidth) {
				this.cellWidth = width;
			}
		}

	}

	private int glyphWidth(char c) {
		int index = this.chars.indexOf(c);
		// A char the font lacks is 0 wide.
		return index < 0 ? 0 : this.widths[index];
	}

	private boolean inCell(char c) {
		// While align is 0 every char keeps its own width.
		if (this.align != 0 && this.cellChars != null) {
			int i = this.cellChars.length;

			while (--i >= 0) {
				if (this.cellChars[i] == c) {
					return true;
				}
			}
		}

		return false;
	}

	public int charWidth(char c) {
		return this.inCell(c) ? this.cellWidth : this.glyphWidth(c);
	}

	public int textWidth(String text) {
		int width = 0;

		for (int i = 0; i < text.length(); ++i) {
			width += this.charWidth(text.charAt(i)) + this.advance;
		}

		// The advance comes between chars, not after the last: widths 3 and 5 with advance 1 give
		// 9; empty text gives 0.
		return width > 0 ? width - this.advance : 0;
	}

	/**
	 * With centred set, a char of the setGlyphs set is placed in its shared width as align says:
	 * bit 1 centres it.
	 */
	public void drawChar(Graphics g, char c, int x, int y, boolean centred) {
		int index = this.chars.indexOf(c);
		if (index >= 0) {
			int width = this.widths[index];
			if (centred && (this.align & 1) != 0) {
				// Half the spare width: a 4-pixel glyph in a 6-pixel cell moves 1 right.
				x += this.charWidth(c) - width >> 1;
			}

			// Draws the strip's full height, whatever lineHeight says.
			g.drawRegion(this.glyphs, this.offsets[index], 0, width, this.glyphs.getHeight(), 0, x, y, 20);
		}
	}

	// anchor 17 centres the text on x, 24 ends it at x, 20 starts it at x; y is always the top
	public void draw(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			// 17 has bit 1, 24 has bit 8; 20 has neither.
			x -= this.textWidth(text) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= this.textWidth(text);
		}

		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// draw passes false, so a shared-width char sits at the left of its cell.
			this.drawChar(g, c, x, y, false);
			x += this.charWidth(c) + this.advance;
		}

	}

	public void draw(Graphics g, int value, int x, int y, int anchor) {
		this.draw(g, String.valueOf(value), x, y, anchor);
	}

	public void drawSegment(Graphics g, String text, int start, int length, int x, int y, int anchor) {
		this.draw(g, text.substring(start, start + length), x, y, anchor);
	}
}
