import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

// Starts the real MIDlet in MicroEmulator (headless, memory record store), stops its loop thread
// and then runs its ticks one by one, painting each into an offscreen image.
public abstract class GameTest {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;

	interface Condition {
		boolean holds();
	}

	static Image screen;

	@BeforeClass
	public static void startMidlet() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Atlantis" });
		while (Display.ticks == 0) {
			Thread.sleep(10);
		}
		Display.running = false;
		Thread.sleep(300);
		screen = Image.createImage(176, 220);
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			Display.tick();
			Display.canvas.paint(screen.getGraphics());
		}
	}

	static void until(String what, Condition c) {
		for (int i = 0; i < 600 && !c.holds(); i++) {
			tick(1);
		}
		assertTrue(what, c.holds());
	}

	static void press(int keyCode) {
		Display.canvas.keyPressed(keyCode);
		tick(1);
		Display.canvas.keyReleased(keyCode);
	}

	// Waits until menu node `node` stands still and takes keys.
	static void menu(int node) {
		until("menu node " + node, () -> GameLogic.currentAction == node && GameLogic.mode == 1 && GameLogic.pendingMode == 0);
	}

	static void state(int s) {
		until("screen state " + s, () -> GameStateController.currentState == s && GameStateController.pendingState == 0 && Display.displayMode == 2);
	}

	static int focusedItem() {
		return GameLogic.nodeItems[GameLogic.nodeStart[GameLogic.currentAction] + GameLogic.nodeIndex];
	}

	// Moves the focus down to item `item` of the current node and selects it with fire.
	static void choose(int item) {
		for (int i = 0; i < 12 && focusedItem() != item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	// From the start to the title screen, choosing "sound: off" at the sound prompt.
	static void toTitle() {
		menu(18);
		choose(34);
		state(5);
	}

	// From the title: Play, then straight on to a new game's chapter text (no save yet).
	static void newGame() {
		press(FIRE);
		menu(0);
		choose(0);
		state(7);
	}

	// From the level card into play.
	static void play() {
		menu(7);
		press(FIRE);
		until("play", () -> GameLogic.mode == 0 && GameState.stageFlag == 1);
	}

	// From play through the pause menu to the main menu, confirmed.
	static void quitToMainMenu() {
		press(RIGHT_SOFT);
		menu(3);
		choose(9);
		menu(8);
		press(LEFT_SOFT);
		menu(0);
	}
}
