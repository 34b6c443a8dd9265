/*
 * End-to-end tests that drive one shared game screen through key presses and frame steps, then
 * check its fields and the colours of painted pixels. Each test leads from the menu to the planet
 * select with select, and round goes on through the map and title into play. The static screen
 * keeps its state between tests, so each test sets up its own starting point before it asserts
 * anything. The helper count turns painted pixels into numbers the tests can compare.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	/**
	 * Colours are compared as 24-bit RGB with the alpha byte masked off by count; MAP works out to
	 * 0xD0C080.
	 */
	static final int MAP = 0x9080C0 ^ 0x404040, SELECTED_FONT = 0xFFE060, ITEM = 0xFFE000;
	static GameScreen s;

	@BeforeClass
	public static void start() throws Exception {
		s = Game.start();
		// running stays false for every test except the hotspot test, which sets it true for its
		// own loop and clears it again afterwards.
		s.running = false;
	}

	// from the menu to the planet select, turned to the planet
	static void select(int planet) {
		Game.menu();
		Game.press(4);
		Game.frames(5);
		// Both conditions are needed, because the index can already match while the scroll is
		// still moving. For example, going from 0 to 5 takes five presses of key 3, each followed
		// by 40 frames.
		while (s.selectedIndex != planet || s.scrollDelta != 0) {
			Game.press(s.selectedIndex < planet ? 3 : 2);
			// Waiting 40 frames is enough for a scroll to settle; the planet-select test asserts
			// that scrollDelta is back to 0 after that many frames.
			Game.frames(s.scrollDelta != 0 ? 40 : 0);
		}
	}

	// from the planet select through info, map and title to the round
	static void round(int planet) {
		select(planet);
		Game.press(4, 4);
		// This waits out the map reveal and the title run-in, which take a varying number of
		// frames, then the press moves play into state 0.
		while (s.state != 20) {
			Game.frames(1);
		}
		Game.press(4);
	}

	/**
	 * The screen is read as 132 pixels per row, indexed row*132+col. A full 120 by 120 area gives
	 * 14400 matches.
	 */
	static int count(int color, int x, int y, int w, int h) {
		int[] screen = Game.paint();
		int n = 0;
		for (int row = y; row < y + h; ++row) {
			for (int col = x; col < x + w; ++col) {
				n += (screen[row * 132 + col] & 0xFFFFFF) == color ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void planetSelectTurnsToThePlanet() {
		select(0);
		assertEquals(50, s.state);
		assertEquals(s.labels[0], s.topLabel);
		Game.press(2);
		assertEquals(0, s.scrollDelta);
		// Key 2 did not scroll at index 0, but key 3 does. While the scroll runs, softKeyAt(0)
		// returns -1.
		Game.press(3);
		assertTrue(s.scrollDelta != 0);
		assertEquals(-1, s.softKeyAt(0));
		Game.frames(40);
		assertEquals(0, s.scrollDelta);
		assertEquals(1, s.selectedIndex);
		assertEquals(s.labels[1], s.topLabel);
		assertEquals(s.labels[39], s.bottomLabel);
		select(5);
		// At index 5 key 3 starts no scroll, so five is the highest index this list reaches.
		Game.press(3);
		assertEquals(0, s.scrollDelta);
		Game.press(5);
		assertEquals(62, s.state);
	}

	@Test
	public void planetInfoShowsTheTargetOrTheEmptyValue() {
		select(2);
		Game.press(4);
		assertEquals(30, s.state);
		assertEquals(2, s.planet);
		// no target: the target label stays and the empty-value label stands at the right
		for (int i = 0; i < 8; ++i) {
			assertEquals(SELECTED_FONT, Game.pixel(7, 102));
			Game.frames(1);
		}
		assertEquals(Game.BODY_FONT, Game.pixel(124, 112));
		Game.press(5);
		assertEquals(50, s.state);
		assertEquals(2, s.selectedIndex);
		Game.press(2);
		Game.frames(40);
		Game.press(4);
		int shown = 0;
		for (int i = 0; i < 8; ++i) {
			// For this planet the label blinks, and it is lit in exactly 5 of 8 frames.
			shown += Game.pixel(7, 102) == SELECTED_FONT ? 1 : 0;
			Game.frames(1);
		}
		assertEquals(5, shown);
		assertEquals(Game.BODY_FONT, Game.pixel(7, 112));
		assertNotEquals(Game.BODY_FONT, Game.pixel(124, 112));
	}

	@Test
	public void theMapUncoversThenTheTitleRunsIn() {
		select(5);
		Game.press(4, 4);
		assertEquals(90, s.state);
		int early = count(MAP, 6, 28, 120, 120);
		Game.frames(12);
		int late = count(MAP, 6, 28, 120, 120);
		// After 12 frames the map is partly uncovered, and by frame 23 it is complete, but state
		// 90 still holds for another 14 frames.
		assertTrue(early < late && late < 120 * 120);
		Game.frames(11);
		assertEquals(120 * 120, count(MAP, 6, 28, 120, 120));
		Game.frames(12);
		assertEquals(90, s.state);
		Game.frames(2);
		assertEquals(21, s.state);
		assertEquals(s.labels[5], s.subtitle);
		while (s.state == 21) {
			Game.frames(1);
		}
		Game.frames(20);
		assertEquals(20, s.state);
		Game.frames(2);
		assertEquals(0, s.state);
		// a second visit shows the map at once
		s.lives = 1;
		s.timer = 0;
		Game.frames(1);
		Game.press(4);
		Game.frames(40);
		Game.press(4, 4);
		assertEquals(120 * 120, count(MAP, 6, 28, 120, 120));
	}

	@Test
	public void theRoundHitsItemsClockAndEnd() {
		round(1);
		assertEquals(0, s.state);
		assertEquals(3, s.lives);
		assertEquals(15, s.total);
		// Counting every press of key 4, the fifteenth matches total 15 and brings state 31. The
		// fifth press scores 50 and puts an item in the first slot.
		Game.press(4, 4, 4, 4);
		assertEquals(0, count(ITEM, 3, 132, 24, 16));
		Game.press(4);
		assertEquals(50, s.score);
		assertEquals(s.labels[49], s.toast);
		Game.frames(3);
		assertTrue(count(ITEM, 3, 132, 24, 16) > 0);
		// used: the slot empties and scores a bonus
		Game.press(3);
		// The bonus lands only on the third frame after key 3, so the score is still 50 after two
		// frames.
		Game.frames(2);
		assertEquals(50, s.score);
		Game.frames(1);
		assertEquals(100, s.score);
		assertEquals(0, count(ITEM, 3, 132, 24, 16));
		// cancelled while it flashes: the item stays
		Game.press(4, 4, 4, 4, 4, 3, 2);
		Game.frames(6);
		assertEquals(150, s.score);
		assertTrue(count(ITEM, 3, 132, 24, 16) > 0);
		// the clock costs a life, and its message blinks until the next hit
		s.timer = 100;
		Game.frames(2);
		assertEquals(2, s.lives);
		assertEquals(45000, s.timer);
		assertEquals(s.labels[45], s.toast);
		Game.frames(40);
		assertEquals(s.labels[45], s.toast);
		Game.press(4);
		assertNull(s.toast);
		Game.press(4, 4, 4);
		assertEquals(0, s.state);
		Game.press(4);
		assertEquals(31, s.state);
	}

	@Test
	public void aNewBestTakesANameAndShowsIt() {
		round(0);
		Game.press(4, 4, 4, 4, 4, 4, 4, 4, 4, 4);
		assertEquals(31, s.state);
		// the hint of a new best
		assertEquals(Game.BODY_FONT, Game.pixel(66, 146) | Game.pixel(62, 146));
		Game.press(4);
		assertEquals(52, s.state);
		// A second press stays in state 52 and shows labels[47] instead of saving.
		Game.press(4);
		assertEquals(52, s.state);
		assertEquals(s.labels[47], s.toast);
		Game.press(0, 1, 3, 0, 3, 2, 2, 3, 0);
		assertEquals("ZA", s.name.toString());
		assertEquals(1, s.cursor);
		for (int i = 0; i < 20; ++i) {
			// Twenty more letters would be typed, but the name stops at 8 characters.
			Game.press(3, 0);
		}
		assertEquals(8, s.name.length());
		Game.press(2, 2, 2, 2, 2, 2, 2);
		assertEquals("ZA", s.name.toString());
		Game.press(4);
		assertEquals(51, s.state);
		assertEquals("ZA", s.bestNames[0]);
		assertEquals(100, s.bestScores[0]);
		assertEquals(Game.BODY_FONT, Game.pixel(21, 29));
		Game.press(5);
		select(0);
		Game.press(4);
		assertEquals(Game.BODY_FONT, Game.pixel(7, 138));
	}

	@Test
	public void toastsKeepToPriorityAndDuration() {
		round(3);
		// A message is kept against a new one whose second argument is higher. A duration of 3
		// clears it on the third frame, and a duration of 0 keeps it up.
		s.showMessage("a", 1, 3, false);
		s.showMessage("b", 2, 0, false);
		assertEquals("a", s.toast);
		s.showMessage("c", 1, 3, false);
		assertEquals("c", s.toast);
		Game.frames(2);
		assertEquals("c", s.toast);
		Game.frames(1);
		assertNull(s.toast);
		s.showMessage("b", 2, 0, false);
		Game.frames(100);
		assertEquals("b", s.toast);
	}

	@Test
	public void aSeventhItemIsDropped() {
		round(4);
		for (int i = 0; i < 7; ++i) {
			s.addSlot(6);
		}
		Game.frames(3);
		for (int i = 0; i < 6; ++i) {
			// The six slots sit 20 pixels apart, starting at x 3.
			assertTrue(count(ITEM, 3 + 20 * i, 132, 24, 16) > 0);
		}
		for (int i = 0; i < 6; ++i) {
			s.removeSlot(6);
		}
		// Six removals clear the whole 120-pixel strip, which shows that the seventh item was
		// never kept.
		assertEquals(0, count(ITEM, 3, 132, 120, 16));
	}

	@Test
	public void noHotspotStartsInsideThePlanetsPicture() throws Exception {
		select(0);
		Game.press(4);
		s.running = true;
		// The timers array is read directly, so any change the game makes to it shows up on each
		// frame.
		int[] timers = (int[]) Game.get("hotspotTimers");
		boolean outside = false;
		for (int i = 0; i < 2000; ++i) {
			Game.frames(1);
			for (int spot = 0; spot < 18; ++spot) {
				if (timers[spot] == 0) {
					int x = new int[] { 0x1d, 0x96, 0x3f, 0x80, 0x0d, 0x0d, 0x1d, 0x40, 0x41, 0x9f, 0xa7, 0x65, 0x67, 0x87, 0x30, 0x44, 0x89, 0x00 }[spot];
					int y = new int[] { 0x0e, 0x26, 0x2b, 0x9d, 0xbc, 0x83, 0x56, 0x74, 0x35, 0x0e, 0x8b, 0xd6, 0x6a, 0xb6, 0xc6, 0x4f, 0x3f, 0x4b }[spot];
					// A spot whose timer reaches 0 must not lie in the picture area, x 26 to 175
					// with y below 110. Setting outside proves that at least one spot was actually
					// checked.
					assertFalse(x >= 26 && x < 176 && y < 110);
					outside = true;
				}
			}
		}
		s.running = false;
		assertTrue(outside);
	}
}
