/** One-time preparation before the scene loads (skeleton). */
public class Startup {
    public static void prepare() {}
}
