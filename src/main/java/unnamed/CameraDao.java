/*
 * ORMLite DAO contract for Camera rows keyed by Integer id, adding a read of the whole table.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.model.api.Camera;

public interface CameraDao extends Dao<Camera, Integer> {
    /**
     * Return all cameras
     */
    List<Camera> findAll();
}
