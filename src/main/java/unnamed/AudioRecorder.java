/*
 * Records audio into a named file; prepare comes before start, stop before release.
 */
package unnamed;

public interface AudioRecorder {
    void init();

    boolean prepare(String outputPath);

    boolean start();

    boolean stop();

    void release();
}
