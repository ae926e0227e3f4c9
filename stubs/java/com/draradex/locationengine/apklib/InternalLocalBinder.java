// Stand-in for the Draradex location engine (com.draradex.locationengine.apklib.InternalLocalBinder).
package com.draradex.locationengine.apklib;

import android.os.Binder;

/**
 * The in-process binder of LocationEngineService; it hands the bound client the service object.
 */
public class InternalLocalBinder extends Binder {
    public final LocationEngineService service;

    public InternalLocalBinder(LocationEngineService service) {
        this.service = service;
    }
}
