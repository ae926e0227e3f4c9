/*
 * Declares the Video queries, keyed by Integer id, that callers use beyond ORMLite's generic Dao
 * methods.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.selmemex.android.video.gallery.Video;

public interface VideoDao extends Dao<Video, Integer>
{
    List<Video> findAllNewestFirst();

    Video findLatest();

    List<Video> findFavorites();

    List<Video> findNormal();

    List<Video> findShaken();
}
