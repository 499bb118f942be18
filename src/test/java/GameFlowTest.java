import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameFlowTest extends GameTest {

	@Test
	public void newGamePlaysALevelShopsAndContinuesFromTheSave() {
		toTitle();
		newGame();
		assertEquals(-1, GameState.currentLevel);

		// The chapter text scrolls by itself up to its last rows and stops; up scrolls it back.
		until("chapter text scrolls", () -> GameStateController.scrollRow > 0);
		until("chapter text ends", () -> !GameStateController.showDownArrow);
		int lastRow = GameStateController.scrollRow;
		tick(30);
		assertEquals(lastRow, GameStateController.scrollRow);
		Display.canvas.keyPressed(UP);
		until("chapter text back at its start", () -> GameStateController.scrollRow == 0 && !GameStateController.showUpArrow);
		Display.canvas.keyReleased(UP);

		press(LEFT_SOFT);
		state(8);
		assertEquals(19, GameState.mapNodes.length);
		press(LEFT_SOFT); // the level starts and is saved
		menu(7);
		assertEquals(3, Display.displayMode);
		assertEquals(0, GameState.currentLevel);
		assertTrue(Renderer.hasSave());
		assertEquals(211, GameLogic.itemImage[12]);
		play();

		press(FIRE); // won
		menu(5);
		assertEquals(7, GameState.gameMode);
		assertEquals(1, GameState.maxLevel);
		assertEquals(1, GameState.stats.points);
		press(LEFT_SOFT);
		menu(12);
		assertEquals(35, focusedItem());
		press(RIGHT); // rank 1 costs the one point
		assertEquals(1, GameLogic.itemCapacity[35]);
		assertEquals(0, GameLogic.itemCapacity[14]);
		press(RIGHT); // rank 2 costs 2
		tick(10);
		assertTrue(GameLogic.notEnoughFunds);
		assertEquals(1, GameLogic.itemCapacity[35]);
		press(LEFT); // sold back for what it cost
		assertEquals(0, GameLogic.itemCapacity[35]);
		assertEquals(1, GameLogic.itemCapacity[14]);
		press(RIGHT);
		press(LEFT_SOFT); // done
		state(7);
		assertEquals(1, GameState.stats.strength);
		assertEquals(0, GameState.stats.points);

		press(LEFT_SOFT);
		state(8);
		press(LEFT_SOFT);
		menu(7);
		assertEquals(1, GameState.currentLevel);
		play();

		// To the main menu, then Continue: the saved level, saved before its play began.
		quitToMainMenu();
		assertEquals(5, GameStateController.previousState);
		choose(0);
		menu(1);
		assertEquals(2, focusedItem());
		press(FIRE);
		menu(7);
		assertEquals(1, GameState.currentLevel);
		assertEquals(0, GameState.stageFlag);
		assertEquals(212, GameLogic.itemImage[12]);

		// New game asks first, then starts over at the chapter text.
		play();
		quitToMainMenu();
		choose(0);
		menu(1);
		choose(1);
		menu(8);
		assertEquals(37, GameLogic.nodeIcon[8]);
		press(LEFT_SOFT);
		state(7);
		assertEquals(-1, GameState.currentLevel);
		assertEquals(0, GameState.maxLevel);
		assertFalse(GameState.replayMode);
	}
}
