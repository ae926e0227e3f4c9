/*
 * Immutable holder; its package-private fields are read directly by code in the same package.
 */
package unnamed;

/**
 * An image handed to the native overlay drawer: its id there and its size in pixels.
 */
public class CachedOverlay {
    final int width;
    final int height;
    final int imageId;

    public CachedOverlay(int width, int height, int imageId) {
        this.width = width;
        this.height = height;
        this.imageId = imageId;
    }
}
