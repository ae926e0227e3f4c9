/*
 * Request body that pairs an upload file with a device id; both fields are marked for exposed-only
 * serialization.
 */
package ru.selmemex.android.model.api;

import unnamed.ExposedField;
import unnamed.UploadFile;

public class GpxFile {
    @ExposedField
    private final UploadFile file;

    @ExposedField
    private final String device_id;

    public GpxFile(UploadFile file, String device_id) {
        this.file = file;
        this.device_id = device_id;
    }
}
