// Stand-in for the Draradex location engine (com.draradex.locationengine.apklib.EngineComponent).
package com.draradex.locationengine.apklib;

import java.util.Map;

/**
 * A part of LocationEngineService that serves one API to client apps.
 */
public abstract class EngineComponent {
    protected final LocationEngineService service;

    protected EngineComponent(LocationEngineService service) {
        this.service = service;
    }

    /**
     * Takes settings from the client side; "shutdown" = "1" means the client shuts the engine
     * down, and the component forgets its requests.
     */
    public void handleParameters(Map<String, Object> parameters) {
        if (parameters != null && "1".equals(String.valueOf(parameters.get("shutdown")))) {
            stop();
        }
    }

    /** Forgets the component's requests. */
    public abstract void stop();
}
