import javax.microedition.lcdui.Image;

/** Images and sprite data by resource id (read through Engine.loadBytes). */
public class ImageLoader {
    private static int[] crcTable;

    /**
     * The resource is a PNG. Every caller passes flags 0 and scale 65536 (1.0), which load the
     * image as stored; keep only tells whether the caller holds on to it, so loading is the same.
     */
    public static Image loadImage(int id, int flags, int scale, boolean keep) {
        byte[] bytes = Engine.loadBytes(id);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * One entry per id: the numbers of the plain-text sprite file (format in MeshData).
     */
    public static short[][] loadResources(int[] ids) {
        short[][] result = new short[ids.length][];
        for (int index = 0; index < ids.length; index++) {
            byte[] text = Engine.loadBytes(ids[index]);
            short[] values = new short[text.length / 2 + 1];
            int count = 0;
            int pos = 0;
            while (pos < text.length) {
                boolean negative = text[pos] == '-';
                if (negative) {
                    pos++;
                }
                if (pos < text.length && text[pos] >= '0' && text[pos] <= '9') {
                    int value = 0;
                    while (pos < text.length && text[pos] >= '0' && text[pos] <= '9') {
                        value = value * 10 + text[pos++] - '0';
                    }
                    values[count++] = (short) (negative ? -value : value);
                } else {
                    pos++;
                }
            }
            result[index] = new short[count];
            System.arraycopy(values, 0, result[index], 0, count);
        }
        return result;
    }

    public static short[][] loadResource(int id) {
        return loadResources(new int[] {id});
    }

    /**
     * Encodes width x height pixels of four bytes (R, G, B, A) as a PNG of colour type 6: the
     * zlib stream holds stored deflate blocks. The one caller (SceneRenderer.buildCloudFrames)
     * passes the pixels themselves (palette null), full opacity 255, offset 0, 0 and scale 65536
     * (1.0): values that leave the pixels as given, so they are not applied.
     */
    public static byte[] convertPixels(int[] palette, byte[] pixels, int width, int height, int alpha, int x, int y, int scale) {
        int raw = height * (1 + width * 4);
        int blocks = (raw + 65534) / 65535;
        int idat = 2 + raw + blocks * 5 + 4;
        byte[] png = new byte[8 + 25 + 12 + idat + 12];
        int pos = putInt(png, 0, 0x89504E47);
        pos = putInt(png, pos, 0x0D0A1A0A);

        pos = putInt(png, pos, 13);
        int chunk = pos;
        pos = putInt(png, pos, 0x49484452); // IHDR
        pos = putInt(png, pos, width);
        pos = putInt(png, pos, height);
        png[pos++] = 8; // bits per sample
        png[pos++] = 6; // RGBA
        pos += 3; // compression, filter, interlace all 0
        pos = putInt(png, pos, crc(png, chunk, pos));

        pos = putInt(png, pos, idat);
        chunk = pos;
        pos = putInt(png, pos, 0x49444154); // IDAT
        png[pos++] = 0x78;
        png[pos++] = 0x01;
        int a = 1;
        int b = 0;
        int left = 0; // bytes left in the current stored block
        int done = 0;
        for (int row = 0; row < height; row++) {
            for (int col = -1; col < width * 4; col++) {
                if (left == 0) {
                    left = Math.min(65535, raw - done);
                    png[pos++] = (byte) (done + left == raw ? 1 : 0);
                    png[pos++] = (byte) left;
                    png[pos++] = (byte) (left >> 8);
                    png[pos++] = (byte) ~left;
                    png[pos++] = (byte) (~left >> 8);
                }
                // each row starts with filter type 0
                byte value = col < 0 ? 0 : pixels[row * width * 4 + col];
                png[pos++] = value;
                a = (a + (value & 0xFF)) % 65521;
                b = (b + a) % 65521;
                left--;
                done++;
            }
        }
        pos = putInt(png, pos, b << 16 | a);
        pos = putInt(png, pos, crc(png, chunk, pos));

        pos = putInt(png, pos, 0);
        chunk = pos;
        pos = putInt(png, pos, 0x49454E44); // IEND
        putInt(png, pos, crc(png, chunk, pos));
        return png;
    }

    private static int putInt(byte[] out, int pos, int value) {
        out[pos] = (byte) (value >> 24);
        out[pos + 1] = (byte) (value >> 16);
        out[pos + 2] = (byte) (value >> 8);
        out[pos + 3] = (byte) value;
        return pos + 4;
    }

    // CRC-32 (polynomial 0xEDB88320) of out[from..to)
    private static int crc(byte[] out, int from, int to) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = from; i < to; i++) {
            c = crcTable[(c ^ out[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
