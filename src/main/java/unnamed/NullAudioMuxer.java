/*
 * An AudioMuxer that writes nothing and always reports failure.
 */
package unnamed;

public class NullAudioMuxer implements AudioMuxer {
    @Override
    public boolean mux(String videoPath, String audioPath, String outputPath) {
        return false;
    }
}
