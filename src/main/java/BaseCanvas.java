import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas under the game's screens: the frame loop, keys turned into actions, the
 * resource packs, text layout, the menu, the soft keys, the text box and the whole-screen
 * transitions.
 *
 * A pack (.bin) is read strictly in order: an image is an int length and that many bytes of PNG,
 * a short table a short count and that many shorts.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	public static String fontPath = "/font-body_6x8.cf";
	private static byte[] buffer;
	public MIDlet midlet;
	public TextFont font;
	public String[] items;
	public int menuIndex;
	public int menuType;
	public int contentWidth;
	public int contentHeight;
	public int phase;
	public int boxHeight;
	private DataInputStream in;
	private Random random = new Random();
	private Thread thread;
	private long lastTime;
	private int[] keys = new int[8];
	private int keyCount;
	private int[] softKeys = new int[0];
	private String boxText;
	/**
	 * Two header ints, five a line and the closing -1: room for 89 lines of wrapped text.
	 */
	private int[] boxLines = new int[452];
	private int boxScroll;
	private int boxVisible;
	private int fadeSteps;
	private int fadeTotal;
	private int fadeKind;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		try {
			this.font = new TextFont(fontPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// the actions: 0 up, 1 down, 2 left, 3 right, 4 select, 5 back
	public abstract void handleAction(int action, int arg);

	public abstract void handleKey(int key, int arg);

	// one frame of the game, elapsed the milliseconds since the last one
	public abstract void update(int elapsed);

	public final void start() {
		if (this.thread == null) {
			this.lastTime = System.currentTimeMillis();
			this.thread = new Thread(this);
			this.thread.start();
		}

	}

	public final void stop() {
		this.thread = null;
	}

	public void run() {
		// The loop ends once stop clears thread, or once start has put a new thread in its place.
		while (this.thread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			int elapsed = (int) (now - this.lastTime);
			this.lastTime = now;
			this.frame(elapsed);
			this.repaint();
			this.serviceRepaints();
			// Aims at one frame every 66 ms; a frame that ran over still sleeps 1 ms so other
			// threads get a turn.
			long wait = 66 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Hands the pending keys on, then runs the game's frame. In a menu, up and down move menuIndex
	 * and the other actions go through handleKey, only while phase is 1.
	 */
	public final synchronized void frame(int elapsed) {
		// frame and keyPressed share the lock, so a key pressed during a frame waits and is handed
		// on in the next one.
		for (int i = 0; i < this.keyCount; ++i) {
			int action = this.keys[i];
			if (this.items == null) {
				this.handleAction(action, 0);
			} else if (this.phase == 1) {
				if (action == 0 && this.menuIndex > 0) {
					--this.menuIndex;
				} else if (action == 1 && this.menuIndex < this.items.length - 1) {
					++this.menuIndex;
				} else if (action > 1) {
					this.handleKey(action, this.menuIndex);
				}
			}
		}

		this.keyCount = 0;
		// The transition counts down one step a frame, before update and the next paint.
		if (this.fadeSteps > 0) {
			--this.fadeSteps;
		}

		this.update(elapsed);
	}

	// marks the end of a long load, so that its time is not passed on as elapsed time
	public final void finishLoad() {
		this.lastTime = System.currentTimeMillis();
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = -1;
		if (keyCode == -6) {
			action = 4;
		} else if (keyCode == -7) {
			action = 5;
		} else {
			switch (this.getGameAction(keyCode)) {
				case UP:
					action = 0;
					break;
				case DOWN:
					action = 1;
					break;
				case LEFT:
					action = 2;
					break;
				case RIGHT:
					action = 3;
					break;
				case FIRE:
					action = 4;
					break;
			}
		}

		// At most eight actions queue between frames; further presses are lost.
		if (action >= 0 && this.keyCount < this.keys.length) {
			this.keys[this.keyCount++] = action;
		}

	}

	public final void resetInput() {
		this.keyCount = 0;
		// Phase 0 holds back the menu's keys until something sets it to 1 again.
		this.phase = 0;
	}

	public final void loadResource(String path) throws IOException {
		InputStream stream = this.getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}

		this.in = new DataInputStream(stream);
	}

	public final void closeResource() throws IOException {
		this.in.close();
		this.in = null;
	}

	public final Image loadImage() throws IOException {
		int length = this.in.readInt();
		// One static buffer serves every load; it only grows, until clearCache drops it.
		if (buffer == null || buffer.length < length) {
			buffer = new byte[length];
		}

		this.in.readFully(buffer, 0, length);
		return Image.createImage(buffer, 0, length);
	}

	public final SpriteSheet createSprite(int width, int height) throws IOException {
		return this.createSprite(width, height, 0);
	}

	// columns: the cells a row of the sheet, 0 as many as the image is wide
	public final SpriteSheet createSprite(int width, int height, int columns) throws IOException {
		return new SpriteSheet(this.loadImage(), width, height, columns);
	}

	public final short[] readShorts() throws IOException {
		// The count is a signed short, so a count above 32767 reads as negative and the allocation
		// throws.
		short[] table = new short[this.in.readShort()];

		for (int i = 0; i < table.length; ++i) {
			table[i] = this.in.readShort();
		}

		return table;
	}

	// lets go of the read buffer and runs the collector
	public static void clearCache() {
		buffer = null;
		System.gc();
	}

	public final int randomInt(int n) {
		// n must be positive; Random.nextInt throws otherwise.
		return this.random.nextInt(n);
	}

	public static String replaceToken(String text, String token, String value) {
		// Every match is replaced: replaceToken("a%b%", "%", "1") gives "a1b1".
		StringBuffer result = new StringBuffer();
		int start = 0;
		int found;

		while ((found = text.indexOf(token, start)) >= 0) {
			result.append(text.substring(start, found)).append(value);
			start = found + token.length();
		}

		return result.append(text.substring(start)).toString();
	}

	/**
	 * Breaks text at spaces into lines no wider than width in font (a longer word gets a line of
	 * its own). out[0] is the line count, out[1] the total height; from out[2] each line is five
	 * ints: width, the x offset that centres it, y offset, first char, char count; -1 follows the
	 * last line. Lines that do not fit in out are left out.
	 */
	public final void wrapText(String text, int width, int[] out) {
		int length = text.length();
		int index = 2;
		int count = 0;
		int start = 0;

		// The +6 keeps room for this line's five ints and the closing -1.
		while (start < length && index + 6 <= out.length) {
			int end = -1;
			int lineWidth = 0;
			int position = start;

			while (true) {
				int space = text.indexOf(' ', position);
				int wordEnd = space < 0 ? length : space;
				// Measures the whole line so far, from start to the end of this word.
				int wordWidth = this.font.textWidth(text.substring(start, wordEnd));
				// The first word always goes in, even when it alone is wider than width.
				if (end >= 0 && wordWidth > width) {
					break;
				}

				end = wordEnd;
				lineWidth = wordWidth;
				if (space < 0) {
					break;
				}

				position = space + 1;
			}

			out[index++] = lineWidth;
			// Half the width, negated: a 40-pixel line starts 20 left of the centre.
			out[index++] = -(lineWidth >> 1);
			out[index++] = count * this.font.lineHeight;
			out[index++] = start;
			out[index++] = end - start;
			++count;
			// Steps over the one space that ended the line.
			start = end + 1;
		}

		out[0] = count;
		out[1] = count * this.font.lineHeight;
		out[index] = -1;
	}

	// anchor 1 centres each line on x, 4 starts it at x
	public final void drawParagraph(Graphics g, String text, int[] lines, int x, int y, int anchor) {
		// Relies on the -1 that wrapText puts after the last line.
		for (int i = 2; lines[i] >= 0; i += 5) {
			this.font.drawSegment(g, text, lines[i + 3], lines[i + 4], anchor == 1 ? x + lines[i + 1] : x, y + lines[i + 2], 20);
		}

	}

	/**
	 * Sets the menu's items and type; contentWidth is the widest item and contentHeight the rows'
	 * height, by the row rule of the menu's paint.
	 */
	public final void setItems(String[] items, int type) {
		this.items = items;
		this.menuType = type;
		this.menuIndex = 0;
		this.contentWidth = 0;

		for (int i = 0; i < items.length; ++i) {
			int width = this.font.textWidth(items[i]);
			if (width > this.contentWidth) {
				this.contentWidth = width;
			}
		}

		// With 8-pixel lines, types 0, 2 and 10 get 15-pixel rows and the others 20; five items of
		// type 0 make 75.
		int rowHeight = (type == 0 || type == 2 || type == 10 ? 7 : 12) + this.font.lineHeight;
		this.contentHeight = items.length * rowHeight;
	}

	// the command types of the left and the right soft key; a missing or negative one shows none
	public final void setSoftKeys(int[] types) {
		this.softKeys = types;
	}

	public final int softKeyAt(int side) {
		// Side 0 is the left key, 1 the right.
		return side < this.softKeys.length ? this.softKeys[side] : -1;
	}

	/**
	 * Sets the text of the box, which is 108 pixels wide and shows as many lines as fit in 88.
	 */
	public final void setText(String text) {
		this.boxText = text;
		// Wraps at 100 so that the text, drawn 4 pixels in, keeps a 4-pixel margin in the
		// 108-pixel box.
		this.wrapText(text, 100, this.boxLines);
		this.boxScroll = 0;
		// With 8-pixel lines at most 10 show, and the box is then 10 * 8 + 8 = 88 high.
		this.boxVisible = Math.min(this.boxLines[0], 80 / this.font.lineHeight);
		this.boxHeight = this.boxVisible * this.font.lineHeight + 8;
	}

	public final void scrollText(int lines) {
		// Keeps the scroll between 0 and the lines that do not show; text that fits always stays
		// at 0.
		this.boxScroll = Math.max(0, Math.min(this.boxLines[0] - this.boxVisible, this.boxScroll + lines));
	}

	// bit 1: the box can scroll up; bit 2: it can scroll down
	public final int keyMask() {
		// 20 lines with 10 showing, scrolled by 4, gives 3.
		return (this.boxScroll > 0 ? 1 : 0) | (this.boxScroll + this.boxVisible < this.boxLines[0] ? 2 : 0);
	}

	// style is the frame's thickness in pixels
	public final void drawFrame(Graphics g, int x, int y, int style) {
		g.setColor(0x102040);
		g.fillRect(x, y, 108, this.boxHeight);
		g.setColor(0xA0C0FF);

		for (int i = 0; i < style; ++i) {
			// Each pass draws one pixel further in.
			g.drawRect(x + i, y + i, 107 - 2 * i, this.boxHeight - 1 - 2 * i);
		}

		for (int line = 0; line < this.boxVisible; ++line) {
			// scrollText's clamp keeps boxScroll + line inside the wrapped lines.
			int i = 2 + 5 * (this.boxScroll + line);
			this.font.drawSegment(g, this.boxText, this.boxLines[i + 3], this.boxLines[i + 4], x + 4, y + 4 + line * this.font.lineHeight, 20);
		}

	}

	// kind 1 a white flash, else a fade from black, over the next steps frames
	public final void transition(int steps, int kind) {
		this.fadeSteps = steps;
		this.fadeTotal = steps;
		this.fadeKind = kind;
	}

	public final void drawTransition(Graphics g) {
		if (this.fadeSteps > 0) {
			// One 132x8 strip, drawn 22 times to cover the 176 rows, keeps the array small.
			int[] rgb = new int[132 * 8];
			// Alpha falls with the steps left: with 4 in all and 3 left it is 191.
			int color = (255 * this.fadeSteps / this.fadeTotal) << 24 | (this.fadeKind == 1 ? 0xFFFFFF : 0);

			for (int i = 0; i < rgb.length; ++i) {
				rgb[i] = color;
			}

			Image overlay = Image.createRGBImage(rgb, 132, 8, true);
			// Widens the clip to the whole screen so the overlay covers all of it, whatever the
			// clip was before.
			g.setClip(0, 0, 132, 176);

			for (int y = 0; y < 176; y += 8) {
				g.drawImage(overlay, 0, y, 20);
			}
		}

	}
}
