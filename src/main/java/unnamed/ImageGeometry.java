package unnamed;

/**
 * Width, height and angle are 0 until set. setSize always sets width and height together.
 */
public abstract class ImageGeometry {
    private int width;
    private int height;
    private int angle;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAngle() {
        return angle;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }
}
