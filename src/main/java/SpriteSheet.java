import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into cells of width x height, numbered left to right and then row by row.
 */
public class SpriteSheet {
	public int offsetX;
	public int offsetY;
	private Image image;
	private int width;
	private int height;
	private int columns;
	private Image[] cells;

	// columns of 0 takes as many cells a row as the image is wide
	public SpriteSheet(Image image, int width, int height, int columns) {
		this.image = image;
		this.width = width;
		this.height = height;
		// A 96-pixel-wide image with 32-pixel cells gives 3 columns.
		this.columns = columns > 0 ? columns : image.getWidth() / width;
	}

	/**
	 * Cuts every cell into an image of its own ahead of time, so drawing a cell copies it whole.
	 */
	public void prepare() {
		int rows = this.image.getHeight() / this.height;
		this.cells = new Image[rows * this.columns];

		for (int i = 0; i < this.cells.length; ++i) {
			// With 3 columns of 32x32, cell 4 is cut from (32, 32).
			this.cells[i] = Image.createImage(this.image, i % this.columns * this.width, i / this.columns * this.height, this.width, this.height, 0);
		}

	}

	public void draw(Graphics g, int x, int y, int frame) {
		x += this.offsetX;
		y += this.offsetY;
		// Cut cells are used once prepare has run, else a region of the sheet.
		if (this.cells != null) {
			g.drawImage(this.cells[frame], x, y, 20);
		} else {
			g.drawRegion(this.image, frame % this.columns * this.width, frame / this.columns * this.height, this.width, this.height, 0, x, y, 20);
		}

	}
}
