import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Text, labels and numbers by text id (line N of /text.txt is text N, -1 is nothing), music,
// vibration, and the saved settings and progress in the record store.
public final class Renderer {

	public static final int LINE_HEIGHT = 13;
	public static final int TRACKS = 4;

	public static boolean fontsReady = false;
	public static boolean textReady = false;

	public static boolean soundOn = true;
	public static boolean musicOn = false;
	public static boolean vibrationOn = true;

	private static Font font;
	private static Font titleFont;
	private static String raw;
	private static String[] texts;
	private static final StringBuffer buffer = new StringBuffer();
	private static Player player;

	// --- Fonts and text ---

	public static final void reset() {
		fontsReady = false;
		textReady = false;
		font = null;
		titleFont = null;
		raw = null;
		texts = null;
		buffer.setLength(0);
	}

	// The text font, which the loading screen already needs.
	public static final void initFonts() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	// Reads the text resource and takes from it only what the loading screen shows.
	public static final void initText() {
		try {
			raw = new String(Resources.readAll("/text.txt"), "UTF-8");
		} catch (Exception e) {
			raw = "";
		}
		int count = 1;
		for (int i = raw.indexOf('\n'); i >= 0; i = raw.indexOf('\n', i + 1)) {
			count++;
		}
		texts = new String[count];
		splitText(163);
	}

	// The titles' font.
	public static final void loadFonts() {
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public static final void loadText() {
		splitText(-1);
		raw = null;
	}

	// Stores line `only` of the raw text, or every line when only is -1.
	private static void splitText(int only) {
		int id = 0;
		for (int start = 0; start < raw.length(); id++) {
			int end = raw.indexOf('\n', start);
			if (end < 0) {
				end = raw.length();
			}
			if (only == -1 || only == id) {
				texts[id] = raw.substring(start, end);
			}
			start = end + 1;
		}
	}

	private static String text(int id) {
		if (id < 0 || texts == null || id >= texts.length || texts[id] == null) {
			return "";
		}
		return texts[id];
	}

	// anchor: 1 centre, 4 left, 8 right, 0 left; the text hangs from y
	public static final void drawText(Graphics g, int id, int x, int y, int anchor) {
		drawString(g, font, text(id), x, y, anchor);
	}

	// A label: the same as drawText.
	public static final void drawIcon(Graphics g, int id, int x, int y, int anchor) {
		drawText(g, id, x, y, anchor);
	}

	public static final int iconWidth(int id) {
		return font.stringWidth(text(id));
	}

	private static void drawString(Graphics g, Font f, String s, int x, int y, int anchor) {
		if (f == null || s.length() == 0) {
			return;
		}
		g.setFont(f);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP);
	}

	// --- The text buffer ---

	public static final void resetText() {
		buffer.setLength(0);
	}

	public static final void appendSymbol(int id) {
		buffer.append(text(id));
	}

	public static final void appendNumber(int n) {
		buffer.append(n);
	}

	public static final int textWidth() {
		return titleFont.stringWidth(buffer.toString());
	}

	public static final void drawText(Graphics g, int x, int y, int anchor) {
		drawString(g, font, buffer.toString(), x, y, anchor);
	}

