import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The widget every screen uses (skeleton). */
public class Menu implements Presenter, ItemList {
    public void configure(int flags, int count, int lineFlags) {}
    public void setValue(int index, int key, int value) {}
    public void moveItem(int from, int to) {}
    public void clear() {}
    public void selectItem(int index, int flags) {}
    public void addItem(String text, Image icon, int id) {}
    public void insertItem(int index, int id, String text, Image icons[], int flags) {}
    public void paint(Graphics g, int x, int y) {}
    public void paint(Graphics g) {}
    public int[] getValues(int index) { return new int[0]; }
    public void handleKey(int key, int type) {}
    public void setTitleMesh(String title, MeshData icon, int flags) {}
    public void setItemMesh(int index, int flags, String text, MeshData icon, int lineFlags) {}
    public void setDetailItem(int index, String label, Image[] leftIcons, String[] rightLabels, Image[] rightImages, int flags) {}
    public void setDetailItemMesh(int index, String label, MeshData leftIcon, String[] rightLabels, MeshData rightIcon, int flags) {}
    public void setStatItem(int index, String label, Image[] icons, int flags, int width, int flags2) {}
    public void setStatItemMesh(int index, String label, MeshData icon, int flags, int width, int flags2) {}
    public void setPairItem(int index, int width, String left, String right, Image[] icons, int width2, int lineFlags) {}
    public void setPairItemMesh(int index, int width, String left, String right, MeshData icon, int width2, int lineFlags) {}
    public void setSpacing(int spacing) {}
    public void setSize(int width, int height) {}
    public void setBounds(int x, int y, int width, int height) {}
    public int getPreferredWidth(int maxWidth) { return maxWidth; }
    public int getPreferredHeight(int width, int maxHeight) { return maxHeight; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void setStyle(int style) {}
    public int getStyle() { return 0; }
    public void setFonts(FontPainter title, FontPainter item, FontPainter selected) {}
    public void setSoftKey(int id, int slot) {}
    public void layout() {}
    public void update(int delta) {}
    public void dispose() {}
    public void refresh() {}
    public void setItemText(int index, String text) {}
    public void setItemState(int index, int state) {}
    public void setItemValue(int index, int value) {}
    public int getValue(int index) { return 0; }
    public int getSelectedIndex() { return 0; }
    public static String[] wrapText(String text, FontPainter font, int width) { return new String[] {text}; }
}
