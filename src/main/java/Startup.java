/** One-time preparation before the scene loads (SceneRenderer.init calls it first). */
public class Startup {
    public static void prepare() {
        // The progress, achievement and intro screens read GameState's screen size before any
        // game start command sets it.
        GameState.setViewSize(Engine.getWidth(), Engine.getHeight());
        // drawBrickStack reads the unpacked masks; nothing else unpacks them.
        BrickPileScreen.loadBrickMasks();
    }
}
