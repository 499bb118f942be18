import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest extends GameTest {

	static int rows() {
		return GameLogic.nodeStart[21] - GameLogic.nodeStart[20];
	}

	static void win() {
		play();
		press(FIRE);
		menu(5);
	}

	@Test
	public void pagesReplaysAChosenLevelAndEndsAfterTheFurthest() {
		toTitle();
		GameState.maxLevel = 24; // as a saved game with 25 levels unlocked
		press(FIRE);
		menu(0);
		choose(44);
		menu(20);
		assertEquals(10, rows());
		press(RIGHT);
		assertEquals(10, GameLogic.levelOffset);
		assertEquals(11, GameLogic.itemValue[focusedItem()]);
		press(RIGHT);
		assertEquals(5, rows());
		press(RIGHT); // no page beyond level 25
		assertEquals(20, GameLogic.levelOffset);
		press(LEFT);
		assertEquals(10, rows());
		press(DOWN);
		press(DOWN);
		assertEquals(12, GameState.currentLevel);
		press(FIRE);
		menu(7);
		assertEquals(13, GameLogic.itemCapacity[11]); // the card numbers the chosen level
		win();
		assertTrue(GameState.replayMode);
		assertEquals(12, GameState.replayLevel);
		assertEquals(24, GameState.maxLevel);

		press(LEFT_SOFT); // on to the shop, the chapter text and the map
		menu(12);
		press(LEFT_SOFT);
		state(7);
		press(LEFT_SOFT);
		state(8);
		press(LEFT_SOFT);
		menu(7);
		assertEquals(13, GameState.replayLevel);
		assertEquals(0, GameState.levelGroup);

		// Replaying the furthest unlocked level ends at "all levels played", then the title.
		play();
		quitToMainMenu();
		choose(44);
		menu(20);
		press(RIGHT);
		press(RIGHT);
		press(UP);
		assertEquals(24, GameState.currentLevel);
		press(FIRE);
		menu(7);
		assertEquals(0, GameState.stageFlag); // afresh, not as the level left in play
		win();
		press(LEFT_SOFT);
		menu(21);
		press(LEFT_SOFT);
		menu(0);
		assertEquals(5, GameStateController.previousState);
	}
}
