import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the outside purchase/extra-content component (Menu2, WallScreen.level_loader),
 * which cannot be had. It answers unpaid (isAvailable is always false) and never unlocks anything
 * (getCount is never 4, getState never returns 4). Its screens (28-30, 40, 41) show a plain
 * notice that a key or soft key ends.
 */
public class ExtraContent implements Menu2 {
	private static final String NOT_AVAILABLE = "Not available";

	private boolean keyPressed;

	public boolean isAvailable(int index) {
		return false;
	}

	/** WallScreen passes the frame time: 1 once a key ended the screen, else 0. */
	public int getState(int delta) {
		if (keyPressed) {
			keyPressed = false;
			return 1;
		}
		return 0;
	}

	public void paint(Graphics g) {
		int w = Engine.getWidth();
		int y = Engine.getHeight() / 3;
		g.setColor(0);
		WallScreen.titleFont.drawString(g, getTitle(), w >> 1, y, Graphics.HCENTER | Graphics.TOP);
		y += WallScreen.titleFont.getHeight() + 8;
		WallScreen.textFont.drawString(g, NOT_AVAILABLE, w >> 1, y, Graphics.HCENTER | Graphics.TOP);
	}

	public void handleKey(int keys, int type) {
		if (type == 0 || type == 3) {
			keyPressed = true;
		}
	}

	public void update() {
		keyPressed = false;
	}

	public void setLevel(int level) {
	}

	/** The text of main-menu item 0 (the title of the extras menu 2 it opens); non-null, so the item shows. */
	public String getTitle() {
		return Engine.getString(420);
	}

	public int getCount() {
		return 0;
	}
}
