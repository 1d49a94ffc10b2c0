import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** What Engine calls on the current screen listener (WallScreen): the screen flow callbacks. */
public interface ScreenListener {
	void onShow();
	int runFrame(int state, int deltaTime);
	void paintState(int state, Graphics g);
	void setState(int screenID, int menuID, Menu screenMenu);
	void handleKey(int code, int keyCode, int mask);
	boolean isCommandEnabled(int commandID);
	void paintWithBackdrop(int state, Graphics g, Menu d3dScreen);
	void onMenuAction(int menuID, int command);
	String getText(int menuID, int itemID, int i);
	void populateMenu(int menuID, Menu subMenu, int i);
	boolean isMenuSelectable(int menuID);
	boolean isOptionVisible(int screenID, int optionID);
	int getInputMode(int attr);
	void onNoOp(int action, int state);
	void onStateEvent(int eventID, int menuID);
	int getScreenMode(int state);
	int getFlags(int screenID);
	void onFocusChanged(int menuID, boolean lostFocus);
	void onScreenTransition(int screenID, int phase);
	void releaseScreens(int state, int direction);
	void markKeyIgnored();
	void drawItem(int screenID, Menu r, int flags, int width, int lineFlags);
	void drawLabelWithImage(int screenID, Menu r, String title, MeshData icon, int flags);
	void drawLabelWithText(int screenID, Menu r, String bodyText, Image arg, int flags);
	void setItemSize(int itemID, Menu r, int width, int height);
	void drawSelectableItem(int screenID, Menu r, int itemID, int flags, String param, MeshData mesh, Image[] icons, int lineFlags);
	void drawDetailItem(int screenID, Menu r, int itemID, String label, MeshData arg3, Image[] leftIcons, String[] rightLabels, MeshData rightIcon, Image[] rightImages, int flags);
	void drawStatItem(int screenID, Menu r, int itemID, String label, MeshData arg3, Image[] icons, int flags, int width, int flags2);
	void drawPairItem(int screenID, Menu r, int itemID, int width, String leftLabel, String rightLabel, MeshData arg4, Image[] flags, int width2, int lineFlags);
	void setItemSpacing(int screenID, Menu r, int spacing);
	void layoutItem(int screenID, Menu r);
	boolean shouldDrawBackground(int screenID);
	void drawHealthBar(Graphics g, int progress, int state);
}
