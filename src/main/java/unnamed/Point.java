/*
 * Plain two-coordinate value with public mutable fields, a Euclidean distance helper and getters;
 * equals and hashCode are not overridden, so two points compare by identity.
 */
package unnamed;

/**
 * Mutable plane point with public fields.
 */
public class Point
{
    public double x;
    public double y;

    public Point(final double x, final double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.
     */
    public double distanceTo(final Point point)
    {
        final double xDiff = x - point.x;
        final double yDiff = y - point.y;

        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    @Override
    public String toString()
    {
        // Uses Java's default double formatting, e.g. "3.0, 4.0".
        return x + ", " + y;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }
}
