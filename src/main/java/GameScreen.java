/*
 * Runs the game's own states over MapScreen: onStateChanged records each state and sets its soft
 * keys, handleAction routes keys by state, update runs the timers after tick, and paint draws the
 * state's view before paintScreen and the transition. The main menu leads to best scores (51),
 * story (70 to 72), help (61) or the exit confirm; the play states are 50 planet pick, 30 planet
 * info, 20 title, 0 round, 31 result and 52 name entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The flow of the game over MapScreen's screens: the main menu and its screens, and the play path
 * from the planet select through the round to the best scores. labels.txt and story.txt hold one
 * text a line.
 */
public class GameScreen extends MapScreen {
	// soft-key command types: 1 select, 2 back
	private static final int[] selectBack = new int[] { 1, 2 };
	private static final int[] selectOnly = new int[] { 1 };
	/**
	 * -1 leaves the left soft key blank, since softKeyAt shows none for a negative type.
	 */
	private static final int[] backOnly = new int[] { -1, 2 };
	private static final int[] noKeys = new int[0];
	// Help and Exit act at once, the other entries pulse first
	private static final boolean[] mainFlags = new boolean[] { false, false, false, true, true };
	private static final boolean[] confirmFlags = new boolean[] { true, true };
	public int state;
	public String[] bestNames = new String[] { "", "", "", "", "", "" };
	public int[] bestScores = new int[6];
	private boolean[] mapped = new boolean[6];
	public int planet;
	public int score;
	public int timer;
	public int lives;
	public int progress;
	public int total;
	/**
	 * Items earned and not yet used in the round, at most 6.
	 */
	private int held;
	private int useTimer;
	private int titleTimer;
	public StringBuffer name = new StringBuffer();
	public int cursor;

	public GameScreen(MIDlet midlet) throws IOException {
		super(midlet);
		this.labels = this.readLines("/labels.txt");
		this.pageTexts = this.readLines("/story.txt");
	}

	/**
	 * Decodes the whole resource as UTF-8 and splits it at each newline; only text followed by a
	 * newline becomes a line.
	 */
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

