import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator, stops its loop and drives frames, keys and paint by hand.
 */
public class Game {
	// the key codes of the actions 0 up, 1 down, 2 left, 3 right, 4 select, 5 back
	static final int[] KEYS = { -1, -2, -3, -4, -5, -7 };
	static final int BACKDROP = 0x102040, PANEL = 0x203050, ARROWS = 0x40FF80, BODY_FONT = 0xC0E0FF;
	static GameScreen screen;
	static Image image;

	static GameScreen start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--quiet", "GameMidlet" });
		// Waits at most 5 seconds for the canvas to become current.
		for (int i = 0; i < 100 && screen == null; ++i) {
			Thread.sleep(50);
			Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (current instanceof GameScreen) {
				screen = (GameScreen) current;
			}
		}
		// Stops the loop so that tests drive frames alone; the pause lets a running frame finish.
		screen.stop();
		Thread.sleep(200);
		image = Image.createImage(132, 176);
		return screen;
	}

	// the main menu, slid in and taking keys
	static void menu() {
		screen.openMenu();
		frames(10);
	}

	static void frames(int n) {
		for (int i = 0; i < n; ++i) {
			// 66 ms, as one pass of the loop measures it.
			screen.frame(66);
		}
	}

	static void press(int... actions) {
		for (int action : actions) {
			// Each action gets a frame of its own, since keys are handed on only in frame.
			screen.keyPressed(KEYS[action]);
			screen.frame(66);
		}
	}

	static int[] paint() {
		Graphics g = image.getGraphics();
		g.setClip(0, 0, 132, 176);
		screen.paint(g);
		int[] rgb = new int[132 * 176];
		image.getRGB(rgb, 0, 132, 0, 0, 132, 176);
		return rgb;
	}

	static int pixel(int x, int y) {
		// Drops the alpha so tests compare plain RGB.
		return paint()[y * 132 + x] & 0xFFFFFF;
	}

	static Object get(String name) throws Exception {
		// Reads a private field of MapScreen on the shared screen.
		Field field = MapScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}
}
