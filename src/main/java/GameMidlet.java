import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: loads the packs, opens the main menu, shows the canvas and runs its loop.
 */
public class GameMidlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		// startApp runs again after pauseApp; the screen is built once and only its loop restarts.
		if (this.screen == null) {
			try {
				this.screen = new GameScreen(this);
				this.screen.loadResources();
				this.screen.loadUi();
			} catch (IOException e) {
				e.printStackTrace();
				// A pack that fails to load ends the app.
				this.notifyDestroyed();
				return;
			}

			this.screen.running = true;
			this.screen.openMenu();
			Display.getDisplay(this).setCurrent(this.screen);
		}

		this.screen.start();
	}

	protected void pauseApp() {
		this.screen.stop();
	}

	protected void destroyApp(boolean unconditional) {
		if (this.screen != null) {
			this.screen.stop();
		}

	}
}
