/*
 * Pure static string formatting with Locale.US, so the decimal point and digits do not change with
 * the device language.
 */
package unnamed;

import java.util.Locale;

/**
 * Text forms of sizes and durations for labels.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * A byte count in the largest unit that keeps the number at or above one, for example
     * "1.5 MB" (si: powers of 1000) or "1.5 MiB" (powers of 1024).
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the whole power of unit below bytes. For 1572864 with si false, the log ratio is
        // 2.06, so exp is 2, the prefix is "Mi" and the result is "1.5 MiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp - 1 indexes the prefix letters, so exp 1 gives k or K; the binary form adds "i".
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Seconds as "h:mm:ss", or "m:ss" under an hour.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // 3725 seconds give 1 hour, 2 minutes and 5 seconds, printed as "1:02:05".
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Seconds as "mm:ss", minutes not wrapped at the hour.
     */
    public static String formatMinutesSeconds(int seconds) {
        // 3725 seconds print as "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
