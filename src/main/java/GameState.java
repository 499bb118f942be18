import javax.microedition.lcdui.Graphics;

// The game's data and state: levels, maps, stats and level loading.
//
// STAND-IN: the play itself is not part of this suite and is not rebuilt here. Display mode 3
// runs the plain stand-in at the end of this class (enterPlay, updatePlay, paintPlay), which
// shows the level's name and lets the in-game menus run: fire wins the level, down loses it, up
// picks up the level's key, the right soft key opens the pause menu and the left one the status.
public final class GameState {

	public static final class Stats {
		// the pool that the shop pays from
		public int points;
		public int strength;
		public int armor;
		public int luck;
		public int agility;
		public int stamina;
	}

	public static final class MapNode {
		public final int x;
		public final int y;

		MapNode(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	public static int currentLevel = -1;
	public static int maxLevel;
	public static boolean replayMode;
	public static int replayLevel;
	public static byte levelGroup = 1;
	// 3 playing, 5 between levels, 7 level won
	public static int gameMode = 5;
	// 0 before a level's play, 1 while a level is in progress
	public static int stageFlag;
	public static boolean inBonus;
	public static boolean hasKey;
	public static int keys;
	public static int shots;
	public static int maxShots;
	public static int lives;
	public static int coinsHeld;
	public static int health;
	public static int ammo;
	public static int energy;
	public static int energyMax;
	public static int lastScreen;
	public static int loadProgress;
	public static Stats stats = new Stats();
	public static int[] upgradeCost = new int[6];
	// per level: column 3 its stat-table row, column 4 its chapter (0-9)
	public static byte[][] levelInfo = new byte[111][5];
	// per row: health factor, shots, ammo
	public static int[][] statTable = new int[0][];
	public static MapNode[] mapNodes = new MapNode[0];

	private static int loadBook;
	private static int loadIndex;
	private static int[] loadData;

	// The values of a new game.
	public static final void init() {
		currentLevel = -1;
		maxLevel = 0;
		replayMode = false;
		replayLevel = 0;
		levelGroup = 1;
		gameMode = 5;
		keys = 0;
		lives = 3;
		stats = new Stats();
		energyMax = 100;
		energy = energyMax;
		reset();
	}

	// The current level's state back to its start.
	public static final void reset() {
		stageFlag = 0;
		hasKey = false;
	}

	// From the map: on to the level that the marker moved to.
	public static final void startLevel() {
		currentLevel++;
		if (replayMode) {
			replayLevel = currentLevel;
		}
	}

	// Book 3 is a map (index 1 or 2); any other book is a level book.
	public static final void loadLevel(int book, int index) {
		loadBook = book;
		loadIndex = index;
		loadProgress = 0;
	}

	// One loading step a tick; loadProgress counts them to 6.
	public static final void loadNext() {
		if (loadProgress >= 6) {
			return;
		}
		if (loadBook == 3) {
			// a map: its node coordinates, a sixth of the nodes each step
			if (loadProgress == 0) {
				loadData = Resources.readInts("/map" + loadIndex + ".txt");
				mapNodes = new MapNode[loadData.length / 2];
			}
			for (int i = loadProgress * mapNodes.length / 6; i < (loadProgress + 1) * mapNodes.length / 6; i++) {
				mapNodes[i] = new MapNode(loadData[2 * i], loadData[2 * i + 1]);
			}
		} else if (stageFlag == 0) {
			// a level not yet begun: its play values from its stat-table row; a level in progress
			// keeps its state
			int[] row = statTable[levelInfo[loadIndex][3]];
			switch (loadProgress) {
			case 0:
				health = row[0] * 7;
				break;
			case 1:
				maxShots = row[1];
				shots = 0;
				break;
			case 2:
				ammo = row[2];
				break;
			case 3:
				coinsHeld = 0;
				break;
			case 4:
				inBonus = false;
				break;
			case 5:
				energy = energyMax + stats.stamina * 30;
				break;
			}
		}
		loadProgress++;
	}

	public static final void drawBackground(Graphics g, int spriteId, int frame) {
		Sprite background = Sprite.load(spriteId);
		if (background != null) {
			background.setFrame(frame);
			background.draw(0, 0, g);
		}
	}

	// GameLogic hands over its stateCode when its menus close in display mode 3.
	public static final void setPhase(int code) {
		switch (code) {
		case 0:
			if (gameMode == 7) {
				// results seen: the shop
				gameMode = 5;
				GameLogic.startAction(12);
			} else if (gameMode == 5) {
				// shop left: the chapter text, then the map
				Display.setMode(2);
				GameStateController.pendingState = 7;
			} else {
				stageFlag = 1;
				Renderer.play(3);
			}
			break;
		case 3:
			GameStateController.beginPlay();
			break;
		case 4:
			Display.setMode(2);
			GameStateController.pendingState = 5;
			break;
		}
	}

	// --- The play stand-in ---

	private static boolean menuOpen() {
		return GameLogic.mode != 0 || GameLogic.pendingMode != 0;
	}

	// Entering play shows the level card.
	public static final void enterPlay() {
		gameMode = 3;
		GameLogic.startAction(7);
		Renderer.play(1);
	}

	public static final void updatePlay() {
		if (menuOpen()) {
			GameLogic.update();
			// The menus take keys when there are any, so a refusal in the shop stays shown until
			// the next key.
			if (Display.keyFlags != 0) {
				GameLogic.processKeys();
			}
			return;
		}
		int pressed = Display.keyFlags;
		if ((pressed & 0x1000) > 0) {
			// level won
			reset();
			gameMode = 7;
			if (!replayMode && currentLevel >= maxLevel && maxLevel < 110) {
				maxLevel = currentLevel + 1;
			}
			stats.points++;
			// saved at once, so the win stays when the results are left by Quit
			Renderer.saveProgress();
			GameLogic.startAction(5);
		} else if ((pressed & 8) > 0) {
			GameLogic.startAction(19);
		} else if ((pressed & 2) > 0) {
			hasKey = true;
		} else if ((pressed & 0x2000) > 0) {
			GameLogic.startAction(3);
		} else if ((pressed & 1) > 0) {
			GameLogic.startAction(5);
		}
	}

	public static final void paintPlay(Graphics g) {
		Display.resetClip(g);
		g.setColor(0x183048);
		g.fillRect(0, 0, Display.width, Display.height);
		Renderer.drawText(g, 211 + (replayMode ? replayLevel : currentLevel), Display.centerX, Display.bottomY - 32, 1);
		if (menuOpen()) {
			GameLogic.render(g);
			GameLogic.renderSoftKeys(g);
		}
	}
}
