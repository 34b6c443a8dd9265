/*
 * Keeps one explosion in static fields: start places it and rewinds time to 0, update adds a frame
 * while it burns, and draw fills a circle whose colour and radius follow time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The explosion of the boss scene: a ball that swells and darkens over twelve frames.
 */
public class EffectPlayer {
	private static final int[] colors = new int[] { 0xFFFFFF, 0xFFFF80, 0xFFE040, 0xFFC020, 0xFF9000, 0xFF6000, 0xE04000, 0xC03000, 0xA02000, 0x801800, 0x601000, 0x400800 };
	private static int x;
	private static int y;
	/**
	 * Starting at the table's length keeps anything from burning before the first start.
	 */
	private static int time = colors.length;

	public static void start(int atX, int atY) {
		x = atX;
		y = atY;
		time = 0;
	}

	public static boolean burning() {
		return time < colors.length;
	}

	public static void update() {
		if (burning()) {
			++time;
		}

	}

	public static void draw(Graphics g) {
		if (burning()) {
			int radius = 6 + 3 * time;
			g.setColor(colors[time]);
			g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
		}

	}
}
