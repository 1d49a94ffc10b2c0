/*
 * Contract for a menu screen: availability and state of numbered entries, painting, key handling,
 * per-frame update, level, title and count.
 */
import javax.microedition.lcdui.Graphics;

public interface Menu2 {
	public boolean isAvailable(int index);
	
	public int getState(int index);
	
	public void paint(Graphics g);
	
	public void handleKey(int keys, int type);
	
	public void update();
	
	public void setLevel(int level);
	
	public String getTitle();
	
	public int getCount();
}
