/*
 * Declares the callbacks Engine makes on the current screen listener, grouped by role: lifecycle
 * (onShow, setState, runFrame, paintState, releaseScreens), input (handleKey, markKeyIgnored),
 * menu queries and events, and drawing of single menu rows. The tests drive screens only through
 * these calls, with the screen id as the first argument.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** What Engine calls on the current screen listener (WallScreen): the screen flow callbacks. */
public interface ScreenListener {
	/**
	 * EngineTest calls this where Engine.notifyState(1) would, after a pause;
	 * WallApplet.getStartState() is -1 by then.
	 */
	void onShow();
	/**
	 * In the tests it returns -1 while the screen keeps running and another value once a key or
	 * timeline ends it, for example -3 after soft key 5 on screens 34 and 36.
	 */
	int runFrame(int state, int deltaTime);
	void paintState(int state, Graphics g);
	/**
	 * The tests enter a screen with setState(0, screenID, null), so menu may be null.
	 */
	void setState(int fromScreen, int screenID, Menu menu);
	/**
	 * The tests pass type 0 with a key code from Engine.getKeyAction and type 3 with a soft key
	 * id.
	 */
	void handleKey(int screenID, int keyCode, int type);
	boolean isCommandEnabled(int commandID);
	void paintWithBackdrop(int state, Graphics g, Menu menu);
	void onMenuAction(int menuID, int command);
	String getText(int menuID, int textID, int index);
	void populateMenu(int menuID, Menu subMenu, int phase);
	boolean isMenuSelectable(int menuID);
	boolean isOptionVisible(int screenID, int optionID);
	int getInputMode(int attr);
	void onNoOp(int action, int state);
	void onStateEvent(int eventID, int menuID);
	int getScreenMode(int state);
	int getFlags(int screenID);
	void onFocusChanged(int menuID, boolean lostFocus);
	void onScreenTransition(int screenID, int phase);
	/**
	 * The tests call this after each screen they ran, with direction 0.
	 */
	void releaseScreens(int state, int direction);
	void markKeyIgnored();
	void drawItem(int screenID, Menu r, int flags, int count, int lineFlags);
	void drawLabelWithImage(int screenID, Menu r, String title, MeshData icon, int flags);
	void drawLabelWithText(int screenID, Menu r, String title, Image icon, int flags);
	void setItemSize(int screenID, Menu r, int width, int height);
	void drawSelectableItem(int screenID, Menu r, int itemID, int flags, String text, MeshData mesh, Image[] icons, int lineFlags);
	void drawDetailItem(int screenID, Menu r, int itemID, String label, MeshData leftIcon, Image[] leftIcons, String[] rightLabels, MeshData rightIcon, Image[] rightImages, int flags);
	void drawStatItem(int screenID, Menu r, int itemID, String label, MeshData icon, Image[] icons, int flags, int width, int value);
	void drawPairItem(int screenID, Menu r, int itemID, int flags, String leftLabel, String rightLabel, MeshData icon, Image[] icons, int value, int lineFlags);
	void setItemSpacing(int screenID, Menu r, int spacing);
	void layoutItem(int screenID, Menu r);
	boolean shouldDrawBackground(int screenID);
	void drawHealthBar(Graphics g, int progress, int state);
}
