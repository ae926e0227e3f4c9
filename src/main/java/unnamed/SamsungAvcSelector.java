/*
 * Selector that prefers one named AVC encoder when it is among the suitable ones.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;

public class SamsungAvcSelector extends AvcEncoderSelector {
    protected SamsungAvcSelector() {
        preferredCodecs = new LinkedHashSet<String>(Collections.singletonList("OMX.SEC.AVC.Encoder"));
    }
}
