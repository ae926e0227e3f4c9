/*
 * Combines a video file and an audio file into outputPath.
 */
package unnamed;

public interface AudioMuxer {
    boolean mux(String videoPath, String audioPath, String outputPath);
}
