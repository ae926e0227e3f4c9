/*
 * Holds a read-only set of device model names that is empty, so every lookup in it answers false;
 * the private constructor below keeps the class from being instantiated.
 */
package quirks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Camera focus quirks of particular devices. CameraManager sets infinity focus by default, except
 * on the models named in {@link #noInfinityFocusModels}.
 */
public final class FocusQuirks {

    /**
     * Lower-case device models, as {@code DeviceInfo.getDeviceModel()} names them, whose cameras
     * keep their current focus mode instead of infinity. No model is known to need this yet.
     */
    public static final Set<String> noInfinityFocusModels = Collections.unmodifiableSet(new HashSet<String>());

    private FocusQuirks() {
    }
}
