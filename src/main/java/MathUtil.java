/**
 * Per planet, the index in the labels of its name, its description, its ship and its target (-1:
 * none); and the integer length of a vector.
 */
public class MathUtil {
	public static final int[] planetNames = new int[] { 0, 1, 2, 3, 4, 5 };
	public static final int[] sectorNames = new int[] { 23, 24, 25, 26, 27, 28 };
	public static final int[] shipNames = new int[] { 16, 17, 18, 19, 20, 21 };
	/**
	 * Planet 2 has no target.
	 */
	public static final int[] targetNames = new int[] { 29, 30, -1, 31, 32, 33 };

	public static int distance(int dx, int dy) {
		// Rounds down: (3, 4) gives 5, (1, 1) gives 1.
		return (int) Math.sqrt(dx * dx + dy * dy);
	}
}
