import java.util.Random;

import javax.microedition.lcdui.Graphics;

// A small fixed pool of particles that move and fade over a few ticks, drawn as dots in the
// palette's colours. Positions and speeds are in 8.8 fixed point; the newest spawn takes the
// oldest slot.
public final class Effects {

	private static final int POOL = 32;
	private static final int LIFE = 8;

	private static final int[] type = new int[POOL];
	private static final int[] layer = new int[POOL];
	private static final int[] x = new int[POOL];
	private static final int[] y = new int[POOL];
	private static final int[] dx = new int[POOL];
	private static final int[] dy = new int[POOL];
	private static final int[] life = new int[POOL];
	private static int next = 0;
	private static final Random random = new Random();

	public static final void clear() {
		for (int i = 0; i < POOL; i++) {
			life[i] = 0;
		}
	}

	public static final void spawn(int type, int layer, int x, int y) {
		spawnWithFlags(type, layer, x, y, 0);
	}

	// flags bit 1: the particle stays where it was spawned (a trail).
	public static final void spawnWithFlags(int type, int layer, int x, int y, int flags) {
		int i = next;
		next = (next + 1) % POOL;
		Effects.type[i] = type;
		Effects.layer[i] = layer;
		Effects.x[i] = x;
		Effects.y[i] = y;
		boolean still = (flags & 1) != 0;
		dx[i] = still ? 0 : random.nextInt(512) - 256;
		dy[i] = still ? 0 : random.nextInt(512) - 256;
		life[i] = LIFE;
	}

	public static final void update() {
		for (int i = 0; i < POOL; i++) {
			if (life[i] > 0) {
				x[i] += dx[i];
				y[i] += dy[i];
				life[i]--;
			}
		}
	}

	public static final void draw(Graphics g, int layer) {
		for (int i = 0; i < POOL; i++) {
			if (life[i] > 0 && Effects.layer[i] == layer) {
				int size = 1 + life[i] / 3;
				g.setColor(Palette.colors[(type[i] + life[i]) % Palette.colors.length]);
				g.fillRect((x[i] >> 8) - size / 2, (y[i] >> 8) - size / 2, size, size);
			}
		}
	}
}
