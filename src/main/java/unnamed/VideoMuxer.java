/*
 * The abstract sink that receives ImageFrames from the pipeline and writes them to a file. open,
 * addFrame and finish are left to subclasses, while the output path is kept here.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

/**
 * Writes encoded ImageFrames to a file. The output file path stays null until setOutputFilePath is
 * called.
 */
public abstract class VideoMuxer extends ImageGeometry {
    /**
     * Not checked or used by this class, so subclasses must cope with it being null.
     */
    private String outputFilePath;

    abstract public void addFrame(@NotNull ImageFrame frame);

    abstract public boolean open();
    abstract public boolean finish();
    abstract public String getName();

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }
}
