import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The high score tables (screens 32 and 39), kept in the record store "scores". Table 0 is the
 * overall score, 1 endless score, 2 level-mode score, 3 challenge time in seconds, 4 the fourth
 * mode's level (BriefingScreen.updateAfterGame). Each keeps its best ENTRIES values, highest
 * first. The screen shows one mode's table at a time; left/right switch it.
 */
public class MainMenuScreen {
	private static final String RECORD = "scores";
	private static final int TABLES = 5;
	private static final int ENTRIES = 5;
	/** Pages in game-mode order 1..4, and the statistics string naming each table's best. */
	private static final int[] PAGE_TABLES = {2, 1, 3, 4};
	private static final int[] PAGE_TITLES = {450, 449, 459, 460};

	private int[][] values = new int[TABLES][ENTRIES];
	private int[] counts = new int[TABLES];
	private boolean loaded;
	private int page;
	private boolean leave;

	/** Only values[0] is kept; no caller passes a label in extra. */
	public void recordStat(int table, int[] values, String extra) {
		ensureLoaded();
		int[] list = this.values[table];
		int n = counts[table];
		int pos = n;
		while (pos > 0 && values[0] > list[pos - 1]) {
			pos--;
		}
		if (pos < ENTRIES) {
			for (int i = Math.min(n, ENTRIES - 1); i > pos; i--) {
				list[i] = list[i - 1];
			}
			list[pos] = values[0];
			counts[table] = Math.min(n + 1, ENTRIES);
			save();
		}
		// The next visit shows the mode just played.
		for (int p = 0; p < PAGE_TABLES.length; p++) {
			if (PAGE_TABLES[p] == table) {
				page = p;
			}
		}
	}

	/** The best count values of a table, highest first; 0 where there is none. */
	public int[] readValues(int table, int count) {
		ensureLoaded();
		int[] result = new int[count];
		for (int i = 0; i < count && i < counts[table]; i++) {
			result[i] = values[table][i];
		}
		return result;
	}

	public void reset() {
		for (int t = 0; t < TABLES; t++) {
			counts[t] = 0;
		}
		loaded = true;
		save();
	}

	public void load() {
		for (int t = 0; t < TABLES; t++) {
			counts[t] = 0;
		}
		loaded = true;
		byte[] data = Engine.loadRecord(RECORD);
		if (data != null) {
			// Per table: a count byte, then that many ints.
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int t = 0; t < TABLES; t++) {
					int n = Math.min(in.readByte(), ENTRIES);
					for (int i = 0; i < n; i++) {
						values[t][i] = in.readInt();
						counts[t] = i + 1;
					}
				}
			}
			catch (IOException e) {
			}
		}
	}

	private void ensureLoaded() {
		if (!loaded) {
			load();
		}
	}

	private void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int t = 0; t < TABLES; t++) {
				out.writeByte(counts[t]);
				for (int i = 0; i < counts[t]; i++) {
					out.writeInt(values[t][i]);
				}
			}
		}
		catch (IOException e) {
		}
		Engine.writeRecord(RECORD, bytes.toByteArray());
	}

	/** Non-zero once the player leaves (fire or a soft key). */
	public int update(int delta) {
		if (leave) {
			leave = false;
			return 1;
		}
		return 0;
	}

	public void paint(Graphics g) {
		ensureLoaded();
		int w = Engine.getWidth();
		int table = PAGE_TABLES[page];
		g.setColor(0);
		String title = Engine.format(Engine.getString(PAGE_TITLES[page]), new String[] {
			Achievements.formatNumber(readValues(table, 1)[0])
		});
		String[] head = Menu.wrapText(title, WallScreen.titleFont, w - 32);
		int y = 8;
		int lineHeight = WallScreen.titleFont.getHeight();
		for (int i = 0; i < head.length; i++) {
			WallScreen.titleFont.drawString(g, head[i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
		// Arrows: left/right change the table.
		WallScreen.titleFont.drawString(g, "<", 4, 8, Graphics.LEFT | Graphics.TOP);
		WallScreen.titleFont.drawString(g, ">", w - 4, 8, Graphics.RIGHT | Graphics.TOP);
		y += 8;
		FontPainter font = WallScreen.textFont;
		for (int i = 0; i < counts[table]; i++) {
			font.drawString(g, (i + 1) + ".", w >> 2, y, Graphics.LEFT | Graphics.TOP);
			font.drawString(g, Achievements.formatNumber(values[table][i]), w - (w >> 2), y, Graphics.RIGHT | Graphics.TOP);
			y += font.getHeight() + 2;
		}
	}

	public void keyEvent(int key, int type) {
		if (type == 3) {
			leave = true;
		}
		else if (type == 0) {
			int action = Engine.getKeyAction(key);
			if (action == Canvas.KEY_NUM4) {
				page = (page + PAGE_TABLES.length - 1) % PAGE_TABLES.length;
			}
			else if (action == Canvas.KEY_NUM6) {
				page = (page + 1) % PAGE_TABLES.length;
			}
			else if (action == Canvas.KEY_NUM5) {
				leave = true;
			}
		}
	}

	/** Condition 46 asks with 2: whether any table shown here has a score. */
	public boolean isAvailable(int index) {
		ensureLoaded();
		if (index == 2) {
			for (int p = 0; p < PAGE_TABLES.length; p++) {
				if (counts[PAGE_TABLES[p]] > 0) {
					return true;
				}
			}
		}
		return false;
	}
}
