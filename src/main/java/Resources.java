import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// The game's data tables, read from the data resource /tables.txt at loading step 0.
public final class Resources {

	// GameState's level table (stat-table row and chapter of each level), stat table and upgrade
	// costs. Each table is its row count followed by its rows.
	public static final void init() {
		int[] data = readInts("/tables.txt");
		int at = 0;
		int levels = data[at++];
		for (int i = 0; i < levels; i++) {
			GameState.levelInfo[i][3] = (byte) data[at++];
			GameState.levelInfo[i][4] = (byte) data[at++];
		}
		GameState.statTable = new int[data[at++]][3];
		for (int i = 0; i < GameState.statTable.length; i++) {
			for (int j = 0; j < 3; j++) {
				GameState.statTable[i][j] = data[at++];
			}
		}
		for (int i = 0; i < GameState.upgradeCost.length; i++) {
			GameState.upgradeCost[i] = data[at++];
		}
	}

	public static final byte[] readAll(String name) {
		try {
			InputStream in = Resources.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// The whole numbers of a data resource in order; a line that starts with '#' is a comment.
	public static final int[] readInts(String name) {
		byte[] text = readAll(name);
		int[] values = new int[text.length / 2 + 1];
		int count = 0;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '#') {
				while (i < text.length && text[i] != '\n') {
					i++;
				}
			} else if (text[i] == '-' || (text[i] >= '0' && text[i] <= '9')) {
				int sign = text[i] == '-' ? -1 : 1;
				int n = text[i] == '-' ? 0 : text[i] - '0';
				while (i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9') {
					n = n * 10 + text[++i] - '0';
				}
				values[count++] = sign * n;
			}
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}
}
