import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: the image /spriteN.png cut into frames of one size, laid left to right and top to
// bottom. The frame size of each id comes from the sprite index /sprites.txt.
public final class Sprite {

	private static int[][] frameSizes = new int[0][];
	private static Image[] cache = new Image[0];

	private final int id;
	private final Image image;
	private final int frameWidth;
	private final int frameHeight;
	private int frame;

	private Sprite(int id, Image image) {
		this.id = id;
		this.image = image;
		frameWidth = frameSizes[id][0];
		frameHeight = frameSizes[id][1];
	}

	// Reads the sprite index: rows of id, frame width and frame height.
	public static final void init() {
		int[] index = Resources.readInts("/sprites.txt");
		int ids = 0;
		for (int i = 0; i < index.length; i += 3) {
			ids = Math.max(ids, index[i] + 1);
		}
		frameSizes = new int[ids][];
		for (int i = 0; i < index.length; i += 3) {
			frameSizes[index[i]] = new int[] { index[i + 1], index[i + 2] };
		}
		resetCache();
	}

	public static final void resetCache() {
		cache = new Image[frameSizes.length];
	}

	public static final Sprite load(int id) {
		if (id >= frameSizes.length || frameSizes[id] == null) {
			return null;
		}
		try {
			if (cache[id] == null) {
				cache[id] = Image.createImage("/sprite" + id + ".png");
			}
			return new Sprite(id, cache[id]);
		} catch (Exception e) {
			return null;
		}
	}

	// Drops the sprite's image from the cache; the caller's reference becomes null.
	public static final Sprite release(Sprite s) {
		cache[s.id] = null;
		return null;
	}

	public final void setFrame(int i) {
		frame = i;
	}

	// A frame outside the image draws nothing.
	public final void draw(int x, int y, Graphics g) {
		int columns = image.getWidth() / frameWidth;
		if (frame < 0 || frame >= columns * (image.getHeight() / frameHeight)) {
			return;
		}
		g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getWidth() {
		return frameWidth;
	}

	public final int getHeight() {
		return frameHeight;
	}

	public final int getFrameWidth() {
		return frameWidth;
	}

	public final int getFrameHeight() {
		return frameHeight;
	}

	public final int getMaxWidth() {
		return frameWidth;
	}
}
