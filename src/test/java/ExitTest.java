/*
 * Checks that Exit asks first: its confirm menu shows its toast, the second entry returns to the
 * main menu with GameMidlet still current, and the first entry ends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksFirst() throws Exception {
		GameScreen s = Game.start();
		Game.menu();
		Game.press(1, 1, 1, 1, 4);
		assertEquals(8, s.menuType);
		Game.frames(10);
		assertEquals(60, s.state);
		assertEquals(s.labels[40], s.toast);
		Game.press(1, 4);
		assertEquals(0, s.menuType);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		Game.frames(10);
		Game.press(1, 1, 1, 1, 4);
		Game.frames(10);
		Game.press(4);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
