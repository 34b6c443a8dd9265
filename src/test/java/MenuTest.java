/*
 * Drives the main menu by hand-fed frames and keys on one screen started once for the class: keys
 * ignored during the slide-in, the pulse of unflagged entries, help's scrolling and arrows, the
 * stepped band edges, the empty best scores, and the story with its boss scene.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static GameScreen s;

	@BeforeClass
	public static void start() throws Exception {
		s = Game.start();
		s.running = false;
	}

	@Test
	public void theMenuSlidesInThenTakesKeys() {
		s.openMenu();
		assertEquals(5, s.items.length);
		assertEquals(62, s.state);
		// While the menu is still sliding in (state 62) phase is not 1, so down leaves menuIndex
		// at 0.
		Game.press(1);
		assertEquals(0, s.menuIndex);
		Game.frames(10);
		assertEquals(60, s.state);
		assertEquals(1, s.phase);
		Game.press(1);
		assertEquals(1, s.menuIndex);
		// the select soft key in the left corner
		assertEquals(0xFFC040, Game.pixel(5, 165));
	}

	@Test
	public void upDownPulseAndAct() {
		Game.menu();
		Game.press(0);
		assertEquals(0, s.menuIndex);
		// Five downs stop at 4, the last of five entries, and up brings it back to 3.
		Game.press(1, 1, 1, 1, 1, 0);
		assertEquals(3, s.menuIndex);
		Game.press(0, 0);
		// Best scores pulses before it acts, and keys wait meanwhile
		Game.press(4, 4);
		assertEquals(63, s.state);
		Game.frames(2);
		assertEquals(63, s.state);
		Game.frames(1);
		assertEquals(51, s.state);
		Game.press(5);
		assertEquals(62, s.state);
		// Help is flagged: it acts at once
		Game.frames(10);
		Game.press(1, 1, 1, 4);
		assertEquals(61, s.state);
	}

	@Test
	public void helpScrollsWithItsArrows() {
		Game.menu();
		Game.press(1, 1, 1, 4);
		assertEquals(2, s.keyMask());
		assertNotEquals(Game.ARROWS, Game.pixel(66, 40));
		assertEquals(Game.ARROWS, Game.pixel(66, 138));
		Game.press(1);
		assertEquals(3, s.keyMask());
		assertEquals(Game.ARROWS, Game.pixel(66, 40));
		// Steps down at most 50 times until only up-scrolling remains.
		for (int i = 0; i < 50 && s.keyMask() != 1; ++i) {
			Game.press(1);
		}
		assertEquals(1, s.keyMask());
		assertNotEquals(Game.ARROWS, Game.pixel(66, 138));
		Game.press(0);
		assertEquals(3, s.keyMask());
		Game.press(5);
		assertEquals(62, s.state);
	}

	@Test
	public void theBandsFirstAndLastRowsAreStepped() {
		Game.menu();
		Game.press(1, 1, 1, 4);
		// help's band runs from 18 to 158; its left columns start 12 lower and end 6 rows in
		assertEquals(Game.BACKDROP, Game.pixel(2, 24));
		assertEquals(Game.PANEL, Game.pixel(2, 32));
		assertEquals(Game.PANEL, Game.pixel(2, 150));
		assertEquals(Game.BACKDROP, Game.pixel(2, 155));
		// the middle columns start 6 lower
		assertEquals(Game.PANEL, Game.pixel(80, 26));
	}

	@Test
	public void bestScoresShowEveryPlanetEmpty() {
		Game.menu();
		Game.press(1, 4);
		Game.frames(4);
		assertEquals(51, s.state);
		int[] screen = Game.paint();
		for (int planet = 0; planet < 6; ++planet) {
			// One row a planet, 15 pixels apart from y 30, sampled at x 59.
			assertEquals(Game.BODY_FONT, screen[(30 + 15 * planet) * 132 + 59] & 0xFFFFFF);
		}
		Game.press(4);
		assertEquals(62, s.state);
	}

	@Test
	public void theStoryRunsItsPagesAndTheBossScene() throws Exception {
		Game.menu();
		Game.press(1, 1, 4);
		Game.frames(4);
		assertEquals(70, s.state);
		Game.frames(2);
		assertEquals(0, Game.get("bossStage"));
		// Frames run until the page leaves 70, however long it shows.
		while (s.state == 70) {
			Game.frames(1);
		}
		assertEquals(2, Game.get("bossStage"));
		assertEquals(71, s.state);
		assertEquals(1, BossScene.state);
		// The boss is still flying in after 19 frames and explodes on the 20th.
		Game.frames(19);
		assertEquals(1, BossScene.state);
		Game.frames(1);
		assertEquals(2, BossScene.state);
		while (BossScene.state != 0) {
			Game.frames(1);
		}
		// the flash is drawn over the scene, then page 3 follows
		Game.frames(1);
		// Setting the low four bits of each channel lets any colour whose channels are F0 or more
		// pass: 0xF4F8F2 turns into 0xFFFFFF.
		assertEquals(0xFFFFFF, Game.pixel(66, 88) & 0xF0F0F0 | 0x0F0F0F);
		Game.frames(34);
		assertEquals(71, s.state);
		Game.frames(2);
		assertEquals(70, s.state);
		assertEquals(3, Game.get("bossStage"));
		while (s.state == 70) {
			Game.frames(1);
		}
		assertEquals(72, s.state);
		// The last page does not move on by itself; only select leaves it.
		Game.frames(50);
		assertEquals(72, s.state);
		Game.press(4);
		assertEquals(62, s.state);
	}
}
