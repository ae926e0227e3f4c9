package unnamed;

import org.jetbrains.annotations.NotNull;

/**
 * Consumes ImageFrames. The label is free-form and stays null until setLabel is called.
 */
public abstract class FrameSink extends ImageGeometry {
    private String label;

    abstract public void onFrame(@NotNull ImageFrame frame);

    abstract public boolean isReady();
    abstract public boolean isActive();
    abstract public String getName();

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
