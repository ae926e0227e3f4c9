/*
 * Runs ORMLite queries on the Video table by column name, mostly ordered by created_at and
 * filtered on the favorite and shake flags. Each method builds a fresh QueryBuilder. On
 * SQLException it prints the stack trace, except in findByFileName, and returns an empty list,
 * null, false or 0, so callers cannot tell a failure from an empty result.
 */
package unnamed;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.selmemex.android.video.gallery.Video;

public class VideoDaoImpl extends BaseDaoImpl<Video, Integer> implements VideoDao
{
    private static final String TAG = "VideoDaoImpl";
    /**
     * IFNULL turns the NULL sum of zero matching rows into 0, so the parse in getStoredSize gets a
     * number.
     */
    private static final String TOTAL_SIZE_QUERY = "SELECT IFNULL(SUM(size), 0) FROM videos WHERE favorite=1 OR shake=1";

    public VideoDaoImpl(ConnectionSource connectionSource, Class<Video> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    @Override
    public List<Video> findAllNewestFirst()
    {
        QueryBuilder<Video, Integer> builder = queryBuilder();

        try
        {
            // false means descending, so the newest video comes first.
            builder.orderBy("created_at", false);
            return builder.query();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public List<Video> findRecentLimited()
    {
        QueryBuilder<Video, Integer> builder = queryBuilder();

        try
        {
            // Ascending order with a limit of 100 returns the 100 oldest rows.
            builder.orderBy("created_at", true);
            builder.limit(100L);
            return builder.query();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public Video findFirstUnmarked()
    {
        QueryBuilder<Video, Integer> qb = queryBuilder();

        try
        {
            qb.orderBy("created_at", true);

            // Unmarked means neither favorite nor shake; the oldest such row is returned, or null
            // if there is none.
            Where<Video, Integer> where = qb.where();
            where.eq("favorite", false);
            where.and();
            where.eq("shake", false);

            return qb.queryForFirst();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public boolean hasUnmarked()
    {
        QueryBuilder<Video, Integer> qb = queryBuilder();

        try
        {
            Where<Video, Integer> where = qb.where();
            where.eq("favorite", false);
            where.and();
            where.eq("shake", false);

            // Counts the same unmarked rows without loading them; a count above zero gives true.
            return qb.countOf() > 0;
        } catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public long getStoredSize()
    {
        try
        {
            String[] result = queryRaw(TOTAL_SIZE_QUERY).getFirstResult();
            // The one column of the one row holds the total size of favorite or shaken videos.
            return Long.parseLong(result[0]);
        } catch (SQLException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public List<Video> findByFileName(String fn)
    {
        try
        {
            // Names are stored without the .mp4 extension, so every .mp4 in the argument is
            // removed before the exact match; a null argument throws before any query runs.
            return queryForEq("file_name", fn.replace(".mp4", ""));
        } catch (SQLException e)
        {
            return Collections.emptyList();
        }
    }

    @Override
    public List<Video> findFavorites()
    {
        QueryBuilder<Video, Integer> qb = queryBuilder();

        try
        {
            qb.orderBy("created_at", false);
            qb.where().eq("favorite", true);
            return qb.query();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    public List<Video> findNormal()
    {
        QueryBuilder<Video, Integer> qb = queryBuilder();

        try
        {
            qb.orderBy("created_at", false);
            Where<Video, Integer> where = qb.where();
            where.eq("favorite", false);
            where.and();
            where.eq("shake", false);
            return qb.query();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    public List<Video> findShaken()
    {
        QueryBuilder<Video, Integer> qb = queryBuilder();

        try
        {
            qb.orderBy("created_at", false);
            qb.where().eq("shake", true);
            return qb.query();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    public Video findLatest()
    {
        QueryBuilder<Video, Integer> qb = queryBuilder();

        try
        {
            qb.orderBy("created_at", false);
            // Descending order makes the first row the newest, or null for an empty table.
            return qb.queryForFirst();
        } catch (SQLException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
