import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 27: the briefing character over the sky, saying one of its lines (the messages
 * BriefingScreen picks from, ids 2 to 65). Fire or a soft key ends it.
 */
public class CharacterScreen {
	private static SceneModel scene;
	private static String[] lines;
	private static boolean done;

	public static void init() {
		scene = new SceneModel();
		scene.init();
		scene.load();
		scene.setMode(0);
		String text = Engine.getString(2 + GameState.nextRandom() % 64);
		lines = Menu.wrapText(text, WallScreen.smallFont, Engine.getWidth() - 24);
		scene.showText(text);
		done = false;
	}

	/** 0 while shown; 2 once ended (a plain end: WallScreen goes back as from any screen). */
	public static int update(int delta) {
		scene.animate(delta);
		SceneRenderer.addSky(delta);
		if (done) {
			done = false;
			return 2;
		}
		return 0;
	}

	public static void paint(Graphics g) {
		Renderer3D.begin(g);
		// BriefingScreen's camera; the figure a little above the centre.
		Renderer3D.lookAt(0.0F, -4000.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F);
		scene.setIdentity();
		scene.postTranslate(0.0F, -500.0F, -400.0F);
		scene.render2();
		Renderer3D.end(g);
		// The text in a white box at the bottom, above the soft key bar (the fonts are drawn
		// on white, as in the menus).
		FontPainter font = WallScreen.smallFont;
		int lineHeight = font.getHeight();
		int w = Engine.getWidth();
		int h = lines.length * lineHeight + 8;
		int y = Engine.getHeight() - Engine.getSoftkeyBarHeight() - h - 4;
		g.setColor(0xFFFFFF);
		g.fillRect(4, y, w - 8, h);
		g.setColor(0);
		g.drawRect(4, y, w - 9, h - 1);
		for (int i = 0; i < lines.length; i++) {
			font.drawString(g, lines[i], w >> 1, y + 4 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void keyEvent(int key, int type) {
		if ((type == 0 && Engine.getKeyAction(key) == Canvas.KEY_NUM5) || type == 3) {
			done = true;
		}
	}
}