	// The buffer in the title font, clipped to a box w wide.
	public static final void drawTextBox(Graphics g, int x, int y, int w, int anchor) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(left(x, w, anchor), y, w, LINE_HEIGHT + 2);
		drawString(g, titleFont, buffer.toString(), x, y, anchor);
		g.setClip(cx, cy, cw, ch);
	}

	private static int left(int x, int w, int anchor) {
		return anchor == 1 ? x - w / 2 : anchor == 8 ? x - w : x;
	}

	// --- Text blocks: text wrapped at a width, 13 pixels a line ---

	public static final int countLines(int id, int w) {
		return layout(null, id, 0, 0, 0, w, 0, 0);
	}

	public static final void drawTextBlock(Graphics g, int id, int firstLine, int x, int y, int w, int h, int anchor) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(left(x, w, anchor), y, w, h);
		layout(g, id, firstLine, x, y, w, h, anchor);
		g.setClip(cx, cy, cw, ch);
	}

	// Wraps text id at whole words to width w and returns the line count; with a Graphics, draws
	// the lines from firstLine on that start within h.
	private static int layout(Graphics g, int id, int firstLine, int x, int y, int w, int h, int anchor) {
		String s = text(id);
		int lines = 0;
		int start = 0;
		while (start < s.length()) {
			int end = start;
			int next = start;
			for (int space = start; space <= s.length(); space++) {
				if (space == s.length() || s.charAt(space) == ' ') {
					if (end > start && font.substringWidth(s, start, space - start) > w) {
						break;
					}
					end = space;
					next = space + 1;
				}
			}
			int row = lines - firstLine;
			if (g != null && row >= 0 && row * LINE_HEIGHT < h) {
				drawString(g, font, s.substring(start, end), x, y + row * LINE_HEIGHT, anchor);
			}
			lines++;
			start = next;
		}
		return lines;
	}

	// The number zero-padded to digits places, 5 pixels a digit.
	public static final void drawPips(Graphics g, int x, int y, int number, int digits) {
		String s = String.valueOf(number);
		for (int i = 0; i < digits; i++) {
			int d = i - (digits - s.length());
			drawString(g, font, d < 0 ? "0" : s.substring(d, d + 1), x + i * 5, y, 4);
		}
	}

	// Direction of (dx, dy) in whole degrees, 0 right and 90 up.
	public static final int angle(int dy, int dx) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int a = 0;
		while (a < 90 && ay > ax * Math.tan(Math.toRadians(a + 0.5))) {
			a++;
		}
		if (dx < 0) {
			a = 180 - a;
		}
		if (dy < 0) {
			a = 360 - a;
		}
		return a % 360;
	}

	// --- Sound and vibration ---

	public static final boolean canPlay(int id) {
		return id >= 0 && id < TRACKS;
	}

	// Plays track id looping when sound or music is on; the track is kept as the screen's sound.
	public static final void play(int id) {
		Display.soundId = id;
		stopMusic();
		if (!canPlay(id) || !(soundOn || musicOn)) {
			return;
		}
		try {
			player = Manager.createPlayer(Renderer.class.getResourceAsStream("/music" + id + ".mid"), "audio/midi");
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// no sound device: play stays silent
			player = null;
		}
	}

	public static final void startMusic() {
		play(Display.soundId);
	}

	public static final void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
	}

	public static final void vibrate(int ms) {
		javax.microedition.lcdui.Display.getDisplay(Atlantis.sInstance).vibrate(ms);
	}

	// --- The record store ---

	static final byte[] read(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void write(String name, ByteArrayOutputStream data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] bytes = data.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(1, bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Stores the audio and vibration settings (read back by Config.init).
	public static final void commit() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(soundOn ? 1 : 0);
		bytes.write(musicOn ? 1 : 0);
		bytes.write(vibrationOn ? 1 : 0);
		write("settings", bytes);
	}

	// Writes the settings and the progress.
	public static final void flush() {
		commit();
		saveProgress();
	}

	public static final boolean hasSave() {
		return read("progress") != null;
	}

	public static final void saveProgress() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(GameState.currentLevel);
			out.writeInt(GameState.maxLevel);
			out.writeByte(GameState.levelGroup);
			out.writeInt(GameState.keys);
			out.writeInt(GameState.lives);
			out.writeInt(GameState.stats.points);
			out.writeInt(GameState.stats.strength);
			out.writeInt(GameState.stats.armor);
			out.writeInt(GameState.stats.luck);
			out.writeInt(GameState.stats.agility);
			out.writeInt(GameState.stats.stamina);
			out.writeInt(GameState.energy);
			out.writeInt(GameState.energyMax);
			out.writeInt(GameState.stageFlag);
			out.writeBoolean(GameState.hasKey);
			out.writeInt(GameState.shots);
			out.writeInt(GameState.maxShots);
			out.writeInt(GameState.coinsHeld);
			out.writeInt(GameState.health);
			out.writeInt(GameState.ammo);
		} catch (Exception e) {
		}
		write("progress", bytes);
	}

	// Reads the progress into GameState; with levelState also the state of the level in progress.
	public static final void loadProgress(boolean levelState) {
		byte[] data = read("progress");
		if (data == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			GameState.currentLevel = in.readInt();
			GameState.maxLevel = in.readInt();
			GameState.levelGroup = in.readByte();
			GameState.keys = in.readInt();
			GameState.lives = in.readInt();
			GameState.stats.points = in.readInt();
			GameState.stats.strength = in.readInt();
			GameState.stats.armor = in.readInt();
			GameState.stats.luck = in.readInt();
			GameState.stats.agility = in.readInt();
			GameState.stats.stamina = in.readInt();
			GameState.energy = in.readInt();
			GameState.energyMax = in.readInt();
			if (levelState) {
				GameState.stageFlag = in.readInt();
				GameState.hasKey = in.readBoolean();
				GameState.shots = in.readInt();
				GameState.maxShots = in.readInt();
				GameState.coinsHeld = in.readInt();
				GameState.health = in.readInt();
				GameState.ammo = in.readInt();
			}
		} catch (Exception e) {
		}
	}

	// A new game: the game state back to a fresh start.
	public static final void resetProgress() {
		GameState.init();
	}

	// After the ending: the game goes on from level n.
	public static final void setProgress(int n) {
		GameState.currentLevel = n;
		GameState.stageFlag = 0;
		saveProgress();
	}
}
