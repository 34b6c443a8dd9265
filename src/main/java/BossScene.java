import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The boss scene of the story. start reads the boss sprite from the open pack; the boss flies in
 * from the top left corner and steers for the middle of the screen at as many pixels a frame as
 * its number. stop blows it up, and state goes to 0 once the explosion has burnt out.
 */
public class BossScene {
	public static boolean playing;
	// 0 over, 1 flying in, 2 exploding
	public static int state;
	private static MapScreen canvas;
	private static SpriteSheet sprite;
	private static int speed;
	private static int x;
	private static int y;

	public static void start(MapScreen screen, int boss) throws IOException {
		canvas = screen;
		sprite = screen.createSprite(32, 32);
		// Half the 32-pixel cell, so x and y are the sprite's centre.
		sprite.offsetX = -16;
		sprite.offsetY = -16;
		speed = boss;
		x = -16;
		y = -16;
		playing = true;
		state = 1;
	}

	public static void stop() {
		state = 2;
		// The explosion starts where the boss stands; from state 2 the sprite is no longer drawn.
		EffectPlayer.start(x, y);
	}

	public static void update() {
		if (state == 1) {
			// Aims for (66, 88), the middle of the 132x176 screen.
			int dx = 66 - x;
			int dy = 88 - y;
			int length = MathUtil.distance(dx, dy);
			// Once within one step it lands exactly on the middle and stays there.
			if (length > speed) {
				int angle = canvas.angleBetween(dx, dy, length);
				x += canvas.scaleSin(angle, speed);
				y -= canvas.scaleCos(angle, speed);
			} else {
				x = 66;
				y = 88;
			}
		} else if (state == 2 && !EffectPlayer.burning()) {
			state = 0;
		}

	}

	public static void draw(Graphics g) {
		if (state == 1) {
			sprite.draw(g, x, y, 0);
		}

	}
}
