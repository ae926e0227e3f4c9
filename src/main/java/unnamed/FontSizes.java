/*
 * Maps a width to a font size in fixed steps, giving larger widths smaller sizes.
 */
package unnamed;

public final class FontSizes {

    private FontSizes() {
    }

    /**
     * Picks a font size for the given width.
     */
    public static float selectFontSize(float width) {
        // The bounds are strict: width 60 gives 16, and width 40 gives 18.
        if(width > 60) {
            return 15f;
        }
        if(width > 40) {
            return 16f;
        }

        return 18f;
    }


    public static float selectCompactFontSize(float width) {
        // Width 50 gives 16; only widths above 50 get 15.
        if(width > 50) {
            return 15f;
        }

        return 16f;
    }
}
