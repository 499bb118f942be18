import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTest {

	// True when the screen shows text (white pixels) in the band of rows y .. y + h.
	static boolean textIn(int y, int h) {
		int[] rgb = new int[176 * h];
		screen.getRGB(rgb, 0, 176, 0, y, 176, h);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startsThroughLogosAndSoundPromptToTitleThenExitClosesTheMidlet() {
		until("the loading screen's progress", () -> GameStateController.currentState == 1 && GameStateController.loadingStep >= 3);
		assertTrue("loading text", textIn(0, 220));
		state(2);
		state(3);
		menu(18);
		// The sound prompt starts on its second row: the first is a spacer that focus skips.
		assertEquals(34, focusedItem());
		press(UP);
		assertEquals(33, focusedItem());
		press(DOWN);
		assertEquals(34, focusedItem());
		press(FIRE);
		state(5);
		assertFalse(Renderer.soundOn || Renderer.musicOn);

		// The key hint blinks: shown for 6 ticks of every 8 once 23 ticks have passed.
		int shown = 0;
		tick(23);
		for (int i = 0; i < 16; i++) {
			tick(1);
			shown += textIn(Display.height - 70, 14) ? 1 : 0;
		}
		assertEquals(12, shown);

		press(RIGHT_SOFT);
		menu(15);
		press(RIGHT_SOFT); // no
		state(5);
		press(RIGHT_SOFT);
		menu(15);
		press(LEFT_SOFT); // yes
		menu(23);
		until("the MIDlet closed", () -> Display.busy);
		assertFalse(Display.running);
		assertTrue("settings stored on exit", Renderer.read("settings") != null);
	}
}
