import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest extends GameTest {

	@Test
	public void pauseStatusRestartKeyPromptAndFailedLevel() {
		toTitle();
		newGame();
		press(LEFT_SOFT);
		state(8);
		press(LEFT_SOFT);
		play();

		press(LEFT_SOFT); // status during play
		menu(5);
		assertEquals(160, GameLogic.nodeIcon[5]);
		assertEquals(18, GameLogic.nodeItems[GameLogic.nodeStart[5] + 2]);
		press(RIGHT_SOFT);
		until("play resumes", () -> GameLogic.mode == 0);

		press(UP); // the level's key
		assertTrue(GameState.hasKey);
		press(RIGHT_SOFT);
		menu(3);
		choose(6); // resume
		until("play resumes", () -> GameLogic.mode == 0);
		assertEquals(1, GameState.stageFlag);

		press(RIGHT_SOFT);
		menu(3);
		choose(7); // restart level, confirmed
		menu(8);
		assertEquals(45, GameLogic.nodeIcon[8]);
		press(LEFT_SOFT);
		menu(7);
		assertEquals(133, GameLogic.itemImage[12]); // in progress
		press(LEFT_SOFT); // the key is held: prompt 193
		menu(9);
		assertEquals(193, GameLogic.itemImage[21]);
		assertEquals(181, GameLogic.rightSoftKey);
		press(RIGHT_SOFT);
		menu(25);
		press(LEFT_SOFT); // restart from the beginning: the key is gone
		menu(7);
		assertFalse(GameState.hasKey);
		assertEquals(0, GameState.stageFlag);
		assertEquals(211, GameLogic.itemImage[12]);
		play();

		press(DOWN); // level lost
		menu(19);
		press(LEFT_SOFT); // retry
		play();

		press(RIGHT_SOFT);
		menu(3);
		choose(9);
		menu(8);
		press(RIGHT_SOFT); // no: back to the pause menu
		menu(3);
		choose(9);
		menu(8);
		press(LEFT_SOFT);
		menu(0);
		assertEquals(2, Display.displayMode);

		choose(0); // continue, win, and quit from the results: the win is kept
		menu(1);
		press(FIRE);
		play();
		press(FIRE);
		menu(5);
		press(RIGHT_SOFT);
		menu(8);
		press(LEFT_SOFT);
		menu(0);
		choose(0);
		menu(1);
		press(FIRE);
		menu(7);
		assertEquals(1, GameState.maxLevel);
	}
}
