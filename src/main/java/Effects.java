/** Per-frame effect counter, reset by Renderer3D.begin. */
public class Effects {
    public static int effectCount;
}
