/*
 * Clears every recognition by deleting the stored photos and then the database records through the
 * ORM helper.
 */
package ru.selmemex.android.model.api;

import unnamed.SelmemexOrmHelper;
import unnamed.StorageHelper;

public class Recognitions {

    public static void removeAll(StorageHelper storageHelper, SelmemexOrmHelper ormHelper) {
        storageHelper.cleanRecognizedPhotos();
        ormHelper.clearRecognitions();
    }
}
