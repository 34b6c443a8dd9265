/*
 * Draws and animates a family of screens on a 132x176 display: a ring of six selectable entries,
 * sliding menu labels, a help box, paged text with a boss scene, a cell-by-cell map reveal, and
 * info, roster and text-entry panels. loadResources and then loadUi fill the images, sprite sheets
 * and trig tables that the rest reads, so both must run before ticking or painting. Each frame,
 * tick advances shared timers and the logic of the current state, and paintScreen and the draw
 * helpers read those same fields to render. setState clears labels and toast, lets the subclass
 * refill them in onStateChanged, and picks the band edge tables.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply handleAction, which receives keys passed on by handleKey and the deferred
 * action 4 fired from tick, and onStateChanged, which runs inside setState after the labels and
 * toast have been cleared.
 */
public abstract class MapScreen extends BaseCanvas {
	public static String selectedFontPath = "/font-selected_5x6.cf";
	public static String headerFontPath = "/font-header_8x8.cf";
	public boolean running = false;
	/**
	 * -1 means no planet image is loaded. setBackdrop compares against this to skip reloading, and
	 * tick uses it to index the zone arrays while the planet image is shown.
	 */
	private int loadedPlanet = -1;
	public String topLabel;
	public String bottomLabel;
	public String subtitle;
	/**
	 * Edge frame tables chosen in setState, one byte per 12-pixel column (11 x 12 = 132).
	 * buildSegments turns them into stepped top and bottom edges for drawTiledBand.
	 */
	private byte[] topEdge;
	private byte[] bottomEdge;
	/**
	 * Filled from ui.bin. scaleSin and scaleCos index them with 0..255 and shift the product right
	 * by 14, so an entry of 16384 scales a radius by exactly one.
	 */
	private short[] cosTable;
	private short[] sinTable;
	public int cursorX;
	public int cursorY;
	/**
	 * true means a black 6x6 square still covers that cell. The count gridCols * gridRows from
	 * startMap must stay within 638 entries, because tick and paintScreen index up to that
	 * product.
	 */
	private boolean[] cellVisible = new boolean[638];
	private int fadeTimer;
	private int delayTimer;
	private int gridCols;
	private int gridRows;
	private int imageX;
	private int imageY;
	private int gridX;
	private int gridY;
	public TextFont selectedFont;
	public TextFont headerFont;
	public String[] stringsA;
	public String[] labels;
	public String[] pageTexts;
	/**
	 * Line layout buffer shared by every wrapText call except the toast. drawWrapped reads
	 * five-int records from index 2 (end marker, an unused slot, y offset, start, length), and a
	 * negative marker ends the list. Each paragraph must be wrapped right before it is drawn,
	 * since the next wrap overwrites it.
	 */
	public int[] textWidths = new int[450];
	public int barMax;
	public int pulseIndex;
	public int slideOffset;
	public int fadeIndex;
	public boolean[] enabledFlags;
	public boolean ready;
	public String toast;
	/**
	 * showMessage replaces the current toast only when the new priority is less than or equal to
	 * this one, so lower numbers win.
	 */
	private int toastPriority;
	private int toastTimer;
	/**
	 * Kept apart from textWidths so that the many paragraphs wrapped during painting never disturb
	 * the toast layout.
	 */
	private int[] toastWidths = new int[50];
	private boolean initialized;
	/**
	 * One angle per ring slot, 0..255 for a full turn. 64 is the front position where the selected
	 * slot comes to rest.
	 */
	private int[] planetAngles = new int[6];
	public int selectedIndex;
	public int scrollDelta;
	public int pendingShift;
	/**
	 * -1 marks an empty slot; otherwise the item id, which drawHud shows as smallIcon frame item -
	 * 2.
	 */
	private int[] slotOccupied = new int[6];
	private Animation[] slotAnims = new Animation[6];
	private int blinkPhase;
	private int flashIndex;
	private int cursorBlink;
	private int highlightPhase;
	private boolean blinkOn;
	private boolean bottomVisible;
	private int bossTimer;
	private int bossStage;
	private int textScroll;
	private boolean bossDefeated;
	/**
	 * -1 marks an idle hotspot; otherwise the index of its current frame in its hotspotFrames row.
	 */
	private int[] hotspotTimers = new int[18];
	private int hotspotDelay;
	/**
	 * -1 when no moving object is on screen; otherwise 0..4, which picks the sprite, frames and
	 * size of the object.
	 */
	private int activeEvent = -1;
	private int[] eventStart = new int[2];
	private int[] eventEnd = new int[2];
	/**
	 * Has two jobs. While no object is active it counts down to the next spawn, and while one is
	 * active it counts the ticks elapsed, which drawBackdrop uses to interpolate the position.
	 */
	private int eventDelay;
	private int eventDuration;
	private int sliderX;
	public Image mapImage;
	private Image currentBackdrop;
	private Image defaultBackdrop;
	private Image planetBackdrop;
	private Image headerImage;
	private Image panelImage;
	private Image arrowImage;
	private Image arrowSelectedImage;
	private Image bgImage;
	private Image tileImage;
	private Image gaugeImage;
	private Image footerImage;
	private Image stripImage;
	private SpriteSheet labelCaps;
	private SpriteSheet[] slotSprites = new SpriteSheet[3];
	public SpriteSheet smallIcon;
	public SpriteSheet largeIcon;
	private SpriteSheet headerSprite;
	private SpriteSheet planetSprite;
	private SpriteSheet selectSprite;
	private SpriteSheet sliderSprite;
	private SpriteSheet navArrows;
	private SpriteSheet softKeySprites;
	private SpriteSheet[] hotspotSheets = new SpriteSheet[3];
	private SpriteSheet[] objectSprites = new SpriteSheet[5];
	private Animation shipAnim = new Animation();
	private Animation cursorAnim = new Animation();
	private Animation scrollAnim = new Animation();
	private Animation sliderAnim = new Animation();
	private Animation eventAnim = new Animation();
	/**
	 * Indexed by the effect argument of startMap, so effect must be 0..2.
	 */
	private static final boolean[] fadeEnabled = new boolean[] { true, true, false };
	public static final int[] indexMap = new int[] { 0, 0, 1, 2, 3, 5 };
	private static final int[] identityIndex = new int[] { 0, 1, 2, 3, 4, 5 };
	/**
	 * Each entry is the height of one colour stripe in selectedColors, so the lengths must match.
	 * The heights sum to 19, as do labelHeights, which is the height of the labelCaps cells.
	 */
	private static final int[] selectedHeights = new int[] { 1, 1, 1, 10, 2, 1, 1, 2 };
	private static final int[] labelHeights = new int[] { 1, 1, 1, 1, 1, 1, 7, 2, 2, 2 };
	/**
	 * Row 0 is used for top edges and row 1 for bottom edges. Edge frame values 0..5 index a
	 * column offset in pixels: positive moves the top down, negative moves the bottom up.
	 */
	private static final byte[][] stepTables = new byte[][] { { 12, 12, 6, 6, 6, 12 }, { -6, -6, -12, -12, -12, -6 } };
	private static final int[] objectWidths = new int[] { 42, 38, 6, 21, 42 };
	private static final int[] objectHeights = new int[] { 21, 18, 6, 21, 21 };
	/**
	 * The three orbit tables describe one ellipse per slot. paintScreen places a slot at the
	 * horizontal offset plus sin times half the width, and 70 minus cos times half the height.
	 */
	private static final int[] orbitOffsets = new int[] { 41, 42, 44, 48, 53, 59 };
	private static final int[] orbitWidths = new int[] { 33, 47, 58, 74, 94, 107 };
	private static final int[] orbitHeights = new int[] { 35, 47, 60, 77, 90, 105 };
	/**
	 * Five entries, one for each gap between neighbouring slots. shiftSelection reads the entry
	 * for the gap being crossed, so each gap has a fixed scroll sign in each direction.
	 */
	private static final int[] dirSteps = new int[] { -1, 1, -1, 1, 1 };
	/**
	 * A 0 entry is skipped by fillBars but still advances y, leaving a transparent stripe at each
	 * end of an unselected label.
	 */
	private static final int[] labelColors = new int[] { 0, -12120440, -11200612, -9622089, -6658857, -8635195, -9622089, -11200612, -12120440, 0 };
	/**
	 * 54 values form 18 triples (x, y, kind), one for each hotspotTimers entry. kind 0..2 selects
	 * both the sheet and the frame row.
	 */
	private static final int[] hotspotData = new int[] { 0x1d, 0x0e, 0, 0x96, 0x26, 0, 0x3f, 0x2b, 0, 0x80, 0x9d, 0, 0x0d, 0xbc, 0, 0x0d, 0x83, 0, 0x1d, 0x56, 0, 0x40, 0x74, 0, 0x41, 0x35, 0, 0x9f, 0x0e, 1, 0xa7, 0x8b, 1, 0x65, 0xd6, 1, 0x67, 0x6a, 1, 0x87, 0xb6, 2, 0x30, 0xc6, 2, 0x44, 0x4f, 2, 0x89, 0x3f, 2, 0x00, 0x4b, 2 };
	/**
	 * Indexed by loadedPlanet, so the planet numbers given to setBackdrop must be 0..5 for the
	 * hotspot check in tick to stay in range.
	 */
	private static final int[] zoneX = new int[] { 0x1a, 0, 0, 0, 0, 0 };
	private static final int[] zoneY = new int[] { 0, 0x5a, 0, 0x78, 0, 0x82 };
	private static final int[] zoneWidths = new int[] { 0x96, 0xb0, 0x5a, 0xb0, 0xb0, 0xb0 };
	private static final int[] zoneHeights = new int[] { 0x6e, 0x82, 0x78, 0x64, 0x5a, 0x5a };
	/**
	 * Eleven frames drawn 12 pixels apart make the 132-pixel strip behind a label.
	 */
	private static final byte[] topIconFrames = new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2 };
	private static final byte[] bottomIconFrames = new byte[] { 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0 };
	private static final byte[] menuTopEdge = new byte[] { 0, 0, 0, 1, 2, 3, 3, 3, 3, 4, 5 };
	private static final byte[] menuBottomEdge = new byte[] { 0, 0, 0, 0, 1, 2, 3, 3, 3, 3, 3 };
	private static final byte[] helpTopEdge = new byte[] { 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 0 };
	private static final byte[] helpBottomEdge = new byte[] { 0, 0, 0, 1, 2, 3, 3, 3, 3, 4, 5 };
	private static final byte[] rosterTopEdge = new byte[] { 3, 3, 3, 3, 4, 5, 0, 0, 0, 0, 0 };
	private static final byte[] rosterBottomEdge = new byte[] { 3, 3, 3, 4, 5, 0, 0, 0, 0, 0, 1 };
	private static final byte[] infoTopEdge = new byte[] { 1, 2, 3, 3, 3, 4, 5, 0, 0, 0, 0 };
	private static final byte[] infoBottomEdge = new byte[] { 3, 3, 3, 3, 3, 4, 5, 0, 0, 0, 1 };
	private static final int[] hotspotSizes = new int[] { 3, 7, 11 };
	private static final int[] startAngles = new int[] { 0x40, 0x87, 0x23, 0x6e, 0x50, 0xdc };
	private static final int[] orbitSpeeds = new int[] { 12, 11, 8, 9, 10, 7 };
	private static final int[] selectedColors = new int[] { -15449549, -15430813, -5051176, -1836819, -5051176, -1836819, -15449549, -16184051 };
	/**
	 * Four steps. tick advances pulseIndex through them in state 63 and then fires handleAction(4,
	 * menuIndex), and the outline grows 2 pixels per step.
	 */
	private static final int[] highlightColors = new int[] { 15466484, -8283764, -11377061, -15525354 };
	/**
	 * Indexed by fadeIndex, which tick only ever decrements toward 0, so panel backgrounds settle
	 * on the first colour.
	 */
	private static final int[] fadeColors = new int[] { -14799319, -14140106, -12755887, -14140106, -14799319 };
	private static final byte[] headerFrames = new byte[] { 0, 1, 2, 3, 2, 1 };
	private static final byte[] cursorFrames = new byte[] { 0, 0, 1, 2, 3, 3 };
	private static final byte[] activeFrames = new byte[] { 6, 7, 8 };
	private static final byte[] idleFrames = new byte[] { 0, 1, 2, 3, 4, 5 };
	private static final byte[] emptyFrame = new byte[] { 0, 1, 2 };
	private static final byte[] singleFrame = new byte[] { 2 };
	private static final byte[] hitFrames = new byte[] { 2, 2, 2, 3 };
	private static final byte[] wobbleFrames = new byte[] { 0, 0, 0, 1, 2, 2, 1 };
	private static final byte[][] hotspotFrames = new byte[][] { { 0, 1, 1, 1, 1, 0 }, { 0, 1, 2, 2, 1, 0 }, { 0, 1, 2, 3, 4, 3, 2, 1, 0 } };
	/**
	 * Maps a soft key id returned by softKeyAt to a softKeySprites frame.
	 */
	private static final int[] softKeyFrames = new int[] { 0, 0, 1, 2, 3 };
	private static final char[] digitChars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	private static final byte[][] objectFrames = new byte[][] { { 2, 3, 4, 2, 3, 4, 0, 1 }, { 0, 0, 0, 1, 1, 2, 2, 0, 0, 0, 3, 3, 4, 4 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2 } };

	/**
	 * All 18 hotspots start idle (-1) so that tick and drawBackdrop skip them until one is
	 * spawned.
	 */
	public MapScreen(MIDlet midlet) {
		super(midlet);
		int i = 18;

		while (--i >= 0) {
			this.hotspotTimers[i] = -1;
		}

	}

	public abstract void handleAction(int action, int arg);

	public abstract void onStateChanged(int state);

	/**
	 * The loadImage and createSprite calls take no name, so they receive the contents of
	 * preload.bin in call order. Moving one changes which image lands in which field.
	 */
	public final void loadResources() throws IOException {
		this.selectedFont = new TextFont(selectedFontPath);
		this.headerFont = new TextFont(headerFontPath);
		this.loadResource("/preload.bin");
		this.defaultBackdrop = this.loadImage();

		for (int i = 0; i < 3; ++i) {
			// The cell size of each of the three hotspot sheets comes from hotspotSizes, giving
			// square cells of 3, 7 and 11 pixels.
			this.hotspotSheets[i] = this.createSprite(hotspotSizes[i], hotspotSizes[i]);
			this.hotspotSheets[i].prepare();
		}

		this.footerImage = this.loadImage();
		this.softKeySprites = this.createSprite(11, 11);
		this.arrowImage = this.loadImage();
		this.arrowSelectedImage = this.loadImage();
		this.labelCaps = this.createSprite(11, 19, 0);

		for (int i = 0; i < 3; ++i) {
			this.slotSprites[i] = this.createSprite(12, 9, 0);
		}

		this.panelImage = this.loadImage();
		this.navArrows = this.createSprite(11, 11);
		this.closeResource();
		// The frame value 0..2 from wobbleFrames doubles as a pixel offset that makes the
		// navigation arrows sway.
		this.scrollAnim.setFrames(wobbleFrames);
	}

	/**
	 * The trig tables must load before state 50 is painted or angleBetween is called. The reads
	 * from ui.bin follow the same positional order rule as loadResources.
	 */
	public final void loadUi() throws IOException {
		this.loadResource("/ui.bin");
		this.cosTable = this.readShorts();
		this.sinTable = this.readShorts();
		this.headerImage = this.loadImage();
		this.headerSprite = this.createSprite(17, 17, 8);
		this.planetSprite = this.createSprite(11, 11, 8);
		this.selectSprite = this.createSprite(17, 17, 8);
		this.bgImage = this.loadImage();
		this.tileImage = this.loadImage();
		this.smallIcon = this.createSprite(14, 10);
		this.largeIcon = this.createSprite(24, 16);
		this.gaugeImage = this.loadImage();
		this.stripImage = this.loadImage();
		this.sliderSprite = this.createSprite(38, 35);
		// Pulls the 38x35 sprite back by about half its size, so sliderX marks the centre of the
		// slider.
		this.sliderSprite.offsetX = -19;
		this.sliderSprite.offsetY = -17;
		this.closeResource();
		this.loadResource("/bg-objects.bin");

		// Moving-object sprite sizes come from objectWidths and objectHeights. placeEndpoint uses
		// the same arrays, so both must stay in step.
		for (int i = 0; i < 5; ++i) {
			this.objectSprites[i] = this.createSprite(objectWidths[i], objectHeights[i]);
		}

		this.closeResource();
		// Slot animations exist only after this runs, so addSlot, flashSlot and pulseSlot need
		// loadUi first.
		int i = 6;

		while (--i >= 0) {
			this.slotAnims[i] = new Animation();
		}

	}

	/**
	 * Keeps at most one planet image. A repeat request reuses it, and a new planet drops the old
	 * image and clears the cache before loading "/p<planet>.png". If loading fails,
	 * currentBackdrop and loadedPlanet keep their earlier values while planetBackdrop stays null.
	 */
	public final void setBackdrop(int planet) {
		if (planet < 0) {
			this.currentBackdrop = this.defaultBackdrop;
		} else if (this.loadedPlanet == planet) {
			this.currentBackdrop = this.planetBackdrop;
		} else {
			try {
				this.planetBackdrop = null;
				clearCache();
				this.planetBackdrop = Image.createImage((new StringBuffer()).append("/p").append(planet).append(".png").toString());
				this.loadedPlanet = planet;
				this.currentBackdrop = this.planetBackdrop;
			} catch (IOException e) {
			}
		}

		// Any moving object is dropped, so none is interpolated across the backdrop change.
		this.activeEvent = -1;
	}

	/**
	 * The labels and toast are nulled before onStateChanged, so only what the subclass sets for
	 * the new state survives. States without a case below keep the previous edge tables.
	 */
	public final void setState(int state) {
		this.toast = null;
		this.bottomLabel = null;
		this.topLabel = null;
		this.onStateChanged(state);
		switch (state) {
			case 30:
			case 31:
				this.topEdge = infoTopEdge;
				this.bottomEdge = infoBottomEdge;
				break;
			case 51:
			case 52:
				this.topEdge = rosterTopEdge;
				this.bottomEdge = rosterBottomEdge;
				break;
			case 60:
			case 62:
				this.topEdge = menuTopEdge;
				this.bottomEdge = menuBottomEdge;
				break;
			case 61:
				this.topEdge = helpTopEdge;
				this.bottomEdge = helpBottomEdge;
				break;
		}

		// States 61 and 62 start a 10-tick blink of the top label. Other states turn it on only
		// when no blink is already running, so a running blink is not cut short.
		if (this.topLabel != null) {
			if (state == 62 || state == 61) {
				this.blinkPhase = 10;
			} else if (this.blinkPhase == 0) {
				this.blinkOn = true;
			}
		}

		// Restarts the eight-tick cycle that drawPlanetInfo uses to blink its label.
		this.cursorBlink = 7;
		if (this.bottomLabel != null) {
			this.bottomVisible = true;
		}

		// Only a toast set by the subclass hook reaches here. Its priority, timer and highlight
		// keep their earlier values.
		if (this.toast != null) {
			this.wrapText(this.toast, 76, this.toastWidths);
		}

	}

	/**
	 * elapsed is used only by the map reveal in state 90; every other timer counts in ticks.
	 */
	public final void tick(int state, int elapsed) {
		if (this.running) {
			int spot = 0;

			// hotspotData holds triples (x, y, kind), so dataIndex starts at 2 to read the kind
			// field. A hotspot goes back to idle after it has shown every frame of its
			// hotspotFrames row.
			for (int dataIndex = 2; spot < 18; dataIndex += 3) {
				if (this.hotspotTimers[spot] >= 0) {
					int kind = hotspotData[dataIndex];
					if (++this.hotspotTimers[spot] >= hotspotFrames[kind].length) {
						this.hotspotTimers[spot] = -1;
					}
				}

				++spot;
			}

			// A spawn that lands inside the planet zone is rejected, and hotspotDelay stays at or
			// below zero, so a new spot is tried on the next tick. A spot that is already
			// animating restarts at frame 0.
			if (--this.hotspotDelay <= 0) {
				int newSpot = randomInt(18);
				int dataIndex = newSpot * 3;
				int x = hotspotData[dataIndex];
				int y = hotspotData[dataIndex + 1];
				// no hotspot inside the area covered by the planet picture
				if (this.currentBackdrop == this.planetBackdrop && x >= zoneX[this.loadedPlanet] && x < zoneX[this.loadedPlanet] + zoneWidths[this.loadedPlanet] && y >= zoneY[this.loadedPlanet] && y < zoneY[this.loadedPlanet] + zoneHeights[this.loadedPlanet]) {
					newSpot = -1;
				}

				if (newSpot >= 0) {
					this.hotspotTimers[newSpot] = 0;
					this.hotspotDelay = 10 + randomInt(10);
				}
			}
		}

		if (this.running) {
			// New objects are spawned only in states below 70, but an active one keeps moving and
			// animating in any state while running.
			if (this.activeEvent < 0 && state < 70) {
				if (--this.eventDelay <= 0) {
					this.activeEvent = randomInt(5);

					int startEdge;
					int endEdge;
					// Edges are 0 top, 1 bottom, 2 left and 3 right (see placeEndpoint). The end
					// edge is rerolled until it differs from the start, so the object crosses the
					// screen.
					for (endEdge = startEdge = randomInt(4); startEdge == endEdge; endEdge = randomInt(4)) {
					}

					// Kind 4 always runs from the left edge to the right. Copying the end y onto
					// the start makes the path horizontal.
					if (this.activeEvent == 4) {
						startEdge = 2;
						endEdge = 3;
					}

					this.eventAnim.setFrames(objectFrames[this.activeEvent]);
					this.placeEndpoint(this.eventStart, startEdge);
					this.placeEndpoint(this.eventEnd, endEdge);
					if (this.activeEvent == 4) {
						this.eventStart[1] = this.eventEnd[1];
					}

					// The object moves about 4 pixels per tick. From (-42, 60) to (132, 60) the
					// distance is 174, giving 43 ticks.
					this.eventDuration = MathUtil.distance(this.eventStart[0] - this.eventEnd[0], this.eventStart[1] - this.eventEnd[1]) / 4;
					// From here on eventDelay counts ticks elapsed on the path instead of the
					// wait.
					this.eventDelay = 0;
					this.eventAnim.setFrames(objectFrames[this.activeEvent]);
				}
			} else {
				if (++this.eventDelay >= this.eventDuration) {
					this.activeEvent = -1;
					// Once the object arrives, a fresh wait of 80 plus randomInt(80) ticks is set
					// before the next spawn.
					this.eventDelay = 80 + randomInt(80);
				}

				this.eventAnim.advance();
			}
		}

		if (this.blinkPhase > 0) {
			--this.blinkPhase;
			// 821 sets bits 0, 2, 4, 5, 8 and 9. As the phase falls from 9 to 0 the label shows
			// on, on, off, off, on, on, off, on, off, on, so it ends visible.
			this.blinkOn = (1 << this.blinkPhase & 821) > 0;
		}

		if (--this.cursorBlink < 0) {
			this.cursorBlink = 7;
		}

		// A toastTimer of 0 means the toast never times out and stays until cleared or replaced.
		if (this.toast != null && this.toastTimer > 0 && --this.toastTimer <= 0) {
			this.toast = null;
		}

		// -1 leaves the toast steady. Otherwise the phase cycles 4..0, and paintScreen's mask 28
		// shows the toast on phases 2, 3 and 4.
		if (this.highlightPhase >= 0 && --this.highlightPhase < 0) {
			this.highlightPhase = 4;
		}

		if (this.fadeIndex > 0) {
			--this.fadeIndex;
		}

		this.scrollAnim.advance();
		this.sliderAnim.advance();
		switch (state) {
			case 0: {
				// Slot animations that have looped once settle on singleFrame, so a flash or pulse
				// plays once and then rests.
				int slot = 6;

				while (--slot >= 0) {
					if (this.slotOccupied[slot] >= 0) {
						Animation anim = this.slotAnims[slot];
						anim.advance();
						if (anim.loops > 0) {
							anim.setFrames(singleFrame);
						}
					}
				}
				return;
			}
			case 21: {
				// The slider slows to 7 pixels per tick while over the subtitle, centred at 66,
				// and moves 16 otherwise. A 40-pixel subtitle gives a slow zone of 46..86. At 151
				// it has left the screen and state 20 takes over.
				int halfWidth = this.headerFont.textWidth(this.subtitle) >> 1;
				boolean overText = this.sliderX >= 66 - halfWidth && this.sliderX <= 66 + halfWidth;
				if (overText) {
					if (this.sliderAnim.frames == activeFrames) {
						this.sliderAnim.setFrames(idleFrames);
					}

					this.sliderX += 7;
				} else {
					if (this.sliderAnim.frames == idleFrames) {
						this.sliderAnim.setFrames(activeFrames);
					}

					this.sliderX += 16;
				}

				if (this.sliderX >= 151) {
					this.setState(20);
					return;
				}
				break;
			}
			case 50:
				// pendingShift is cleared before the call, because shiftSelection ignores input
				// while a shift is pending.
				if (this.pendingShift != 0) {
					int shift = this.pendingShift;
					this.pendingShift = 0;
					this.shiftSelection(shift);
				}

				if (this.scrollDelta != 0) {
					boolean arrived = false;
					int slot = 6;

					while (--slot >= 0) {
						int oldValue = this.planetAngles[slot];
						// Slot angles are kept in 0..255 (one full turn is 256). Each slot moves
						// by its own orbitSpeeds factor per step, so the ring turns at different
						// speeds.
						int value = oldValue + this.scrollDelta * orbitSpeeds[slot];
						boolean wrapped = false;
						if (value < 0) {
							value += 256;
							wrapped = true;
						} else if (value >= 256) {
							value -= 256;
							wrapped = true;
						}

						// the selected entry stops once it crosses the front position (64)
						if (slot == this.selectedIndex && !wrapped && (value >= 64 && oldValue < 64 || value <= 64 && oldValue > 64)) {
							arrived = true;
						}

						this.planetAngles[slot] = value;
					}

					if (arrived) {
						this.scrollDelta = 0;
						// Re-entering state 50 runs the subclass hook again, so the labels match
						// the newly selected slot.
						this.setState(50);
					}
				}

				this.shipAnim.advance();
				this.cursorAnim.advance();
				return;
			case 62:
				// Labels slide out 12 pixels per tick. Once they reach barMax, phase is set to 1
				// and the menu moves to state 60, where the selection is drawn.
				if ((this.slideOffset += 12) >= this.barMax) {
					this.slideOffset = this.barMax;
					this.phase = 1;
					this.setState(60);
					return;
				}
				break;
			case 63:
				if (++this.pulseIndex >= highlightColors.length) {
					this.handleAction(4, this.menuIndex);
					return;
				}
				break;
			case 70:
				// When a page's timer runs out, the third page (stage 2) is followed once by the
				// boss scene loaded from boss6.bin. bossDefeated keeps that from repeating.
				// Otherwise the next page is wrapped to 116 pixels and given length + 15 ticks, so
				// it types out and then holds 15 ticks. Page 5 switches to state 72.
				if (this.bossTimer <= 0) {
					if (this.bossStage == 2 && !this.bossDefeated) {
						try {
							this.loadResource("/boss6.bin");
							BossScene.start(this, 6);
							this.closeResource();
						} catch (Exception e) {
							e.printStackTrace();
						}

						this.bossTimer = 20;
						this.setState(71);
						this.bossDefeated = true;
						this.finishLoad();
					} else {
						++this.bossStage;
						this.wrapText(this.pageTexts[this.bossStage], 116, this.textWidths);
						this.bossTimer = this.pageTexts[this.bossStage].length() + 15;
						if (this.bossStage == 5) {
							this.setState(72);
						}
					}

					this.textScroll = 0;
					return;
				}

				// Reveals one character per tick. Spaces are passed within the same step so typing
				// never pauses on them, and every character revealed also takes one tick off
				// bossTimer.
				do {
					++this.textScroll;
					--this.bossTimer;
					if (this.textScroll >= this.pageTexts[this.bossStage].length()) {
						return;
					}
				} while (this.pageTexts[this.bossStage].charAt(this.textScroll) == ' ');
				return;
			case 71:
				// While the scene is still playing in state 0, a positive bossTimer counts down
				// back to state 70. Otherwise a transition starts and the timer is set to 35.
				if (BossScene.playing && BossScene.state == 0) {
					if (this.bossTimer > 0) {
						if (--this.bossTimer <= 0) {
							this.setState(70);
							return;
						}
						break;
					}

					this.transition(5, 1);
					this.bossTimer = 35;
					return;
				}

				if (this.bossTimer > 0 && --this.bossTimer <= 0) {
					BossScene.stop();
				}

				EffectPlayer.update();
				BossScene.update();
				break;
			case 90:
				// Each tick covers every cell again and then uncovers randomly chosen cells.
				if (this.fadeTimer > 0) {
					this.fadeTimer -= elapsed;
					int cell = this.gridCols * this.gridRows;

					while (--cell >= 0) {
						this.cellVisible[cell] = true;
					}

					// the number of uncovered cells grows with the square of the elapsed fade time
					int progress = 1500 - this.fadeTimer;
					// 2250000 is 1500 squared, so at the end the count reaches the full cell
					// total. With 100 cells and fadeTimer 750, progress is 750 and 750 * 750 * 100
					// / 2250000 = 25 cells are uncovered. Repeated picks of the same cell leave
					// some still covered.
					int hidden = progress * progress * this.gridCols * this.gridRows / 2250000;

					while (--hidden >= 0) {
						this.cellVisible[randomInt(this.gridCols * this.gridRows)] = false;
					}
					return;
				}

				// After the fade, delayTimer counts down in the same elapsed units and then state
				// 91 follows.
				if (this.delayTimer >= 0) {
					this.delayTimer -= elapsed;
					return;
				}

				this.setState(91);
				return;
			default:
				break;
		}

	}

	/**
	 * Places a point just off the given edge. The free coordinate is 30 plus randomInt of the
	 * space left after a 30-pixel margin on each side and the sprite size. With width 42 that is
	 * 30 + randomInt(30).
	 */
	private void placeEndpoint(int[] point, int edge) {
		int width = objectWidths[this.activeEvent];
		int height = objectHeights[this.activeEvent];
		switch (edge) {
			case 0:
			case 1:
				point[0] = 30 + randomInt(132 - (60 + width));
				break;
			case 2:
				point[0] = -width;
				break;
			case 3:
				point[0] = 132;
				break;
		}

		switch (edge) {
			case 0:
				point[1] = -height;
				return;
			case 1:
				point[1] = 176;
				return;
			case 2:
			case 3:
				point[1] = 30 + randomInt(176 - (60 + height));
				break;
		}

	}

	/**
	 * Keys 2 and 3 always go straight to handleAction. Key 4 on an enabled entry does too, but on
	 * a disabled entry it first plays the state 63 outline pulse, and tick delivers action 4 once
	 * the pulse ends.
	 */
	public final void handleKey(int key, int arg) {
		switch (key) {
			case 2:
			case 3:
				if (!this.enabledFlags[this.menuIndex]) {
					// disabled entries still pass these keys on
				}
				break;
			case 4:
				if (this.enabledFlags[this.menuIndex]) {
					break;
				}

				this.resetInput();
				this.pulseIndex = -1;
				this.setState(63);
				return;
		}

		this.handleAction(key, arg);
	}

	/**
	 * Centres the image at (66, 88) and rounds the cell grid up to whole 6-pixel cells, so the
	 * covering squares span the image. A width of 100 gives 17 columns, gridWidth 102, imageX 16
	 * and gridX 15.
	 */
	public final void startMap(int effect, int delay) {
		int width = this.mapImage.getWidth();
		int height = this.mapImage.getHeight();
		this.imageX = 66 - (width >> 1);
		this.imageY = 88 - (height >> 1);
		this.gridCols = width / 6;
		int gridWidth;
		if ((gridWidth = this.gridCols * 6) != width) {
			gridWidth += 6;
			++this.gridCols;
		}

		this.gridRows = height / 6;
		int gridHeight;
		if ((gridHeight = this.gridRows * 6) != height) {
			gridHeight += 6;
			++this.gridRows;
		}

		this.gridX = 66 - (gridWidth >> 1);
		this.gridY = 88 - (gridHeight >> 1);

		for (int cell = 638; --cell >= 0; this.cellVisible[cell] = true) {
		}

		// When the effect's fadeEnabled flag is false, fadeTimer is 0, so the map appears at once
		// and only the delay runs.
		if (fadeEnabled[effect]) {
			this.fadeTimer = 1500;
		} else {
			this.fadeTimer = 0;
		}

		this.delayTimer = delay;
		this.setState(90);
	}

	/**
	 * barMax is contentWidth + 10, capped at 120. tick state 62 slides labels out to that width.
	 */
	public final void beginScroll() {
		this.slideOffset = 0;
		this.fadeIndex = 0;
		this.barMax = this.contentWidth + 32 - 22;
		if (this.barMax > 120) {
			this.barMax = 120;
		}

		this.resetInput();
		this.setState(62);
	}

	public final void openInfo() {
		this.setState(61);
	}

	public final void openSlider() {
		// -19 equals the sprite's x offset, so the slider starts just off the left edge.
		this.sliderX = -19;
		this.sliderAnim.setFrames(activeFrames);
		this.setState(21);
	}

	/**
	 * The ring angles and selection are reset only on the first call or when reset is true. shift
	 * is queued in pendingShift and applied by tick in state 50.
	 */
	public final void startLevel(boolean reset, int shift) {
		this.setBackdrop(-1);
		this.shipAnim.setFrames(headerFrames);
		this.cursorAnim.setFrames(cursorFrames);
		if (!this.initialized || reset) {
			int i = 6;

			while (--i >= 0) {
				this.planetAngles[i] = startAngles[i];
			}

			this.scrollDelta = 0;
			this.selectedIndex = 0;
			this.initialized = true;
		}

		this.pendingShift = shift;
		this.setState(50);
	}

	public final void openBoss() {
		this.setBackdrop(-1);
		// Stage -1 with timer 0 makes the first state 70 tick advance straight to page 0.
		this.bossStage = -1;
		this.bossTimer = 0;
		this.bossDefeated = false;
		this.setState(70);
	}

	public final void showToast(String message) {
		this.showMessage(message, 0, 0, false);
	}

	/**
	 * duration 0 means no timeout. blink starts the highlight cycle at phase 4, and false sets it
	 * to -1 so the toast is drawn steadily.
	 */
	public final void showMessage(String message, int priority, int duration, boolean blink) {
		if (this.toast == null || priority <= this.toastPriority) {
			this.toast = message;
			this.wrapText(this.toast, 76, this.toastWidths);
			this.toastPriority = priority;
			this.toastTimer = duration;
			this.highlightPhase = blink ? 4 : -1;
		}

	}

	public final void clearToast() {
		this.toast = null;
	}

	public final void clearSlots() {
		int i = 6;

		while (--i >= 0) {
			this.slotOccupied[i] = -1;
		}

	}

	/**
	 * Takes the lowest empty slot. When all six are full, the item is not added.
	 */
	public final void addSlot(int item) {
		for (int i = 0; i < 6; ++i) {
			if (this.slotOccupied[i] < 0) {
				this.slotOccupied[i] = item;
				this.slotAnims[i].setFrames(emptyFrame, 0, 1);
				break;
			}
		}

	}

	/**
	 * Clears only one matching slot, the highest-numbered one. flashSlot and pulseSlot affect
	 * every match.
	 */
	public final void removeSlot(int item) {
		int i = 6;

		while (--i >= 0) {
			if (this.slotOccupied[i] == item) {
				this.slotOccupied[i] = -1;
				break;
			}
		}

	}

	public final void flashSlot(int item) {
		int i = 6;

		while (--i >= 0) {
			if (this.slotOccupied[i] == item) {
				this.slotAnims[i].setFrames(hitFrames);
			}
		}

	}

	public final void pulseSlot(int item) {
		int i = 6;

		while (--i >= 0) {
			if (this.slotOccupied[i] == item) {
				this.slotAnims[i].setFrames(singleFrame);
			}
		}

	}

	/**
	 * Ignored while a scroll is running or queued, and when the target lies outside 0..5. Forward
	 * reads dirSteps at the old index and backward at the new index, so a gap uses the same entry
	 * both ways with opposite sign. 0 to 1 gives -1, and 1 back to 0 gives +1.
	 */
	public final void shiftSelection(int step) {
		if (this.scrollDelta == 0 && this.pendingShift == 0) {
			if (this.selectedIndex + step >= 0 && this.selectedIndex + step < 6) {
				if (step > 0) {
					this.scrollDelta = dirSteps[this.selectedIndex++];
				} else {
					this.scrollDelta = -dirSteps[--this.selectedIndex];
				}

				// The bottom label and soft keys stay hidden until tick sees the slot arrive and
				// re-enters state 50.
				this.bottomVisible = false;
				this.setSoftKeys(new int[0]);
			}

		}
	}

	public final void paintScreen(Graphics g, int state) {
		switch (state) {
			case 50: {
				this.drawBackdrop(g);
				int left = 66 - (this.headerImage.getWidth() >> 1);
				g.drawImage(this.headerImage, left, -5, 20);
				this.headerSprite.draw(g, left + 33, 62, this.shipAnim.frame);
				int slot = 6;

				while (--slot >= 0) {
					int angle = this.planetAngles[slot];
					// At rest the selected slot is pinned to the front angle 64, whatever its
					// stored angle.
					if (this.scrollDelta == 0 && slot == this.selectedIndex) {
						angle = 64;
					}

					int x = left + orbitOffsets[slot] + this.scaleSin(angle, orbitWidths[slot] >> 1);
					int y = 70 - this.scaleCos(angle, orbitHeights[slot] >> 1);
					// The -5 and -8 offsets centre the 11- and 17-pixel sprite cells on the orbit
					// point.
					this.planetSprite.draw(g, x - 5, y - 5, slot);
					if (this.scrollDelta == 0 && slot == this.selectedIndex) {
						this.selectSprite.draw(g, x - 8, y - 8, this.cursorAnim.frame);
					}
				}

				if (this.scrollDelta == 0 && this.selectedIndex > 0) {
					this.navArrows.draw(g, 16 + this.scrollAnim.frame, 145, 2);
				}

				if (this.scrollDelta == 0 && this.selectedIndex < 5) {
					this.navArrows.draw(g, 105 - this.scrollAnim.frame, 145, 3);
				}
				break;
			}
			case 60:
			case 62:
			case 63: {
				this.drawBackdrop(g);
				int top = 88 - (this.contentHeight >> 1);
				int bandTop = top - 28;
				int bandBottom = top + this.contentHeight + 28;
				this.drawTiledBand(g, this.panelImage, bandTop, bandBottom);
				int rowHeight;
				// Menu types 0, 2 and 10 use tighter rows. Each row also moves right by half the
				// row height, which slants the list.
				if (this.menuType != 10 && this.menuType != 0 && this.menuType != 2) {
					rowHeight = 12 + this.font.lineHeight;
				} else {
					rowHeight = 7 + this.font.lineHeight;
				}

				int row = 0;
				int x = 5;
				int y = top;
				while (row < this.items.length) {
					// While the labels slide out (state 62), nothing is drawn as selected.
					boolean selected = row == this.menuIndex && state != 62;
					if (this.slideOffset > 0) {
						this.drawLabel(g, this.items[row], x, y, this.slideOffset, selected);
					}

					if (selected) {
						if (this.enabledFlags[row]) {
							g.drawImage(this.arrowSelectedImage, x + this.slideOffset + 18, y - 5, 20);
						} else {
							g.drawImage(this.arrowImage, x + this.slideOffset + 18, y - 5, 20);
						}
					}

					++row;
					x += rowHeight >> 1;
					y += rowHeight;
				}

				int labelWidth = this.contentWidth + 32;
				if (state == 63) {
					// a frame that widens around the selected entry
					g.setClip(0, 0, 132, 176);
					// Follows the same slant as the rows. The bottom edge starts 7 pixels right of
					// the top, and the outline widens by grow on the outer sides. At pulseIndex 3,
					// grow is 6.
					int boxX = 5 + (rowHeight * this.menuIndex >> 1);
					int boxY = top + rowHeight * this.menuIndex - 6;
					g.setColor(highlightColors[this.pulseIndex]);
					int grow = 2 * this.pulseIndex;
					int topLeft = boxX - grow;
					int topRight = boxX + labelWidth - 8;
					int bottomLeft = boxX + 7;
					int bottomRight = boxX + labelWidth + grow - 1;
					int topY = boxY - grow;
					int bottomY = boxY + 17 + grow - 1;
					g.drawLine(topLeft, topY, topRight, topY);
					g.drawLine(bottomLeft, bottomY, bottomRight, bottomY);
					g.drawLine(topLeft, topY + 1, bottomLeft, bottomY);
					g.drawLine(topRight, topY, bottomRight, bottomY - 1);
				}
				break;
			}
			case 61: {
				this.drawBackdrop(g);
				this.drawTiledBand(g, this.panelImage, 18, 158);
				this.drawFrame(g, 12, 88 - (this.boxHeight >> 1), 1);
				// Bit 1 of keyMask shows the up arrow and bit 2 the down arrow.
				int keys = this.keyMask();
				if ((keys & 1) > 0) {
					this.navArrows.draw(g, 61, 34 - this.scrollAnim.frame, 0);
				}

				if ((keys & 2) > 0) {
					this.navArrows.draw(g, 61, 131 + this.scrollAnim.frame, 1);
				}
				break;
			}
			case 70:
			case 72: {
				this.drawBackdrop(g);
				// textWidths entry 1, halved, centres the wrapped block vertically around y 100.
				int y = 100 - (this.textWidths[1] >> 1);
				if (this.bossStage >= 0) {
					if (this.bossStage == 5) {
						this.drawParagraph(g, this.pageTexts[this.bossStage], this.textWidths, 66, y, 1);
						break;
					}

					this.drawWrapped(g, this.pageTexts[this.bossStage], this.textWidths, 8, y, this.textScroll);
				}
				break;
			}
			case 71:
				this.drawBackdrop(g);
				BossScene.draw(g);
				EffectPlayer.draw(g);
				break;
			case 90: {
				if (this.mapImage == null) {
					break;
				}

				// The image goes on a black screen, and covered cells are then filled with the
				// same black.
				g.setColor(0xFF000000);
				g.fillRect(0, 0, 132, 176);
				g.drawImage(this.mapImage, this.imageX, this.imageY, 20);
				if (this.fadeTimer <= 0) {
					break;
				}

				int cell = 0;
				int x = this.gridX;
				int y = this.gridY;
				int col = 0;
				int row = 0;

				// Cells are walked in row-major order, so cell equals row * gridCols + col,
				// matching the indexing in tick.
				while (true) {
					if (this.cellVisible[cell]) {
						g.fillRect(x, y, 6, 6);
					}

					x += 6;
					++col;
					if (col >= this.gridCols) {
						x = this.gridX;
						col = 0;
						y += 6;
						++row;
						if (row >= this.gridRows) {
							break;
						}
					}

					++cell;
				}
				break;
			}
			default:
				break;
		}

		// The footer is not drawn in the map and boss states. Over a planet image a black strip is
		// laid behind it first.
		if (state != 91 && state != 90 && state != 70 && state != 71) {
			g.setClip(0, 0, 132, 176);
			if (this.currentBackdrop == this.planetBackdrop) {
				g.setColor(0xFF000000);
				g.fillRect(-9, 157, 150, 19);
			}

			g.drawImage(this.footerImage, 0, 176, 36);
		}

		if (this.topLabel != null) {
			this.drawIcons(g, 2, topIconFrames, 5);
			if (this.blinkOn) {
				g.setClip(0, 0, 132, 176);
				this.headerFont.draw(g, this.topLabel, 66, 3, 17);
			}
		}

		if (this.bottomLabel != null) {
			this.drawIcons(g, 2, bottomIconFrames, 183);
			if (this.bottomVisible) {
				g.setClip(0, 0, 132, 176);
				this.headerFont.draw(g, this.bottomLabel, 66, 147, 17);
			}
		}

		if (this.toast != null) {
			int toastY = 158;
			if (state == 60 && this.menuType == 8) {
				// Places the toast one pixel below the menu band, whose bottom is top +
				// contentHeight + 28 with top = 88 - contentHeight / 2.
				toastY = 88 + (this.contentHeight >> 1) + 28 + 1;
			}

			if (this.highlightPhase < 0 || (1 << this.highlightPhase & 28) > 0) {
				g.setClip(0, 0, 132, 176);
				this.drawParagraph(g, this.toast, this.toastWidths, 66, toastY, 1);
			}
		}

		// A negative id means that soft key is absent.
		int leftKey = this.softKeyAt(0);
		int rightKey = this.softKeyAt(1);
		if (leftKey >= 0) {
			this.softKeySprites.draw(g, 3, 162, softKeyFrames[leftKey]);
		}

		if (rightKey >= 0) {
			this.softKeySprites.draw(g, 118, 162, softKeyFrames[rightKey]);
		}

	}

	public final void drawBackdrop(Graphics g) {
		g.drawImage(this.currentBackdrop, 0, 0, 20);
		int spot = 0;

		for (int dataIndex = 2; spot < 18; dataIndex += 3) {
			if (this.hotspotTimers[spot] >= 0) {
				int kind = hotspotData[dataIndex];
				this.hotspotSheets[kind].draw(g, hotspotData[dataIndex - 2], hotspotData[dataIndex - 1], hotspotFrames[kind][this.hotspotTimers[spot]]);
			}

			++spot;
		}

		if (this.activeEvent >= 0) {
			// Linear interpolation by elapsed ticks. For a start of -42, an end of 132, a duration
			// of 43 and 20 ticks elapsed, x = -42 + 174 * 20 / 43 = 38.
			int x = this.eventStart[0] + (this.eventEnd[0] - this.eventStart[0]) * this.eventDelay / this.eventDuration;
			int y = this.eventStart[1] + (this.eventEnd[1] - this.eventStart[1]) * this.eventDelay / this.eventDuration;
			this.objectSprites[this.activeEvent].draw(g, x, y, this.eventAnim.frame);
		}

		g.setClip(0, 0, 132, 176);
	}

	public final void drawHud(Graphics g, int score, int timer, int lives, int progress, int total) {
		g.setClip(0, 0, 132, 176);
		g.drawImage(this.bgImage, 0, 0, 20);
		int life = 0;

		// One tile per life, 6 pixels apart from x 2.
		for (int x = 2; life < lives; x += 6) {
			g.drawImage(this.tileImage, x, 2, 20);
			++life;
		}

		this.drawNumber(g, score, 125, 9, 6, 0);
		// Between 1 and 10 the timer flashes. flashIndex cycles 9..0, and mask 925 (bits 0, 2, 3,
		// 4, 7, 8, 9) hides it on phases 1, 5 and 6.
		if (timer != 0 && timer <= 10) {
			if (--this.flashIndex < 0) {
				this.flashIndex = 9;
			}
		} else {
			this.flashIndex = -1;
		}

		if (this.flashIndex < 0 || (1 << this.flashIndex & 925) > 0) {
			this.drawNumber(g, timer, 84, 9, 3, 2);
		}

		int slot = 0;

		// Six slots, 20 pixels apart from x 3. Slots still on emptyFrame show only the large
		// frame, without the item icon.
		for (int x = 3; slot < 6; x += 20) {
			int item;
			if ((item = this.slotOccupied[slot]) >= 0) {
				Animation anim = this.slotAnims[slot];
				this.largeIcon.draw(g, x, 132, anim.frame);
				if (anim.frames != emptyFrame) {
					this.smallIcon.draw(g, x + 5, 135, item - 2);
				}
			}

			++slot;
		}

		g.setClip(0, 0, 132, 176);
		if (total > 0) {
			// The bar shows what remains, scaled to 48 pixels, and changes colour once at most an
			// eighth is left. total 80 with progress 70 gives 10 remaining, a width of 6 and the
			// second colour.
			int barWidth = 48 * (total - progress) / total;
			int color = total - progress <= total >> 3 ? -47289 : -43;
			g.drawImage(this.gaugeImage, 65, 195, 20);
			g.setColor(color);
			g.fillRect(78, 150, barWidth, 2);
		}

	}

	// draws the number right-aligned, ending at x; a ':' is inserted at position colonPos
	private int drawNumber(Graphics g, int value, int x, int y, int minDigits, int colonPos) {
		// Digits are emitted from least significant, drawn right to left. The loop stops once
		// minDigits is used up, value is 0 and one character has been drawn. Value 75 with
		// minDigits 3 and colonPos 2 draws "0:75". The alignment is restored to 0 and the left
		// edge returned.
		this.headerFont.setGlyphs(digitChars);
		this.headerFont.align = 3;
		int count = 0;

		while (true) {
			char c;
			if (colonPos > 0 && colonPos == count) {
				c = ':';
			} else {
				if (--minDigits < 0 && value == 0 && count != 0) {
					this.headerFont.align = 0;
					return x;
				}

				c = digitChars[value % 10];
				value /= 10;
			}

			int charX = x - this.headerFont.charWidth(c);
			this.headerFont.drawChar(g, c, charX, y, true);
			x = charX - this.headerFont.advance;
			++count;
		}
	}

	private void drawIcons(Graphics g, int sheet, byte[] frames, int y) {
		int i = 0;
		int x = 0;

		// Eleven frames 12 pixels apart span the full 132-pixel width.
		while (i < frames.length) {
			this.slotSprites[sheet].draw(g, x, y, frames[i]);
			++i;
			x += 12;
		}

	}

	private void drawTiledBand(Graphics g, Image image, int top, int bottom) {
		// Fills the band in 32-pixel rows. A row starting within 9 pixels of the top, or ending
		// within 9 of the bottom, is split into column segments whose clip is shortened by the
		// edge offset, which gives the band stepped edges.
		for (int y = top; y < bottom; y += 32) {
			int index = 0;
			int x = 0;

			while (x < 132) {
				int[] segments = null;
				if (y < top + 9) {
					segments = buildSegments(0, this.topEdge, top - y);
				} else if (y + 32 > bottom - 9) {
					segments = buildSegments(1, this.bottomEdge, bottom - (y + 32));
				}

				int height = 32;
				int clipX;
				int clipWidth;
				int offset;
				if (segments != null && index < segments.length) {
					clipX = segments[index++];
					clipWidth = segments[index++];
					// A negative offset trims the bottom of the clip, and a positive one pushes
					// its top down by that amount.
					if ((offset = segments[index++]) < 0) {
						height = 32 + offset;
						offset = 0;
					} else if (offset > 0) {
						height = 32 - offset;
					}
				} else {
					clipX = 0;
					clipWidth = 132;
					offset = 0;
				}

				g.setClip(clipX, y + offset, clipWidth, height);
				g.setColor(fadeColors[this.fadeIndex]);
				g.fillRect(clipX, y + offset, clipWidth, height);

				// x carries across segments. When a tile overshoots a segment's end, x steps back
				// 32 so the next segment redraws that straddling tile under its own clip.
				while (true) {
					if (x >= clipX + clipWidth) {
						if (x > clipX + clipWidth && x < 132) {
							x -= 32;
						}
						break;
					}

					g.drawImage(image, x, y, 20);
					x += 32;
				}
			}
		}

		g.setClip(0, 0, 132, 176);
	}

	// groups neighbouring columns with the same edge offset into (x, width, offset) triples
	private static int[] buildSegments(int side, byte[] frames, int shift) {
		// The first pass counts runs of equal raw steps to size the array. The shift can clamp
		// neighbouring runs to the same offset, in which case fewer triples are written and the
		// rest stay zero.
		byte[] steps = stepTables[side];
		int count = 0;
		int last = -1;

		for (int i = 0; i < frames.length; ++i) {
			byte step;
			if ((step = steps[frames[i]]) != last) {
				++count;
				last = step;
			}
		}

		int[] segments = new int[count * 3];
		int out = 0;
		int start = 0;
		int width = 0;

		// Walks 12-pixel columns, moving each step toward zero by shift. A triple is emitted when
		// the offset changes and once more after the last column. menuTopEdge with shift 0 gives
		// (0, 48, 12), (48, 72, 6), (120, 12, 12).
		for (int i = 0; i <= frames.length; width += 12) {
			skip: {
				boolean split = false;
				int offset;
				if (i < frames.length) {
					offset = steps[frames[i]];
					if (offset > 0) {
						if ((offset -= shift) < 0) {
							offset = 0;
						}
					} else if (offset < 0) {
						if ((offset += shift) > 0) {
							offset = 0;
						}
					} else {
						offset = 0;
					}

					if (start == 0 && width == 0) {
						last = offset;
						break skip;
					}

					if (offset != last) {
						split = true;
					}
				} else {
					offset = 0;
					split = true;
				}

				if (split) {
					segments[out++] = start;
					segments[out++] = width;
					segments[out++] = last;
					start += width;
					last = offset;
					width = 0;
				}
			}

			++i;
		}

		return segments;
	}

	/**
	 * A label is a left cap, striped bars of the current slide width and a right cap. Unselected
	 * labels use cap frames 2 and 3. The text appears only once the slide reaches barMax, centred
	 * on the bar.
	 */
	private void drawLabel(Graphics g, String text, int x, int y, int width, boolean selected) {
		int capFrame = 0;
		int[] colors;
		int[] heights;
		TextFont labelFont;
		if (selected) {
			colors = selectedColors;
			heights = selectedHeights;
			labelFont = this.selectedFont;
		} else {
			colors = labelColors;
			heights = labelHeights;
			labelFont = this.font;
			capFrame = 2;
		}

		// Selected labels are striped in selectedColors at selectedHeights, others in labelColors
		// at labelHeights. A colour of 0 leaves a gap but still advances y.
		fillBars(g, x + 11, y - 6, width, heights, colors);
		this.labelCaps.draw(g, x, y - 6, 0 + capFrame);
		this.labelCaps.draw(g, x + 11 + width, y - 6, 1 + capFrame);
		g.setClip(0, 0, 132, 176);
		if (width == this.barMax) {
			labelFont.draw(g, text, x + 11 + (this.barMax >> 1), y, 17);
		}

	}

	private static void fillBars(Graphics g, int x, int y, int width, int[] heights, int[] colors) {
		g.setClip(0, 0, 132, 176);

		for (int i = 0; i < colors.length; ++i) {
			if (colors[i] != 0) {
				g.setColor(colors[i]);
				g.fillRect(x, y, width, heights[i]);
			}

			y += heights[i];
		}

	}

	/**
	 * Clipping the text at sliderX reveals the subtitle only to the left of the slider as it
	 * crosses.
	 */
	public final void drawSubtitle(Graphics g, int state) {
		if (this.subtitle != null) {
			g.setClip(0, 0, 132, 176);

			for (int x = 0; x < 132; x += 32) {
				g.drawImage(this.stripImage, x, 107, 20);
			}

			g.setClip(0, 0, this.sliderX, 176);
			this.headerFont.draw(g, this.subtitle, 66, 113, 17);
			if (state == 21) {
				this.sliderSprite.draw(g, this.sliderX, 119, this.sliderAnim.frame);
			}

		}
	}

	public final void drawPlanetInfo(Graphics g, int planet, String name, int score) {
		this.drawBackdrop(g);
		this.drawTiledBand(g, this.panelImage, 8, 178);
		int targetName = MathUtil.targetNames[planet];
		this.selectedFont.draw(g, this.labels[11], 6, 21, 20);
		this.selectedFont.draw(g, this.labels[13], 6, 29, 20);
		this.selectedFont.draw(g, this.labels[12], 6, 50, 20);
		// Mask 248 shows this label while cursorBlink is 3..7, five of every eight ticks. It stays
		// steady when the planet has no target.
		if ((1 << this.cursorBlink & 248) > 0 || targetName < 0) {
			this.selectedFont.draw(g, this.labels[14], 6, 101, 20);
		}

		this.selectedFont.draw(g, this.labels[15], 6, 129, 20);
		String planetName = this.labels[MathUtil.planetNames[planet]];
		String description = this.labels[MathUtil.sectorNames[planet]];
		String shipName = this.labels[MathUtil.shipNames[identityIndex[planet]]];
		String target = null;
		if (targetName >= 0) {
			target = this.labels[targetName];
		}

		this.font.draw(g, planetName, 126, 21, 24);
		this.font.draw(g, shipName, 126, 29, 24);
		this.wrapText(description, 120, this.textWidths);
		this.drawParagraph(g, description, this.textWidths, 6, 61, 4);
		if (target == null) {
			this.font.draw(g, this.labels[22], 126, 111, 24);
		} else {
			this.wrapText(target, 120, this.textWidths);
			this.drawParagraph(g, target, this.textWidths, 6, 111, 4);
		}

		// labels[22] stands in wherever a name is empty, here and in drawRoster.
		if (name.equals("")) {
			this.font.draw(g, this.labels[22], 126, 137, 24);
		} else {
			this.font.draw(g, name, 6, 137, 20);
			this.font.draw(g, score, 126, 137, 24);
		}

	}

	public final void drawTravelInfo(Graphics g, int planet, int value, int nextPlanet, boolean showHint) {
		this.drawBackdrop(g);
		this.drawTiledBand(g, this.panelImage, 8, 178);
		String planetName = this.labels[MathUtil.planetNames[planet]];
		this.selectedFont.draw(g, this.labels[11], 6, 45, 20);
		this.font.draw(g, planetName, 126, 45, 24);
		this.selectedFont.draw(g, this.labels[35], 6, 58, 20);
		this.font.draw(g, value, 126, 58, 24);
		// The %planet% token in labels[34] and labels[37] is replaced with the planet name before
		// wrapping.
		String text = BaseCanvas.replaceToken(this.labels[34], "%planet%", planetName);
		this.wrapText(text, 120, this.textWidths);
		this.drawParagraph(g, text, this.textWidths, 66, 74, 1);
		if (nextPlanet >= 0) {
			String nextName = this.labels[MathUtil.planetNames[nextPlanet]];
			String nextText = BaseCanvas.replaceToken(this.labels[37], "%planet%", nextName);
			this.wrapText(nextText, 120, this.textWidths);
			this.drawParagraph(g, nextText, this.textWidths, 66, 110, 1);
		}

		if (showHint) {
			String hint = this.labels[36];
			this.wrapText(hint, 120, this.textWidths);
			this.drawParagraph(g, hint, this.textWidths, 66, 143, 1);
		}

	}

	public final void drawRoster(Graphics g, String[] names, int[] scores) {
		this.drawBackdrop(g);
		this.drawTiledBand(g, this.panelImage, 33, 180);
		int i = 0;

		// Six rows 15 pixels apart from y 20, so names and scores need at least six entries.
		for (int y = 20; i < 6; y += 15) {
			this.selectedFont.draw(g, this.labels[MathUtil.planetNames[i]], 66, y, 17);
			if (names[i].equals("")) {
				this.font.draw(g, this.labels[22], 66, y + 8, 17);
			} else {
				this.font.draw(g, names[i], 20, y + 8, 20);
				this.font.draw(g, scores[i], 112, y + 8, 24);
			}

			++i;
		}
	}

	public final void drawInputBox(Graphics g, String input, String prompt, String title, int cursor) {
		this.drawBackdrop(g);
		this.drawTiledBand(g, this.panelImage, 18, 158);
		// The box is sized for eight 'W' widths plus 10 pixels of padding, whatever the input
		// length.
		int textWidth = 8 * this.headerFont.charWidth('W');
		int textX = 66 - (textWidth >> 1);
		int boxWidth = textWidth + 10;
		int boxHeight = this.headerFont.lineHeight + 5 + 5;
		int boxX = 66 - (boxWidth >> 1);
		this.font.draw(g, title, 66, 68, 17);
		this.wrapText(prompt, 140, this.textWidths);
		this.drawParagraph(g, prompt, this.textWidths, 66, 121, 1);
		g.setColor(-16737946);
		g.drawRect(boxX, 88, boxWidth - 1, boxHeight - 1);
		g.setClip(boxX + 1, 89, boxWidth - 2, boxHeight - 2);
		this.headerFont.draw(g, input, textX, 93, 20);
		g.setColor(-16737946);
		int length = input.length();
		int cursorX = textX + this.headerFont.textWidth(input);
		int cursorWidth = this.headerFont.charWidth('O');
		// The underline sits under the next character position. When cursor is below the input
		// length it moves back under the last character instead, and at cursor 8 it is not drawn.
		if (cursor < length) {
			char last = input.charAt(length - 1);
			cursorWidth = this.headerFont.charWidth(last);
			cursorX -= cursorWidth;
		}

		if (cursor < 8) {
			g.fillRect(cursorX, 93 + this.headerFont.lineHeight + 1, cursorWidth, 1);
		}

	}

	// draws the first 'remaining' characters of the wrapped text, line by line
	private void drawWrapped(Graphics g, String text, int[] lines, int x, int y, int remaining) {
		// Records start at index 2 (see textWidths). Each line draws at most the characters still
		// left of remaining, so a partly revealed page stops mid-line.
		int index = 2;
		int length;

		for (; remaining > 0; remaining -= length) {
			if (index <= 0) {
				index = 2;
			}

			if (lines[index++] < 0) {
				return;
			}

			++index;
			int lineY = y + lines[index++];
			int start = lines[index++];
			if ((length = lines[index++]) > remaining) {
				length = remaining;
			}

			this.font.drawSegment(g, text, start, length, x, lineY, 20);
		}

	}

	public final int scaleSin(int angle, int radius) {
		// The angle is normalised into 0..255 before indexing. With an entry of 16384 and radius
		// 20 the result is 20.
		while (angle < 0) {
			angle += 256;
		}

		while (angle >= 256) {
			angle -= 256;
		}

		return this.sinTable[angle] * radius >> 14;
	}

	public final int scaleCos(int angle, int radius) {
		while (angle < 0) {
			angle += 256;
		}

		while (angle >= 256) {
			angle -= 256;
		}

		return this.cosTable[angle] * radius >> 14;
	}

	/**
	 * Returns an angle in 256 steps per turn. The quadrant and the larger of |dx| and |dy| pick a
	 * base and a direction. The 16384 factor matches the table scale, so target is compared
	 * against cosTable entries times length.
	 */
	public final int angleBetween(int dx, int dy, int length) {
		int absX = dx < 0 ? -dx : dx;
		int absY = dy < 0 ? -dy : dy;
		int sign = 1;

		int target;
		int base;
		if (dx < 0) {
			if (dy < 0) {
				if (absX < absY) {
					target = 16384 * absY;
					sign = -1;
					base = 256;
				} else {
					target = 16384 * absX;
					base = 192;
				}
			} else if (absX < absY) {
				target = 16384 * absY;
				base = 128;
			} else {
				target = 16384 * absX;
				sign = -1;
				base = 192;
			}
		} else if (dy < 0) {
			if (absX < absY) {
				target = 16384 * absY;
				base = 0;
			} else {
				target = 16384 * absX;
				sign = -1;
				base = 64;
			}
		} else if (absX < absY) {
			target = 16384 * absY;
			sign = -1;
			base = 128;
		} else {
			target = 16384 * absX;
			base = 64;
		}

		// walk the cosine table until it passes the target, then take the nearer entry
		int step = 0;
		int previous = 0;

		while (true) {
			// Step 0 returns base at once when target already reaches cosTable[0] * length.
			// Otherwise step counts how far from base the angle lies.
			int current = this.cosTable[step] * length;
			if (target >= current) {
				if (step != 0 && previous - target < target - current) {
					--step;
				}

				return base + step * sign;
			}

			previous = current;
			++step;
		}
	}
}
