/*
 * Unit tests for pure helpers: text wrapping into an int array, integer distance with angle round
 * trips, and frame looping in Animation. They share one screen started once, and no test here
 * needs any particular game state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	static GameScreen s;

	@BeforeClass
	public static void start() throws Exception {
		s = Game.start();
	}

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidth() {
		// a body char is 5 pixels and 1 apart, a line 8 high
		int[] out = new int[50];
		s.wrapText("aaa bbb ccc", 41, out);
		// out[0] counts lines and out[1] is 8 pixels per line. out[2] is the widest line: "aaa
		// bbb" is 7 chars, 7*5+6 = 41, so it fits exactly. A -1 ends the data.
		assertArrayEquals(new int[] { 2, 16, 41, -20, 0, 0, 7, 17, -8, 8, 8, 3, -1 }, java.util.Arrays.copyOf(out, 13));
		s.wrapText("aaa bbb ccc", 40, out);
		assertEquals(3, out[0]);
		assertEquals(24, out[1]);
		assertEquals(-1, out[17]);
		// a word wider than the width gets a line of its own
		s.wrapText("aaaaaaaaaa b", 20, out);
		// The ten-letter word is 10*5+9 = 59 pixels wide, wider than 20, and it still makes its
		// own line.
		assertEquals(59, out[2]);
		assertEquals(2, out[0]);
		// a text longer than the array keeps to it
		out = new int[9];
		s.wrapText("aaa bbb ccc", 20, out);
		// With a 9-slot array only one line is written, and the -1 lands at out[7].
		assertEquals(1, out[0]);
		assertEquals(-1, out[7]);
	}

	@Test
	public void angleBetweenMatchesTheTables() {
		assertEquals(5, MathUtil.distance(3, 4));
		assertEquals(10, MathUtil.distance(-6, -8));
		assertEquals(0, MathUtil.distance(0, 0));
		int[][] vectors = { { 0, -40 }, { 40, 0 }, { 0, 40 }, { -40, 0 }, { 40, -30 }, { 30, -40 }, { 40, 30 }, { 30, 40 }, { -30, 40 }, { -40, 30 }, { -40, -30 }, { -30, -40 } };
		for (int[] v : vectors) {
			int length = MathUtil.distance(v[0], v[1]);
			int angle = s.angleBetween(v[0], v[1], length);
			// The y part is rebuilt with -scaleCos, and each part may be off by 1 from rounding.
			// The lengths come to 40 on the axes and 50 for the 3-4-5 vectors.
			assertEquals(v[0], s.scaleSin(angle, length), 1);
			assertEquals(v[1], -s.scaleCos(angle, length), 1);
		}
	}

	@Test
	public void animationCountsItsLoops() {
		Animation anim = new Animation();
		anim.setFrames(new byte[] { 4, 5, 6 });
		anim.advance();
		anim.advance();
		assertEquals(6, anim.frame);
		assertEquals(0, anim.loops);
		anim.advance();
		// The third advance wraps from the last frame back to the first and counts one loop.
		assertEquals(4, anim.frame);
		assertEquals(1, anim.loops);
		anim.setFrames(new byte[] { 4, 5, 6 }, 1, 2);
		// The two extra arguments of setFrames change where play starts, so the first advance here
		// shows 5.
		anim.advance();
		assertEquals(5, anim.frame);
		anim.advance();
		assertEquals(6, anim.frame);
	}
}