	/**
	 * Shows labels 6 to 10 as the five main-menu entries with mainFlags, then starts the menu's
	 * slide-in.
	 */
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
			// Case 60 falls through, so it also takes the top label of 62 and 63; in the exit
			// confirm (type 8) it adds a toast and a back key.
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
				keys = selectBack;
				break;
			case 20:
				this.titleTimer = 1500;
				keys = selectOnly;
				break;
			case 30:
			case 51:
			case 72:
				keys = selectBack;
				break;
			case 0:
			case 31:
			case 52:
				keys = selectOnly;
				break;
			case 70:
			case 71:
				keys = backOnly;
				break;
		}

		this.setSoftKeys(keys);
	}

	/**
	 * In a menu arg is the chosen entry; in the main menu 0 plays, 1 shows best scores, 2 the
	 * story, 3 help, any other the exit confirm.
	 */
	public void handleAction(int action, int arg) {
		switch (this.state) {
			case 60:
			case 63:
				if (action == 4 || action == 5 && this.menuType == 8) {
					// Dropping the items ends the menu, so later keys come here again with arg 0
					// instead of moving menuIndex.
					this.items = null;
					if (this.menuType == 8) {
						// Only select on the first confirm entry quits; back or the second entry
						// reopens the main menu.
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
				// Back leaves each of these; select also does, except in 70 and 71, the story
				// pages and the boss scene.
				if (action == 5 || action == 4 && this.state != 70 && this.state != 71) {
					this.openMenu();
				}
				break;
			case 50:
				if (action == 2 || action == 3) {
					this.shiftSelection(action == 2 ? -1 : 1);
				} else if (action == 4 && this.scrollDelta == 0) {
					this.planet = this.selectedIndex;
					this.setBackdrop(this.planet);
					this.setState(30);
				} else if (action == 5) {
					this.openMenu();
				}
				break;
			case 30:
				if (action == 4) {
					try {
						this.mapImage = Image.createImage((new StringBuffer()).append("/m").append(this.planet).append(".png").toString());
					} catch (IOException e) {
						e.printStackTrace();
					}

					// a planet's map fades in on the first visit and shows at once after that
					this.startMap(this.mapped[this.planet] ? 2 : 0, 800);
					this.mapped[this.planet] = true;
				} else if (action == 5) {
					this.startLevel(false, 0);
				}
				break;
			case 20:
				if (action == 4) {
					this.beginRound();
				}
				break;
			case 0:
				this.playKey(action);
				break;
			case 31:
				if (action == 4) {
					if (this.score > this.bestScores[this.planet]) {
						this.name.setLength(0);
						this.cursor = 0;
						this.setState(52);
					} else {
						this.startLevel(false, 1);
					}
				}
				break;
			case 52:
				this.nameKey(action);
				break;
		}

	}

	private void beginRound() {
		this.clearSlots();
		this.score = 0;
		this.progress = 0;
		this.lives = 3;
		this.timer = 45000;
		// The hits needed grow by 5 a planet: 10 on planet 0, 35 on planet 5; each life lasts
		// 45000 ms of clock.
		this.total = 10 + 5 * this.planet;
		this.held = 0;
		this.useTimer = 0;
		this.setState(0);
	}

	/**
	 * Select is a hit, and every fifth hit adds the planet's item (planet + 2, the item icons
	 * starting at 2). Right uses the newest item; left while it flashes keeps it.
	 */
	private void playKey(int action) {
		int item = this.planet + 2;
		if (action == 4) {
			++this.progress;
			this.score += 10;
			// the blinking message of the clock
			if (this.toast == this.labels[45]) {
				this.clearToast();
			}

			// On hits 5, 10, 15 and so on an item slot is added; held stops at 6 though the slot
			// is still added.
			if (this.progress % 5 == 0) {
				this.addSlot(item);
				if (this.held < 6) {
					++this.held;
				}

				this.showMessage(this.labels[48 + this.planet], 1, 20, false);
			}
		} else if (action == 3 && this.held > 0 && this.useTimer == 0) {
			this.flashSlot(item);
			// the four frames of the flash
			this.useTimer = 4;
		} else if (action == 2 && this.useTimer > 0) {
			this.pulseSlot(item);
			this.useTimer = 0;
		}

	}

	/**
	 * Only the last letter can change: the cursor stays on it, or stands after it for a new one.
	 * Left on the last letter takes it away.
	 */
	private void nameKey(int action) {
		int length = this.name.length();
		if (action < 2) {
			if (this.cursor < length) {
				// Up adds 1 to the letter and down subtracts 1, wrapping: 'Z' plus 1 gives '[',
				// which becomes 'A'.
				char c = (char) (this.name.charAt(this.cursor) + (action == 0 ? 1 : -1));
				this.name.setCharAt(this.cursor, c > 'Z' ? 'A' : c < 'A' ? 'Z' : c);
			} else if (length < 8) {
				this.name.append('A');
			}
		} else if (action == 3 && this.cursor < length) {
			++this.cursor;
		} else if (action == 2 && this.cursor == length && length > 0) {
			--this.cursor;
		} else if (action == 2 && this.cursor < length) {
			// Cutting at the cursor removes the letter under it; the cursor then steps back onto
			// the new last letter.
			this.name.setLength(this.cursor);
			if (this.cursor > 0) {
				--this.cursor;
			}
		} else if (action == 4) {
			// An empty name is refused with labels[47]; otherwise it and the score replace the
			// planet's best.
			if (length == 0) {
				this.showToast(this.labels[47]);
			} else {
				this.bestNames[this.planet] = this.name.toString();
				this.bestScores[this.planet] = this.score;
				this.setState(51);
			}
		}

	}

	public void update(int elapsed) {
		this.tick(this.state, elapsed);
		switch (this.state) {
			case 91:
				this.subtitle = this.labels[MathUtil.planetNames[this.planet]];
				this.setBackdrop(this.planet);
				this.openSlider();
				break;
			case 20:
				// The title goes on to the round by itself after 1500 ms if select does not come
				// first.
				if ((this.titleTimer -= elapsed) <= 0) {
					this.beginRound();
				}
				break;
			case 0:
				// Counts down once a frame, so a used item goes after four frames and pays 50,
				// unless left cleared useTimer first.
				if (this.useTimer > 0 && --this.useTimer == 0) {
					this.removeSlot(this.planet + 2);
					--this.held;
					this.score += 50;
				}

				if ((this.timer -= elapsed) <= 0) {
					--this.lives;
					this.timer = 45000;
					this.showMessage(this.labels[45], 0, 0, true);
				}

				// The round ends in state 31 once the hits reach total or the lives run out.
				if (this.progress >= this.total || this.lives <= 0) {
					this.setState(31);
				}
				break;
		}

	}

	public void paint(Graphics g) {
		switch (this.state) {
			case 30:
				this.drawPlanetInfo(g, this.planet, this.bestNames[this.planet], this.bestScores[this.planet]);
				break;
			case 20:
			case 21:
				this.drawBackdrop(g);
				this.drawSubtitle(g, this.state);
				break;
			case 0:
				this.drawBackdrop(g);
				// Rounds the clock up to whole seconds: 44001 ms shows 45, 1 ms shows 1.
				this.drawHud(g, this.score, (this.timer + 999) / 1000, this.lives, this.progress, this.total);
				break;
			case 31:
				this.drawTravelInfo(g, this.planet, this.score, this.planet < 5 ? this.planet + 1 : -1, this.score > this.bestScores[this.planet]);
				break;
			case 51:
				this.drawRoster(g, this.bestNames, this.bestScores);
				break;
			case 52:
				this.drawInputBox(g, this.name.toString(), this.labels[46], this.labels[36], this.cursor);
				break;
		}

		this.paintScreen(g, this.state);
		this.drawTransition(g);
	}
}
