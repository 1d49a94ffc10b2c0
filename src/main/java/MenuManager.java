/*
 * Builds and drives one static menu whose entries unlock as achievements accumulate, and turns
 * confirm keys into an action flag. createMenu lays out a title entry and inserts each newly
 * available unlock once, using itemCreated to remember what was already added and saving progress
 * when something new appears. Key events reach the menu through onKeyEvent, per-frame updates
 * through processInput, which reports actionFlag, and drawing through paintMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuManager {

	/**
	 * onKeyEvent sets this to 1; nothing in this class sets it back to 0, so the caller must clear
	 * it after acting on it.
	 */
	public static int actionFlag = 0;
	private static Menu menu = new Menu();

	/**
	 * String ids for the unlockable entries; position i matches case i of isItemAvailable.
	 */
	private static final int[] itemIds = {469, 470, 466, 467, 468};
	/**
	 * Remembers which unlocks were already inserted; resetMenu clears only the menu, not these
	 * flags.
	 */
	public static boolean[] itemCreated = new boolean[5];

	public static final boolean createMenu() {
		// Twenty points per unlocked achievement, e.g. 4 unlocked gives 80.
		int points = Achievements.countUnlocked() * 20;

		System.out.println("points " + points);
		boolean menuCreated = false;

		// Set layout
		menu.configure(1, 5, 1);
		menu.addItem(Engine.getString(465), null, 1);

		// display unlock items
		int addedCount = 0;
		// Entries already added on an earlier call are skipped, so each unlock is inserted at most
		// once.
		for (int i = 0; i < 5; i++) {
			if (itemCreated[i]) continue; //is item is added?
			if(isItemAvailable(i)) {	
				// addedCount grows from 0, so new entries go in at positions 0, 1, 2… in item
				// order.
				menu.insertItem(addedCount++,1,Engine.getString(itemIds[i]),null, -1);
				menuCreated = true;
				itemCreated[i] = true; // item is added
			}
		}
		menu.selectItem(1, 0);
		menu.setSize(Engine.getWidth(), Engine.getHeight());

		if (menuCreated) {
			// save progress
			WallScreen.saveProgress();
		}
		System.out.println("menuCreated " + menuCreated);
		return menuCreated;
	}

	public static final void resetMenu() {
		menu.clear();
	}

	public static final void paintMenu(Graphics g) {
		menu.paint(g);
	}

	public static final int processInput(int delta) {
		menu.update(delta);
		return actionFlag;
	}

	public static final boolean isItemAvailable(int index) {
		switch (index) {
		case 0: 
		// Item 0 needs at least 50 points, so 3 achievements (60); 2 give only 40. Item 1 needs
		// 180, so 9 achievements.
		case 1: return (Achievements.countUnlocked() * 20) >= (index == 0 ? 50 : 180);
		case 2: return Achievements.isUnlocked(15);
		case 3: return Achievements.isUnlocked(16);
		case 4: return Achievements.isUnlocked(17);
		}
		
		// Any index outside 0 to 4 is never available.
		return false;
	}

	public static final void onKeyEvent(int keys, int type) {
		// The menu sees the key before the flag is checked, so it still reacts to confirm keys.
		menu.handleKey(keys, type);

		// either key condition sets the action flag
		if (type == 0
				&& Engine.getKeyAction(keys) == Canvas.KEY_NUM5) {
			actionFlag = 1;
		}
		if (type == 3 && keys == 1) {
			actionFlag = 1;
		}
	}
}
