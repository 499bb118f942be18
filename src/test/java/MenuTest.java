/*
 * Drives the main menu from the title screen: focus wraps from the first row to the last and back,
 * two choices open a help page whose text scrolls one line per key, then the right soft key walks
 * back through the history to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {

	@Test
	public void menusWrapGoBackThroughHistoryAndScrollHelp() {
		toTitle();
		press(FIRE);
		menu(0);
		press(UP); // wraps to the last row and scrolls to the last page
		assertEquals(8, focusedItem());
		assertEquals(1, GameLogic.scrollOffset);
		press(DOWN);
		assertEquals(0, focusedItem());
		assertEquals(0, GameLogic.scrollOffset);

		choose(22);
		menu(17);
		choose(24);
		menu(10);
		assertEquals(197, GameLogic.nodeIcon[10]);
		int lines = GameLogic.itemCapacity[21];
		assertTrue("help text longer than its panel", lines > 10);
		for (int i = 0; i < lines; i++) {
			press(DOWN);
		}
		// However many DOWN presses follow, the offset stops at lines - 10, and one UP takes it
		// back by one.
		assertEquals(lines - 10, GameLogic.itemValue[21]);
		press(UP);
		assertEquals(lines - 11, GameLogic.itemValue[21]);

		press(RIGHT_SOFT);
		menu(17);
		assertEquals(24, focusedItem());
		press(RIGHT_SOFT);
		menu(0);
		assertEquals(22, focusedItem());
		press(RIGHT_SOFT);
		state(5);
	}
}
