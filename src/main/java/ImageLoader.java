import javax.microedition.lcdui.Image;

/** Images and sprite data by resource id (skeleton). */
public class ImageLoader {
    public static Image loadImage(int id, int flags, int scale, boolean keep) { return Image.createImage(1, 1); }
    public static short[][] loadResources(int[] ids) { return new short[ids.length][]; }
    public static short[][] loadResource(int id) { return loadResources(new int[] {id}); }
    public static byte[] convertPixels(int[] palette, byte[] pixels, int width, int height, int alpha, int x, int y, int scale) { return new byte[0]; }
}
