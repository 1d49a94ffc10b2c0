/** Debug output. */
public class Log {
    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * A failed check only prints a message and never throws, so execution continues after it.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            log("check failed: " + message);
        }
    }
}
