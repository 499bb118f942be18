/*
 * Each test waits for the sound prompt, sets GameLogic, GameState or Renderer fields directly and
 * calls the method under test, reaching private GameLogic methods by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The rules that the menus and screens rest on, called where the program calls them.
public class RulesTest extends GameTest {

	@Before
	public void loaded() {
		menu(18);
	}

	/**
	 * Looks up the GameLogic method taking exactly args.length int parameters and invokes it with
	 * a null receiver, so only static methods of that shape can be called.
	 */
	static void call(String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = args[i];
		}
		Method m = GameLogic.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(null, values);
	}

	/**
	 * pushHistory takes no arguments, so the node being left and the pending target are set in
	 * these fields first.
	 */
	static void push(int from, int to) throws Exception {
		GameLogic.currentAction = from;
		GameLogic.pendingAction = to;
		call("pushHistory");
	}

	@Test
	public void historyKeepsEightEntriesNoRepeatedTopAndSkipsConfirmNodes() throws Exception {
		GameLogic.historyDepth = 0;
		// After nine pushes the depth is capped at 8 and slot 7 holds 10, the eighth node pushed,
		// not 9.
		int[] nodes = { 0, 1, 2, 3, 17, 12, 20, 10, 9 };
		for (int i = 0; i < nodes.length; i++) {
			push(nodes[i], 2);
		}
		assertEquals(8, GameLogic.historyDepth);
		assertEquals(10, GameLogic.historyAction[7]);

		GameLogic.historyDepth = 0;
		push(0, 2);
		push(0, 2);
		assertEquals(1, GameLogic.historyDepth);
		push(8, 2); // the confirmation node is not a way back
		push(23, 2); // nor a message node
		assertEquals(1, GameLogic.historyDepth);
		push(8, 13); // except under the settings nodes
		push(7, 2); // the level card is
		assertEquals(3, GameLogic.historyDepth);
	}

	@Test
	public void itemBlocksStayContiguousOnInsertAndRemove() throws Exception {
		int size = GameLogic.itemListSize;
		int start7 = GameLogic.nodeStart[7];
		// Emptying node 5 shrinks the list by five and makes block 5 start where block 6 does; two
		// inserts then grow it by two.
		call("removeItems", 5);
		assertEquals(size - 5, GameLogic.itemListSize);
		assertEquals(GameLogic.nodeStart[5], GameLogic.nodeStart[6]);
		call("insertItem", 5, 13);
		call("insertItem", 5, 19);
		assertEquals(size - 3, GameLogic.itemListSize);
		assertEquals(13, GameLogic.nodeItems[GameLogic.nodeStart[5]]);
		assertEquals(19, GameLogic.nodeItems[GameLogic.nodeStart[5] + 1]);
		// Later blocks shift down by the net three items while their contents stay as they were.
		assertEquals(start7 - 3, GameLogic.nodeStart[7]);
		assertEquals(12, GameLogic.nodeItems[GameLogic.nodeStart[7]]);
		for (int i = 0; i < 5; i++) {
			assertEquals(35 + i, GameLogic.nodeItems[GameLogic.nodeStart[12] + i]);
		}
		for (int n = 0; n < 26; n++) {
			assertTrue(GameLogic.nodeStart[n] <= GameLogic.nodeStart[n + 1]);
		}
	}

	@Test
	public void staminaKeepsTheEnergyShareWhenItsMaximumGrows() throws Exception {
		// 65 is half of 130, so one stamina point raises the maximum by 30 and energy keeps its
		// half share.
		GameState.energy = 50;
		GameState.energyMax = 100;
		GameState.stats.stamina = 0;
		GameLogic.itemCapacity[39] = 1;
		Method m = GameLogic.class.getDeclaredMethod("applyItemEffect", int.class);
		m.setAccessible(true);
		assertEquals(Boolean.TRUE, m.invoke(null, 39));
		assertEquals(65, GameState.energy);
		assertEquals(1, GameState.stats.stamina);
	}

	@Test
	public void textWrapsAtWholeWords() {
		assertEquals(0, Renderer.countLines(-1, 100));
		assertEquals(1, Renderer.countLines(35, 100));
		assertEquals(8, Renderer.countLines(37, 1)); // a word a line
		int narrow = Renderer.countLines(343, 136);
		assertTrue(narrow > Renderer.countLines(343, 300));
		// At 13 pixels a line, the narrow text must be taller than the screen.
		assertTrue("the ending scrolls across the screen", narrow * 13 > Display.height);
	}

	@Test
	public void angleGivesWholeDegreesCounterclockwiseFromRight() {
		// Each case is {x, y, expected degrees}; {1, 2} gives 27 and {-1, 2} its mirror 333, and
		// {0, 0} gives 0.
		int[][] cases = { { 0, 10, 0 }, { 10, 10, 45 }, { 10, 0, 90 }, { 10, -10, 135 }, { 0, -10, 180 },
				{ -10, -10, 225 }, { -10, 0, 270 }, { -10, 10, 315 }, { 1, 2, 27 }, { -1, 2, 333 }, { 0, 0, 0 } };
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][2], Renderer.angle(cases[i][0], cases[i][1]));
		}
	}

	@Test
	public void savedProgressIsReadBack() {
		GameState.currentLevel = 41;
		GameState.maxLevel = 42;
		GameState.stats.luck = 3;
		GameState.stageFlag = 1;
		GameState.hasKey = true;
		Renderer.saveProgress();
		// Resetting the fields in memory means the asserted values can only come from what
		// saveProgress stored.
		GameState.init();
		Renderer.loadProgress(true);
		assertEquals(41, GameState.currentLevel);
		assertEquals(42, GameState.maxLevel);
		assertEquals(3, GameState.stats.luck);
		assertTrue(GameState.hasKey);
		GameState.reset();
		// With false, the level's own fields stay as GameState.reset left them: no key and stage
		// flag 0.
		Renderer.loadProgress(false); // the level's own state stays
		assertFalse(GameState.hasKey);
		assertEquals(0, GameState.stageFlag);
	}
}
