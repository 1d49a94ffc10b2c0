/** Frame section timing (skeleton). */
public class Profiler {
    public static void begin(int section) {}
    public static void end(int section) {}
}
