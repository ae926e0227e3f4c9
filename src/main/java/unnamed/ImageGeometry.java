package unnamed;

/**
 * Width, height and frame rate are 0 until set. setSize always sets width and height together.
 */
public abstract class ImageGeometry {
    private int width;
    private int height;
    private int frameRate;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
}
