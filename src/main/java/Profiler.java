/** Frame section timing: end(section) keeps the last duration of the section in ms. */
public class Profiler {
    public static int[] times = new int[16];
    private static long[] starts = new long[16];

    public static void begin(int section) {
        starts[section] = System.currentTimeMillis();
    }

    public static void end(int section) {
        times[section] = (int) (System.currentTimeMillis() - starts[section]);
    }
}
