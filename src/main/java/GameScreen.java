import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The flow of the game over MapScreen's screens: the main menu and its screens, with Play opening
 * the planet select. labels.txt and story.txt hold one text a line.
 */
public class GameScreen extends MapScreen {
	// soft-key command types: 1 select, 2 back
	private static final int[] selectBack = new int[] { 1, 2 };
	private static final int[] selectOnly = new int[] { 1 };
	private static final int[] backOnly = new int[] { -1, 2 };
	private static final int[] noKeys = new int[0];
	// Help and Exit act at once, the other entries pulse first
	private static final boolean[] mainFlags = new boolean[] { false, false, false, true, true };
	private static final boolean[] confirmFlags = new boolean[] { true, true };
	public int state;
	public String[] bestNames = new String[] { "", "", "", "", "", "" };
	public int[] bestScores = new int[6];

	public GameScreen(MIDlet midlet) throws IOException {
		super(midlet);
		this.labels = this.readLines("/labels.txt");
		this.pageTexts = this.readLines("/story.txt");
	}

	private String[] readLines(String path) throws IOException {
		InputStream in = this.getClass().getResourceAsStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;

		while ((b = in.read()) >= 0) {
			bytes.write(b);
		}

		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		int end;

		while ((end = text.indexOf('\n', start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final void openMenu() {
		String[] entries = new String[5];
		System.arraycopy(this.labels, 6, entries, 0, 5);
		this.setBackdrop(-1);
		this.setItems(entries, 0);
		this.enabledFlags = mainFlags;
		this.beginScroll();
	}

	public void onStateChanged(int state) {
		this.state = state;
		int[] keys = noKeys;
		switch (state) {
			case 60:
				if (this.menuType == 8) {
					this.toast = this.labels[40];
					keys = selectBack;
				} else {
					keys = selectOnly;
				}
			case 62:
			case 63:
				this.topLabel = this.labels[38];
				break;
			case 61:
				this.topLabel = this.labels[43];
				keys = backOnly;
				break;
			case 50:
				this.topLabel = this.labels[MathUtil.planetNames[this.selectedIndex]];
				this.bottomLabel = this.labels[39];
				keys = backOnly;
				break;
			case 72:
				keys = selectBack;
				break;
			case 51:
			case 70:
			case 71:
				keys = backOnly;
				break;
		}

		this.setRows(keys);
	}

	public void handleAction(int action, int arg) {
		switch (this.state) {
			case 60:
			case 63:
				if (action == 4 || action == 5 && this.menuType == 8) {
					this.items = null;
					if (this.menuType == 8) {
						if (action == 4 && arg == 0) {
							this.stop();
							this.midlet.notifyDestroyed();
						} else {
							this.openMenu();
						}
					} else if (arg == 0) {
						this.startLevel(false, 0);
					} else if (arg == 1) {
						this.setState(51);
					} else if (arg == 2) {
						this.openBoss();
					} else if (arg == 3) {
						this.setText(this.labels[44]);
						this.openInfo();
					} else {
						this.setItems(new String[] { this.labels[41], this.labels[42] }, 8);
						this.enabledFlags = confirmFlags;
						this.beginScroll();
					}
				}
				break;
			case 61:
				if (action < 2) {
					this.scrollText(action == 0 ? -1 : 1);
				} else if (action == 5) {
					this.openMenu();
				}
				break;
			case 51:
			case 70:
			case 71:
			case 72:
				if (action == 5 || action == 4 && this.state != 70 && this.state != 71) {
					this.openMenu();
				}
				break;
			case 50:
				if (action == 2 || action == 3) {
					this.shiftSelection(action == 2 ? -1 : 1);
				} else if (action == 5) {
					this.openMenu();
				}
				break;
		}

	}

	public void update(int elapsed) {
		this.tick(this.state, elapsed);
	}

	public void paint(Graphics g) {
		switch (this.state) {
			case 51:
				this.drawRoster(g, this.bestNames, this.bestScores);
				break;
		}

		this.paintScreen(g, this.state);
		this.drawTransition(g);
	}
}
