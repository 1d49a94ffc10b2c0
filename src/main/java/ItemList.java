/*
 * Declares a list widget: items are added or inserted with text, icons, an id and flags; per-key
 * int values are set and read back; and items can be selected, moved, cleared, painted and driven
 * by keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ItemList
{
	public abstract void setValue(int index, int key, int value);

	public abstract void moveItem(int from, int to);

	public abstract void clear();

	public abstract void selectItem(int index, int flags);

	public abstract void addItem(String text, Image icon, int id);

	public abstract void insertItem(int index, int id, String text, Image icons[], int flags);

	public abstract void paint(Graphics g, int x, int y);

	public abstract int[] getValues(int index);

	public abstract void handleKey(int key, int type);
}
