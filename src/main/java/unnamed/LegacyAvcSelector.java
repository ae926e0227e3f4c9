/*
 * Selector that always reports AVC encoding as unavailable, whatever encoders exist.
 */
package unnamed;

public class LegacyAvcSelector extends AvcEncoderSelector {
    @Override
    public boolean isAvailable() {
        return false;
    }
}
