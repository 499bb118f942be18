/*
 * Drives the menu screens as numbered nodes, each owning a slice of a shared item list, with
 * per-item number fields whose meaning depends on the item type. Navigation calls (setAction,
 * goBack, startAction) only stage a pending node and a pending mode. The next update applies them
 * and runs a slide-out, slide-in and then active cycle, and processKeys acts only in the active
 * phase. Entering a node refreshes its items from GameState through enterNode and refreshItem, and
 * leaving it writes edited values back through commitNode and applyItemEffect. Leaving the menus
 * goes through the pseudo-node -2, which resetState turns into a stateCode handed to the game
 * controller.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic {

	// --- Navigation state ---
	public static int currentAction;
	/**
	 * Highlighted row within the current node's slice, counted from its first item; scrollOffset
	 * is the first visible row. resetState sets both to -1.
	 */
	public static int nodeIndex;
	public static int scrollOffset;
	/**
	 * Staged node, row and scroll. update copies them into the current fields when the entering
	 * phase begins, and a staged -2 ends the menu session.
	 */
	public static int pendingAction;
	public static int pendingNodeIndex;
	public static int pendingScrollOffset;
	/**
	 * Screen phase: 0 idle after resetState, 1 active, 2 sliding in, 3 sliding out. A non-zero
	 * pendingMode replaces it at the start of the next update.
	 */
	public static byte mode;
	public static byte pendingMode;
	/**
	 * Value handed to GameStateController.applyTransition or GameState.setPhase when the -2
	 * pseudo-node is reached.
	 */
	public static byte stateCode;
	public static int frameCounter;

	// --- Node definitions (27 nodes) ---
	public static byte[] nodeKind;
	/**
	 * The node kind picks the layout and soft keys, and the icon is the title symbol.
	 * nodeNextAction is a node to open, or for prompt nodes an item to activate.
	 */
	public static short[] nodeIcon;
	public static int[] nodeNextAction;
	/**
	 * Prefix offsets into nodeItems: node n owns entries nodeStart[n] up to nodeStart[n+1]-1, so
	 * its item count is the difference of the two. insertItem and removeItems keep every later
	 * start shifted to match.
	 */
	public static byte[] nodeStart;

	// --- Item definitions (71 items) ---
	public static byte[] itemType;
	/**
	 * Meanings vary by item type. For types 0 and 1, itemValue is the node to open and
	 * itemCapacity a confirmation text (-1 for none). For type 8, itemValue is the maximum and
	 * itemCapacity the current amount. For scroll text item 21, itemImage is the text, itemValue
	 * the first shown line and itemCapacity the line count.
	 */
	public static short[] itemImage;
	public static int[] itemValue;
	public static int[] itemCapacity;
	public static int[] itemExtra;

	// --- Item list (142 slots) ---
	public static byte[] nodeItems;
	/**
	 * Number of used entries in nodeItems across all nodes; insertItem and removeItems shift
	 * entries only below this bound.
	 */
	public static int itemListSize;

	// --- History stack ---
	public static byte[] historyAction;
	/**
	 * Parallel history stack of up to 8 entries (node, row, scroll) stored as bytes; pushHistory
	 * ignores pushes once it is full.
	 */
	public static byte[] historyNodeIndex;
	public static byte[] historyScrollOffset;
	public static byte historyDepth;

	// --- Soft keys ---
	public static int leftSoftKey;
	/**
	 * Soft key values are icon ids drawn by renderSoftKeys and also the codes processKeys compares
	 * to choose an action; -1 hides and disables a key.
	 */
	public static int rightSoftKey;
	/**
	 * Item awaiting confirmation on node 8. While it is set, activateItem opens the item's target
	 * instead of asking again.
	 */
	public static int selectedItem;

	/**
	 * Holds 0, 1 or 2. refreshItem derives it from Renderer.soundOn and musicOn, and
	 * applyItemEffect(4) turns it back into those flags.
	 */
	public static byte audioMode;
	/**
	 * First level of the level page, moved in steps of 10; page items 45 to 54 show levels
	 * levelOffset+1 upward.
	 */
	public static int levelOffset;

	// --- Sprites ---
	public static Sprite headerSprites;
	public static Sprite arrowSprites;

	// --- Layout state ---
	public static int layoutType;
	/**
	 * Set by applyLayout from the node kind. With layoutType 0 the cursor keys move a highlight
	 * row, with 1 they only scroll the window, and with 2 they do nothing. The offsets are pixels
	 * below originY, and scrollPixels is the horizontal slide during transitions.
	 */
	public static int visibleRows;
	public static int rowHeight;
	public static int topOffset;
	public static int rowsOffset;
	public static int originY;
	public static int headerIcon;
	public static int panelWidth;
	public static int scrollPixels;

	/**
	 * hintActive and saveDirty change which track applyItemEffect starts. notEnoughFunds is set by
	 * a refused upgrade and cleared on each processed key frame; it switches the shop text.
	 */
	public static boolean hintActive;
	public static boolean saveDirty;
	public static boolean levelSelectMode;
	public static boolean notEnoughFunds;

	static {
		// A currentAction of -1 means no node is shown; render and processKeys test it before
		// indexing the tables.
		nodeKind = new byte[27];
		nodeIcon = new short[27];
		nodeNextAction = new int[27];
		nodeStart = new byte[27];
		itemType = new byte[71];
		itemImage = new short[71];
		itemValue = new int[71];
		itemCapacity = new int[71];
		itemExtra = new int[71];
		nodeItems = new byte[142];
		itemListSize = 0;
		historyAction = new byte[8];
		historyNodeIndex = new byte[8];
		historyScrollOffset = new byte[8];
		historyDepth = 0;
		currentAction = -1;
		leftSoftKey = -1;
		rightSoftKey = -1;
		selectedItem = -1;
		audioMode = 2;
		levelOffset = 0;
		headerSprites = null;
		arrowSprites = null;
		layoutType = 0;
		visibleRows = 0;
		rowHeight = 0;
		topOffset = 0;
		rowsOffset = 0;
		originY = 0;
		headerIcon = 0;
		panelWidth = 0;
		hintActive = false;
		saveDirty = false;
		levelSelectMode = false;
		notEnoughFunds = false;
	}

	/**
	 * clearItems must run first because insertItem relies on nodeStart beginning at zero. Every
	 * node is defined before any item is inserted, so the starts that defineNode copies from the
	 * previous node are all still zero.
	 */
	public static final void initialize() {
		clearItems();
		headerSprites = Sprite.load(8);
		arrowSprites = Sprite.load(16);

		// Node definitions
		defineNode(0, 5, -1, -1);
		defineNode(1, 5, -1, -1);
		defineNode(2, 5, -1, -1);
		defineNode(3, 0, -1, -1);
		defineNode(17, 1, 27, -1);
		defineNode(5, 6, 6, -2);
		defineNode(7, 7, -1, -2);
		defineNode(8, 4, -1, -1);
		defineNode(9, 3, -1, -1);
		defineNode(10, 11, -1, -1);
		defineNode(12, 2, -1, -1);
		defineNode(13, 7, -1, -1);
		defineNode(14, 7, -1, -1);
		defineNode(18, 1, 28, -1);
		defineNode(15, 9, 26, 42);
		defineNode(19, 9, 30, -1);
		defineNode(20, 12, -1, -1);
		defineNode(21, 7, 31, -1);
		defineNode(22, 9, 49, 43);
		defineNode(23, 7, 34, -1);
		defineNode(25, 9, 70, -1);

		// Item definitions
		defineItem(0, 1, 35, 1, -1, 0);
		// Arguments are id, type, image, value, capacity and extra. Item 1 has no target node (-1)
		// but confirmation text 37, so it first opens node 8, and the confirmed second activation
		// only runs handleEvent(1).
		defineItem(1, 1, 36, -1, 37, 0);
		defineItem(2, 1, 38, -1, -1, 0);
		defineItem(3, 1, 39, 2, -1, 0);
		defineItem(6, 1, 43, -1, -1, 0);
		defineItem(7, 1, 44, -1, 45, 0);
		defineItem(4, 1, 40, -1, -1, 0);
		defineItem(5, 1, 41, -1, -1, 0);
		defineItem(8, 1, 47, 15, -1, 0);
		defineItem(9, 1, 48, -1, 49, 0);
		defineItem(10, 1, 50, -1, -1, 0);
		defineItem(42, 1, -1, -1, -1, 0);
		defineItem(43, 1, -1, -1, -1, 0);
		defineItem(13, 2, 52, 10, 0, -1);
		defineItem(14, 2, 53, 4, 0, -1);
		defineItem(15, 3, 54, 3, 0, 0);
		defineItem(16, 2, 55, 3, 0, -1);
		defineItem(17, 2, 56, 3, 0, -1);
		defineItem(18, 3, 57, 3, 0, 0);
		defineItem(19, 3, 58, 3, 0, 0);
		defineItem(20, 2, 59, 3, 0, -1);
		defineItem(22, 1, 51, 17, -1, 0);
		defineItem(23, 10, 195, 196, -1, 0);
		defineItem(24, 10, 197, 198, -1, 0);
		defineItem(25, 10, 199, 200, -1, 0);
		defineItem(26, 10, 201, 202, -1, 0);
		defineItem(27, 10, 203, 204, -1, 0);
		defineItem(28, 10, 205, 206, -1, 0);
		defineItem(29, 10, 207, 208, -1, 0);
		defineItem(30, 10, 209, 210, -1, 0);
		defineItem(31, 10, 342, 343, -1, 0);
		defineItem(32, 1, 135, -1, -1, 0);
		defineItem(33, 1, 134, -1, -1, 0);
		defineItem(34, 1, 136, -1, -1, 0);
		defineItem(11, 2, 153, 2, 0, -1);
		defineItem(12, 1, -1, -1, -1, 0);
		defineItem(21, 9, -1, 0, 0, -1);
		defineItem(35, 8, 60, 5, 0, -1);
		defineItem(36, 8, 61, 5, 0, -1);
		defineItem(37, 8, 62, 5, 0, -1);
		defineItem(38, 8, 63, 5, 0, -1);
		defineItem(39, 8, 64, 5, 0, -1);
		defineItem(40, 1, 65, 12, -1, 0);
		defineItem(44, 1, 69, 20, -1, 0);
		defineItem(58, 1, 70, -1, 70, 0);
		for (int i = 0; i < 10; i++) {
			// Items 45 to 54 are the ten rows of a level page; refreshItem fills their level
			// numbers from levelOffset.
			defineItem(45 + i, 11, 153, 1 + i, -1, 0);
		}
		// optional link taken from the application properties
		try {
			// Item 55 is defined and listed only when this application property holds a string of
			// at least 4 characters. A shorter value counts as absent, and any exception is
			// ignored.
			Display.adUrl = Atlantis.sInstance.getAppProperty("NAMCO-AD-URL0");
			if (Display.adUrl != null && Display.adUrl.length() < 4) {
				Display.adUrl = null;
			}
			if (Display.adUrl != null) {
				defineItem(55, 1, 66, -1, 67, -1);
			}
		} catch (Exception e) {
		}
		defineItem(57, 12, -1, -1, -1, 0);

		// Node menus
		insertItem(0, 0);
		// Each insertItem appends at the end of the node's slice, so call order is display order.
		// From empty, insertItem(0,0) writes slot 0 and raises nodeStart[1..26] to 1;
		// insertItem(0,44) then writes slot 1 and raises them to 2.
		insertItem(0, 44);
		insertItem(0, 3);
		insertItem(0, 22);
		if (Display.adUrl != null) {
			insertItem(0, 55);
		}
		insertItem(0, 8);
		insertItem(1, 2);
		insertItem(1, 1);
		insertItem(2, 4);
		insertItem(2, 5);
		insertItem(3, 6);
		insertItem(3, 7);
		insertItem(3, 4);
		insertItem(3, 5);
		insertItem(3, 22);
		insertItem(3, 9);
		insertItem(17, 23);
		insertItem(17, 24);
		insertItem(17, 25);
		insertItem(17, 26);
		insertItem(17, 27);
		insertItem(17, 28);
		insertItem(17, 29);
		insertItem(17, 30);
		insertItem(17, 31);
		// Item 57 is a type 12 spacer. enterNode starts node 18's cursor on row 1, and the cursor
		// loops in processKeys step past the spacer.
		insertItem(18, 57);
		insertItem(18, 34);
		insertItem(18, 32);
		insertItem(18, 33);
		insertItem(5, 13);
		insertItem(5, 14);
		insertItem(5, 15);
		insertItem(5, 16);
		insertItem(5, 17);
		insertItem(7, 12);
		insertItem(9, 21);
		insertItem(10, 21);
		insertItem(13, 4);
		insertItem(14, 5);
		insertItem(12, 35);
		insertItem(12, 36);
		insertItem(12, 37);
		insertItem(12, 38);
		insertItem(12, 39);
		for (int i = 0; i < 10; i++) {
			insertItem(20, 45 + i);
		}
		saveDirty = false;
		Display.init();
	}

	// --- Item list management ---

	private static void clearItems() {
		// Marks the list empty; the old nodeItems bytes stay until later inserts overwrite them.
		itemListSize = 0;
		for (int i = 0; i < 27; i++) {
			nodeStart[i] = 0;
		}
	}

	/**
	 * Records the node being left, with its row and scroll, so goBack can restore it. A push is
	 * dropped when 8 entries are held, when no node is shown, or when the top already holds this
	 * node, so repeated setAction calls from one screen leave one entry.
	 */
	private static void pushHistory() {
		if (historyDepth >= 8) {
			return;
		}
		if (currentAction == -1) {
			return;
		}
		// pendingAction already holds the target node here. When the target is 13 or 14, the node
		// underneath is always recorded, even a confirmation or message node.
		if (pendingAction != 13 && pendingAction != 14) {
			if (nodeKind[currentAction] == 4) {
				return;
			}
			if (nodeKind[currentAction] == 7 && currentAction != 7) {
				return;
			}
		}
		if (historyDepth - 1 >= 0 && currentAction == historyAction[historyDepth - 1]) {
			return;
		}
		historyAction[historyDepth] = (byte) currentAction;
		historyNodeIndex[historyDepth] = (byte) nodeIndex;
		historyScrollOffset[historyDepth] = (byte) scrollOffset;
		historyDepth++;
	}

	/**
	 * Moves the top entry into the pending fields and leaves the mode to the caller; on an empty
	 * stack it changes nothing.
	 */
	private static void popHistory() {
		if (historyDepth <= 0) {
			return;
		}
		historyDepth--;
		pendingAction = historyAction[historyDepth];
		pendingNodeIndex = historyNodeIndex[historyDepth];
		pendingScrollOffset = historyScrollOffset[historyDepth];
	}

	/**
	 * Opens a node as a fresh session. The history entry that setAction just pushed is discarded.
	 * pendingMode 2 overrides the 3 set there, so the slide-out is skipped and the node slides
	 * straight in on the next update.
	 */
	public static final void startAction(int action) {
		setAction(action);
		historyDepth = 0;
		pendingMode = 2;
		stateCode = 0;
	}

	/**
	 * The old node's edited values are committed first. pendingNodeIndex and pendingScrollOffset
	 * are zeroed before enterNode because enterNode may overwrite them; node 18, for example,
	 * moves to row 1. Clearing keyFlags keeps the same press from acting on the new node.
	 */
	private static void setAction(int action) {
		if (currentAction != -1) {
			commitNode(currentAction);
		}
		pendingAction = action;
		pendingNodeIndex = 0;
		pendingScrollOffset = 0;
		pendingMode = 3;
		// The push must follow the pendingAction assignment and precede enterNode. Both the push
		// filter and enterNode read the new target.
		pushHistory();
		enterNode(action);
		Display.keyFlags = 0;
	}

	/**
	 * With an empty stack, the in-game case opens node 15 instead of leaving. That case is
	 * displayMode 2, a previous state other than 9, 5 or 8, and a current node other than 0, 13 or
	 * 14. Every other empty case stages -2 with stateCode 0, and both paths end with the slide-out
	 * mode 3.
	 */
	private static void goBack() {
		boolean isMenu = (currentAction == 13 || currentAction == 14);
		if (historyDepth <= 0) {
			if (Display.displayMode == 2 && GameStateController.previousState != 9 && GameStateController.previousState != 5 && GameStateController.previousState != 8 && !isMenu && currentAction != 0) {
				setAction(15);
			} else {
				pendingAction = -2;
				pendingNodeIndex = 0;
				pendingScrollOffset = 0;
				stateCode = 0;
			}
		} else {
			popHistory();
		}
		// On nodes 13 and 14 selectedItem is kept; elsewhere a pending confirmation is dropped
		// when going back.
		if (currentAction != 13 && currentAction != 14) {
			selectedItem = -1;
		}
		pendingMode = 3;
		if (currentAction != -1) {
			commitNode(currentAction);
		}
		Display.keyFlags = 0;
	}

	/**
	 * Runs when update reaches the -2 pseudo-node. It clears navigation and history, then passes
	 * stateCode to the controller matching Display.displayMode. For any other displayMode the code
	 * is not delivered.
	 */
	private static void resetState() {
		currentAction = -1;
		nodeIndex = -1;
		scrollOffset = -1;
		pendingAction = -1;
		pendingNodeIndex = -1;
		pendingScrollOffset = -1;
		mode = 0;
		historyDepth = 0;
		Display.keyFlags = 0;
		if (Display.displayMode == 2) {
			GameStateController.applyTransition(stateCode);
		} else if (Display.displayMode == 3) {
			GameState.setPhase(stateCode);
		}
	}

	/**
	 * nodeStart[index] copies the previous node's start, so a newly defined node gets an empty
	 * slice at that point.
	 */
	private static void defineNode(int index, int nodeKind, int nodeIcon, int nodeNextAction) {
		GameLogic.nodeKind[index] = (byte) nodeKind;
		GameLogic.nodeIcon[index] = (short) nodeIcon;
		GameLogic.nodeNextAction[index] = nodeNextAction;
		if (index == 0) {
			nodeStart[index] = 0;
		} else {
			nodeStart[index] = nodeStart[index - 1];
		}
	}

	private static void defineItem(int index, int itemType, int itemImage, int itemValue, int itemCapacity, int itemExtra) {
		GameLogic.itemType[index] = (byte) itemType;
		GameLogic.itemImage[index] = (short) itemImage;
		GameLogic.itemValue[index] = itemValue;
		GameLogic.itemCapacity[index] = itemCapacity;
		GameLogic.itemExtra[index] = itemExtra;
	}

	/**
	 * Inserts at nodeStart[nodeIndex+1], the end of the node's slice, shifts later entries up one
	 * and raises the starts of all later nodes. With node 0 holding 6 items and node 1 empty,
	 * insertItem(1,2) writes slot 6 and raises nodeStart[2..26] from 6 to 7.
	 */
	private static void insertItem(int nodeIndex, int itemId) {
		int start = nodeStart[nodeIndex + 1];
		for (int dest = itemListSize; dest > start; dest--) {
			nodeItems[dest] = nodeItems[dest - 1];
		}
		for (int next = nodeIndex + 1; next < 27; next++) {
			nodeStart[next]++;
		}
		nodeItems[start] = (byte) itemId;
		itemListSize++;
	}

	/**
	 * Empties one node's slice by shifting every later entry down by its count and lowering the
	 * later starts. With 5 items at slots 30 to 34 and 60 entries used, slots 35 to 59 move to 30
	 * to 54 and the size becomes 55.
	 */
	private static void removeItems(int nodeIndex) {
		int count = nodeStart[nodeIndex + 1] - nodeStart[nodeIndex];
		for (int dest = nodeStart[nodeIndex]; dest + count < itemListSize; dest++) {
			nodeItems[dest] = nodeItems[dest + count];
		}
		itemListSize -= count;
		for (int next = nodeIndex + 1; next < 27; next++) {
			nodeStart[next] -= count;
		}
	}

	// --- Per-frame update (state machine) ---

	public static final void update() {
		// A staged mode is latched once per frame and frameCounter restarts, so each phase counts
		// its own frames from 0.
		if (pendingMode != 0) {
			mode = pendingMode;
			pendingMode = 0;
			frameCounter = 0;
			switch (mode) {
			case 2:
				currentAction = pendingAction;
				nodeIndex = pendingNodeIndex;
				scrollOffset = pendingScrollOffset;
				// -2 ends the session instead of laying out a node. resetState also sets mode 0,
				// so the switch below does nothing until a new request arrives.
				if (currentAction == -2) {
					resetState();
				} else {
					applyLayout(currentAction);
				}
				break;
			}
		}

		switch (mode) {
		case 1: // active
			scrollPixels = 0;
			// Node 23 is dismissed through Display once it has been active for 3 frames.
			if (frameCounter >= 3 && currentAction == 23) {
				Display.dismiss();
			}
			break;

		case 2: // entering
			// The slide-in covers frames 0 to 5 with scrollPixels = screenWidth -
			// f*(screenWidth/5); a 176 px screen gives 176, 141, 106, 71, 36 and 1. On frame 6 the
			// node becomes active and its soft keys are chosen.
			if (frameCounter > 5) {
				pendingMode = 1;
				if (currentAction == 0 && GameStateController.skipIntro) {
					GameStateController.skipIntro = false;
					GameStateController.demoPlayed = false;
				}
				// Each chain is tested in order, so earlier branches win; a kind 9 prompt gets 179
				// and 180 whatever its number. Every path of the right-key chain assigns a value,
				// since the one pair the last test excludes, kind 6 in gameMode 7, is caught
				// earlier.
				if (nodeKind[currentAction] == 9) {
					leftSoftKey = 179;
				} else if (currentAction == 12) {
					leftSoftKey = 176;
				} else if ((nodeKind[currentAction] != 6 || GameState.gameMode == 7) && nodeKind[currentAction] != 11 && currentAction != 24 && currentAction != 23) {
					leftSoftKey = 172;
				} else {
					leftSoftKey = -1;
				}
				if (nodeKind[currentAction] == 9) {
					rightSoftKey = 180;
				} else if (nodeKind[currentAction] == 8 || nodeKind[currentAction] == 7) {
					rightSoftKey = -1;
				} else if (currentAction == 12 || (nodeKind[currentAction] == 6 && GameState.gameMode == 7)) {
					rightSoftKey = 177;
				} else if (currentAction == 18) {
					rightSoftKey = 183;
				} else if (nodeKind[currentAction] == 3) {
					if (!GameState.inBonus) {
						rightSoftKey = 181;
					} else {
						rightSoftKey = -1;
					}
				} else if (nodeKind[currentAction] != 6 || GameState.gameMode != 7) {
					rightSoftKey = 173;
				}
			} else {
				scrollPixels = Display.screenWidth - frameCounter * (Display.screenWidth / 5);
			}
			break;

		case 3: // exiting
			// With no node shown there is nothing to slide out, so the counter jumps past the last
			// exit frame and the slide-in is requested at once.
			if (currentAction == -1) {
				frameCounter = 6;
			}
			if (frameCounter > 5) {
				pendingMode = 2;
			} else {
				// The slide-out moves left by screenWidth/5 per frame, reaching -5*(screenWidth/5)
				// on frame 5.
				scrollPixels = -frameCounter * (Display.screenWidth / 5);
			}
			break;
		}

		frameCounter++;
	}

	// --- Keyboard/touch input handling ---

	public static final void processKeys() {
		// Keys act only on an active node, and itemId is the highlighted item. While Display.busy,
		// only a type 9 text item still takes keys. Each key bit is tested independently, so
		// several can act in one call.
		if (mode != 1 || currentAction < 0) {
			return;
		}
		byte itemId = nodeItems[nodeStart[currentAction] + nodeIndex];
		if (Display.busy && itemType[itemId] != 9) {
			return;
		}
		notEnoughFunds = false;

		if ((Display.keyFlags & 2) > 0) {
			frameCounter = 0;
			// Kinds 3 and 11 hold only the text item 21, so this key scrolls that text instead of
			// moving a cursor.
			if (nodeKind[currentAction] == 3 || nodeKind[currentAction] == 11) {
				decrementItem(itemId);
			} else {
				moveCursorUp();
				// Type 12 entries are spacers the cursor never rests on; stepping repeats until it
				// lands on another type.
				if (itemType[nodeItems[nodeStart[currentAction] + nodeIndex]] == 12) {
					while (itemType[nodeItems[nodeStart[currentAction] + nodeIndex]] == 12) {
						moveCursorUp();
					}
				}
				// On the level page, moving selects a level equal to the item value minus one. Row
				// 2 at levelOffset 10 has value 13 and sets currentLevel 12.
				if (currentAction == 20) {
					GameState.currentLevel = itemValue[nodeItems[nodeStart[currentAction] + nodeIndex]] - 1;
				}
			}
		}

		if ((Display.keyFlags & 8) > 0) {
			frameCounter = 0;
			if (nodeKind[currentAction] == 3 || nodeKind[currentAction] == 11) {
				incrementItem(itemId);
			} else {
				moveCursorDown();
				if (itemType[nodeItems[nodeStart[currentAction] + nodeIndex]] == 12) {
					while (itemType[nodeItems[nodeStart[currentAction] + nodeIndex]] == 12) {
						moveCursorDown();
					}
				}
				if (currentAction == 20) {
					GameState.currentLevel = itemValue[nodeItems[nodeStart[currentAction] + nodeIndex]] - 1;
				}
			}
		}

		if ((Display.keyFlags & 16) > 0) {
			frameCounter = 0;
			// On the level page this key turns back 10 levels. enterNode rebuilds the rows and
			// clamps the row into pendingNodeIndex, which is copied in directly because no
			// transition runs.
			if (nodeKind[currentAction] == 12) {
				if (levelOffset - 10 >= 0) {
					levelOffset -= 10;
					enterNode(currentAction);
					nodeIndex = pendingNodeIndex;
					GameState.currentLevel = itemValue[nodeItems[nodeStart[currentAction] + nodeIndex]] - 1;
				}
			} else if (layoutType == 0) {
				decrementItem(itemId);
			}
		}

		if ((Display.keyFlags & 4) > 0) {
			frameCounter = 0;
			if (nodeKind[currentAction] == 12) {
				// A forward page exists while its first level is at most maxLevel. With maxLevel
				// 23, offsets 10 and 20 are reachable, and the page at 20 holds 4 rows, levels 21
				// to 24.
				if (levelOffset + 10 <= GameState.maxLevel) {
					levelOffset += 10;
					enterNode(currentAction);
					nodeIndex = pendingNodeIndex;
					GameState.currentLevel = itemValue[nodeItems[nodeStart[currentAction] + nodeIndex]] - 1;
				}
			} else if (layoutType == 0) {
				incrementItem(itemId);
			}
		}

		if ((Display.keyFlags & 1) > 0 || (Display.keyFlags & 4096) > 0) { // left / center
			frameCounter = 0;
			if (leftSoftKey != -1) {
				// 176 goes back, 179 confirms a prompt, and 172 or 182 run the node's main action.
				if (leftSoftKey == 176) {
					leftSoftKey = -1;
					rightSoftKey = -1;
					goBack();
				} else if (leftSoftKey == 179) {
					if (currentAction == 19) {
						handleEvent(7);
					} else if (currentAction == 25) {
						handleEvent(58);
					} else {
						// For other prompts nodeNextAction holds an item id. Node 15 activates
						// item 42, whose event opens node 23, and node 22 activates item 43.
						activateItem(nodeNextAction[currentAction]);
					}
				} else if (leftSoftKey == 172 || leftSoftKey == 182) {
					// Tested in order. The node 7 case shows prompt 193 and empties history. From
					// node 5 in level select, a level past maxLevel (other than 110) opens node 21
					// instead.
					if (currentAction == 7 && GameState.hasKey && GameState.stageFlag == 1) {
						showPrompt(193);
						historyDepth = 0;
					} else if (levelSelectMode && currentAction == 5 && GameState.currentLevel + 1 > GameState.maxLevel && GameState.currentLevel != 110) {
						setAction(21);
						historyDepth = 0;
					} else if (currentAction == 21) {
						activateItem(43);
					} else if (nodeKind[currentAction] == 4) {
						// On the confirmation node, activateItem sees selectedItem set and opens
						// the item's target; only then is the selection cleared.
						activateItem(selectedItem);
						selectedItem = -1;
					} else if (nodeKind[currentAction] == 1 || nodeKind[currentAction] == 0 || nodeKind[currentAction] == 5 || nodeKind[currentAction] == 12) {
						// List nodes activate the highlighted item and return, so no later key bit
						// in this call acts on a node that may just have been staged.
						activateItem(itemId);
						return;
					} else if (nodeNextAction[currentAction] != -1) {
						setAction(nodeNextAction[currentAction]);
					} else {
						goBack();
					}
				}
			}
		}

		if ((Display.keyFlags & 8192) > 0) { // right
			frameCounter = 0;
			if (rightSoftKey != -1) {
				if (rightSoftKey == 173) {
					// Backing out of node 3 also restarts the sound from Display.soundId, as event
					// 6 does.
					if (currentAction == 3) {
						saveDirty = false;
						stateCode = 0;
						Renderer.stopMusic();
						if (Renderer.canPlay(Display.soundId)) {
							if (Renderer.soundOn || Renderer.musicOn) {
								Renderer.play(Display.soundId);
							}
						}
					}
					goBack();
				} else if (rightSoftKey == 177) {
					// Asks for confirmation of item 9 on node 8, titled by text 49. Item 9 has no
					// target node, so confirming only runs event 9.
					selectItem(9);
				} else if (rightSoftKey == 183) {
					setAction(15);
				} else if (rightSoftKey == 180) {
					if (currentAction == 15 || currentAction == 25 || currentAction == 22) {
						goBack();
					} else if (currentAction == 19) {
						selectItem(9);
					}
				} else if (rightSoftKey == 181) {
					setAction(25);
				}
			}
		}

		// Bits 1024 and 2048 cycle item 4 or toggle item 5 at once and show node 13 or 14. When
		// the other of the two is showing, currentAction is swapped directly with no transition;
		// both are kind 7, so the layout already matches.
		if ((Display.keyFlags & 1024) > 0 && currentAction != 18) {
			frameCounter = 0;
			activateItem(4);
			if (currentAction == 14) {
				currentAction = 13;
			} else if (currentAction != 13) {
				setAction(13);
			}
		}

		if ((Display.keyFlags & 2048) > 0 && currentAction != 18) {
			frameCounter = 0;
			activateItem(5);
			if (currentAction == 13) {
				currentAction = 14;
			} else if (currentAction != 14) {
				setAction(14);
			}
		}
	}

	/**
	 * Layout 0 moves the highlight and wraps: from row 0 of 5 items with 4 visible rows it goes to
	 * row 4 with scrollOffset 1, the last full window. Layout 1 only scrolls, stopping at 0, and
	 * other layouts do nothing.
	 */
	private static void moveCursorUp() {
		int count = nodeStart[currentAction + 1] - nodeStart[currentAction];
		switch (layoutType) {
		case 0:
			nodeIndex--;
			if (nodeIndex < 0) {
				nodeIndex = count - 1;
				if (count - visibleRows > 0) {
					scrollOffset = count - visibleRows;
				} else {
					scrollOffset = 0;
				}
			}
			if (nodeIndex < scrollOffset) {
				scrollOffset = nodeIndex;
			}
			break;
		case 1:
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			break;
		}
	}

	/**
	 * Passing the last row wraps to row 0 with scroll 0. Otherwise the window follows once the row
	 * reaches scrollOffset+visibleRows; row 4 with 4 visible rows sets scrollOffset 1. Layout 1
	 * stops when the last item is in view.
	 */
	private static void moveCursorDown() {
		int count = nodeStart[currentAction + 1] - nodeStart[currentAction];
		switch (layoutType) {
		case 0:
			nodeIndex++;
			if (nodeIndex >= count) {
				nodeIndex = 0;
				scrollOffset = 0;
			}
			if (nodeIndex >= scrollOffset + visibleRows) {
				scrollOffset = nodeIndex - visibleRows + 1;
			}
			break;
		case 1:
			if (scrollOffset < count - visibleRows) {
				scrollOffset++;
			}
			break;
		}
	}

	/**
	 * Dispatches on the item type, then runs handleEvent unless a confirmation was just opened. A
	 * type 0 or 1 item with a confirmation text goes through selectItem first, and once confirmed
	 * it opens itemValue when that is a node.
	 */
	public static final void activateItem(int item) {
		switch (itemType[item]) {
		case 0:
		case 1:
			if (itemCapacity[item] == -1 || selectedItem != -1) {
				if (itemValue[item] != -1) {
					setAction(itemValue[item]);
				}
			} else {
				selectItem(item);
				return;
			}
			break;
		case 7:
			itemValue[item] = (itemValue[item] + 1) % 2;
			break;
		case 9:
			// Activating prompt text closes the prompt, but in a kind 11 text page it leaves the
			// page open.
			if (nodeKind[currentAction] != 11) {
				goBack();
			}
			break;
		case 10:
			if (itemValue[item] != -1) {
				showInfo(itemValue[item]);
			}
			break;
		default:
			break;
		}
		handleEvent(item);
	}

	/**
	 * Raises an item within its limit. Text stops scrolling at lineCount - step, where step =
	 * rowHeight / LINE_HEIGHT is the number of lines that fit. An upgrade costs upgradeCost at the
	 * current level, taken from item 14's points; if points are short, only notEnoughFunds is set.
	 * Items 4 and 5 fire their event.
	 */
	private static void incrementItem(int item) {
		switch (itemType[item]) {
		case 6:
			if (itemCapacity[item] < itemValue[item]) {
				itemCapacity[item]++;
			}
			break;
		case 9:
			int step = rowHeight / Renderer.LINE_HEIGHT;
			if (itemValue[item] < itemCapacity[item] - step) {
				itemValue[item]++;
			}
			break;
		case 7:
			activateItem(item);
			break;
		case 8:
			if (itemCapacity[item] >= itemValue[item]) {
				break;
			}
			if (itemCapacity[14] < GameState.upgradeCost[itemCapacity[item]]) {
				notEnoughFunds = true;
				break;
			}
			itemCapacity[14] -= GameState.upgradeCost[itemCapacity[item]];
			itemCapacity[item]++;
			break;
		}
		if (item == 4 || item == 5) {
			handleEvent(item);
		}
	}

	/**
	 * Reverses incrementItem. An upgrade step down refunds upgradeCost at the new level, which is
	 * what the matching step up charged; going from 3 to 2 returns upgradeCost[2]. For item 4 the
	 * extra increment plus the event's +1 mod 3 makes a net step back: 2 becomes 1, 1 becomes 0, 0
	 * becomes 2.
	 */
	private static void decrementItem(int item) {
		switch (itemType[item]) {
		case 6:
			if (itemCapacity[item] > 0) {
				itemCapacity[item]--;
			}
			break;
		case 9:
			if (itemValue[item] > 0) {
				itemValue[item]--;
			}
			break;
		case 7:
			activateItem(item);
			break;
		case 8:
			if (itemCapacity[item] <= 0) {
				break;
			}
			itemCapacity[item]--;
			itemCapacity[14] += GameState.upgradeCost[itemCapacity[item]];
			break;
		}
		if (item == 4) {
			audioMode++;
		}
		if (item == 4 || item == 5) {
			handleEvent(item);
		}
	}

	/**
	 * Opens confirmation node 8 titled by the item's itemCapacity text and remembers the item for
	 * node 8's left soft key.
	 */
	public static final void selectItem(int item) {
		selectedItem = item;
		nodeIcon[8] = (short) itemCapacity[item];
		setAction(8);
	}

	public static final void showPrompt(int message) {
		itemImage[21] = (short) message;
		itemValue[21] = 0;
		itemCapacity[21] = Renderer.countLines(message, 130);
		setAction(9);
	}

	/**
	 * Same as showPrompt but measured at 139 px, the kind 11 panel width of node 10.
	 */
	private static void showInfo(int text) {
		itemImage[21] = (short) text;
		itemValue[21] = 0;
		itemCapacity[21] = Renderer.countLines(text, 139);
		setAction(10);
	}

	// --- Rendering ---

	public static final void render(Graphics g) {
		if (currentAction != -1) {
			renderNode(g, currentAction);
		}
	}

	/**
	 * Every x starts from centerX plus scrollPixels, so the whole node slides during transitions.
	 * At most visibleRows rows are drawn from scrollOffset, one rowHeight apart, starting at
	 * originY+rowsOffset.
	 */
	private static void renderNode(Graphics g, int nodeId) {
		int cx = Display.centerX + scrollPixels;
		int y = originY;
		if (headerIcon >= 0) {
			headerSprites.setFrame(headerIcon);
			headerSprites.draw(cx - headerSprites.getWidth() / 2, y, g);
		}
		int totalItems = nodeStart[nodeId + 1] - nodeStart[nodeId];
		int visibleCount = totalItems > visibleRows ? visibleRows : totalItems;
		int startIdx = nodeStart[nodeId] + scrollOffset;
		y = originY + topOffset;
		Renderer.resetText();
		Renderer.appendSymbol(nodeIcon[nodeId]);
		Renderer.drawTextBox(g, cx, y, panelWidth, 1);
		y = originY + rowsOffset;
		for (int i = 0; i < visibleCount; i++) {
			renderItem(g, nodeItems[startIdx + i], cx, y);
			y += rowHeight;
		}
		// Scroll arrows appear only on an active node: up when rows are hidden above, down when
		// rows remain below the window.
		if (mode != 2 && mode != 3) {
			if (scrollOffset > 0) {
				y = originY + rowsOffset;
				arrowSprites.setFrame(31);
				arrowSprites.draw(cx - arrowSprites.getFrameWidth() / 2, y - arrowSprites.getFrameHeight() - 8, g);
			}
			if (scrollOffset < totalItems - visibleRows) {
				y = originY + rowsOffset + (visibleRows - 1) * rowHeight;
				arrowSprites.setFrame(32);
				arrowSprites.draw(cx - arrowSprites.getFrameWidth() / 2, y + 8, g);
			}
		}
		if (nodeKind[nodeId] == 5) {
			if (GameStateController.mainSprite != null) {
				GameStateController.mainSprite.setFrame(0);
			}
			if (GameStateController.mainSprite != null) {
				GameStateController.mainSprite.draw(0, 0, g);
			}
		}
		// The kind 2 shop adds item 14's points counter and a description of the highlighted row,
		// text 166 plus the row. After a refused purchase text 171 replaces it, centred vertically
		// on originY+155 by the measured line count.
		if (nodeKind[nodeId] == 2) {
			y = originY + topOffset;
			cx -= panelWidth / 2;
			Renderer.drawIcon(g, 8, cx + 16, y, 4);
			renderItem(g, 14, cx + 90 + Renderer.iconWidth(itemImage[14]) - 16, y + 6);
			y = originY + rowsOffset - 15 - 6;
			Renderer.drawIcon(g, 161, cx + 60, y, 4);
			Renderer.drawIcon(g, 162, cx + 90, y, 4);
			int previewLines = Renderer.countLines(166 + nodeIndex, 140);
			int textH = previewLines * Renderer.LINE_HEIGHT;
			int textY = originY + 130 + 25 - textH / 2;
			Renderer.drawTextBlock(g, notEnoughFunds ? 171 : (166 + nodeIndex), 0, cx + panelWidth / 2, textY, 140, 50, 1);
		}
		// Node 7 shows item 11 unless a stage is underway outside bonus play, the same test
		// enterNode uses before refreshing that item.
		if (nodeId == 7 && (GameState.stageFlag == 0 || GameState.inBonus)) {
			renderItem(g, 11, cx + 5, originY + topOffset + 6);
		}
		if (nodeKind[nodeId] == 12) {
			y = originY + topOffset;
			// The page's upper bound is the smaller of maxLevel+1 and levelOffset+10. With
			// maxLevel 23 and offset 20 it is 24, so the header spans 21 to 24; a one-level page
			// shows only its number.
			int maxLevel = GameState.maxLevel < levelOffset + 10 ? GameState.maxLevel + 1 : levelOffset + 10;
			Renderer.resetText();
			Renderer.appendSymbol(153);
			if (levelOffset + 1 != maxLevel) {
				Renderer.appendSymbol(165);
			}
			Renderer.appendSymbol(159);
			Renderer.appendNumber(levelOffset + 1);
			if (levelOffset + 1 != maxLevel) {
				Renderer.appendSymbol(157);
				Renderer.appendNumber(maxLevel);
			}
			Renderer.appendSymbol(164);
			Renderer.appendNumber(111);
			Renderer.drawTextBox(g, cx, y, panelWidth, 1);
			if (levelOffset > 0) {
				arrowSprites.setFrame(33);
				arrowSprites.draw(cx - Renderer.textWidth() / 2 - arrowSprites.getFrameWidth() - 8 + 2, y, g);
			}
			if (maxLevel < GameState.maxLevel + 1) {
				arrowSprites.setFrame(34);
				arrowSprites.draw(cx + Renderer.textWidth() / 2 + 8 - 2, y, g);
			}
		}
	}

	/**
	 * The highlight bar goes behind the row whose item id matches the highlighted item, and only
	 * in layout 0.
	 */
	private static void renderItem(Graphics g, int itemId, int cx, int y) {
		byte selectedId = nodeItems[nodeStart[currentAction] + nodeIndex];
		if (itemId == selectedId && layoutType == 0) {
			Display.resetClip(g);
			g.setColor(11386493);
			g.fillRect(cx - panelWidth / 2, y - rowHeight / 2, panelWidth, rowHeight);
		}
		switch (itemType[itemId]) {
		case 2: // bar + icon
			Renderer.drawIcon(g, itemImage[itemId], cx, y - 6, 8);
			cx += 6;
			Renderer.drawPips(g, cx, y - 7, itemCapacity[itemId], itemValue[itemId]);
			// The trailing icon's position assumes 5 px per unit of itemValue plus fixed gaps.
			cx += 5 * itemValue[itemId] + 4 + 6;
			Renderer.drawIcon(g, itemExtra[itemId], cx, y - 6, 4);
			break;
		case 3: // double bar
			Renderer.drawIcon(g, itemImage[itemId], cx, y - 6, 8);
			cx += 6;
			Renderer.drawPips(g, cx, y - 7, itemCapacity[itemId], itemValue[itemId]);
			cx += 5 * itemValue[itemId] + 4 + 6;
			Renderer.drawIcon(g, 156, cx, y - 6, 4);
			cx += Renderer.iconWidth(156) + 6;
			Renderer.drawPips(g, cx, y - 7, itemExtra[itemId], itemValue[itemId]);
			break;
		case 8: // upgrade
			// Upgrade rows draw their icon and next-level cost from the panel's left edge, then
			// fall through so the level bar is drawn 90 px in.
			cx -= panelWidth / 2;
			Renderer.drawIcon(g, itemImage[itemId], cx, y - 6, 4);
			Renderer.drawPips(g, cx + 60, y - 7, GameState.upgradeCost[itemCapacity[itemId]], 4);
			cx += 90;
			// falls through to draw the arrow bar
		case 6: // arrow bar
			if (itemType[itemId] != 8) {
				Renderer.drawIcon(g, itemImage[itemId], cx - 6, y - 6, 8);
			}
			arrowSprites.setFrame(25);
			arrowSprites.draw(cx, y - arrowSprites.getFrameHeight() / 2, g);
			cx += arrowSprites.getFrameWidth();
			// The bar has itemValue segments between two end caps; the first itemCapacity segments
			// use frame 23 and the rest frame 22.
			for (int i = 0; i < itemValue[itemId]; i++) {
				arrowSprites.setFrame(itemCapacity[itemId] > i ? 23 : 22);
				arrowSprites.draw(cx, y - arrowSprites.getFrameHeight() / 2, g);
				cx += arrowSprites.getFrameWidth();
			}
			arrowSprites.setFrame(24);
			arrowSprites.draw(cx, y - arrowSprites.getFrameHeight() / 2, g);
			break;
		case 9: // scroll text
			int step = rowHeight / Renderer.LINE_HEIGHT;
			if (nodeKind[currentAction] == 11 && itemCapacity[itemId] > step) {
				cx -= 3;
			}
			if (itemImage[itemId] == 343) {
				Renderer.drawTextBlock(g, itemImage[itemId], itemValue[itemId], cx, y, panelWidth, rowHeight, 1);
			} else {
				Renderer.drawTextBlock(g, itemImage[itemId], itemValue[itemId], cx - panelWidth / 2, y, panelWidth, rowHeight, 4);
			}
			if (itemValue[itemId] > 0) {
				int arrowY = originY + rowsOffset;
				arrowSprites.setFrame(31);
				arrowSprites.draw(cx - arrowSprites.getFrameWidth() / 2, arrowY - arrowSprites.getFrameHeight() / 2 - 8, g);
			}
			if (itemValue[itemId] < itemCapacity[itemId] - step) {
				int arrowY = originY + rowsOffset + rowHeight;
				arrowSprites.setFrame(32);
				arrowSprites.draw(cx - arrowSprites.getFrameWidth() / 2, arrowY, g);
			}
			if (nodeKind[currentAction] == 11 && itemCapacity[itemId] > step) {
				int barX = cx + panelWidth / 2;
				int barY = originY + rowsOffset;
				Display.resetClip(g);
				g.setColor(8947848);
				g.fillRect(barX, barY - 1, 6, rowHeight + 1);
				g.setColor(3096580);
				g.fillRect(barX, barY, 5, rowHeight);
				int thumbH = rowHeight * step / itemCapacity[itemId];
				int thumbY = barY + itemValue[itemId] * (rowHeight - thumbH) / (itemCapacity[itemId] - step);
				g.setColor(12303291);
				g.fillRect(barX, thumbY, 5, thumbH);
				g.setColor(12044422);
				g.fillRect(barX + 1, thumbY, 4, thumbH - 1);
			}
			break;
		case 11: // labelled number
			// Level page rows draw their symbol followed by the level number held in itemValue.
			Renderer.resetText();
			Renderer.appendSymbol(itemImage[itemId]);
			Renderer.appendSymbol(159);
			Renderer.appendNumber(itemValue[itemId]);
			Renderer.drawText(g, cx, y - 6, 1);
			break;
		default:
			Renderer.drawIcon(g, itemImage[itemId], cx, y - 6, 1);
			// Audio and vibration rows get left and right arrows when highlighted on an active
			// node, matching the keys that change them.
			if ((itemId == 4 || itemId == 5) && itemId == selectedId && layoutType == 0 && mode != 2 && mode != 3) {
				arrowSprites.setFrame(33);
				arrowSprites.draw(cx - Renderer.iconWidth(itemImage[itemId]) / 2 - arrowSprites.getFrameWidth() / 2 - 8, y - arrowSprites.getFrameHeight() / 2, g);
				arrowSprites.setFrame(34);
				arrowSprites.draw(cx + Renderer.iconWidth(itemImage[itemId]) / 2 - arrowSprites.getFrameWidth() / 2 + 8, y - arrowSprites.getFrameHeight() / 2, g);
			}
			break;
		}
	}

	/**
	 * Hidden during transitions. The key values are drawn as icon ids, the left one against the
	 * left edge and the right one against the screen width.
	 */
	public static final void renderSoftKeys(Graphics g) {
		if (mode == 2 || mode == 3) {
			return;
		}
		if (leftSoftKey != -1) {
			Renderer.drawIcon(g, leftSoftKey, 1, Display.bottomY - 12 - 1, 0);
		}
		if (rightSoftKey != -1) {
			Renderer.drawIcon(g, rightSoftKey, Display.screenWidth - 1, Display.bottomY - 12 - 1, 8);
		}
	}

	// --- Layout per node kind ---

	private static void applyLayout(int nodeId) {
		// Kinds without a case keep the previous node's layout values; visibleRows times rowHeight
		// bounds the list area.
		switch (nodeKind[nodeId]) {
		case 0:
			layoutType = 0;
			originY = 20;
			headerIcon = 4;
			panelWidth = 107;
			rowHeight = 13;
			visibleRows = 6;
			rowsOffset = 40;
			topOffset = 16;
			break;
		case 1:
			layoutType = 0;
			originY = 20;
			headerIcon = 2;
			panelWidth = 147;
			rowHeight = 13;
			visibleRows = 4;
			rowsOffset = 48;
			topOffset = 16;
			break;
		case 2:
			layoutType = 0;
			originY = 0;
			headerIcon = 1;
			panelWidth = 147;
			rowHeight = 14;
			visibleRows = 5;
			rowsOffset = 60;
			topOffset = 16;
			break;
		case 3:
			layoutType = 2;
			originY = 20;
			headerIcon = 2;
			panelWidth = 130;
			rowHeight = 70;
			visibleRows = 1;
			rowsOffset = 30;
			topOffset = 0;
			break;
		case 4:
			layoutType = 1;
			originY = 20;
			headerIcon = 2;
			panelWidth = 147;
			rowHeight = 14;
			visibleRows = 1;
			rowsOffset = 40;
			topOffset = 40;
			break;
		case 5:
			layoutType = 0;
			originY = 75;
			headerIcon = -1;
			panelWidth = Display.screenWidth;
			rowHeight = 13;
			visibleRows = 4;
			rowsOffset = 40;
			topOffset = 16;
			break;
		case 6:
			layoutType = 1;
			originY = 20;
			headerIcon = 2;
			panelWidth = 147;
			rowHeight = 14;
			visibleRows = 5;
			rowsOffset = 40;
			topOffset = 16;
			break;
		case 7:
			layoutType = 1;
			originY = 20;
			headerIcon = 0;
			panelWidth = 127;
			rowHeight = 14;
			visibleRows = 2;
			rowsOffset = 40;
			topOffset = 16;
			break;
		case 9:
			layoutType = 1;
			originY = 20;
			headerIcon = 2;
			panelWidth = 147;
			rowHeight = 14;
			visibleRows = 1;
			rowsOffset = 40;
			topOffset = 40;
			break;
		case 11: // scroll text
			layoutType = 2;
			originY = 0;
			headerIcon = 5;
			panelWidth = 139;
			rowHeight = 130;
			visibleRows = 1;
			rowsOffset = 50;
			topOffset = 16;
			break;
		case 12: // level pages
			layoutType = 0;
			originY = 0;
			headerIcon = 5;
			panelWidth = 147;
			rowHeight = 13;
			visibleRows = 10;
			rowsOffset = 40;
			topOffset = 16;
			break;
		}
	}

	/**
	 * Prepares a node's items before it is shown. A few nodes first rebuild their list or adjust
	 * the pending row, then every item in the slice is refreshed from GameState. Negative ids,
	 * including -2, are ignored.
	 */
	private static void enterNode(int nodeId) {
		if (nodeId < 0) {
			return;
		}
		int count;
		switch (nodeId) {
		case 3:
			// Entering node 3 flips the music between stopped and started and marks saveDirty.
			// saveDirty then keeps applyItemEffect from starting a track while audioMode is 2.
			if (Renderer.musicOn) {
				Renderer.stopMusic();
			} else {
				Renderer.startMusic();
			}
			saveDirty = true;
			break;
		case 5:
			// Node 5 is rebuilt on each entry: one set of rows while a stage is underway outside
			// level select, another otherwise. Any gameMode other than 5 replaces the title with
			// 160.
			removeItems(nodeId);
			if (GameState.stageFlag != 0 && !levelSelectMode) {
				nodeIcon[nodeId] = 7;
				insertItem(5, 13);
				insertItem(5, 14);
				insertItem(5, 18);
				insertItem(5, 19);
				insertItem(5, 20);
			} else {
				nodeIcon[nodeId] = 6;
				insertItem(5, 13);
				insertItem(5, 14);
				insertItem(5, 15);
				insertItem(5, 16);
				insertItem(5, 17);
			}
			if (GameState.gameMode != 5) {
				nodeIcon[nodeId] = 160;
			}
			break;
		case 7:
			if (GameState.stageFlag != 0 && !GameState.inBonus) {
				break;
			}
			refreshItem(11);
			break;
		case 12:
			refreshItem(14);
			break;
		case 18:
			// Row 0 of node 18 is a spacer, so the cursor starts on row 1.
			pendingNodeIndex++;
			break;
		case 20:
			removeItems(nodeId);
			// The page lists levels from levelOffset up to maxLevel, at most 10. The previous row
			// is kept but clamped to the last listed level; row 7 moving to offset 20 with
			// maxLevel 23 becomes row 3. At level 0 or with no progress the cursor starts at row
			// 0.
			if (GameState.maxLevel < 1) {
				GameState.maxLevel = 0;
			}
			if (GameState.currentLevel == 0 || GameState.maxLevel == 0) {
				pendingNodeIndex = 0;
				for (int i = 0; i < 10 && levelOffset + i <= GameState.maxLevel; i++) {
					insertItem(20, 45 + i);
				}
			} else {
				for (int i = 0; i < 10 && levelOffset + i <= GameState.maxLevel; i++) {
					insertItem(20, 45 + i);
				}
				pendingNodeIndex = levelOffset + nodeIndex > GameState.maxLevel ? GameState.maxLevel - levelOffset : nodeIndex;
			}
			break;
		}
		count = nodeStart[nodeId + 1] - nodeStart[nodeId];
		for (int i = 0; i < count; i++) {
			refreshItem(nodeItems[nodeStart[nodeId] + i]);
		}
	}

	private static void refreshItem(int itemId) {
		// In bonus play and in a chosen level's replay the current level is shown, and otherwise the
		// furthest level reached.
		int level = GameState.inBonus || levelSelectMode ? GameState.currentLevel : GameState.maxLevel;
		switch (itemId) {
		case 4:
			// audioMode is re-derived from the Renderer flags, with soundOn taking precedence, so
			// the row shows the live setting.
			if (Renderer.soundOn) {
				audioMode = 2;
			} else if (Renderer.musicOn) {
				audioMode = 1;
			} else {
				audioMode = 0;
			}
			if (audioMode == 2) {
				itemImage[itemId] = 134;
			} else if (audioMode == 1) {
				itemImage[itemId] = 135;
			} else {
				itemImage[itemId] = 136;
			}
			break;
		case 5:
			itemImage[itemId] = (short) (Renderer.vibrationOn ? 41 : 42);
			break;
		case 11:
			// itemValue becomes 3 once the shown number passes 99 and is 2 otherwise; itemCapacity
			// is the number itself, level+1.
			itemValue[itemId] = (level + 1 > 99 ? 3 : 2);
			itemCapacity[itemId] = level + 1;
			break;
		case 12:
			if (levelSelectMode) {
				itemImage[itemId] = (short) (211 + GameState.currentLevel);
			} else if (GameState.stageFlag == 0) {
				itemImage[itemId] = (short) (211 + level);
			} else {
				itemImage[itemId] = 133;
			}
			break;
		case 13:
			itemCapacity[itemId] = GameState.keys;
			break;
		case 14:
			itemCapacity[itemId] = GameState.stats.points;
			break;
		case 15:
		case 19:
			itemCapacity[itemId] = GameState.shots;
			itemExtra[itemId] = GameState.maxShots;
			break;
		case 16:
			itemCapacity[itemId] = GameState.lives;
			break;
		case 17:
			itemCapacity[itemId] = GameState.coinsHeld;
			break;
		case 18:
			itemCapacity[itemId] = GameState.health;
			// Item 18's second value comes from the statTable entry for maxLevel's levelInfo
			// column 3, times 7.
			itemExtra[itemId] = GameState.statTable[GameState.levelInfo[GameState.maxLevel][3]][0] * 7;
			break;
		case 20:
			itemCapacity[itemId] = GameState.ammo;
			break;
		case 35:
			itemCapacity[itemId] = GameState.stats.strength;
			break;
		case 36:
			itemCapacity[itemId] = GameState.stats.armor;
			break;
		case 37:
			itemCapacity[itemId] = GameState.stats.luck;
			break;
		case 38:
			itemCapacity[itemId] = GameState.stats.agility;
			break;
		case 39:
			itemCapacity[itemId] = GameState.stats.stamina;
			break;
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
			// Row k of the page gets level levelOffset+k+1; item 47 at offset 10 shows 13.
			itemValue[itemId] = itemId - 45 + levelOffset + 1;
			break;
		}
	}

	/**
	 * Writes back every item of the node being left. Kind 2 nodes also commit item 14, whose
	 * points appear in the header instead of the list. Renderer.flush runs only if some write
	 * reported a change.
	 */
	private static void commitNode(int nodeId) {
		int count = nodeStart[nodeId + 1] - nodeStart[nodeId];

		boolean changed = false;
		for (int i = 0; i < count; i++) {
			changed |= applyItemEffect(nodeItems[nodeStart[nodeId] + i]);
		}
		if (nodeKind[nodeId] == 2) {
			changed |= applyItemEffect(14);
		}
		if (changed) {
			Renderer.flush();
		}
	}

	/**
	 * Copies an item's edited amount into GameState and reports whether stats changed. Item 4
	 * instead applies audioMode to the Renderer flags and may start a track; items 4 and 5 report
	 * no change.
	 */
	private static boolean applyItemEffect(int itemId) {
		switch (itemId) {
		case 4:
			// In mode 2 a track starts only while saveDirty is clear, and the first matching state
			// picks it. Track 2 plays while a hint is active and track 0 in the listed states.
			// Track 1 plays in gameModes 3 and 4 with no stage underway, and track 3 in gameMode 3
			// during stage 1 away from node 0.
			if (audioMode == 2) {
				Renderer.soundOn = true;
				Renderer.musicOn = false;
				if (!saveDirty) {
					if (hintActive) {
						Renderer.play(2);
						Renderer.commit();
					} else if (GameState.lastScreen == 127 && GameStateController.currentState != 6 || GameStateController.currentState == 127 || GameStateController.currentState == 5) {
						Renderer.play(0);
						Renderer.commit();
					} else if ((GameState.gameMode != 3 && GameState.gameMode != 4) || GameState.stageFlag != 0) {
						if (GameState.gameMode == 3 && GameState.stageFlag == 1 && GameStateController.currentState != 127 && currentAction != 0) {
							Renderer.play(3);
							Renderer.commit();
						}
					} else {
						Renderer.play(1);
						Renderer.commit();
					}
				}
			} else if (audioMode == 1) {
				// Mode 1 chooses a track without the saveDirty check, and only for a hint or the
				// listed states. Mode 0 clears both flags and stops music.
				Renderer.soundOn = false;
				Renderer.musicOn = true;
				if (hintActive) {
					Renderer.play(2);
					Renderer.commit();
				} else if (GameState.lastScreen == 127 && GameStateController.currentState != 6 || GameStateController.currentState == 127 || GameStateController.currentState == 5) {
					Renderer.play(0);
					Renderer.commit();
				}
			} else {
				Renderer.soundOn = false;
				Renderer.musicOn = false;
				Renderer.stopMusic();
			}
			return false;
		case 5:
			return false;
		case 14:
			GameState.stats.points = itemCapacity[itemId];
			// Points are always written back, but report a change only in game mode 5.
			if (GameState.gameMode != 5) {
				break;
			}
			return true;
		case 35:
			GameState.stats.strength = itemCapacity[itemId];
			return true;
		case 36:
			GameState.stats.armor = itemCapacity[itemId];
			return true;
		case 37:
			GameState.stats.luck = itemCapacity[itemId];
			return true;
		case 38:
			GameState.stats.agility = itemCapacity[itemId];
			return true;
		case 39:
			// keep the current energy ratio when the maximum changes
			if (GameState.energyMax > 0) {
				// Energy is rescaled in 8-bit fixed point against energyMax + stamina*30. With
				// energy 50, energyMax 100 and stamina going from 2 to 3: 50*256/160 = 80, 80*190
				// = 15200, and 15200>>8 = 59. stats.stamina still holds the old value here, so its
				// write must stay last.
				GameState.energy = (GameState.energy << 8) / (GameState.energyMax + GameState.stats.stamina * 30);
				GameState.energy *= GameState.energyMax + itemCapacity[itemId] * 30;
				GameState.energy >>= 8;
			}
			GameState.stats.stamina = itemCapacity[itemId];
			return true;
		default:
			break;
		}
		return false;
	}

	// --- Event dispatch ---

	private static void handleEvent(int itemId) {
		// Runs an item's side effect after activation or adjustment. Events that leave the menus
		// set stateCode and stage -2, and keyFlags are cleared at the end in every case.
		switch (itemId) {
		case 0:
			levelSelectMode = false;
			// activateItem has already staged node 1. With a save and some progress that stays;
			// otherwise stateCode 1 and -2 replace it.
			if (Renderer.hasSave() && (GameState.maxLevel > 0 || GameState.stageFlag != 0)) {
				break;
			}
			stateCode = 1;
			setAction(-2);
			break;
		case 1:
			stateCode = 1;
			setAction(-2);
			break;
		case 2:
			stateCode = 2;
			setAction(-2);
			break;
		case 4: // audio mode
			audioMode = (byte) ((audioMode + 1) % 3);
			applyItemEffect(itemId);
			refreshItem(itemId);
			break;
		case 5: // vibration
			Renderer.vibrationOn = !Renderer.vibrationOn;
			if (Renderer.vibrationOn) {
				Renderer.vibrate(200);
			}
			applyItemEffect(itemId);
			refreshItem(itemId);
			break;
		case 6:
			saveDirty = false;
			stateCode = 0;
			Renderer.stopMusic();
			if (Renderer.canPlay(Display.soundId)) {
				if (Renderer.soundOn || Renderer.musicOn) {
					Renderer.play(Display.soundId);
				}
			}
			setAction(-2);
			break;
		case 7:
			saveDirty = false;
			stateCode = 3;
			setAction(-2);
			Renderer.stopMusic();
			break;
		case 9:
		case 43:
			stateCode = 4;
			leftSoftKey = -1;
			rightSoftKey = -1;
			hintActive = false;
			saveDirty = false;
			Renderer.stopMusic();
			Renderer.play(0);
			GameStateController.skipIntro = true;
			setAction(-2);
			break;
		case 10:
			stateCode = 5;
			setAction(-2);
			break;
		case 23:
			// Info entries set node 10's title to the item's own image. activateItem has already
			// staged node 10 with the item's text, and the title is read only when drawn.
			nodeIcon[10] = 195;
			break;
		case 24:
			nodeIcon[10] = 197;
			break;
		case 25:
			nodeIcon[10] = 199;
			break;
		case 26:
			nodeIcon[10] = 201;
			break;
		case 27:
			nodeIcon[10] = 203;
			break;
		case 28:
			nodeIcon[10] = 205;
			break;
		case 29:
			nodeIcon[10] = 207;
			break;
		case 30:
			nodeIcon[10] = 209;
			break;
		case 31:
			nodeIcon[10] = 342;
			break;
		case 32:
			// Items 32 to 34 set audio directly and leave the menus: 32 gives mode 1, 33 mode 2,
			// 34 mode 0.
			audioMode = 1;
			applyItemEffect(4);
			setAction(-2);
			break;
		case 33:
			audioMode = 2;
			applyItemEffect(4);
			setAction(-2);
			break;
		case 34:
			audioMode = 0;
			applyItemEffect(4);
			setAction(-2);
			break;
		case 42:
			Renderer.flush();
			setAction(23);
			break;
		case 44:
			// activateItem has already opened node 20 with the old settings. This switches to
			// level select at level 0 and rebuilds the page so row 0 is highlighted.
			levelSelectMode = true;
			GameState.currentLevel = 0;
			levelOffset = GameState.currentLevel / 10;
			pendingNodeIndex = GameState.currentLevel % 10;
			enterNode(20);
			break;
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
			// Any level row starts play with stateCode 6. The level comes from
			// GameState.currentLevel, which cursor moves and page turns keep in step with the row.
			stateCode = 6;
			setAction(-2);
			break;
		case 55:
			// Opens node 0, passes the stored string to platformRequest, then ends the
			// application; exceptions are ignored.
			if (Display.adUrl != null) {
				setAction(0);
				try {
					Atlantis.sInstance.platformRequest(Display.adUrl);
					Thread.sleep(100L);
					Atlantis.sInstance.destroyApp(true);
					Atlantis.sInstance.notifyDestroyed();
				} catch (Exception e) {
				}
			}
			break;
		case 58:
			// Confirming node 25 resets the game state and starts play directly, without the -2
			// pseudo-node.
			GameState.reset();
			Renderer.flush();
			GameStateController.beginPlay();
			break;
		}
		Display.keyFlags = 0;
	}
}
