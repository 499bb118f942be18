import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game canvas and its loop: screen metrics, key state and one tick about 15 times a second.
// Display mode 2 runs the screens (GameStateController), mode 3 the play (GameState).
public final class Display extends Canvas implements Runnable {

	public static Display canvas;
	public static boolean running;

	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	public static int screenWidth;
	public static int bottomY;

	public static byte displayMode = 2;
	public static int ticks;
	public static int soundId = -1;
	public static String adUrl;

	// keys: bits of the keys down now; keyFlags: bits pressed since the last tick
	public static int keys;
	public static int keyFlags;
	public static boolean keyHeld;
	public static boolean keyConsumed;
	public static boolean inputLocked;
	public static boolean busy;

	public final void start() {
		canvas = this;
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			tick();
			long left = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 5 ? left : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	public static final void tick() {
		synchronized (canvas) {
			if (displayMode == 2) {
				GameStateController.update();
				GameStateController.handleInput();
				keyConsumed = true;
			} else if (displayMode == 3) {
				GameState.updatePlay();
			}
			// The menus have taken this tick's presses: one press moves the focus one row.
			keyFlags = 0;
			ticks++;
		}
		// Once dismiss() has ended the MIDlet, the canvas is not painted again.
		if (!busy) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	protected void paint(Graphics g) {
		if (displayMode == 2) {
			GameStateController.paintState(GameStateController.currentState, g);
		} else if (displayMode == 3) {
			GameState.paintPlay(g);
		}
	}

	public static final void refresh() {
		width = canvas.getWidth();
		height = canvas.getHeight();
		centerX = width / 2;
		centerY = height / 2;
		screenWidth = width;
		bottomY = height;
	}

	public static final void init() {
		keys = 0;
		keyFlags = 0;
		keyHeld = false;
		keyConsumed = false;
	}

	public static final void setMode(int mode) {
		displayMode = (byte) mode;
		if (mode == 3) {
			GameState.enterPlay();
		}
	}

	public static final void resetClip(Graphics g) {
		g.setClip(0, 0, width, height);
	}

	// Node 23 (closing) ends the MIDlet.
	public static final void dismiss() {
		busy = true;
		Atlantis.sInstance.destroyApp(true);
		Atlantis.sInstance.notifyDestroyed();
	}

	private int keyBit(int keyCode) {
		if (keyCode == -6) {
			return 1;
		}
		if (keyCode == -7) {
			return 0x2000;
		}
		if (keyCode == KEY_STAR) {
			return 0x400;
		}
		if (keyCode == KEY_POUND) {
			return 0x800;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 2;
		case DOWN:
			return 8;
		case LEFT:
			return 16;
		case RIGHT:
			return 4;
		case FIRE:
			return 0x1000;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		keys |= bit;
		keyFlags |= bit;
		keyHeld = false;
		keyConsumed = false;
	}

	protected synchronized void keyRepeated(int keyCode) {
		keyHeld = true;
	}

	protected synchronized void keyReleased(int keyCode) {
		keys &= ~keyBit(keyCode);
		keyHeld = false;
	}

	protected void hideNotify() {
		inputLocked = true;
	}

	protected void showNotify() {
		inputLocked = false;
	}
}
