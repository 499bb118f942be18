/*
 * Drives the game by key presses from the title to level 110 and wins it. It then passes through
 * the results, the shop and the chapter text to the ending, and checks that the scrolling ending
 * returns to the title with the saved progress at level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends GameTest {

	@Test
	public void winningTheLastLevelLeadsThroughTheChapterToTheEndingAndTheTitle() {
		toTitle();
		GameState.maxLevel = 110;
		press(FIRE);
		menu(0);
		choose(44);
		menu(20);
		for (int i = 0; i < 11; i++) {
			press(RIGHT);
		}
		assertEquals(110, GameState.currentLevel);
		press(FIRE);
		play();
		press(FIRE);
		menu(5);
		press(LEFT_SOFT);
		menu(12);
		press(LEFT_SOFT);
		state(7);
		assertEquals(331, GameStateController.titleTextId);
		press(LEFT_SOFT);
		state(9);
		int rows = GameStateController.maxScrollRow;
		until("ending scrolls", () -> GameStateController.scrollRow == rows / 2);
		until("title after the ending", () -> GameStateController.currentState == 5);
		// This reads the stored record back into GameState, so the assertion checks what was saved
		// rather than only the live field.
		Renderer.loadProgress(true);
		assertEquals(0, GameState.currentLevel);
	}
}
