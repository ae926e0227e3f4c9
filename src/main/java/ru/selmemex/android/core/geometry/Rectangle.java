/*
 * Stores four ints fixed at construction with no checks, so zero or negative sizes are kept as
 * given; it has no equals, hashCode or geometry methods.
 */
package ru.selmemex.android.core.geometry;

/**
 * An axis-aligned rectangle in frame pixels: the top-left corner and the size.
 */
public class Rectangle {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
